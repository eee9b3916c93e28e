/*
 * Runs one peer's data exchange over an L2CAP connection-oriented channel: a BluetoothSocket
 * carries the packets while a GATT connection is opened alongside it. canHandle either opens GATT
 * or, on reconnect, resends additional info under a watchdog. ConnectionTask reads the socket and
 * feeds each chunk to handleReceivedData, which dispatches on the parsed message type to inherited
 * handlers. Outgoing packets are built from the shared McfBleProfile, AES-encrypted by it and
 * written through sendBytes. pendingTask holds the watchdog, which onSuccess, onError and onStart
 * cancel; onStop tears down the socket and GATT and tells the listener.
 */
package app.bluetooth;

import app.ble.DebugMessageSupplier;
import app.ble.gatt.ClientCallbacks;
import app.ble.handshake.ExchangeHandler;
import app.ble.handshake.ReceivedMessageLog;
import app.ble2.BlePacketBuilder;
import app.ble2.McfBleDataParser;
import app.ble2.McfBleProfile;
import app.bluetooth.subscriber.CallbackFunction;
import app.bluetooth.subscriber.GattEventHandler;
import app.util.ExecutorUtil;

import alarm.DataBundle;

import ble.device.StatusLogText;

import logging.Logger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import androidx.fragment.app.k_2;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

public final class CocClient extends ExchangeHandler {
    public final BluetoothDevice device;
    public ClientCallbacks listener;
    /**
     * Watchdog from the reconnect branch of canHandle; it runs ConnectionTask type 1, which errors
     * out an unverified peer. It is cancelled and cleared before each new schedule and on success,
     * error and restart.
     */
    public ScheduledFuture pendingTask;
    public final BluetoothSocket socket;
    public BluetoothGatt gatt;

    public CocClient(Context context, BluetoothDevice bluetoothDevice, McfBleProfile bleProfile, BluetoothSocket bluetoothSocket) {
        // Only the device id goes into the log tag.
        super(context, k_2.a(new StringBuilder("McfCocClient("), bleProfile.deviceId, ")"), bleProfile);
        this.device = bluetoothDevice;
        // The shared profile also records the device this client talks to.
        bleProfile.bluetoothDevice = bluetoothDevice;
        this.socket = bluetoothSocket;
    }

    /**
     * Writes the whole buffer to the socket and flushes it. When the stream fails it logs and
     * returns false instead of throwing, so callers report success or failure from this result.
     */
    public final boolean sendBytes(byte[] bytes) {
        try {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(bytes);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            Logger.error(tag, "sendMessage", "IOException : " + e.getMessage());
            return false;
        }
    }

    /**
     * Resets to a fresh session: cancels the watchdog, drops the listener, resets the profile with
     * a one-byte zero contact key and no spare sessions, then closes the link. Because the
     * listener is cleared first, the onStop at the end sends no state-change callback.
     */
    @Override
    public final void onStart() {
        Future future = pendingTask;
        if (future != null) {
            future.cancel(true);
            pendingTask = null;
        }
        listener = null;
        McfBleProfile bleProfile = state;
        bleProfile.reset();
        bleProfile.contactKey = new byte[]{0};
        bleProfile.spareJsonSession = null;
        bleProfile.spareAuthSession = null;
        bleProfile.spareUwbSession = null;
        onStop();
    }

    @Override
    public final boolean canHandle(ClientCallbacks clientCallbacks) {
        listener = clientCallbacks;
        // The listener is stored in both branches. Unless connectState is 2, this opens a direct
        // GATT connection (autoConnect false) over LE transport (TRANSPORT_LE = 2), allowing the
        // 1M, 2M and coded PHYs (mask 7 = 1|2|4). It returns true without waiting for that
        // connection.
        if (connectState != 2) {
            GattEventHandler gattCallback = new GattEventHandler(1, this);
            BluetoothDevice bluetoothDevice = device;
            Context context = this.context;
            this.gatt = bluetoothDevice.connectGatt(context, false, gattCallback, 2, 7);
            return true;
        }
        Logger.debug(tag, "connect", "reconnect case, send additional info again");
        // Reconnect branch: any earlier watchdog is replaced by one scheduled with a delay of 5000
        // through ExecutorUtil.schedule. The additional info is then resent, and the result is
        // whether that write succeeded.
        Future future = pendingTask;
        if (future != null) {
            future.cancel(true);
            pendingTask = null;
        }
        pendingTask = ExecutorUtil.schedule(new ConnectionTask(this, 1), 5000);
        return sendAdditionalInfo();
    }

    /**
     * Always false here, as is isReady; getMaxSize returns 0 and onDeviceName ignores its
     * argument.
     */
    @Override
    public final boolean isConnected() {
        return false;
    }

