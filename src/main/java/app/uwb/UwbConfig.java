/*
 * Holds the ranging parameters one device agrees on with a peer over BLE, kept in two mirrored
 * forms: a packed bit buffer that is sent and received as a BLE message, and a SessionParams
 * object from which buildSessionConfig produces the SessionConfig. The constructor fills the
 * buffer with defaults plus a random session id and addresses, while applyReceived replaces the
 * buffer with the peer's bytes. Both paths end in loadFields, which copies every buffer field into
 * sessionParams, so the buffer is the source the parameters are read from. buildMessage writes the
 * current addresses back into the buffer before the bytes go out.
 */
package app.uwb;

import android.uwb.UwbAddress;

import java.util.ArrayList;
import java.util.Arrays;

import app.util.BinaryUtil;
import ble.core.BleMessage;
import checks.Checks;
import logging.Logger;
import params.DefaultParams;
import params.ProtocolType;
import params.SessionConfig;
import params.SessionParams;
import app.ble.callbacks.ScanStatusMessage;

public final class UwbConfig {
    private static final String TAG = "UwbConfig";

    /**
     * BLE address of the peer this configuration belongs to; UwbSessionCallback attaches it to
     * every ranging result, and toString shows it only through Logger.mask.
     */
    public final String bleAddress;
    /**
     * Own role bit used for address placement: 0 puts the own address at bit 88 and the peer's at
     * bit 72, and any other value reverses them. applyReceived overwrites it with bit 10 of the
     * received message.
     */
    public byte role;

    public int sessionId; // bit pos: 40; uint32
    public short uwbAddress; // bit pos: 72 or 88 depending on role; uint16
    public final short [] peerUwbAddress; // bit pos: 88 or 72 depending on role; uint16

    /**
     * Packed message layout: byte 0 is the version, which must be 0 for applyReceived to accept
     * it, bits 8 to 35 are flags, and the multi-byte fields sit at the bit offsets passed to
     * getShort, getByte and getInt. applyReceived replaces the whole object.
     */
    public BleMessage buffer;
    public final SessionParams sessionParams;

    /**
     * Peer role bit; it feeds sessionParams.deviceType, while the own role feeds deviceRole.
     */
    public byte peerRole;

