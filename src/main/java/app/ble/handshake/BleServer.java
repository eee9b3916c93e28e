/*
 * Runs the server side of a BLE key exchange and handshake, keeping one McfBleProfile per remote
 * BluetoothDevice in a concurrent map that every handler reads through getProfile. A peer first
 * reaches handlePublicKey, which builds a fresh profile, derives the shared secret and sends our
 * key and certificate. handleCertificateReceived then marks the profile connected, and only
 * connected profiles get through handleDataExchangeTypeInfo, which narrows the transfer SID by
 * contact and token filters before marking the profile verified. Handover requests are checked
 * against the same SID masks built from transferSid, transferSidExt, associatedSid and contactSid.
 * Outbound data goes over the profile's CoC socket when it has one, otherwise over the GATT server
 * that start opens and stop closes.
 */
package app.ble.handshake;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.BleHelpers;
import app.ble.DebugMessageSupplier;
import app.ble2.BlePacketBuilder;
import app.ble2.ByteCodec;
import app.ble2.HexRangeSupplier;
import app.ble2.McfBleDataParser;
import app.ble2.McfBleProfile;
import app.bluetooth.subscriber.CallbackFunction;
import app.bluetooth.subscriber.TargetHolder;
import app.callback.CallbackTask;
import app.store.LegacyBleManager;
import app.util.BinaryUtil;
import app.util.ExecutorUtil;
import alarm.DataBundle;
import bitmask.BitUtils;
import ble.core.BleMessage;
import contacts.ContactHelper;
import contacts.ContactHelperHolder;
import logging.Logger;
import rendavo.ProtocolHandler;
import rendavo.SakHelper;

/** BLE server that keeps one McfBleProfile per remote device, over GATT or CoC. */
public final class BleServer {
    public final SakHelper profileBuilder = SakHelper.getInstance();
    /**
     * Keyed by remote device. A new public key from the same device replaces its entry, and each
     * failed check calls removeProfile, so later messages from that device find no profile.
     */
    public final ConcurrentHashMap<BluetoothDevice, McfBleProfile> profiles =
            new ConcurrentHashMap<>(10);
    public final LegacyBleManager gattServerHolder;
    public final ProtocolHandler cocServer;
    public BleMessage authFunction;
    /**
     * Holders that have started the server. Because this is a HashSet, a holder added twice counts
     * once, and stop closes the server only when this set becomes empty.
     */
    public final HashSet<TargetHolder> startCallbacks = new HashSet<>(3);

    /**
     * The SID fields are bit masks combined with | and &, so each set bit is one group.
     * associatedSid is driven only by setAssociatedMessagingSupported.
     */
    public int associatedSid = 0;
    public int transferSid = 0;
    public int transferSidExt = 0;
    public int associatedCount = 0;
    public int contactSid = 0;
    public int connectionType = 0;
    /**
     * The hex of this key becomes the local id of each profile built in handlePublicKey.
     */
    public byte[] defaultPublicKey = new byte[]{ 0x00 };

    public CallbackFunction profileCallback;
    public DataBundle contactDataMap;
    public DataBundle tokenDataMap;

    public BleServer() {
        // The manager is wired back to this server as its subscriber, so GATT-side code that casts
        // subscriber to BleServer reaches these profiles. gattServer stays null until start opens
        // one.
        LegacyBleManager manager = new LegacyBleManager();
        manager.gattServer = null;
        manager.caster = new McfGattServerCallback(manager);
        manager.subscriber = this;
        gattServerHolder = manager;
        cocServer = new ProtocolHandler(this);
    }
    
    /** Return McfBleProfile */
    public final McfBleProfile getProfile(BluetoothDevice device) {
        // A null device returns null without reaching the map, because ConcurrentHashMap rejects
        // null keys.
        return device == null ? null : profiles.get(device);
    }

