/*
 * Runs one of five unrelated background tasks chosen by opCode, casting the three Object fields to
 * whatever that task needs. The tasks are: refresh the stored account name after profile data
 * changes, send a handover UUID response notification, open an L2CAP socket to a device and report
 * it to a listener, start emoji font loading on a given executor, and delete a scan request and
 * then run its pending action. If a field has the wrong type for the chosen opCode, run fails with
 * ClassCastException.
 */
package contacts;

import app.ble.handshake.McfGattServerCallback;
import app.bluetooth.SocketListener;
import app.ble.gatt.EmojiRepo;
import app.ble2.BlePacketBuilder;
import app.store.LegacyBleManager;
import app.mcf.util.McfHelper;
import ble.device.BleDeviceState;
import ble.scan.ScanClientStub;
import data.request.ScanRequestDao;
import emoji.BundleParcelHelper;
import emoji.ContextHolder;
import logging.Logger;
import mcf.Handler2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.Context;

import androidx.emoji2.text.m_2;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

public final class TaskRunnable implements Runnable {
    /**
     * data, other and executor are generic slots whose types depend on opCode; despite its name,
     * executor holds a Context, a characteristic, a listener or a ContentResolver in most cases.
     */
    public final Object data;
    public final Object executor;
    public final int opCode;
    public final Object other;

    public TaskRunnable(Object data, Object other, Object executor, int opCode) {
        this.opCode = opCode;
        this.data = data;
        this.other = other;
        this.executor = executor;
    }

    @Override
    public final void run() {
        String string;
        switch (this.opCode) {
            case 0: {
                ContactHelper contactHelper = (ContactHelper) this.data;
                Logger.info("ContactHelper", "registerSaProfileObserver", "profile data changed");
                ((Handler2) this.other).run();
                AccountManager accountManager = AccountManager.get((Context) this.executor);
                Account[] accountArray = null;
                if (accountManager != null) {
                    accountArray = accountManager.getAccountsByType("com.osp.app.signin");
                }
                String string4 = accountArray != null && accountArray.length > 0 ? accountArray[0].name : null;
                contactHelper.setMySamsungAccountHash(string4);
                return;
            }

            case 1: {
                McfGattServerCallback mcfGattServerCallback = (McfGattServerCallback) this.data;
                LegacyBleManager legacyBleManager = mcfGattServerCallback.server;
                // The payload is built from the fixed arguments false, -1, 0, 0 and null, then
                // sent as a notification to the given device and characteristic.
                byte[] byArray = BlePacketBuilder.buildHandoverUuidResponsePayload(false, -1, 0, 0, null);
                legacyBleManager.sendNotify((BluetoothDevice) this.other, (BluetoothGattCharacteristic) this.executor, byArray, 1);
                return;
            }
            case 2: {
                Object object = null;
                String TAG = "McfCocConnector";
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // getDefaultAdapter returns null when the device has no Bluetooth adapter, and
                // object then stays null.
                if (bluetoothAdapter == null) {
                    Logger.warning(TAG, "getBluetoothSocket", "null bluetoothAdapter");
                } else {
                    BleDeviceState deviceState = (BleDeviceState) this.other;
                    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceState.getDeviceAddress());
                    if (bluetoothDevice == null) {
                        Logger.warning(TAG, "getBluetoothSocket", "fail to get bluetoothDevice");
                    } else {
                        try {
                            // The channel passed to createInsecureL2capChannel is taken from the
                            // state's bondState field.
                            int port = deviceState.bondState;
                            object = bluetoothDevice.createInsecureL2capChannel(port);
                        } catch (IOException iOException) {
                            Logger.warning(TAG, "getBluetoothSocket", "IOException : " + iOException.getMessage());
                        }
                    }
                }
                SocketListener socketListener = (SocketListener) this.executor;
                // A null socket, from a missing adapter, a missing device or a channel
                // IOException, is reported as onSocketConnected(null).
                if (object == null) {
                    socketListener.onSocketConnected(null);
                } else {
                    BluetoothSocket socket = ((BluetoothSocket) object);
                    try {
                        Logger.debug(TAG, "connectSocket", "");
                        socket.connect();
                        socketListener.onSocketClosed(socket);
                    } catch (IOException iOException) {
                        Logger.error(TAG, "connectSocket", "IOException : " + iOException.getMessage());
                        socketListener.onSocketConnected(socket);
                    }
                }
                return;
            }
            case 3: {
                final ContextHolder contextHolder = (ContextHolder) this.data;
                final McfHelper callback = (McfHelper) this.other;
                final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor)this.executor;
                try {
                    final m_2 fontProvider = BundleParcelHelper.getFontProvider(contextHolder.context);
                    // A missing provider is thrown as an exception, so the catch below reports it
                    // like any other failure.
                    if (fontProvider == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    final androidx.emoji2.text.l_2 loader = fontProvider.a;
                    // The loader's executor field is set while holding its lock object d, and only
                    // then is loading started with a callback that wraps the McfHelper and the
                    // executor.
                    synchronized (loader.d) {
                        loader.f = threadPoolExecutor;
                    }
                    fontProvider.a.a(new androidx.emoji2.text.h_2(callback, threadPoolExecutor));
                }
                catch (Throwable t) {
                    // Any failure is passed to onError, and the executor is shut down, so it
                    // accepts no further tasks.
                    callback.onError(t);
                    threadPoolExecutor.shutdown();
                }
                return;
            }
            default: {
                ScanClientStub scanClientStub = (ScanClientStub) this.other;
                ContentResolver contentResolver = (ContentResolver) this.executor;
                EmojiRepo scanDelegationManager = (EmojiRepo) this.data;
                try {
                    ((ScanRequestDao) scanDelegationManager.cache).deleteByPackageName(scanClientStub.request.name, contentResolver);
                    Runnable runnable = scanClientStub.pendingAction;
                    if (runnable != null) {
                        string = "ScanClient";
                        Logger.debug(string, "sendResult", scanClientStub.request.key());
                        scanClientStub.pendingAction.run();
                    }
                } catch (Exception exception) {
                    Logger.warning("ScanDelegationManager", "deleteRequest", exception.toString());
                }
                return;
            }
        }
    }
}
