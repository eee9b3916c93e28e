/*
 * Drives one GATT client connection through a handshake exchange. canHandle starts or resumes a
 * connection, then either resends additional info on the cached characteristics or reruns service
 * discovery, arming a 3000 ms timeout each time. Handover requests and data-exchange payloads are
 * built with BlePacketBuilder, encrypted through the profile where noted, and written to the two
 * cached characteristics. Results go back as messages on the shared ClientHandler: 1001 for errors
 * and timeouts, 1002 for connection states, and 1003 for outcomes. onStart resets every
 * per-session field and the profile before disconnecting and clearing the GattClient.
 */
package app.ble.gatt;

import alarm.DataBundle;
import app.ble.BleHelpers;
import app.ble.DebugMessageSupplier;
import app.ble.handshake.ExchangeHandler;
import app.ble.handshake.LogMessage;
import app.ble2.BlePacketBuilder;
import app.ble2.McfBleProfile;
import app.bluetooth.subscriber.CallbackFunction;
import ble.core.BleMessage;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import gatt.GattClient;
import logging.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

public final class BleGattClient extends ExchangeHandler {
    /**
     * Passed to queueWrite for handover requests; the value 1 matches Android's
     * BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE.
     */
    private static final int WRITE_TYPE_WITHOUT_RESPONSE = 1;

    /**
     * Receives the timeout and error messages (1001), the state messages (1002) and the result
     * messages (1003) posted by this class.
     */
    public final ClientHandler handler = new ClientHandler(this);

    public final GattClient gattConnection;

    public boolean servicesDiscovered = false;
    public boolean notificationsEnabled = false;

    /**
     * canHandle takes the resend path only when both characteristics are set and the profile is
     * verified; onStart sets both back to null.
     */
    public BluetoothGattCharacteristic dataExchangeCharacteristic = null;
    public BluetoothGattCharacteristic handoverCharacteristic = null;

    public boolean infoReady;
    public int retryCount;
    /**
     * Holds the last priority that was granted. isConnected compares against it, so a low-power
     * request is sent only until one succeeds, and onStart restores BALANCED.
     */
    public int connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;

    public BleGattClient(Context context, BluetoothDevice device, McfBleProfile profile) {
        super(context, "McfGattClient(" + profile.deviceId + ")", profile);

        // A BleMessage built over this client becomes the GattClient callback, so GATT events come
        // back to this instance.
        BleMessage function = new BleMessage(this);
        profile.bluetoothDevice = device;
        gattConnection = new GattClient(context, device, remoteAddress);
        gattConnection.callback = function;
    }

    @Override
    public boolean isReady() {
        // Returns whatever gattConnection.readRemoteRssi returns; no field is consulted.
        boolean retval = gattConnection.readRemoteRssi();
        return retval;
    }

    @Override
    public void onStart() {
        // Drops the transport and resets per-session values so a later canHandle starts from idle
        // values.
        transport = null;

        servicesDiscovered = false;
        notificationsEnabled = false;
        dataExchangeCharacteristic = null;
        handoverCharacteristic = null;

        infoReady = false;
        retryCount = 0;
        connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;

        McfBleProfile profile = state;
        profile.reset();
        // The contact key becomes a one-byte array and the spare sessions are cleared, so a later
        // sendAdditionalInfo includes none of them until they are set again.
        profile.contactKey = new byte[]{0};
        profile.spareJsonSession = null;
        profile.spareAuthSession = null;
        profile.spareUwbSession = null;

        // pending timeout message
        handler.removeMessages(1001);
        // onStop acts only when connectState is 1 or 2; gattConnection.clear runs either way.
        onStop();
        gattConnection.clear();
    }

    @Override
    public boolean canHandle(ClientCallbacks transport) {
        // The transport is stored first, so it is kept even when connect fails.
        this.transport = transport;
        // connection state: 0 idle, 1 connecting
        if (connectState == 0) {
            boolean ret = gattConnection.connect();
            if (!ret) {
                return false;
            }
            setConnectState(1);
            return true;
        } else if (connectState == 1) {
            Logger.debug(tag, "connect", "in progress, wait for completion");
            return true;
        }

        // Any other state falls through to the reconnect paths: reuse the cached characteristics
        // when both exist and the profile is verified, otherwise reset the profile and rediscover.
        if (dataExchangeCharacteristic != null && handoverCharacteristic != null && state.verified) {
            Logger.debug(tag, "connect", "reconnect case, send additional info again");

            boolean ret = sendAdditionalInfo(dataExchangeCharacteristic, state);
            if (ret) {
                // Only after a successful send is a 3000 ms timeout armed and a STATE_CONNECTED
                // message posted as 1002.
                int timeout = 3000;
                scheduleTimeout(timeout);
                sendStateMessage(BluetoothProfile.STATE_CONNECTED);
                return true;
            }
            return false;
        }

        Logger.debug(tag, "connect", "reconnect case, discovery again");
        state.reset();
        boolean ret = gattConnection.discoverServices();
        // The timeout and state message are posted only when discovery starts; on false nothing is
        // scheduled.
        if (ret) {
            int timeout = 3000;
            scheduleTimeout(timeout);
            sendStateMessage(BluetoothProfile.STATE_CONNECTED);
        }
        return ret;
    }

