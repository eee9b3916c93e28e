/*
 * Completes the subscriber side of UWB setup once the peer's out-of-band configuration packet
 * arrives. setupSession finds the UwbSession prepared for the peer and validates status, version
 * and result. It then copies the negotiated parameters into both the session's SessionParams and
 * its config buffer. Sessions that must not open ranging have the packet relayed to the remote
 * proxy over a one-way binder call; the others open ranging through UwbSession.setup and move this
 * behavior to state 3. Each failure goes through releaseWithError with a code: 1 for a missing
 * session or bad status, 2 for version, 3 for result, 4 for a failed start.
 */
package app.uwb;

import ble.core.BleMessage;
import app.ble.callbacks.ScanStatusMessage;
import logging.Logger;
import params.SessionParams;
import uwb.ranging.RangingCallbackProxy;
import request.PayloadCallback;
import app.ble.DebugMessageSupplier;
import app.util.BinaryUtil;

import android.content.Context;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;

public final class UwbSubscriber extends UwbBehavior {

    public final ArrayList pendingSessions = new ArrayList<>(3);

    public UwbSubscriber(int mode, Context context, PayloadCallback payloadCallback) {
        super(mode, context, payloadCallback);
    }

    public final boolean setupSession(RangingCallbackProxy proxy, String peerId, byte[] received, int status) {
        Logger.debug("UwbSubscriber", "setup", "");
        // get session
        UwbSession uwbSession = (UwbSession) sessions.get(peerId);
        if (uwbSession == null) {
            Logger.error("UwbSubscriber", "setup", "uwbSession == null");
            releaseWithError(proxy, peerId, 1);
            return false;
        }

        int sub_status = 0;

        // check received status
        if (status != sub_status) {
            Logger.error("UwbSubscriber", "setup", "status != UWB_OOB_GATT_STATUS_SUCCESS");
            releaseWithError(proxy, peerId, 1);
            return false;
        }

        // check version
        BleMessage received2 = new BleMessage(received);
        if (received2.getByte(0) != 0) {
            Logger.error("UwbSubscriber", "setup", "uwbConfigPacket.getVersion()=" + received2.getByte(0));
            releaseWithError(proxy, peerId, 2);
            return false;
        }

        // check result
        if (received2.getBits(9, 1) != 1) {
            Logger.error("UwbSubscriber", "setup", "uwbConfigPacket.getResult()=" + received2.getBits(9, 1));
            releaseWithError(proxy, peerId, 3);
            return false;
        }

        // update configurations
        UwbConfig c = uwbSession.config;
        // Parameters are adopted only when bit 8 is set both in the local config buffer and in the
        // received packet; if either is 0, the config keeps its own values and setup goes ahead
        // with them.
        if (c.buffer.getBits(8, 1) == 1 && received2.getBits(8, 1) == 1) {
            // The role bits are inverted on receipt: a received bit 10 of 0 makes the local role
            // 1, and 1 makes it 0. The resolved role, not the received bit, is written back to bit
            // 10 of the local buffer; bit 11 works the same way for the peer role.
            c.role = received2.getBits(10, 1) == 0 ? (byte) 1 : (byte) 0;
            c.peerRole = received2.getBits(11, 1) == 0 ? (byte) 1 : (byte) 0;
            byte role = c.role;
            Integer roleValue = (int) role;
            SessionParams c2 = c.sessionParams;
            c2.deviceRole.set(roleValue);
            c.buffer.setBits(10, role, 1);
            byte peerRole = c.peerRole;
            Integer peerRoleValue = (int) peerRole;
            // The device type in the session parameters takes the peer role value rather than a
            // value read from the packet.
            c2.deviceType.set(peerRoleValue);
            c.buffer.setBits(11, peerRole, 1);
            Integer sessionId = c.sessionId = received2.getInt(40);
            c2.sessionId.set(sessionId);
            // Which address field is the local one depends on the resolved role: role 0 takes its
            // own address from position 88 and the peer's from 72, and role 1 the reverse.
            c.uwbAddress = c.role == 0
                    ? received2.getShort(88)
                    : received2.getShort(72);
            short peerAddress = c.role == 0
                    ? received2.getShort(72)
                    : received2.getShort(88);
            c.peerUwbAddress[0] = peerAddress;

            // From here each field read from the packet is stored in a SessionParams field and
            // written back at the same position of c.buffer, so the buffer mirrors what was
            // negotiated; the fields at 18, 144 and 168 go only to the buffer.
            byte multiNodeMode = (byte) (c2.dsPort = received2.getBits(16, 2));
            c.buffer.setBits(16, multiNodeMode, 2);
            byte rangingRoundControl = received2.getBits(18, 2);
            c.buffer.setBits(18, rangingRoundControl, 2);
            byte rangingRoundUsage = (byte) (c2.sessionPriority = received2.getBits(20, 2));
            c.buffer.setBits(20, rangingRoundUsage, 2);
            byte stsConfig = (byte) (c2.stsConfig = received2.getBits(22, 1));
            c.buffer.setBits(22, stsConfig, 1);
            byte hoppingMode = received2.getBits(23, 1);
            // hwBackup becomes true for any nonzero bit 23.
            c2.hwBackup = hoppingMode != 0;
            c.buffer.setBits(23, hoppingMode, 1);
            byte blockStriding = (byte) (c2.rframeConfig = received2.getBits(26, 2));
            c.buffer.setBits(26, blockStriding, 2);
            byte schedulerMode = (byte) (c2.rangingEnable = received2.getBits(28, 1));
            c.buffer.setBits(28, schedulerMode, 1);
            byte keyStsUdsiFlags = (byte) (c2.stsSessionEnable = received2.getBits(29, 1));
            c.buffer.setBits(29, keyStsUdsiFlags, 1);
            byte stsSegmentCount = (byte) (c2.m2mMode = received2.getBits(30, 2));
            c.buffer.setBits(30, stsSegmentCount, 2);
            byte psdu = (byte) (c2.micMode = received2.getBits(32, 2));
            c.buffer.setBits(32, psdu, 2);
            byte rangingThreshold = (byte) (c2.onewayMode = received2.getBits(34, 1));
            c.buffer.setBits(34, rangingThreshold, 1);
            byte hopModeKey = (byte) (c2.channelNumber = received2.getByte(104));
            c.buffer.setByte(hopModeKey, 104);
            byte bprfPhr = received2.getByte(144);
            c.buffer.setByte(bprfPhr, 144);
            byte preambleDuration = (byte) (c2.preambleCodeIndex = received2.getByte(152));
            c.buffer.setByte(preambleDuration, 152);
            byte macRatio = received2.getByte(168);
            c.buffer.setByte(macRatio, 168);
            short r1 = received2.getShort(176);
            c2.vendorId = BinaryUtil.shortToBytes(r1);
            c.buffer.setShort(176, r1);
            // These six bytes are copied by raw array index 24 to 29 rather than through the
            // BleMessage accessors, and land at the same index in the buffer's backing array.
            byte[] r2 = Arrays.copyOfRange(received, 24, 30);
            c2.staticStsIv = r2;
            System.arraycopy(r2, 0, (byte[]) c.buffer.delegate, 24, r2.length);
            byte r3 = received2.getByte(240);
            c2.slotsPerRangingRound = r3;
            c.buffer.setByte(r3, 240);
            Logger.debugLazy("UwbConfig", "setSlotsPerRangingRound", new ScanStatusMessage(r3, 4));
            // The int read at position 248 is written back at raw byte index 31, consistent with
            // the accessor positions being bit offsets (248 / 8 = 31).
            int timingCyleMap = received2.getInt(248);
            System.arraycopy(BinaryUtil.intToBytes(timingCyleMap), 0, (byte[]) c.buffer.delegate, 31, 4);
        }

        if (!uwbSession.openSession) {
            Logger.info("UwbSubscriber", "setup", "don't need to open uwb session");

            // The session id and the whole received packet go to the remote proxy as a one-way
            // transaction (flag 1), so the call does not wait for a reply. The parcel is recycled
            // in finally even if transact throws, and any exception is only logged, so setup still
            // returns true.
            try {
                int sessionId = c.sessionId;
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.samsung.android.mcf.ranging.IMcfUWBRangingCallback");
                    data.writeInt(sessionId);
                    data.writeByteArray(received);
                    proxy.remote.transact(6, data, null, 1);
                } finally {
                    data.recycle();
                }
            } catch (Exception e) {
                Logger.error("UwbSubscriber", "setup", ":" + e.getMessage());
            }
            return true;
        }
        // A false result from setup, because UWB is absent or the platform rejected the open
        // request, is reported with error code 4.
        if (!uwbSession.setup()) {
            Logger.error("UwbSubscriber", "setup", "Ranging start fail");
            releaseWithError(proxy, peerId, 4);
            return false;
        }

        // State 3 is set only after ranging was opened successfully.
        setState(3);
        Logger.debugLazy("UwbSubscriber", "setup", new DebugMessageSupplier(11, this));
        return true;
    }
}