    /**
     * master only changes the role bits written at bits 10 and 11; address placement and
     * sessionParams use role and peerRole as given. slots is stored both at bit 152 and as the
     * preamble code index.
     */
    public UwbConfig(boolean master, byte role, byte peerRole, byte slots, String bleAddress) {
        this.bleAddress = bleAddress;
        this.role = role;
        this.peerRole = peerRole;

        sessionId = BinaryUtil.random.nextInt();
        // A zero id is replaced by a value from 1 to Integer.MAX_VALUE, because
        // nextInt(Integer.MAX_VALUE) returns 0 to MAX_VALUE - 1.
        if (sessionId == 0) { sessionId = 1 + BinaryUtil.random.nextInt(Integer.MAX_VALUE); }
        uwbAddress = (short)(BinaryUtil.random.nextInt() & 0xffff);
        peerUwbAddress = new short[] { (short)(BinaryUtil.random.nextInt() & 0xffff) };
        // Keeps the two addresses distinct; the compound increment narrows back to short, so
        // 0x7FFF becomes -32768 rather than leaving the 16-bit range.
        if (uwbAddress == peerUwbAddress[0]) { peerUwbAddress[0] += 1; }

        byte myRole = this.role;
        byte otherRole = this.peerRole;
        // Inverts the role bits: 0 becomes 1 and any other value becomes 0, so role 1 and peerRole
        // 0 are written as 0 and 1. applyReceived reads bit 10 as its own role, so a receiver of a
        // master-built message takes these inverted values as its roles.
        if (master) {
            myRole = this.role == 0 ? (byte) 1 : 0;
            otherRole = this.peerRole == 0 ? (byte) 1 : 0;
        }

        buffer = new BleMessage(9);

        // default data structure
        buffer.setBits(8, (byte) 0, 1);
        // Bit 9 is the enable flag; buildMessage overwrites it on every send.
        buffer.setBits(9, (byte) 1, 1);
        buffer.setBits(10, myRole, 1);
        buffer.setBits(11, otherRole, 1);
        buffer.setBits(12, (byte) 2, 2);
        buffer.setBits(14, (byte) 1, 2);
        buffer.setBits(16, (byte) 0, 2);
        buffer.setBits(18, (byte) 3, 2);
        buffer.setBits(20, (byte) 0, 2);
        buffer.setBits(22, (byte) 0, 1);
        buffer.setBits(23, (byte) 0, 1);
        buffer.setBits(24, (byte) 0, 2);
        buffer.setBits(26, (byte) 3, 2);
        buffer.setBits(28, (byte) 1, 1);
        buffer.setBits(29, (byte) 0, 1);
        buffer.setBits(30, (byte) 0, 2);
        buffer.setBits(32, (byte) 1, 2);
        buffer.setBits(34, (byte) 0, 1);
        // Byte offset 5 equals bit 40, where loadFields reads the id back with getInt(40).
        System.arraycopy(BinaryUtil.intToBytes(sessionId), 0, (byte[]) buffer.delegate, 5, 4); /* session id: 4 bytes (offset at 5 byte) */

        // the own and the peer address swap places depending on the role
        buffer.setShort(72, role == 0 ? peerUwbAddress[0] : uwbAddress);
        // Placement follows the role argument, not the possibly inverted myRole; applyReceived and
        // buildMessage use the same rule, so role 0 always gives the peer at bit 72 and the own
        // address at bit 88.
        buffer.setShort(88, role == 0 ? uwbAddress : peerUwbAddress[0]);
        buffer.setByte((byte)9, 104);
        // loadFields turns this 2000 into slotDuration 2400 (2000 * 6 / 5).
        buffer.setShort(112, (short)2000); // slot length
        buffer.setShort(128, (short)1000); // ranging interval
        buffer.setByte((byte)3, 144);
        buffer.setByte(slots, 152);
        buffer.setByte((byte)1, 160);
        buffer.setByte((byte)5, 168);
        buffer.setShort(176, (short)0);
        // Bytes 24 to 29, bits 192 to 239, hold the six-byte static STS IV that loadFields copies
        // into sessionParams.staticStsIv.
        System.arraycopy(new byte[]{0, 0, 0, 0, 0, 0}, 0, (byte[]) buffer.delegate, 24, 6);
        buffer.setByte((byte)6, 240); // slots per ranging round
        int randomRegistry = 0;
        // Byte offset 31 equals bit 248, where loadFields reads the registry back with
        // getInt(248).
        System.arraycopy(BinaryUtil.intToBytes(randomRegistry), 0, (byte[])buffer.delegate, 31, 4);

        // setup sessionParams
        ArrayList<UwbAddress> deviceList = new ArrayList<>();
        // The single destination is the peer address as bytes, and buildSessionConfig later checks
        // its size against macAddressMode.
        deviceList.add(UwbAddress.fromBytes(BinaryUtil.shortToBytes(peerUwbAddress[0])));

        sessionParams = new SessionParams();

        sessionParams.deviceType.set((int) peerRole);
        sessionParams.deviceRole.set((int) role);
        sessionParams.multiNodeMode.set(1);
        sessionParams.deviceAddress = UwbAddress.fromBytes(BinaryUtil.shortToBytes(uwbAddress));
        sessionParams.destAddressList = deviceList;
        sessionParams.stsConfig = 0;
        sessionParams.vendorId = new byte[] {0, 0};
        sessionParams.staticStsIv = new byte[] {0, 0, 0, 0, 0, 0};

        sessionParams.channelNumber = 0x09;
        sessionParams.preambleCodeIndex = slots;
        sessionParams.forceRangingInterval = true;
        sessionParams.slotsPerRangingRound = 6;

        sessionParams.sessionId.set(sessionId);
        sessionParams.rangingInterval = 1000;
        sessionParams.protocolVersion.set(DefaultParams.PROTOCOL_VERSION);

        // Values above that also live in the buffer, such as multiNodeMode, stsConfig, vendorId,
        // staticStsIv, channelNumber, preambleCodeIndex, slotsPerRangingRound and rangingInterval,
        // are overwritten from it here; rangingInterval ends as 1008 instead of 1000, as traced in
        // setRangingInterval.
        loadFields();
    }