    /**
     * Handle reception of Certificate
     * @param parser BLE data parser
     * @param device remote bluetooth device
     * @param data whole byte[] of certificate
     * @param callback error method
     */
    public final void handleCertificateReceived(McfBleDataParser parser, BluetoothDevice device, byte[] data,
                                                Consumer<Byte> callback) {
        // Each handler begins with this lookup. With no profile, no key exchange has happened for
        // this device, so the error code is reported and no state is touched.
        McfBleProfile profile = getProfile(device);
        if (profile == null) {
            Logger.error("McfBleServer", "handleCertificateReceived",
                    "Failure! No matching gattProfile");
            callback.accept((byte) 2);
            return;
        }

        BleHelpers.logAppend(new StringBuilder("Received remote Certificate from ")
                        .append(BinaryUtil.bytesToHex(parser.mode)).append(", len = "),
                data.length, "McfBleServer", "handleCertificateReceived");

        // verify certificate
        if (!profile.verifyCompressedCertificate(data)) {
            Logger.error("McfBleServer", "handleCertificateReceived",
                    "[SAK] Failed to verify received certificate");
            callback.accept((byte) 7);
            // A certificate that fails verification discards the profile, so the peer must start
            // again from its public key.
            removeProfile(device);
            return;
        }

        Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
        ContactHelperHolder.INSTANCE.readyContactObserver();

        // Only this line sets connected, which both data-exchange handlers require, and it is
        // reached only after verification succeeds.
        profile.connected = true;
    }

