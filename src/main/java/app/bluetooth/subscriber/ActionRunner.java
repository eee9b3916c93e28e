/*
 * Runs one of nine actions as a Runnable, chosen by kind and fed two untyped inputs, option and
 * subject, which each case casts to the types it needs. Case 0 reloads saved device entries
 * through a repository and adds the ones missing from a BleDbManager, and case 2 saves a list
 * through the same kind of repository. The other cases send a Wi-Fi Aware message, stop
 * advertising or a whole share session, deliver a scan result by intent, show a toast, or insert a
 * found contact through a content provider. Callers must pair each kind with objects of the
 * matching types, because a mismatch fails with ClassCastException when run is called. Storage and
 * provider errors are logged rather than thrown.
 */
package app.bluetooth.subscriber;

import android.bluetooth.le.ScanResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.aware.PeerHandle;
import android.widget.Toast;

import app.ambient.FoundContact;
import app.ble.UwbOobGattCasterImpl;
import app.ble.callbacks.AdvertiseEntry;
import app.bluetooth.Advertising;
import app.bluetooth.CocConnector;
import app.store.BleDbManager;
import app.store.DeviceEntry;
import app.store.LegacyBleManager;
import app.util.ExecutorUtil;
import inhome.InHomeWifiProfileShareExecutor;
import app.wifi.WifiAwareConnection;
import ble.core.BleMessage;
import ble.device.BleDeviceState;
import ble.scan.ScanClientStub;
import com.samsung.android.rendavo.DalleFen;
import contacts.TaskRunnable;
import bitmask.BitUtils;
import logging.Logger;
import mcf.ConnectivityService;
import mcf.McfMainController;
import mcf.DalleFenHolder;
import blescan.BleScanRequest;

import java.util.ArrayList;
import java.util.Iterator;

public final class ActionRunner implements Runnable {
    /**
     * Selects the switch case in run: values 0 to 7 pick their own cases, and any other value runs
     * the contact insert.
     */
    public final int kind;
    /**
     * First input of the action; its type depends on kind, for example the Context for kind 7.
     */
    public final Object option;
    /**
     * Second input of the action; for kind 7 it is the toast text, and for the default case it is
     * the FoundContact to insert.
     */
    public final Object subject;

    /**
     * Argument order is option, then subject, then kind.
     */
    public ActionRunner(Object obj, Object obj2, int i) {
        this.kind = i;
        this.option = obj;
        this.subject = obj2;
    }