    /**
     * Only accepts messages whose byte 0 is 0; any other version is logged and leaves all state
     * untouched. On success the received bytes become the buffer, so every later field, the
     * session id included, comes from the peer.
     */
    public final void applyReceived(byte[] bytes) {
        BleMessage received = new BleMessage(bytes);
        byte ver = received.getByte(0);
        if (ver != 0) {
            Logger.error(TAG, "onReceive", "Versions do not match. version=" + ver);
            return;
        }
        buffer = received;

        // parse buffer, synchronize myRole & peerRole
        role = buffer.getBits(10, 1);
        peerRole = buffer.getBits(11, 1);
        // The roles just read decide which of bits 72 and 88 is the own address; writing them back
        // and then calling loadFields keeps buffer and sessionParams in step.
        uwbAddress = role == 0 ? buffer.getShort(88) : buffer.getShort(72);
        peerUwbAddress[0] = role == 0 ? buffer.getShort(72) : buffer.getShort(88);
        sessionParams.deviceRole.set((int) role);
        buffer.setBits(10, role, 1);
        sessionParams.deviceType.set((int) peerRole);
        buffer.setBits(11, peerRole, 1);

        loadFields();
    }

    /**
     * Returns the buffer's backing array itself, so later changes to this object also change the
     * returned bytes. The addresses are rewritten first because uwbAddress and peerUwbAddress are
     * public and can differ from the buffer.
     */
    public final byte[] buildMessage(byte enable) {
        // synchronize uwb address first
        buffer.setShort(72, role == 0 ? peerUwbAddress[0] : uwbAddress);
        buffer.setShort(88, role == 0 ? uwbAddress : peerUwbAddress[0]);
        buffer.setBits(9, enable, 1);
        return (byte[])buffer.delegate;
    }

    /**
     * Refreshes both addresses from the fields, validates sessionParams through
     * Checks.checkArgument, and then copies every parameter into a new SessionConfig.
     */
    public final SessionConfig buildSessionConfig() {
        ArrayList<UwbAddress> deviceList = new ArrayList<>();
        deviceList.add(UwbAddress.fromBytes(BinaryUtil.shortToBytes(peerUwbAddress[0])));

        sessionParams.deviceAddress = UwbAddress.fromBytes(BinaryUtil.shortToBytes(uwbAddress));
        sessionParams.destAddressList = deviceList;

        // validate the parameters before building the config
        int macAddressMode = sessionParams.macAddressMode;
        // macAddressMode comes from bits 24 and 25; mode 0 expects two-byte addresses and mode 2
        // expects eight-byte ones, for the own address and every destination alike.
        Checks.checkArgument(macAddressMode == 0 || macAddressMode == 2);
        int addressSize = sessionParams.macAddressMode == 2 ? 8 : 2;
        UwbAddress deviceAddress = sessionParams.deviceAddress;
        Checks.checkArgument(deviceAddress != null && deviceAddress.size() == addressSize);
        for (UwbAddress address : (ArrayList<UwbAddress>) sessionParams.destAddressList) {
            Checks.checkArgument(address != null && address.size() == addressSize);
        }
        // stsConfig 0 (bit 22 clear) needs a two-byte vendorId and a six-byte static STS IV, which
        // loadFields builds from the short at bit 176 and bytes 24 to 29.
        if (sessionParams.stsConfig == 0) {
            byte[] vendorId = sessionParams.vendorId;
            Checks.checkArgument(vendorId != null && vendorId.length == 2);
            byte[] staticStsIv = sessionParams.staticStsIv;
            Checks.checkArgument(staticStsIv != null && staticStsIv.length == 6);
        }
        // subSessionId defaults to 0 when stsConfig is not 2 and no value has been set yet.
        if (sessionParams.stsConfig != 2 && !sessionParams.subSessionId.ready) {
            sessionParams.subSessionId.set(0);
        }
        if (sessionParams.stsConfig == 3) {
            Checks.checkArgument(false);
        }
        if (sessionParams.stsConfig == 4) {
            Checks.checkArgument(false);
            if ((Integer) sessionParams.deviceType.get() == 0 && (Integer) sessionParams.deviceType.get() == 0) {
                if (!sessionParams.subSessionId.ready) {
                    sessionParams.subSessionId.set(0);
                }
                Checks.checkArgument(false);
            }
        }
        int rangeDataNtfConfig = sessionParams.rangeDataNtfConfig;
        if (rangeDataNtfConfig != 0) {
            if (rangeDataNtfConfig == 2 || rangeDataNtfConfig == 5) {
                Checks.checkArgument(false);
            } else if (rangeDataNtfConfig == 3 || rangeDataNtfConfig == 6) {
                Checks.checkArgument(false);
            } else if (rangeDataNtfConfig == 4 || rangeDataNtfConfig == 7) {
                Checks.checkArgument(false);
            }
        }
        if ((Integer) sessionParams.deviceRole.get() == 8) {
            Checks.checkArgument(sessionParams.stsConfig == 0 && (Integer) sessionParams.multiNodeMode.get() == 1
                    && sessionParams.rframeConfig == 1);
        }

        return new SessionConfig(
                (ProtocolType) sessionParams.protocolVersion.get(),
                (Integer) sessionParams.sessionId.get(),
                (Integer) sessionParams.deviceType.get(),
                (Integer) sessionParams.deviceRole.get(),
                sessionParams.rangingRoundUsage,
                (Integer) sessionParams.multiNodeMode.get(),
                sessionParams.deviceAddress,
                sessionParams.destAddressList,
                sessionParams.slotDuration,
                sessionParams.slotsPerRangingRound,
                sessionParams.rangingInterval,
                sessionParams.onewayMode,
                sessionParams.hoppingMode,
                sessionParams.macAddressMode,
                sessionParams.channelNumber,
                sessionParams.preambleCodeIndex,
                sessionParams.rframeConfig,
                sessionParams.sessionPriority,
                sessionParams.sessionKey,
                sessionParams.rangingEnable,
                sessionParams.m2mMode,
                sessionParams.micMode,
                sessionParams.stsSessionEnable,
                sessionParams.dsPort,
                sessionParams.forceRangingInterval,
                sessionParams.stsConfig,
                (Integer) sessionParams.subSessionId.get(),
                sessionParams.vendorId,
                sessionParams.staticStsIv,
                sessionParams.hwBackup,
                sessionParams.rangeDataNtfConfig);
    }