    @Override
    public final boolean isReady() {
        return false;
    }

    /**
     * Returns early while connectState is 0. Otherwise it marks the state 0, closes the socket,
     * disconnects, closes and forgets the GATT handle, and reports state 0 to the listener if one
     * is set.
     */
    @Override
    public final void onStop() {
        if (connectState == 0) {
            Logger.debug(tag, "disconnect", "Already disconnected");
            return;
        }
        try {
            Logger.info(tag, "disconnect", "");
            setConnectState(0);
            socket.close();
            BluetoothGatt gatt = this.gatt;
            if (gatt != null) {
                gatt.disconnect();
                this.gatt.close();
                this.gatt = null;
            }
            ClientCallbacks clientCallbacks = this.listener;
            if (clientCallbacks != null) {
                clientCallbacks.onConnectionStateChange(this, 0);
            }
        } catch (IOException e) {
            Logger.error(tag, "disconnect", "IOException : " + e.getMessage());
        }
    }

    /**
     * Cancels the watchdog, logs the status pair and closes the link, which also reports state 0
     * to the listener. It then passes both codes to onBleResult. The watchdog uses (-4, 0) and a
     * received failure message uses (-2, reason byte).
     */
    @Override
    public final void onError(int i, int i2) {
        Future future = pendingTask;
        if (future != null) {
            future.cancel(true);
            pendingTask = null;
        }
        Logger.logLazy(tag, "requestDisconnect", new StatusLogText(i, i2, 4));
        onStop();
        ClientCallbacks clientCallbacks = this.listener;
        if (clientCallbacks != null) {
            clientCallbacks.onBleResult(this, state, i, i2);
        }
    }

    @Override
    public final void onDeviceName(String str) {
    }

    @Override
    public final int getMaxSize() {
        return 0;
    }

    /**
     * Names the client by the device's hardware address.
     */
    @Override
    public final String getName() {
        return device.getAddress();
    }

    /**
     * Fixed layout values for this transport: the failure status is at 5, the success status is at
     * 5 with at least 7 bytes, the handover is at 6 and the handover data is at 1.
     */
    @Override
    public final int getFailureOffset() {
        return 5;
    }

    @Override
    public final int getHandoverDataOffset() {
        return 1;
    }

    @Override
    public final int getHandoverOffset() {
        return 6;
    }

    @Override
    public final int getSuccessMinLength() {
        return 7;
    }

    @Override
    public final int getSuccessStatusOffset() {
        return 5;
    }

    /**
     * Ignores the given codes and always reports -3 and 3. Unlike onSuccess and onError, it leaves
     * the watchdog running.
     */
    @Override
    public final void onFailure(McfBleProfile bleProfile, int i, int i2) {
        ClientCallbacks clientCallbacks = this.listener;
        if (clientCallbacks != null) {
            clientCallbacks.onBleResult(this, state, -3, 3);
        }
    }

    /**
     * The watchdog is cancelled before reporting, so it cannot later tear down a completed
     * exchange. The given code is reported with 0 as the second value.
     */
    @Override
    public final void onSuccess(McfBleProfile bleProfile, int i) {
        Future future = pendingTask;
        if (future != null) {
            future.cancel(true);
            pendingTask = null;
        }
        ClientCallbacks clientCallbacks = this.listener;
        if (clientCallbacks != null) {
            clientCallbacks.onBleResult(this, state, i, 0);
        }
    }

    /**
     * Parses one received chunk and routes it by messageType: 0 public key, 1 certificate (payload
     * logged first), 3 handover response, 4 info, 5 failure, 7 partial info. Any other type is
     * dropped silently. Example: type 5 with stateByte 3 logs "reason = 3" and calls onError(-2,
     * 3).
     */
    public final void handleReceivedData(byte[] bArr) {
        McfBleDataParser mcfBleDataParser = new McfBleDataParser(bArr);
        int i = mcfBleDataParser.messageType;
        if (i != 0) {
            if (i == 1) {
                byte[] bArr2 = mcfBleDataParser.extraPayload;
                Logger.logLazy(tag, "onReceivedDataExchangeTypeCertificate", new ReceivedMessageLog(mcfBleDataParser, bArr2, 2));
                handleCertificate(mcfBleDataParser, mcfBleDataParser.extraPayload, new DebugMessageSupplier(8, this));
            } else if (i == 3) {
                handleHandoverResponse(mcfBleDataParser.handoverData);
            } else if (i == 4) {
                handleDataExchangeTypeInfo(mcfBleDataParser, mcfBleDataParser.gBytes);
            } else if (i == 5) {
                byte b = mcfBleDataParser.stateByte;
                Logger.warn(tag, "handleDataExchangeTypeFailure", "reason = " + ((int) b));
                onError(-2, b);
            } else if (i == 7) {
                handleDataExchangeTypeInfoPartial(mcfBleDataParser, mcfBleDataParser.hBytes);
            }
        } else {
            handlePublicKey(mcfBleDataParser, new CallbackFunction(2, this));
        }
    }

