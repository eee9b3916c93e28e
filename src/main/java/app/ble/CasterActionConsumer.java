/*
 * Bundles several small callbacks into one Consumer and picks the one to run by an integer kind,
 * using two captured objects whose meaning depends on that kind. Kind 0 removes an advertise entry
 * and logs. Kind 1 forwards a message callback when its device address matches, and kind 2 stores
 * a hash of feature bytes in a data bundle. Kind 3 sends a one-byte data-exchange packet over a
 * Bluetooth socket, kind 4 notifies callbacks whose code is in a set, and any other kind stops a
 * scan client whose request key matches.
 */
package app.ble;

import android.bluetooth.BluetoothSocket;
import android.util.ArraySet;

import java.util.function.Consumer;

import alarm.CallbackEntry;
import alarm.DataBundle;
import app.ble.callbacks.AdvertiseCallbackManager;
import app.ble.callbacks.AdvertiseEntry;
import app.ble.handshake.BleServer;
import app.ble2.BlePacketBuilder;
import app.callback.MessageCallback;
import logging.Logger;
import ble.core.BleMessage;
import ble.device.BleDeviceState;
import ble.device.SidDataLogText;
import ble.scan.ScanClientStub;
import ble.scan.ScanDelegationManager;
import rendavo.ProtocolHandler;

public final class CasterActionConsumer implements Consumer {
    /**
     * Chooses the branch in accept: 0 to 4 have their own cases, and any other value falls through
     * to the scan-stop branch.
     */
    public final int kind;
    public final Object arg;
    public final Object target;

    public CasterActionConsumer(Object arg, Object target, int kind) {
        this.kind = kind;
        this.arg = arg;
        this.target = target;
    }

    @Override
    public final void accept(Object o) {
        Object target = this.target;
        Object arg = this.arg;
        // The casts in each branch must match the objects the creator passed for this kind,
        // otherwise accept throws ClassCastException.
        switch (this.kind) {
            case 0:
                AdvertiseEntry advertiseEntry = (AdvertiseEntry) o;
                CasterManager casterManager = (CasterManager) arg;
                AdvertiseCallbackManager advertiseCallbackManager = casterManager.rspAdvertiser;
                // Advertising is updated only when the entry was actually removed. The log line
                // is written either way.
                if (advertiseCallbackManager.removeEntry(advertiseEntry)) {
                    casterManager.requestAdvertisingUpdate();
                }
                CallbackEntry callbackEntry = (AdvertiseEntry) target;
                Logger.info("CasterManager", "unregisterAdvertiseData", "stop adv, bleSID (0x" + Integer.toHexString(callbackEntry.code) + ")");
                return;
            case 1:
                MessageCallback messageCallback = (MessageCallback) o;
                String primaryId = messageCallback.message.deviceAddress;
                String wanted = (String) arg;
                // Matches on either the primary device address or the BLE address. Null addresses
                // on the message simply fail to match.
                if (wanted.equals(primaryId) || wanted.equals(messageCallback.message.deviceBleAddress)) {
                    ((Consumer) target).accept(messageCallback);
                    return;
                }
                return;
            case 2:
                BleDeviceState bleDeviceState = (BleDeviceState) o;
                CallbackEntry entry = (AdvertiseEntry) target;
                byte[] featureBytes = bleDeviceState.featureBytes;
                DataBundle dataBundle = (DataBundle) arg;
                int sid = entry.code;
                // The log text is built lazily from the feature bytes and sid, so it is only
                // formatted if debug logging asks for it.
                SidDataLogText sidDataLogText = new SidDataLogText(featureBytes, sid, 0);
                Logger.debugLazy(dataBundle.tag, "add", sidDataLogText);
                // Stores the result of ProtocolHandler.sha256 on the feature bytes rather than the
                // raw bytes, keyed by the entry's code.
                dataBundle.entries.put(sid, ProtocolHandler.sha256(featureBytes));
                return;
            case 3:
                Byte value = (Byte) o;
                ProtocolHandler notifier = (ProtocolHandler) arg;
                byte byteValue = value;
                BleServer bleServer = (BleServer) notifier.mSessionId;
                // The payload is byte 4 followed by the received value, so a value of 7 sends {4,
                // 7}. The sid and key come from the server held in the handler's session field.
                byte[] packet = BlePacketBuilder.buildDataExchangeUuidPacket(new byte[]{4, byteValue}, 5, bleServer.getAllowedTransferSid(), bleServer.defaultPublicKey);
                ProtocolHandler.sendMessage((BluetoothSocket) target, packet);
                return;
            case 4:
                MessageCallback callback = (MessageCallback) o;
                Integer callbackSid = callback.code;
                // callback.code is boxed to Integer, so contains compares by value against the
                // set's Integer members.
                if (((ArraySet) arg).contains(callbackSid)) {
                    callback.notifyDeviceStatus((BleDeviceState) target, 0);
                }
                return;
            default:
                ScanClientStub scanClientStub = (ScanClientStub) o;
                BleMessage bleMessage = (BleMessage) arg;
                // Only a client whose request key equals the captured client's key is stopped. All
                // others are left running.
                if (((ScanClientStub) target).request.key().equals(scanClientStub.request.key())) {
                    scanClientStub.stopScan(((ScanDelegationManager) bleMessage.delegate).service);
                }
        }
    }
}