    /**
     * Handle reception of additional information
     * @param parser BLE data parser
     * @param device remote bluetooth device
     * @param decrypted encrypted additional information
     * @param callback error method
     * @param sender sends our additional information to the remote device
     */
    public final void handleDataExchangeTypeInfo(McfBleDataParser parser, BluetoothDevice device, byte[] decrypted,
                              Consumer<Byte> callback, Function<McfBleProfile, Boolean> sender) {
        McfBleProfile profile = getProfile(device);
        if (profile == null) {
            Logger.error("McfBleServer", "handleDataExchangeTypeInfo",
                    "Failure! No matching gattProfile");
            callback.accept((byte) 2);
            return;
        }

        // Data exchange requires the certificate step to have set connected first.
        if (!profile.connected) {
            Logger.error("McfBleServer", "handleDataExchangeTypeInfo",
                    "Failure! Not certified device");
            callback.accept((byte) 1);
            BluetoothDevice previousDevice = profile.bluetoothDevice;
            if (previousDevice != null) {
                removeProfile(previousDevice);
            }
            return;
        }

        // The SID from the packet header is parsed first because parseAdditionalInfo needs it. The
        // AES-decrypted payload then fills the parser fields that are copied into the profile
        // below.
        int bleSID = BinaryUtil.bytesToInt(parser.handle);
        parser.parseAdditionalInfo(bleSID, profile.decryptAes(decrypted));
        profile.setTransferSid(bleSID);
        profile.applyRemoteProfile(parser);
        profile.contactKey = parser.extraBytes;
        profile.localLabel = parser.name;
        profile.remoteLabel = parser.hexList;
        profile.bluetoothDevice = device;
        profile.setContactInfo(parser.extraData, parser.jBytes);

        // Check in contact
        int finalBleSID = profile.transferSid;
        // Contact filter: a nonzero contactResult keeps the SID as set. Otherwise the SID is
        // narrowed in place, inside the condition, to the bits it shares with contactSid |
        // associatedSid. Example: SID 0x8003 with contactSid 0x2 and associatedSid 0x8000 gives
        // 0x8002, while SID 0x1 with the same groups gives 0 and is refused below.
        if (profile.contactResult != 0) {
            Logger.info("McfBleServer", "getContactAllowedBleSID",
                    "Allowed 0x" + Integer.toHexString(finalBleSID) + " in contact");
        } else if ((finalBleSID &= (contactSid | associatedSid)) != 0) {
            StringBuilder builder = new StringBuilder("Allowed 0x");
            BleHelpers.appendHexAndText(finalBleSID, builder, " in Group 0x");
            builder.append(Integer.toHexString(contactSid | associatedSid));

            Logger.info("McfBleServer", "getContactAllowedBleSID",
                    builder.toString());
        }

        if (finalBleSID == 0) {
            Logger.info("McfBleServer", "handleDataExchangeTypeInfo",
                    "Failure! Contact not exist");
            callback.accept((byte) 9);
            removeProfile(device);
            return;
        }

        profile.setTransferSid(finalBleSID);

        // Check in token
        byte[] tokenHash = parser.iBytes;
        // The SID is read back from the profile after setTransferSid, so the token filter works on
        // the stored value.
        finalBleSID = profile.transferSid;
        DataBundle tokenDataMap = this.tokenDataMap;
        // The token filter runs only when a token map is set and is not empty. Otherwise the
        // contact-filtered SID passes unchanged.
        if (tokenDataMap != null) {
            SparseArray tokenValues = tokenDataMap.entries;
            if (tokenValues.size() != 0) {
                // The received token is compared as its SHA-256 hash, so the stored map values are
                // hashes. A missing token gives null, which never equals a stored non-null value
                // under Arrays.equals.
                byte[] hashedToken = tokenHash != null ? ProtocolHandler.sha256(tokenHash) : null;

                int add = 0;
                int allowed = 0;
                int removed = 0;
                ArrayList<Integer> bitList = BitUtils.toBitList(finalBleSID);
                // Each element serves both as the key into the token map and as a mask on the SID.
                // Bits with no stored token stay, matching bits stay, and mismatched bits are
                // cleared. Example: if the list holds 0x2 and 0x4 and only 0x4 has a differing
                // stored token, a final SID of 0x6 becomes 0x2.
                for (int bit : bitList) {
                    byte[] tokenValue = (byte[]) tokenValues.get(bit);
                    if (tokenValue == null) {
                        add |= bit;
                    } else if (!Arrays.equals(tokenValue, hashedToken)) {
                        // Delete from group when token is not matched
                        finalBleSID &= ~bit;
                        removed |= bit;
                    } else {
                        allowed |= bit;
                    }
                }

                if (add != 0 || allowed != 0 || removed != 0) {
                    Logger.info("McfBleServer", "getTokenAllowedBleSID", "allow = 0x" +
                            Integer.toHexString(add) + ", matched = 0x" +
                            Integer.toHexString(allowed) + ", notAllow = 0x" +
                            Integer.toHexString(removed) + ", final = 0x" +
                            Integer.toHexString(finalBleSID));
                }
            }
        }

        // Unlike the contact filter, this step does not reject an SID that the tokens have
        // emptied; the profile is still marked verified with whatever value remains.
        profile.setTransferSid(finalBleSID);
        profile.verified = true;
        // buildAdditionalInfo writes these six random bytes into the base of the reply, so they
        // must be set before sender runs.
        profile.pendingBytes = BinaryUtil.randomBytes(6);

        // A failed send is only logged. The profile stays verified and the main-thread callback
        // still runs.
        if (!sender.apply(profile)) {
            Logger.warn("McfBleServer", "handleDataExchangeTypeInfo",
                    "Fail to send additional info");
        }

        Logger.info("McfBleServer", "handleDataExchangeTypeInfo",
                "RECEIVED from " + BinaryUtil.bytesToHex(parser.mode) +
                        ", len = " + decrypted.length + profile);

        // The third CallbackTask argument differs per handler: 0 here, 1 for the partial exchange
        // and 2 for handover. The fourth argument is 6 in all three.
        ExecutorUtil.runOnMainThread(new CallbackTask(this, profile, 0, 6));
    }

    /**
     * Handle reception of partial additional information
     * @param parser BLE data parser
     * @param device remote bluetooth device
     * @param data encrypted partial additional information
     * @param callback error method
     */
    public final void handleDataExchangeTypeInfoPartial(McfBleDataParser parser, BluetoothDevice device,
                                                        byte[] data, Consumer<Byte> callback) {
        McfBleProfile profile = getProfile(device);
        if (profile == null) {
            Logger.error("McfBleServer", "handleDataExchangeTypeInfoPartial",
                    "Failure! No matching gattProfile");
            callback.accept((byte) 2);
            return;
        }

        // The partial variant also requires a certified profile, but it skips the contact and
        // token filters and never sets verified. It simply adopts the SID from the packet.
        if (!profile.connected) {
            Logger.error("McfBleServer", "handleDataExchangeTypeInfoPartial",
                    "Failure! Not certified device");
            callback.accept((byte) 1);
            removeProfile(device);
            return;
        }

        int message = BinaryUtil.bytesToInt(parser.handle);
        parser.parseAdditionalInfo(message, profile.decryptAes(data));
        profile.setTransferSid(message);
        profile.applyRemoteProfile(parser);

        profile.bluetoothDevice = device;

        Logger.info("McfBleServer", "handleDataExchangeTypeInfoPartial",
                "RECEIVED from " + BinaryUtil.bytesToHex(parser.mode) + profile);

        ExecutorUtil.runOnMainThread(new CallbackTask(this, profile, 1, 6));
    }