    @Override
    public final void run() {
        boolean isEmpty;
        Object option = this.option;
        Object subject = this.subject;
        switch (this.kind) {
            case 0:
                CasterBleBehavior casterBleBehavior = (CasterBleBehavior) option;
                Logger.debug(casterBleBehavior.tag, "restoreDeviceTable", "restore DeviceTable ");
                // Builds a new repository on the caster's context; its mObj2 is used as a
                // LegacyBleManager and its mObj1 receives the loaded list.
                UwbOobGattCasterImpl uwbOobGattCasterImpl = new UwbOobGattCasterImpl(casterBleBehavior.context);
                Logger.verbose("SimpleBaseDeviceRepository", "getAll", "");
                try {
                    // If getDevices throws, the error is only logged and mObj1 keeps whatever it
                    // held before the cast below.
                    uwbOobGattCasterImpl.mObj1 = ((LegacyBleManager) uwbOobGattCasterImpl.mObj2).getDevices();
                } catch (Exception e10) {
                    Logger.error("SimpleBaseDeviceRepository", "getAll", e10.toString());
                }
                ArrayList arrayList = (ArrayList) uwbOobGattCasterImpl.mObj1;
                // Restores only for a non-empty list whose first entry's savedTime is at most
                // 3,600,000 ms (one hour) before now. Only the first entry is checked.
                if (arrayList.size() != 0 && System.currentTimeMillis() - ((DeviceEntry) arrayList.get(0)).savedTime <= 3600000L) {
                    Logger.info(casterBleBehavior.tag, "restoreDeviceTable", "device size = " + arrayList.size());
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        DeviceEntry dto = (DeviceEntry) it.next();
                        String nonce = dto.deviceId;
                        // Every field is reset to an empty default (empty strings, zeros, one-byte
                        // zero arrays) before the saved values are copied in, so only deviceId,
                        // handle, both nonces and a zero sequence number come from the stored
                        // entry.
                        BleDeviceState state = new BleDeviceState(0);
                        state.deviceId = "";
                        state.deviceName = "";
                        state.addressKey = "";
                        state.rssi = 0;
                        state.scanInterval = 0;
                        state.connected = false;
                        state.paired = false;
                        state.pairingState = 0;
                        state.featureBytes = new byte[]{0};
                        state.serviceBytes = new byte[]{0};
                        state.manufacturerBytes = new byte[]{0};
                        state.bondState = 0;
                        state.alias = "";
                        state.nameBytes = new byte[]{0};
                        state.timestamp = 0L;
                        state.updateMask = 0;
                        state.setDeviceId(nonce);
                        state.setHandle(dto.serviceId);
                        // The saved local nonce goes into featureBytes and the remote nonce into
                        // serviceBytes; DeviceFilter kind 0 passes only featureBytes longer than
                        // one byte, which the one-byte default fails.
                        state.setFeatureBytes(dto.localNonce);
                        state.setServiceBytes(dto.remoteNonce);
                        state.setSequenceNumber((byte) 0);
                        BleDbManager bleDbManager = (BleDbManager) subject;
                        // Only devices absent from the table are added, so a restore never
                        // replaces an entry that is already present.
                        if (bleDbManager.getByDeviceId(dto.deviceId) == null) {
                            bleDbManager.addOrReplace(state);
                        }
                    }
                    return;
                }
                // Reached when the saved list is empty or its first entry falls outside the
                // restore window.
                Logger.info(casterBleBehavior.tag, "restoreDeviceTable", "don't restore info");
                return;
            case 1:
                SubscriberManager subscriberManager = (SubscriberManager) option;
                subscriberManager.getClass();
                BleDeviceState bleDeviceState = (BleDeviceState) subject;
                // A bondState of 0 connects directly through the connection pool. Any other value
                // hands the device to the advertiser's CocConnector on the IO executor, and a
                // SocketCallback reports the result.
                if (bleDeviceState.bondState == 0) {
                    // A failed connect is only logged, and nothing retries it here.
                    if (!subscriberManager.connectionPool.connectSocket(bleDeviceState, null)) {
                        Logger.error("McfSubscriberClient", "connect", "Fail to connect");
                        return;
                    }
                    return;
                }
                CocConnector cocConnector = Advertising.advertiser;
                SocketCallback socketCallback = new SocketCallback(subscriberManager, bleDeviceState);
                cocConnector.getClass();
                ExecutorUtil.executeOnIO(new TaskRunnable(cocConnector, bleDeviceState, socketCallback, 2));
                return;
            case 2:
                UwbOobGattCasterImpl uwbOobGattCasterImpl2 = (UwbOobGattCasterImpl) option;
                ArrayList arrayList2 = (ArrayList) subject;
                try {
                    ((LegacyBleManager) uwbOobGattCasterImpl2.mObj2).saveDevices(arrayList2);
                    return;
                } catch (Exception e11) {
                    Logger.error("SimpleBaseDeviceRepository", "insertAll", e11.toString());
                    return;
                }
            case 3:
                WifiAwareConnection wifiAwareConnection = (WifiAwareConnection) option;
                PeerHandle peerHandle = (PeerHandle) subject;
                // Sends the fixed text cast_ready_host to the given peer.
                wifiAwareConnection.sendMessage(peerHandle, "cast_ready_host");
                return;
            case 4:
                InHomeWifiProfileShareExecutor shareExecutor = (InHomeWifiProfileShareExecutor) option;
                AdvertiseEntry entry = shareExecutor.advertiseEntry;
                McfMainController mcfMainController = (McfMainController) subject;
                // Stops only the pilot advertisement for the executor's entry, using the same 4
                // that case 5 passes. Scanning and the subscriber are left running.
                mcfMainController.stopPilotAdvertise(4, entry);
                return;
            case 5:
                InHomeWifiProfileShareExecutor shareExecutor2 = (InHomeWifiProfileShareExecutor) option;
                // Both fields are cleared together in the else branch, so a null in either one
                // means a stop already ran. The service is stopped in both branches.
                if (shareExecutor2.advertiseEntry == null || shareExecutor2.discoveryCallback == null) {
                    Logger.debug("InHomeWifiProfileShareExecutor", "stopInternal", "already stopped");
                } else {
                    Logger.verbose("InHomeWifiProfileShareExecutor", "stopInternal", "");
                    ConnectivityService connectivityService = DalleFenHolder.service;
                    // Creates the shared service's main controller when it is absent, so the stop
                    // calls below always have a controller.
                    if (connectivityService.mainController == null) {
                        connectivityService.mainController = new McfMainController(connectivityService.context);
                    }
                    McfMainController mainController = connectivityService.mainController;
                    // Teardown order is the advertisement first, then the subscriber scan, then
                    // the subscriber itself.
                    mainController.stopPilotAdvertise(4, shareExecutor2.advertiseEntry);
                    mainController.stopSubscriberScan(4, shareExecutor2.discoveryCallback, false);
                    mainController.destroySubscriber(4, shareExecutor2.callbackEntry);
                    BitUtils.DEFAULT.enabled = false;
                    // Clearing both fields makes a repeated run take the already-stopped branch.
                    shareExecutor2.advertiseEntry = null;
                    shareExecutor2.discoveryCallback = null;
                }
                ((DalleFen) subject).stopSelf();
                return;
            case 6:
                ScanClientStub scanClientStub = (ScanClientStub) option;
                BleScanRequest bleScanRequest = scanClientStub.request;
                bleScanRequest.getClass();
                Intent intent = new Intent();
                // The requestId extra takes the request's version value and scanResults carries
                // the single ScanResult. The intent is sent through the request's callbackInfo
                // using the stub's context.
                intent.putExtra("requestId", bleScanRequest.version);
                ScanResult scanResult = (ScanResult) subject;
                intent.putExtra("scanResults", scanResult);
                bleScanRequest.callbackInfo.send(scanClientStub.context, intent);
                return;
            case 7:
                // Option must be a Context and subject the message String.
                Toast.makeText((Context) option, (String) subject, Toast.LENGTH_LONG).show();
                return;
            default:
                FoundContact detectedInfo = (FoundContact) subject;
                BleMessage bleMessage = (BleMessage) option;
                // BleMessage.delegate must hold the ContentResolver; when it is null, the insert
                // is skipped and an error is logged.
                ContentResolver contentResolver = (ContentResolver) bleMessage.delegate;
                if (contentResolver == null) {
                    Logger.error("AmbientDetectGatewayImpl", "insertDetectedInfo", "mContentResolver is null");
                    return;
                }
                try {
                    Uri uri = Uri.parse("content://com.samsung.android.ce.livingtogether.provider/DiscoveredContactList");
                    ContentValues createFoundContactValues = BleMessage.createInfoArray(detectedInfo);
                    // An insert that returns a row URI is logged as true, and a null return is
                    // logged as false. Any thrown exception is logged with its message and goes no
                    // further.
                    if (contentResolver.insert(uri, createFoundContactValues) != null) {
                        isEmpty = true;
                    } else {
                        isEmpty = true ^ true;
                    }
                    Logger.debug("AmbientDetectGatewayImpl", "insertDetectedInfo", "insert result : " + isEmpty);
                    return;
                } catch (Exception e12) {
                    Logger.error("AmbientDetectGatewayImpl", "insertDetectedInfo", "Exception : " + e12.getMessage());
                    return;
                }
        }
    }
}