    /**
     * Builds the additional-info buffer from the optional spare JSON session encoded for
     * transferSid, the optional auth and UWB entry lists, the pending bytes, the contact
     * resolver's key and IV, and the contact key. The profile then AES-encrypts that buffer.
     */
    public final boolean sendAdditionalInfo() {
        McfBleProfile bleProfile = state;
        int i = bleProfile.transferSid;
        DataBundle dataBundle = bleProfile.spareJsonSession;
        byte[] encodedBytes = dataBundle == null ? null : dataBundle.toEncodedBytes(i);
        DataBundle dataBundle2 = bleProfile.spareAuthSession;
        ArrayList encodeEntries = dataBundle2 == null ? null : dataBundle2.encodeEntries();
        DataBundle dataBundle3 = bleProfile.spareUwbSession;
        ArrayList encodeEntries2 = dataBundle3 == null ? null : dataBundle3.encodeEntries();
        byte[] encryptAes = bleProfile.encryptAes(BlePacketBuilder.buildAdditionalInfo(bleProfile.pendingBytes, bleProfile.contactResolver.getKey(), bleProfile.contactResolver.getIv(), encodedBytes, encodeEntries, encodeEntries2, bleProfile.contactKey));
        String str = tag;
        // The log starts with the sid in hex and lists only the parts present. Example: sid 26
        // with no spare sessions logs "0x1a, len = N", where N is the encrypted length.
        StringBuilder sb = new StringBuilder("0x");
        sb.append(Integer.toHexString(i));
        if (encodedBytes != null) {
            sb.append(", jsonLen = " + encodedBytes.length);
        }
        if (encodeEntries != null) {
            sb.append(", authSize = " + encodeEntries.size());
        }
        if (encodeEntries2 != null) {
            sb.append(", uwbSize = " + encodeEntries2.size());
        }
        sb.append(", len = " + encryptAes.length);
        Logger.info(str, "sendAdditionalInfo", sb.toString());
        // The encrypted buffer gets a zero byte in front and goes out as exchange type 4, the same
        // number handleReceivedData treats as info.
        return sendBytes(BlePacketBuilder.buildDataExchangeUuidPacket(BlePacketBuilder.prependZeroByte(encryptAes), 4, bleProfile.transferSid, bleProfile.idBytes));
    }

    @Override
    public final boolean onSingleData(McfBleProfile bleProfile, int i, DataBundle dataBundle) {
        JSONObject json;
        // The JSON for index i is sent as UTF-8 bytes; it is null when there is no bundle or no
        // JSON for i.
        byte[] bytes = (dataBundle == null || (json = dataBundle.getJson(i)) == null) ? null : json.toString().getBytes(StandardCharsets.UTF_8);
        // The header combines i, the profile's id bytes, its connection type and its challenge
        // with the optional JSON. It is then encrypted and wrapped as a handover request.
        byte[] encryptAes = bleProfile.encryptAes(BlePacketBuilder.buildHeader(i, bleProfile.idBytes, bleProfile.connectionType, bleProfile.challenge, bytes));
        byte[] wrappedPayload = BlePacketBuilder.buildHandoverUuidRequestPayload(encryptAes);
        // The packet's sid and id come from this client's own state, not from the profile
        // argument, and it is sent as exchange type 2.
        McfBleProfile bleProfile2 = this.state;
        if (sendBytes(BlePacketBuilder.buildDataExchangeUuidPacket(wrappedPayload, 2, bleProfile2.transferSid, bleProfile2.idBytes))) {
            return true;
        }
        Logger.error(this.tag, "sendHandoverRequest", "fail to send");
        return false;
    }

    /**
     * Sends partial additional info for index i, built from both bundles, with a zero byte in
     * front, as exchange type 7, the type handleReceivedData routes to the partial handler.
     */
    @Override
    public final boolean onPayload(McfBleProfile bleProfile, int i, DataBundle dataBundle, DataBundle dataBundle2) {
        return sendBytes(BlePacketBuilder.buildDataExchangeUuidPacket(BlePacketBuilder.prependZeroByte(BlePacketBuilder.createExchangeAdditionalInfoPartialData(bleProfile, i, dataBundle, dataBundle2, null)), 7, bleProfile.transferSid, bleProfile.idBytes));
    }
}