    /**
     * Handle Handover Request
     * @param parser BLE data parser
     * @param device remote bluetooth device
     * @param callback error method
     * @param caller runs when the device is unknown
     */
    public final void handleHandoverRequest(McfBleDataParser parser, BluetoothDevice device,
                                            Consumer<Byte> callback, Runnable caller) {
        McfBleProfile profile = getProfile(device);
        if (profile == null) {
            Logger.warn("McfBleServer", "handleHandoverRequest", "Failure! Unknown device");
            // An unknown device triggers caller rather than the error callback, so the caller
            // decides how to answer a handover that has no session.
            caller.run();
            return;
        }

        // decrypt first
        byte[] dataBytes = profile.decryptAes(parser.handoverData);
        // An empty result from decryptAes is treated as a failed decryption.
        if (dataBytes.length == 0) {
            Logger.error("McfBleServer", "handleHandoverRequest", "fail to decrypt");
            callback.accept((byte) 1);
            return;
        }

        // 4 bytes bleSID, 3 bytes hash, 1 byte signal type, 1 byte challenge level
        if (dataBytes.length > 8) {
            // At least 9 bytes are needed to overwrite the header fields. A shorter payload leaves
            // handle, mode, signal and reservedByte as the outer packet set them.
            parser.handle = Arrays.copyOfRange(dataBytes, 0, 4);
            parser.mode = Arrays.copyOfRange(dataBytes, 4, 7);
            parser.signal = dataBytes[7];
            parser.reservedByte = dataBytes[8];
        }

        // parse when handover json is attached
        if (dataBytes.length > 9) {
            // The bytes from index 9 onward are UTF-8 JSON. A parse error leaves json null, and
            // that null is still stored under the SID key.
            byte[] jsonBytes = Arrays.copyOfRange(dataBytes, 9, dataBytes.length);
            JSONObject json = null;
            try {
                json = new JSONObject(new String(jsonBytes, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                Logger.error("McfBleDataParser", "parseMcfGattCharacteristicParameter",
                        "(HANDOVER_UUID) JSONException : " + e.getMessage());
            }

            if (parser.gattJson == null) {
                parser.gattJson = new DataBundle(2, "GattParserJson");
            }
            parser.gattJson.update(BinaryUtil.bytesToInt(parser.handle), json);
        }

        // Compare the bleSID and Received messageID
        int bleSID = BinaryUtil.bytesToInt(parser.handle);
        // The requested SID must share at least one bit with getAllowedTransferSid. For example,
        // allowed 0x8005 and request 0x0002 share no bits, so code 12 is returned.
        if ((getAllowedTransferSid() & bleSID) == 0) {
            Logger.error("McfBleServer", "handleHandoverRequest",
                    "Requested bleSID = 0x"+ Integer.toHexString(bleSID) +
                            " is not matched with response bleSID = 0x"+
                            Integer.toHexString(getAllowedTransferSid()));
            callback.accept((byte) 12);
            return;
        }

        // Check in contact
        if (((contactSid | associatedSid) & bleSID) == 0
                && profile.contactState != 1) {
            // A request outside the contact groups whose contactState is not 1 is only logged. No
            // error callback and no CallbackTask follow.
            Logger.error("McfBleServer", "handleHandoverRequest",
                    "Subscriber device("+profile.deviceId+") is not in my contact. " +
                            "bleSID = 0x"+Integer.toHexString(bleSID)
                            +", TargetAllowedGroup = 0x"+
                            Integer.toHexString(associatedSid | contactSid));
        } else {
            StringBuilder builder = new StringBuilder(
                    "HandoverRequest is allowed in contact. bleSID = 0x");
            BleHelpers.appendHexAndText(bleSID, builder, ", TargetAllowedGroup = 0x");
            builder.append(Integer.toHexString(contactSid | associatedSid));

            Logger.info("McfBleServer", "handleHandoverRequest", builder.toString());

            // handoverSid is logged and written only when it changes.
            if (profile.handoverSid != bleSID) {
                Logger.debug(profile.logTag, "setHandoverBleSID",
                        new HexRangeSupplier(profile, bleSID, 1));
                profile.handoverSid = bleSID;
            }
            profile.connectionType = parser.signal;
            // Masking with 0xff reads the challenge byte as unsigned, so 0xFF gives 255 rather
            // than -1.
            profile.challenge = parser.reservedByte & 0xff;
            profile.jsonSession = parser.gattJson;

            ExecutorUtil.runOnMainThread(new CallbackTask(this, profile, 2, 6));
        }

    }

    /**
     * Handle reception of the remote public key: create a new profile,
     * send our public key and then our certificate.
     * @param parser BLE data parser
     * @param device remote bluetooth device
     * @param callback error method
     * @param keySender sends our public key
     * @param certificateSender sends our certificate
     */
    public final void handlePublicKey(McfBleDataParser parser, BluetoothDevice device, Consumer<Byte> callback,
                                      Function<McfBleProfile, Boolean> keySender,
                                      BiFunction<McfBleProfile, byte[], Boolean> certificateSender) {
        // Both sides need a nonzero SID before a profile is created. Both rejections happen before
        // any existing profile is touched.
        if (getAllowedTransferSid() == 0) {
            Logger.warn("McfBleServer", "handlePublicKey",
                    "My TransferBleSID is not set. reject ".concat(BinaryUtil.bytesToHex(parser.mode)));
            callback.accept((byte) 10);
            return;
        }
        if (BinaryUtil.bytesToInt(parser.handle) == 0) {
            Logger.warn("McfBleServer", "handlePublicKey",
                    "Remote bleSID is not set. reject ".concat(BinaryUtil.bytesToHex(parser.mode)));
            callback.accept((byte) 8);
            return;
        }
        Logger.debug("McfBleServer", "handlePublicKey", new DebugMessageSupplier(5, parser));

        // A new public key from a device that already has a profile discards the old session,
        // including any connected or verified state.
        if (getProfile(device) != null) {
            Logger.info("McfBleServer", "createProfile",
                    "Remove OutDated ".concat(BinaryUtil.bytesToHex(parser.mode)));
            removeProfile(device);
        }

        McfBleProfile profile;
        if (authFunction == null) {
            Logger.error("McfBleServer", "createProfile", "Null Authfunction");
            profile = null;
        } else {
            Logger.info("McfBleServer", "createProfile",
                    "Create new Profile ".concat(BinaryUtil.bytesToHex(parser.mode)));
            byte[] initialBytes = {0};
            String localId = BinaryUtil.bytesToHex(defaultPublicKey);
            BleMessage auth = authFunction;
            String remoteId = BinaryUtil.bytesToHex(parser.mode);
            // The profile's SID is the overlap of our allowed SID and the remote one. Example:
            // allowed 0x8005 with remote 0x0006 gives 0x0004. A zero overlap still builds a
            // profile.
            int sid = getAllowedTransferSid() & BinaryUtil.bytesToInt(parser.handle);
            SakHelper helper = profileBuilder;
            if (helper == null || auth == null) {
                Logger.warn("McfGattProfile_Builder", "build", "Parameter is not set properly");
                helper = SakHelper.getInstance();
            }
            profile = new McfBleProfile(localId, sid, remoteId, initialBytes, helper, auth);
            // The local key pair is generated before the profile is stored, so keySender can
            // encode our public key.
            profile.generateKeyPair2();
            Logger.debug("McfBleServer", "addProfile", new DeviceLog(device, 1));
            profiles.put(device, profile);
        }

        if (profile == null) {
            Logger.warn("McfBleServer", "handlePublicKey", "Fail to createProfile");
            callback.accept((byte) 13);
            return;
        }

        // Our public key is sent before the remote key is applied. The shared secret is then
        // computed from the remote key, and the certificate chain is built only after that.
        if (!keySender.apply(profile)) {
            Logger.warn("McfBleServer", "handlePublicKey", "fail to send PublicKey");
        }

        byte[] remoteKey = parser.payload;
        // A missing remote key is replaced by a single zero byte rather than passed as null.
        profile.setRemotePublicKey(remoteKey == null ? new byte[]{0} : remoteKey);
        profile.computeSecretKey();
        byte[] certificate = profile.buildCertificateChain();
        // A null chain removes the profile that was just stored, so the peer has to start again
        // with a new public key.
        if (certificate == null) {
            Logger.error("McfBleServer", "handlePublicKey", "Fail to store certificate");
            callback.accept((byte) 6);
            removeProfile(device);
            return;
        }

        if (!certificateSender.apply(profile, certificate)) {
            Logger.warn("McfBleServer", "handlePublicKey", "Fail to send certificate");
        }
    }

    /** Build the encrypted additional information */
    public final byte[] buildAdditionalInfo(McfBleProfile profile, DataBundle contents) {
        // Prepare JSON bytes
        byte[] jsonBytes = null;
        // The contents are serialised only for the bits of the profile's transfer SID.
        if (contents != null) {
            jsonBytes = contents.toJsonBytes(BitUtils.toBitList(profile.transferSid));
        }

        // Construct additional information
        byte[] bytes = profile.pendingBytes;
        ByteCodec codec = profile.contactResolver;
        byte[] keyBytes = codec.getKey();
        byte[] ivBytes = codec.getIv();
        int type = connectionType;
        // The layout is the base stream from pendingBytes and the codec key, then a field holding
        // the codec IV, then the connection-type field, then the JSON. The profile AES-encrypts
        // the whole buffer.
        ByteArrayOutputStream stream =
                BlePacketBuilder.buildAdditionalInfoBaseStream(bytes, keyBytes);
        BlePacketBuilder.appendSamsungAccountHash(stream, ivBytes);

        // Connection Type
        try {
            // The connection-type field is written as a short 4, a byte 5 and the server's
            // connectionType narrowed to one byte. ByteArrayOutputStream does not fail on write;
            // the catch only satisfies the checked IOException that write(byte[]) declares.
            stream.write(BinaryUtil.shortToBytes((short) 4));
            stream.write(5);
            stream.write((byte) type);
        } catch (IOException e) {
            Logger.error("McfBleService",
                    "appendConnectionType", "IOException : " + e);
        }

        // JSON
        BlePacketBuilder.appendContents(stream, jsonBytes);

        byte[] result = profile.encryptAes(stream.toByteArray());
        StringBuilder builder = new StringBuilder("0x");
        builder.append(Integer.toHexString(profile.transferSid))
                .append(jsonBytes != null ? ", jsonLen = " + jsonBytes.length : "")
                .append(", len = ");
        BleHelpers.logAppend(builder, result.length, "McfBleServer", "sendAdditionalInfo");

        return result;
    }

    /** Exchange additional information */
    public final boolean sendAdditionalInfoPartial(BluetoothDevice device, int sid, DataBundle jsonData,
                  DataBundle hashData, DataBundle attachment) {
        boolean res = false;
        // Null is rejected up front because the GATT branch below calls device.getAddress.
        if (device == null) {
            Logger.error("McfBleServer", "sendAdditionalInfoPartial",
                    "bluetoothDevice is not set");
            return false;
        }

        McfBleProfile profile = getProfile(device);
        if (profile != null) {
            BluetoothSocket socket = profile.socket;
            // A profile with a CoC socket is served only over that socket. The method returns here
            // even when the socket-side profile lookup fails, without trying GATT.
            if (socket != null) {
                ProtocolHandler cocServer = this.cocServer;
                BluetoothDevice remoteDevice = socket.getRemoteDevice();
                // On the socket side, the profile is found by the socket's remote device rather
                // than by the device argument.
                McfBleProfile socketProfile = ((BleServer) cocServer.mSessionId).getProfile(remoteDevice);
                if (socketProfile == null) {
                    Logger.warn("McfCocServer", "sendAdditionalInfoPartial",
                            "Null Profile");
                } else {
                    byte[] encrypted = BlePacketBuilder.createExchangeAdditionalInfoPartialData(
                            socketProfile, sid, jsonData, hashData, attachment);
                    // A zero byte is prepended before framing. Packet type 7 is used by both
                    // branches of this method.
                    encrypted = BlePacketBuilder.prependZeroByte(encrypted);
                    encrypted = BlePacketBuilder.buildDataExchangeUuidPacket(encrypted,
                            7, socketProfile.transferSid, socketProfile.idBytes);
                    res = ProtocolHandler.sendMessage(socket, encrypted);
                }
                return res;
            }
        }

        LegacyBleManager gattServerHolder = this.gattServerHolder;
        BluetoothGattServer server = (BluetoothGattServer) gattServerHolder.gattServer;
        BluetoothGattCharacteristic dataExchange = null;
        // With no profile, or no CoC socket, the data-exchange characteristic of the GATT service
        // under SERVICE_UUID is used. That service exists only after start has added it.
        if (server != null) {
            BluetoothGattService service = server.getService(BlePacketBuilder.SERVICE_UUID);
            if (service != null) {
                dataExchange = service.getCharacteristic(BlePacketBuilder.READ_UUID);
            }
        }
        if (dataExchange == null) {
            Logger.warn("McfGattServer", "sendAdditionalInfoPartial",
                    "Fail to find Data exchange characteristic");
        } else {
            // Prepare JSON bytes
            McfBleProfile gattProfile = ((BleServer) gattServerHolder.subscriber).getProfile(device);
            if (gattProfile == null) {
                Logger.warn("McfGattServer", "sendAdditionalInfoPartial",
                        "No matching profile of " + Logger.maskAddress(device.getAddress()));
            } else {
                // The GATT branch passes the payload to sendLargeDataExchangeData with a
                // ResponseSender bound to this device and characteristic.
                byte[] jsonBytes = BlePacketBuilder.createExchangeAdditionalInfoPartialData(gattProfile, sid,
                        jsonData, hashData, attachment);
                res = BlePacketBuilder.sendLargeDataExchangeData(jsonBytes,
                        7, sid, gattProfile.idBytes,
                        new ResponseSender(gattServerHolder, device, dataExchange, 0));
            }
        }
        return res;
    }

    /** Get contact allowed TransferSid */
    public final int getAllowedTransferSid() {
        // Example: transferSid 0x1, transferSidExt 0x4 and associatedSid 0x8000 give 0x8005.
        // contactSid is not included.
        int sids = transferSid | transferSidExt;
        return associatedSid | sids;
    }

    /** Remove McfBleProfile */
    public final void removeProfile(BluetoothDevice device) {
        // Removing a device that has no profile does nothing; only an actual removal is logged.
        if (profiles.remove(device) != null) {
            Logger.debug("McfBleServer", "removeProfile", new DeviceLog(device, 0));
        }
    }

    /** Set whether app supports associated messaging */
    public final void setAssociatedMessagingSupported(boolean isSupported) {
        // A counter lets several callers enable the feature. The mask stays set until each enable
        // has been matched by a disable, and disables at zero are ignored.
        if (isSupported) {
            associatedCount++;
        } else if (associatedCount > 0) {
            associatedCount--;
        }

        if (associatedCount > 0) {
            // 32768 is 0x8000, a single bit that getAllowedTransferSid and the contact checks OR
            // into their masks.
            associatedSid = 32768;
        } else {
            associatedSid = 0;
        }
        Logger.debug("McfBleServer", "setAssociatedMessagingSupported",
                new CountInfoLog(this, isSupported));
    }

    /**
     * Start running GATT server in BLE.
     * @param context context used to open the GATT server
     * @param target target Holder to detect start/stop method call times
     */
    public final void start(Context context, TargetHolder target) {
        LegacyBleManager gattServerHolder = this.gattServerHolder;
        BluetoothGattServer runningServer = (BluetoothGattServer) gattServerHolder.gattServer;
        // When a server is already open, the target is only recorded, so that the matching stop
        // does not close the server early.
        if (runningServer != null) {
            Logger.info("McfBleServer", "start", "already running, add to callback list");
            startCallbacks.add(target);
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.
                getSystemService(Context.BLUETOOTH_SERVICE);
        Boolean success;
        // success ends as TRUE when the service was added, FALSE on any failure, and null when the
        // service already existed. Only TRUE records the target.
        openServer: {
            if (bluetoothManager == null) {
                success = Boolean.FALSE;
                break openServer;
            }
            BluetoothGattServer server;
            try {
                server = bluetoothManager.openGattServer(
                        context, (McfGattServerCallback) gattServerHolder.caster);
                // The server is stored in the holder before the null and service checks, and the
                // later steps read it back from the holder.
                gattServerHolder.gattServer = server;
            } catch (Exception e) {
                Logger.errorAlways("McfGattServer", "start", "Exception : " + e.getMessage());
                success = Boolean.FALSE;
                break openServer;
            }
            if (server == null) {
                Logger.warnAlways("McfGattServer", "start", "Fail to open gatt server");
                success = Boolean.FALSE;
                break openServer;
            }

            UUID serviceUuid = BlePacketBuilder.SERVICE_UUID;
            if (server.getService(serviceUuid) != null) {
                Logger.infoAlways("McfGattServer", "start", "MCF_GATT Service already added");
                success = null;
                break openServer;
            }

            BluetoothGattServer gattServer = (BluetoothGattServer) gattServerHolder.gattServer;
            BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Per the Android constructor, the second argument holds the property bits and the
            // third the permission bits. Both characteristics receive a descriptor under
            // NOTIFY_UUID.
            BluetoothGattCharacteristic control =
                    new BluetoothGattCharacteristic(BlePacketBuilder.WRITE_UUID, 40, 16);
            UUID descriptorUuid = BlePacketBuilder.NOTIFY_UUID;
            control.addDescriptor(new BluetoothGattDescriptor(descriptorUuid, 16));
            service.addCharacteristic(control);
            BluetoothGattCharacteristic dataExchange =
                    new BluetoothGattCharacteristic(BlePacketBuilder.READ_UUID, 12, 17);
            dataExchange.addDescriptor(new BluetoothGattDescriptor(descriptorUuid, 16));
            service.addCharacteristic(dataExchange);
            if (!gattServer.addService(service)) {
                Logger.warnAlways("McfGattServer", "start", "Fail to add service");
                // If the service cannot be added, the server is closed and cleared, so a later
                // start opens a new one.
                gattServer.close();
                gattServerHolder.gattServer = null;
                success = Boolean.FALSE;
            } else {
                success = Boolean.TRUE;
            }
        }

        // When the service was already present, the target is not recorded and the server stays
        // open.
        if (success == null) return;
        if (Boolean.FALSE.equals(success)) {
            return;
        }
        Logger.infoAlways("McfBleServer", "start", "complete");
        startCallbacks.add(target);
    }

    /**
     * Stop running GATT server in BLE.
     * @param target target Holder to detect start/stop method call times
     */
    public final void stop(TargetHolder target) {
        // Each stop removes one holder. Once the set is empty, even stopping an unknown holder
        // closes the server.
        startCallbacks.remove(target);
        Logger.info("McfBleServer", "stop", "remaining size = " + startCallbacks.size());
        if (startCallbacks.size() != 0) {
            return;
        }
        LegacyBleManager gattServerHolder = this.gattServerHolder;
        BluetoothGattServer server = (BluetoothGattServer) gattServerHolder.gattServer;
        if (server != null) {
            // Services are cleared before close, and the holder field is nulled so the next start
            // opens a fresh server.
            server.clearServices();
            ((BluetoothGattServer) gattServerHolder.gattServer).close();
            gattServerHolder.gattServer = null;
            Logger.infoAlways("McfGattServer", "closeServer", "Server stopped");
        }
    }

    /** Close the CoC socket. */
    public final void closeSocket() {
        ProtocolHandler cocServer = this.cocServer;
        // Locks on cocServer.mObjectMapper so the connection is not replaced while it is being closed.
        synchronized (cocServer.mObjectMapper) {
            // config holds the current socket. It is nulled after close, so a later call finds no
            // socket and does nothing.
            BluetoothSocket socket = (BluetoothSocket) cocServer.config;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Logger.error("McfCocServer", "closeSocket",
                            "IOException : " + e.getMessage());
                }
                cocServer.config = null;
            }
        }
    }
}
