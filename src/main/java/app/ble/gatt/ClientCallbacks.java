/*
 * Applies handshake and connection-state results from BLE clients to the matching BleDeviceState,
 * its registry entry and the ClientManager's listeners. A device is matched when its address
 * equals the client's name. It also implements ByteCodec from the local user's hashes. A five-byte
 * peer hash splits into a three-byte contact hash and a two-byte CRC hash, and is checked first
 * against the user's own number and then through the contact helper. onBleResult may re-key the
 * registry under the ID the peer reported. It copies profile data as the result requires, and it
 * stops the client unless the result keeps it.
 */
package app.ble.gatt;

import app.bluetooth.subscriber.LogMessageSupplier;
import app.bluetooth.subscriber.ActionRunner;
import app.ble.callbacks.ScanLogMessage;
import app.ble.handshake.ExchangeHandler;
import app.ble2.ByteCodec;
import app.ble2.McfBleProfile;
import app.store.BleDbManager;
import app.store.ConcurrentCache;
import app.util.ExecutorUtil;
import app.ambient.FoundContact;
import bitmask.BitUtils;
import alarm.DataBundle;
import ble.core.BleMessage;
import ble.device.BleDeviceState;
import contacts.ContactHelper;
import contacts.ContactHelperHolder;
import logging.Logger;
import messages.LogMessage;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientCallbacks implements ByteCodec {
    /**
     * The shared manager whose registry, contact helper, context and client map every callback
     * reads; ClientHandler also reaches the manager through this field.
     */
    public final ClientManager clientManager;

    /**
     * Create GATT Callback
     *
     * @param clientManager the instance of {@link ClientManager}
     */
    public ClientCallbacks(final ClientManager clientManager) { this.clientManager = clientManager; }

    // 2: same account or own number, 1: known contact, 0: otherwise
    @Override // ByteCodec
    public int compare(byte[] remote, byte[] remoteSa) {
        // A match on the account hash returns 2 before the contact bytes are looked at; a null
        // remoteSa skips this check.
        final ClientManager manager = this.clientManager;
        final byte[] saHash = manager.phoneLookup.getMySamsungAccountHash();
        Logger.lazy(TAG, "getContactType", new LogMessageSupplier(1, remoteSa, saHash));
        if (remoteSa != null && Arrays.equals(remoteSa, saHash)) {
            return 2;
        }

        // Bytes 0 to 2 are the contact hash and bytes 3 and 4 the CRC hash, so {a,b,c,d,e} splits
        // into {a,b,c} and {d,e}.
        final byte[] remoteHash = Arrays.copyOfRange(remote, 0, 3);
        final byte[] remoteCrcHash = Arrays.copyOfRange(remote, 3, 5);
        final ContactHelper helper = manager.phoneLookup;
        // An empty number counts as an unknown peer (0), with no contact lookup.
        if (ContactHelper.isEmptyNumber(remoteHash, remoteCrcHash)) {
            return 0;
        }

        // Both halves must match the user's own hashes to count as the user's own number.
        if (Arrays.equals(helper.myContactHash, remoteHash)
                && Arrays.equals(helper.myCrcHash, remoteCrcHash)) {
            return 2;
        }

        // Otherwise the contact record decides: enabled gives 1 and anything else gives 0.
        return helper.getContactData(manager.context, remoteHash, remoteCrcHash).enabled ? 1 : 0;
    }

    @Override // ByteCodec
    public String decode(byte[] hash) {
        final ClientManager manager = this.clientManager;
        final ContactHelper helper = manager.phoneLookup;
        final byte[] remoteHash = Arrays.copyOfRange(hash, 0, 3);
        final byte[] remoteCrcHash = Arrays.copyOfRange(hash, 3, 5);
        // Uses the same split and the same two exclusions as compare: an empty number or the
        // user's own number yields null, and any other hash yields the looked-up contact's name.
        return ContactHelper.isEmptyNumber(remoteHash, remoteCrcHash)
                || (Arrays.equals(helper.myContactHash, remoteHash)
                && Arrays.equals(helper.myCrcHash, remoteCrcHash))
                ? null : helper.getContactData(manager.context, remoteHash, remoteCrcHash).name;
    }

    @Override // ByteCodec
    public byte[] getKey() { return this.clientManager.phoneLookup.getMyContactHash(); }

    /**
     * The IV is the local account hash, the same value that compare checks remoteSa against.
     */
    @Override // ByteCodec
    public byte[] getIv() { return this.clientManager.phoneLookup.getMySamsungAccountHash(); }

    /**
     * This is called on BLE handshake result.
     *
     * @param client the instance of {@link ExchangeHandler}
     * @param profile the instance of {@link McfBleProfile}
     * @param result the result code of the handshake
     * @param reason the failure reason used on connection errors
     */
    public void onBleResult(final ExchangeHandler client, final McfBleProfile profile, final int result, final int reason) {
        final ClientManager manager = this.clientManager;
        // With no mapped device for this client, the client is reset through onStart and the
        // result is dropped.
        final BleDeviceState device = ClientManager.getBaseDevice(manager, client);
        if (device == null) {
            Logger.warn(TAG, "onBleResult", "(BLE Client) No matching " + Logger.mask(client.getName()));
            client.onStart();
            return;
        }

        final String newId = profile.deviceId;
        final String oldId = client.remoteAddress;
        // This runs for every result code, so even a failure moves the registry entry to the ID
        // the peer reported before the result is handled.
        checkRemoteDeviceId(manager, client, device, newId, oldId);
        final BleDbManager registry = manager.registry;
        // Only result 1, result 0, and result -6 on a device with service IDs clear this flag;
        // every other result stops the client after listeners are told.
        boolean stop = true;
        switch (result) {
            // Result 1 only refreshes the MTU and the three session caches from the profile before
            // saving the device.
            case 1:
                device.setMtu(profile.transferSid);
                device.setDataCache(profile.jsonSession);
                device.charCache = profile.authSession;
                device.auxCache = profile.uwbSession;
                registry.addOrReplace(device);
                stop = false;
                break;

            case -4:
                // Result -4 zeroes the received sequence number and then stops the client.
                device.setDataReceivedSequenceNumber((byte) 0); // reset received SN
                break;

            case 0:
                // Result 0 sets RSSI level 2, aligns the received sequence number with the
                // device's own, copies the whole profile and records the peer's contact hash.
                device.setRssi(2);
                device.setDataReceivedSequenceNumber(device.sequenceNumber);
                copyProfileData(device, profile);
                byte[] hashedPhoneNumber = profile.contactId;
                insertContactInfo(manager, hashedPhoneNumber);

                registry.addOrReplace(device);
                stop = false;
                break;

            case 2:
                // Result 2 copies and saves the profile like result 0, but it records no contact
                // and stops the client.
                device.setRssi(2);
                copyProfileData(device, profile);
                registry.addOrReplace(device);
                break;

            case -2:
                // Result -2 marks the device disconnected and maps the reason to a failure code;
                // the registry is not written here.
                device.setConnected(false);
                setFailureReason(device, reason);
                break;

            case -6:
                if (device.hasServiceIds()) {
                    Logger.info(TAG, "onBleResult", "(BLE Client) no resource but keep was set");
                    stop = false;
                    break;
                }
                Logger.info(TAG, "onBleResult", "(BLE Client) no resource, TearDown this connection");
                break;

            default:
                break;
        }

        // Listeners hear every result. The client to stop is looked up again in the manager's map,
        // so nothing is stopped if it is no longer mapped.
        manager.notifyClients(device, result);
        if (stop) {
            final ExchangeHandler runnable = manager.getClient(device);
            if (runnable != null) { runnable.onStop(); }
        }
    }

    /**
     * This is called on changing GATT connection state.
     *
     * @param client the instance of {@link ExchangeHandler}
     * @param state the GATT connection state defined in {@link android.bluetooth.BluetoothProfile}.
     */
    public void onConnectionStateChange(final ExchangeHandler client, final int state) {
        final ClientManager manager = this.clientManager;
        final BleDeviceState device = ClientManager.getBaseDevice(manager, client);
        if (device == null) {
            Logger.warn(TAG, "onConnectionStateChange", "(GATT Client) No matching " + Logger.mask(client.getName()));
            client.onStart();
            return;
        }

        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                // On disconnect the RSSI level drops to 0 and listeners get -5. The client is then
                // reset and removed from the manager's map, in that order.
                device.setRssi(0);
                manager.notifyClients(device, -5);
                client.onStart();
                manager.removeClient(device);
                break;

            case BluetoothProfile.STATE_CONNECTED:
                // A connect only raises the RSSI level to 2; nothing is saved or announced.
                device.setRssi(2);
                break;

            default: break;
        }
    }

    /**
     * Keeps the client and the registry in step with the ID the peer reported. The client is
     * renamed when its start ID differs. The registry entry is moved from the device's current ID
     * to the new one.
     */
    private void checkRemoteDeviceId(final ClientManager manager, final ExchangeHandler client,
                                    final BleDeviceState device, final String newId, final String oldId) {
        // newId must not be null, since equals is called on it.
        if (!newId.equals(oldId)) {
            Logger.warn(TAG, "checkRemoteDeviceId", "Sync temp ID (" + oldId + ") to " + newId);
            client.onDeviceName(newId);
        }

        // move the registry entry to the remote device ID
        if (!newId.equals(device.deviceId)) {
            final BleDbManager registry = manager.registry;
            final String replacedId = device.deviceId;
            final ConcurrentHashMap devices = (ConcurrentCache) registry.devices;
            // Removal and insertion are two separate map operations, so between them no entry
            // exists under either ID.
            final Object removed = devices.remove(replacedId);
            final String registryTag = (String) registry.target;
            // If nothing was stored under the old ID, the device keeps its old ID and nothing is
            // inserted.
            if (removed == null) {
                Logger.warn(registryTag, "replaceDeviceId", "no matching device " + replacedId + " to replace");
            } else {
                device.setDeviceId(newId);
                devices.put(newId, device);
                Logger.info(registryTag, "replaceDeviceId", "done! " + replacedId + " to " + newId);
                // After a rename, the whole device set is logged.
                registry.printList(devices.values());
            }
        }
    }

    /**
     * Records a found contact only while the share flag is enabled. The peer hash is resolved to a
     * string, which is stored through the analytics delegate on the IO executor and then announced
     * in an analytics broadcast with module 5 and count 1.
     */
    private static void insertContactInfo(final ClientManager manager, final byte[] hashedPhoneNumber) {
        final BleMessage analytics = manager.analytics;
        // Nothing is recorded unless an in-home share is running.
        if (!BitUtils.DEFAULT.enabled) {
            Logger.info("AmbientDetectHelper", "insertContactInfo", "Not in Home");
            return;
        }

        final Context context = manager.context;
        // getNumberString returns the contact record's type field; a null result ends here with a
        // lazily built log.
        final String number = getNumberString(context, hashedPhoneNumber);
        if (number == null) {
            Logger.lazy("AmbientDetectHelper", "insertContactInfo", new LogMessage(0));
            return;
        }

        // The payload holds the UTF-8 bytes of that string and the current wall-clock time.
        // ActionRunner hands it to the delegate with code 8.
        final FoundContact payload = new FoundContact(number.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis());
        final BleMessage target = (BleMessage) analytics.delegate;
        ExecutorUtil.executeOnIO(new ActionRunner(target, payload, 8));
        // setPackage limits delivery to one package, and sendBroadcast with a permission reaches
        // only receivers that hold it.
        final Intent intent = new Intent();
        intent.setAction("com.samsung.android.mcfds.LOG_SAMSUNG_ANALYTICS");
        intent.putExtra("type", "event");
        intent.putExtra("screenId", "900");
        intent.putExtra("eventId", "90001");
        final HashMap<String, String> map = new HashMap<>(2);
        map.put("module", String.valueOf(5));
        map.put("count", String.valueOf(1));
        intent.putExtra("customDimen", map);
        intent.setPackage("com.samsung.android.mcfds");
        context.sendBroadcast(intent, "com.samsung.android.mcfds.permission.USE_SAMSUNG_ANALYTICS_LOGGER");
    }

    /**
     * Accepts exactly five bytes. Null, any other length, or an empty number gives null. Being
     * static, it reads the contact helper from ContactHelperHolder instead of from a manager.
     */
    private static String getNumberString(final Context context, final byte[] hashedPhoneNumber) {
        if (hashedPhoneNumber == null) {
            Logger.warn("AmbientDetectHelper", "getNumberString", "null remoteHashedPhoneNumber");
            return null;
        }
        if (hashedPhoneNumber.length != 5) {
            Logger.warn("AmbientDetectHelper", "getNumberString", "invalid length " + hashedPhoneNumber.length);
            return null;
        }

        final byte[] remoteHash = Arrays.copyOfRange(hashedPhoneNumber, 0, 3);
        final byte[] remoteCrcHash = Arrays.copyOfRange(hashedPhoneNumber, 3, 5);
        final ContactHelper helper = ContactHelperHolder.INSTANCE;
        if (ContactHelper.isEmptyNumber(remoteHash, remoteCrcHash)) {
            return null;
        }
        return helper.getContactData(context, remoteHash, remoteCrcHash).type;
    }

    /**
     * Maps a failure reason to a failure code and scan interval. Reason 6 sets interval 2 and code
     * 3, reason 8 sets code 1, reason 12 sets code 7, and reason 9 only sets interval 2. Any other
     * reason is only logged.
     */
    private static void setFailureReason(final BleDeviceState device, final int reason) {
        switch (reason) {
            case 1, 6, 7 -> {
                device.setScanInterval(2);
                device.failureReason = 3;
            }
            case 2, 8, 13 -> device.failureReason = 1;
            case 12 -> device.failureReason = 7;
            case 9 -> device.setScanInterval(2);
            default -> Logger.lazy(TAG, "setFailureReason", new ScanLogMessage(reason, 2));
        }
    }

    /**
     * Mirrors the profile onto the device. Name, address key, device type, alias and name bytes
     * each call markChanged with their own flag (8192, 16384, 4096, 512, 1024), and only when the
     * value differs from the stored one.
     */
    public static void copyProfileData(final BleDeviceState device, final McfBleProfile profile) {
        device.setMtu(profile.transferSid);
        device.setConnected(profile.verified);
        device.setFeatureBytes(profile.pendingBytes);
        device.setServiceBytes(profile.contactKey);
        device.setConnectionType(profile.connectionType);
        device.setChannelNumber(profile.challenge);

        final String remoteDeviceName = profile.localLabel;
        // The device's current name must not be null, since equals is called on it.
        if (!device.deviceName.equals(remoteDeviceName)) {
            device.deviceName = remoteDeviceName;
            device.markChanged(8192);
        }

        final String remoteAddress = profile.remoteLabel;
        if (!device.addressKey.equals(remoteAddress)) {
            device.addressKey = remoteAddress;
            device.markChanged(16384);
        }

        final BluetoothDevice btDevice = profile.bluetoothDevice;
        // A null BluetoothDevice is still stored, which clears any device set earlier.
        if (btDevice == null) {
            Logger.warn(TAG, "extractProfileData", "bluetoothDevice is not set (should not reach here)");
            device.setDevice(null);
        } else {
            device.setDevice(btDevice);
        }

        device.setScanInterval(profile.contactState);
        final int type = profile.contactResult;
        if (device.deviceType != type) {
            device.deviceType = type;
            device.markChanged(4096);
        }

        final String alias = profile.contactName;
        if (!device.alias.equals(alias)) {
            device.alias = alias;
            device.markChanged(512);
        }

        final byte[] nameBytes = profile.contactId;
        // Arrays.equals compares contents, so a fresh array with the same bytes is not marked
        // changed, and two nulls count as equal.
        if (!Arrays.equals(nameBytes, device.nameBytes)) {
            device.nameBytes = nameBytes;
            device.markChanged(1024);
        }

        final DataBundle jsonSession = profile.jsonSession;
        device.setDataCache(jsonSession);

        device.charCache = profile.authSession;

        device.auxCache = profile.uwbSession;
    }

    /**
     * Matches ClientManager's tag, so both classes log under one name.
     */
    private static final String TAG = "McfClientManager";
}