    /**
     * Rounds the request up to a multiple of the minimum slotsPerRangingRound * (slotLen * 6 / 5)
     * / 1200, storing the rounded value in sessionParams and the unrounded request at bit 128.
     * With the defaults, 6 * 2400 / 1200 = 12, and 1000 becomes (83 + 1) * 12 = 1008. A minimum of
     * zero, for example with zero slots per round, makes the modulo throw ArithmeticException.
     */
    public final void setRangingInterval(short rinv) {
        // check current contact data and compute minimum ranging interval
        short slotLen = buffer.getShort(112); // slot_len
        byte slotsPerRangingRound = buffer.getByte(240); // numSlotsPerRangingRound
        Logger.trace(TAG, "getValidRangingInterval", new TripleValueMessage(rinv, slotLen, slotsPerRangingRound));
        short rinvMin = (short) (slotsPerRangingRound * (short) (slotLen * 6 / 5) / 1200);

        // check & adjust ranging interval value to a valid one
        short validRinv = rinv % rinvMin == 0 ? rinv : (short) (((short) (rinv / rinvMin) + 1) * rinvMin);
        sessionParams.rangingInterval = validRinv;
        buffer.setShort(128, rinv); // rang interval
        Logger.trace(TAG, "setRangingInterval", new SetValueMessage(validRinv, rinv));
    }