    @Override
    public void onStop() {
        // connection state: 2 connected, 1 connecting, 3 disconnecting
        if (connectState == 2 || connectState == 1) {
            int oldState = connectState;
            setConnectState(3);

            gattConnection.disconnect();
            // Only the connecting case injects STATE_DISCONNECTED itself; for a connected client
            // no message is posted here.
            if (oldState == 1) {
                Logger.info(
                        tag,
                        "disconnect",
                        "close connecting gatt - inject gatt DISCONNECTED message");
                sendStateMessage(BluetoothProfile.STATE_DISCONNECTED);
            }
        }
    }

    @Override
    public boolean isConnected() {
        // If low power is already granted it returns true without a call. Otherwise only state 2
        // may request it, and the field changes only on success, so a failed request is tried
        // again on the next call.
        if (connectionPriority != BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER) {
            if (connectState != 2) {
                Logger.warn(
                        tag,
                        "requestConnectionPriorityLowPower",
                        "Not allowed in connection state " + connectState);
                return false;
            }

            boolean retval = gattConnection.requestConnectionPriority();
            if (retval) {
                connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
            }
            Logger.info(
                    tag,
                    "requestConnectionPriorityLowPower",
                    "ret = " + retval + ", " + Logger.maskAddress(gattConnection.device.getAddress()));
            return retval;
        }

        return true;
    }

    @Override
    public void onError(int code, int gattCode) {
        Handler h = handler;
        // Any pending 1001 is replaced with an immediate one carrying both codes, so an armed
        // timeout cannot fire after the error. disconnect posts (-1, 0) here, while
        // scheduleTimeout uses -4.
        h.removeMessages(1001);
        Message msg = h.obtainMessage();
        msg.what = 1001;
        msg.arg1 = code;  // error code
        msg.arg2 = gattCode;  // GATT error code
        h.sendMessage(msg);
    }

    @Override
    public int getMaxSize() {
        return 1;
    }

    @Override
    public boolean onSingleData(McfBleProfile profile, int transferSid, DataBundle bundle) {
        // Handover requests go only over the handover characteristic; without it nothing is built.
        BluetoothGattCharacteristic channel = this.handoverCharacteristic;
        if (channel == null) {
            Logger.debug(
                    tag,
                    "sendHandoverRequest",
                    "No Handover characteristic");
            return false;
        }

        // build header packet
        byte[] jsonBytes = null;
        // A null bundle or null JSON leaves jsonBytes null, and null is passed on to buildHeader.
        if (bundle != null) {
            JSONObject json = bundle.getJson(transferSid);
            if (json != null) {
                jsonBytes = json.toString().getBytes(StandardCharsets.UTF_8);
            }
        }

        byte[] headers = BlePacketBuilder.buildHeader(
                transferSid,
                profile.idBytes,
                profile.connectionType,
                profile.challenge,
                jsonBytes);
        // The header carries the sid, id bytes, connection type and challenge; it is AES-encrypted
        // before being framed as a handover UUID request.
        byte[] payload = profile.encryptAes(headers);
        byte[] dataValue = BlePacketBuilder.buildHandoverUuidRequestPayload(payload);

        // A false from queueWrite is returned to the caller, and nothing is logged as sent.
        boolean sent = gattConnection.queueWrite(channel, dataValue, WRITE_TYPE_WITHOUT_RESPONSE);
        if (!sent) {
            Logger.error(tag, "sendHandoverRequest", "fail to send");
            return false;
        }
        Logger.debugLazy(tag, "sendHandoverRequest", new LogMessage(2, dataValue));
        return true;
    }

    @Override
    public boolean onPayload(McfBleProfile data, int packetId, DataBundle dst, DataBundle src) {
        BluetoothGattCharacteristic channel = dataExchangeCharacteristic;
        if (channel == null) {
            Logger.debug(tag, "sendAdditionalInfoPartial", "No Data Exchange characteristic");
            return false;
        }

        // The partial data is built from dst and src and handed on without any encryptAes call in
        // this method.
        byte[] dataToWrite =
                BlePacketBuilder.createExchangeAdditionalInfoPartialData(
                        data,
                        packetId,
                        dst,
                        src,
                        null);

        int servId = 7;
        // Sent with service id 7 and this packetId; progress goes to a CallbackFunction with code
        // 4 bound to this client.
        return BlePacketBuilder.sendLargeDataExchangeData(
                dataToWrite,
                servId,
                packetId,
                data.idBytes,
                new CallbackFunction(4, this));
    }

    @Override
    public int getHandoverOffset() {
        return 7;
    }

    @Override
    public int getSuccessStatusOffset() {
        return 6;
    }

    @Override
    public int getFailureOffset() {
        return 6;
    }

    @Override
    public int getSuccessMinLength() {
        return 8;
    }

    @Override
    public int getHandoverDataOffset() {
        return 2;
    }

