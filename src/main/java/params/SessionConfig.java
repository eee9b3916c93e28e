/*
 * Holds the final values of one FiRa ranging session and turns them into a PersistableBundle. The
 * constructor stores each argument as given, so the list and byte arrays stay shared with the
 * caller and later changes to them show up in toBundle. toBundle writes fixed keys for the bundle
 * version and protocol name first, then each setting under its own key. It turns UWB addresses
 * into longs with toLong and byte arrays into int arrays with toInts. A null session key, vendor
 * id or static STS IV leaves its key out, while the device address and the destination list must
 * be set.
 */
package params;

import android.os.PersistableBundle;
import android.uwb.UwbAddress;

import java.util.List;

/** The checked settings of one FiRa session, as handed to UwbManager.openRangingSession. */
public final class SessionConfig {
    public final ProtocolType protocolVersion;
    public final int sessionId;
    public final int deviceType;
    public final int deviceRole;
    public final int rangingRoundUsage;
    public final int multiNodeMode;
    public final UwbAddress deviceAddress;
    public final List<UwbAddress> destAddressList;
    public final int slotDuration;
    public final int slotsPerRangingRound;
    public final int rangingInterval;
    public final int onewayMode;
    public final int hoppingMode;
    public final int macAddressMode;
    public final int channelNumber;
    public final int preambleCodeIndex;
    public final int rframeConfig;
    public final int sessionPriority;
    public final byte[] sessionKey;
    public final int rangingEnable;
    public final int m2mMode;
    public final int micMode;
    public final int stsSessionEnable;
    public final int dsPort;
    public final boolean forceRangingInterval;
    public final int stsConfig;
    public final int subSessionId;
    public final byte[] vendorId;
    public final byte[] staticStsIv;
    public final boolean hwBackup;
    public final int rangeDataNtfConfig;

    public SessionConfig(ProtocolType protocolVersion, int sessionId, int deviceType, int deviceRole,
            int rangingRoundUsage, int multiNodeMode, UwbAddress deviceAddress, List<UwbAddress> destAddressList,
            int slotDuration, int slotsPerRangingRound, int rangingInterval, int onewayMode, int hoppingMode,
            int macAddressMode, int channelNumber, int preambleCodeIndex, int rframeConfig, int sessionPriority,
            byte[] sessionKey, int rangingEnable, int m2mMode, int micMode, int stsSessionEnable, int dsPort,
            boolean forceRangingInterval, int stsConfig, int subSessionId, byte[] vendorId, byte[] staticStsIv,
            boolean hwBackup, int rangeDataNtfConfig) {
        this.protocolVersion = protocolVersion;
        this.sessionId = sessionId;
        this.deviceType = deviceType;
        this.deviceRole = deviceRole;
        this.rangingRoundUsage = rangingRoundUsage;
        this.multiNodeMode = multiNodeMode;
        this.deviceAddress = deviceAddress;
        this.destAddressList = destAddressList;
        this.slotDuration = slotDuration;
        this.slotsPerRangingRound = slotsPerRangingRound;
        this.rangingInterval = rangingInterval;
        this.onewayMode = onewayMode;
        this.hoppingMode = hoppingMode;
        this.macAddressMode = macAddressMode;
        this.channelNumber = channelNumber;
        this.preambleCodeIndex = preambleCodeIndex;
        this.rframeConfig = rframeConfig;
        this.sessionPriority = sessionPriority;
        this.sessionKey = sessionKey;
        this.rangingEnable = rangingEnable;
        this.m2mMode = m2mMode;
        this.micMode = micMode;
        this.stsSessionEnable = stsSessionEnable;
        this.dsPort = dsPort;
        this.forceRangingInterval = forceRangingInterval;
        this.stsConfig = stsConfig;
        this.subSessionId = subSessionId;
        this.vendorId = vendorId;
        this.staticStsIv = staticStsIv;
        this.hwBackup = hwBackup;
        this.rangeDataNtfConfig = rangeDataNtfConfig;
    }

    /** UWB addresses go in as little-endian longs, as the FiRa parameter bundles carry them. */
    private static long toLong(UwbAddress address) {
        byte[] bytes = address.toBytes();
        long value = 0;
        // Walks from the last byte to the first and shifts the earlier result up each time, so
        // bytes[0] ends in the lowest 8 bits; bytes {0x12, 0x34} give 0x3412. Masking with 0xff
        // stops a byte such as 0x80 from sign-extending over the upper bits, and in an address
        // longer than 8 bytes the last bytes are shifted out of the top.
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    private static int[] toInts(byte[] bytes) {
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is widened as unsigned, so 0xFF becomes 255 rather than -1, and every
            // value stays in 0 to 255.
            values[i] = bytes[i] & 0xff;
        }
        return values;
    }

    public PersistableBundle toBundle() {
        PersistableBundle bundle = new PersistableBundle();
        // Every bundle begins with bundle_version 1 and protocol_name fira, whatever the settings
        // are.
        bundle.putInt("bundle_version", 1);
        bundle.putString("protocol_name", "fira");
        // ProtocolType.toString gives major.minor, such as "1.1".
        bundle.putString("protocol_version", protocolVersion.toString());
        bundle.putInt("session_id", sessionId);
        bundle.putInt("device_type", deviceType);
        bundle.putInt("device_role", deviceRole);
        bundle.putInt("ranging_round_usage", rangingRoundUsage);
        bundle.putInt("multi_node_mode", multiNodeMode);
        // toLong dereferences deviceAddress, so a null device address throws here instead of
        // leaving the key out.
        bundle.putLong("device_address", toLong(deviceAddress));
        // Writes one long per destination in list order; an empty list gives an empty array, and a
        // null list throws on size().
        long[] destinations = new long[destAddressList.size()];
        for (int i = 0; i < destinations.length; i++) {
            destinations[i] = toLong(destAddressList.get(i));
        }
        bundle.putLongArray("dest_address_list", destinations);
        bundle.putInt("slot_duration", slotDuration);
        bundle.putInt("slots_per_ranging_round", slotsPerRangingRound);
        bundle.putInt("ranging_interval", rangingInterval);
        bundle.putInt("oneway_mode", onewayMode);
        bundle.putInt("hopping_mode", hoppingMode);
        bundle.putInt("mac_address_mode", macAddressMode);
        bundle.putInt("channel_number", channelNumber);
        bundle.putInt("preamble_code_index", preambleCodeIndex);
        bundle.putInt("rframe_config", rframeConfig);
        bundle.putInt("session_priority", sessionPriority);
        // The three byte-array settings are optional: when one is null its key is absent from the
        // bundle, and no empty array is written in its place.
        if (sessionKey != null) {
            bundle.putIntArray("session_key", toInts(sessionKey));
        }
        bundle.putInt("ranging_enable", rangingEnable);
        bundle.putInt("m2m_mode", m2mMode);
        bundle.putInt("mic_mode", micMode);
        bundle.putInt("sts_session_enable", stsSessionEnable);
        bundle.putInt("ds_port", dsPort);
        bundle.putBoolean("force_ranging_interval", forceRangingInterval);
        bundle.putInt("sts_config", stsConfig);
        bundle.putInt("sub_session_id", subSessionId);
        if (vendorId != null) {
            bundle.putIntArray("vendor_id", toInts(vendorId));
        }
        if (staticStsIv != null) {
            bundle.putIntArray("static_sts_iv", toInts(staticStsIv));
        }
        bundle.putBoolean("hw_backup", hwBackup);
        bundle.putInt("range_data_ntf_config", rangeDataNtfConfig);
        return bundle;
    }
}