    /**
     * Copies each buffer field into sessionParams in layout order and writes the same value back
     * to the same position; it also refreshes sessionId and re-applies setRangingInterval, so it
     * has to run after any change to the buffer.
     */
    public final void loadFields() {
        byte field;

        field = buffer.getBits(12, 2);
        sessionParams.rangingRoundUsage = field;
        buffer.setBits(12, field, 2);

        field = buffer.getBits(14, 2);
        sessionParams.multiNodeMode.set((int) field);
        buffer.setBits(14, field, 2);

        field = buffer.getBits(16, 2);
        sessionParams.dsPort = field;
        buffer.setBits(16, field, 2);

        // Bits 18 and 19 are only written back, and no sessionParams field takes them; the same
        // holds for the bytes at bits 144, 160 and 168.
        field = buffer.getBits(18, 2);
        buffer.setBits(18, field, 2);

        field = buffer.getBits(20, 2);
        sessionParams.sessionPriority = field;
        buffer.setBits(20, field, 2);

        field = buffer.getBits(22, 1);
        sessionParams.stsConfig = field;
        buffer.setBits(22, field, 1);

        field = buffer.getBits(23, 1);
        // The one-bit field maps 1 to true and 0 to false.
        sessionParams.hwBackup = field == 0 ? false : true;
        buffer.setBits(23, field, 1);

        field = buffer.getBits(24, 2);
        sessionParams.macAddressMode = field;
        buffer.setBits(24, field, 2);

        field = buffer.getBits(26, 2);
        sessionParams.rframeConfig = field;
        buffer.setBits(26, field, 2);

        field = buffer.getBits(28, 1);
        sessionParams.rangingEnable = field;
        buffer.setBits(28, field, 1);

        field = buffer.getBits(29, 1);
        sessionParams.stsSessionEnable = field;
        buffer.setBits(29, field, 1);

        field = buffer.getBits(30, 2);
        sessionParams.m2mMode = field;
        buffer.setBits(30, field, 2);

        field = buffer.getBits(32, 2);
        sessionParams.micMode = field;
        buffer.setBits(32, field, 2);

        field = buffer.getBits(34, 1);
        sessionParams.onewayMode = field;
        buffer.setBits(34, field, 1);

        sessionId = buffer.getInt(40); // update session id
        sessionParams.sessionId.set(sessionId);

        field = buffer.getByte(104);
        sessionParams.channelNumber = field;
        buffer.setByte(field, 104);

        short slotLen = buffer.getShort(112);
        // Integer arithmetic on the stored slot length, so 2000 gives 2400, while the buffer keeps
        // 2000.
        sessionParams.slotDuration = slotLen * 6 / 5;
        buffer.setShort(112, slotLen);
        Logger.trace(TAG, "setSlotLen", new ScaledValueMessage(slotLen));

        // setRangingInterval reads slots per round straight from bit 240, so it does not depend on
        // sessionParams.slotsPerRangingRound, which is only set further down.
        setRangingInterval(buffer.getShort(128));

        field = buffer.getByte(144);
        buffer.setByte(field, 144);

        field = buffer.getByte(152);
        sessionParams.preambleCodeIndex = field;
        buffer.setByte(field, 152);

        field = buffer.getByte(160);
        buffer.setByte(field, 160);

        field = buffer.getByte(168);
        buffer.setByte(field, 168);

        // The short at bit 176 becomes the two-byte vendorId that buildSessionConfig requires when
        // stsConfig is 0.
        short imageTransfer = buffer.getShort(176);
        sessionParams.vendorId = BinaryUtil.shortToBytes(imageTransfer);
        buffer.setShort(176, imageTransfer);

        // Takes a copy, so sessionParams.staticStsIv does not share the buffer's array.
        byte [] bytes = Arrays.copyOfRange((byte[])buffer.delegate, 24, 30);
        sessionParams.staticStsIv = bytes;
        System.arraycopy(bytes, 0, (byte[])buffer.delegate, 24, bytes.length);

        field = buffer.getByte(240);
        sessionParams.slotsPerRangingRound = field;
        buffer.setByte(field, 240);
        Logger.trace(TAG, "setSlotsPerRangingRound", new ScanStatusMessage(field, 4));

        // Reads four bytes at bit 248 and writes them back at byte 31, which is the same position.
        int registry = buffer.getInt(248);
        System.arraycopy(BinaryUtil.intToBytes(registry), 0, (byte[])buffer.delegate, 31, 4);
    }

    /**
     * Shows the session id and the own and peer addresses as signed shorts, with the BLE address
     * passed through Logger.mask.
     */
    @Override
    public final String toString() {
        return new StringBuilder(64)
                .append("{id=")
                .append(sessionId)
                .append(" address{uwb=")
                .append(uwbAddress)
                .append("->").append(peerUwbAddress[0])
                .append(" ble=").append(Logger.mask(bleAddress))
                .append("}}}")
                .toString();
    }
}