    @Override
    public void onDeviceName(String remoteDeviceId) {
        // The address, the profile and the log tag are updated together, so later log lines carry
        // the new id.
        remoteAddress = remoteDeviceId;
        state.setRemoteDeviceId(remoteDeviceId);
        tag = "McfGattClient(" + remoteAddress + ")";

        Logger.debugLazy(
                tag,
                "updateRemoteDeviceId",
                new DebugMessageSupplier(10, this));
    }

    @Override
    public String getName() {
        // Reports the device's own address, which is unaffected by onDeviceName.
        return gattConnection.device.getAddress();
    }

    @Override
    public void onFailure(McfBleProfile data, int status, int source) {
        Handler h = handler;
        Message msg = h.obtainMessage();
        msg.what = 1003;
        msg.arg1 = status;
        msg.arg2 = source;
        // The handler gets a new McfBleProfile built from data rather than data itself.
        msg.obj = new McfBleProfile(data);
        h.sendMessage(msg);
    }

    @Override
    public void onSuccess(McfBleProfile data, int statusSize) {
        // Cancels the pending timeout, then reuses the 1003 path with statusSize in arg1 and 0 in
        // arg2.
        handler.removeMessages(1001);
        onFailure(data, statusSize, 0);
    }

    /**
     * Builds, encrypts and sends the additional info over the given characteristic.
     */
    public boolean sendAdditionalInfo(BluetoothGattCharacteristic channel, McfBleProfile data) {
        int sid = data.transferSid;

        byte[] pairingCache = data.pendingBytes;
        byte[] contactKey = data.contactKey;
        // bundle data
        byte[] jsonBytes = null;
        // Each spare session is optional; a null one leaves its part null for buildAdditionalInfo.
        if (data.spareJsonSession != null) {
            jsonBytes = data.spareJsonSession.toEncodedBytes(sid);
        }
        ArrayList<byte[]> authData = null;
        if (data.spareAuthSession != null) {
            authData = data.spareAuthSession.encodeEntries();
        }
        ArrayList<byte[]> uwbData = null;
        if (data.spareUwbSession != null) {
            uwbData = data.spareUwbSession.encodeEntries();
        }
        // encrypt
        byte[] content = BlePacketBuilder.buildAdditionalInfo(
                pairingCache,
                data.contactResolver.getKey(),
                data.contactResolver.getIv(),
                jsonBytes,
                authData,
                uwbData,
                contactKey);

        // The built content is AES-encrypted through the profile before sending.
        byte[] dataValue = data.encryptAes(content);
        // For example, sid 26 with 20 JSON bytes and no other sessions gives "0x1a, jsonLen = 20,
        // len = ", and dataValue.length is passed with it to logAppend.
        StringBuilder builder = new StringBuilder("0x");
        BleHelpers.logAppend(
                builder.append(Integer.toHexString(sid))
                        .append(jsonBytes != null ? ", jsonLen = " + jsonBytes.length : "")
                        .append(authData != null ? ", authSize = " + authData.size() : "")
                        .append(uwbData != null ? ", uwbSize = " + uwbData.size() : "")
                        .append(", len = "),
                dataValue.length,
                tag,
                "sendAdditionalInfo");

        int servId = 4;
        // Sent with service id 4, the transfer sid and the id bytes, through a
        // CharacteristicWriter bound to this channel.
        return BlePacketBuilder.sendLargeDataExchangeData(
                dataValue,
                servId,
                data.transferSid,
                data.idBytes,
                new CharacteristicWriter(this, channel, 0));
    }

    public static void disconnect(BleGattClient mcfGattClient) {
        BluetoothGatt gatt = mcfGattClient.gattConnection.gatt;
        // A null gatt counts as BOND_NONE, so that case takes the immediate error path.
        int ret =
                gatt == null
                        ? BluetoothDevice.BOND_NONE
                        : gatt.getDevice().getBondState();
        // A bonded device is not torn down here and is left to the armed timeout; any other device
        // gets an immediate error of -1.
        if (ret == BluetoothDevice.BOND_BONDED) {
            Logger.debug(
                    mcfGattClient.tag,
                    "requestDisconnectWithState",
                    "bonded device, wait for timeout");
        } else {
            Logger.debug(
                    mcfGattClient.tag,
                    "requestDisconnectWithState",
                    "Disconnect it.");
            mcfGattClient.onError(-1, 0);
        }
    }

    public void scheduleTimeout(long delayMillis) {
        Handler h = handler;
        // Only one 1001 can be pending, because each call removes the old one first and so
        // restarts the countdown. For example, canHandle arms 3000 ms, and onSuccess removes it
        // before it fires.
        h.removeMessages(1001);
        Message msg = h.obtainMessage();
        msg.what = 1001;
        msg.arg1 = -4;  // timeout error code
        h.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * The parameter is a BluetoothProfile state constant and shadows the profile field named
     * state.
     */
    public void sendStateMessage(int state) {
        Handler h = handler;
        Message msg = h.obtainMessage();
        msg.what = 1002;
        msg.arg1 = state;
        h.sendMessage(msg);
    }
}
