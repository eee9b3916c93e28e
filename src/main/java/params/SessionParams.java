/*
 * Collects the settings of one FiRa session as mutable fields. The six settings that have no
 * usable default are SakHelper holders created with 1. The rest are plain public fields that start
 * at the defaults shown, or at 0, false or null, and a caller may overwrite any of them.
 */
package params;

import android.uwb.UwbAddress;

import java.util.List;

import rendavo.SakHelper;

/**
 * The settings of one FiRa session before they are checked and frozen into a SessionConfig.
 * The required values are SakHelper(1) holders, which throw on get() until set.
 */
public final class SessionParams {
    public final SakHelper protocolVersion = new SakHelper(1);
    public final SakHelper sessionId = new SakHelper(1);
    public final SakHelper deviceType = new SakHelper(1);
    public final SakHelper deviceRole = new SakHelper(1);
    public final SakHelper multiNodeMode = new SakHelper(1);
    public final SakHelper subSessionId = new SakHelper(1);

    public int rangingRoundUsage = 2;
    /**
     * deviceAddress and destAddressList start null and must be assigned, because
     * SessionConfig.toBundle converts both without a null check.
     */
    public UwbAddress deviceAddress;
    public List<UwbAddress> destAddressList;
    public int slotDuration = 2400;
    public int slotsPerRangingRound = 30;
    public int rangingInterval = 200;
    public int onewayMode;
    public int hoppingMode;
    public int macAddressMode;
    public int channelNumber = 9;
    public int preambleCodeIndex = 10;
    public int rframeConfig = 3;
    public int sessionPriority = 50;
    /**
     * These byte arrays start null; if they stay null, their keys are left out of SessionConfig's
     * bundle.
     */
    public byte[] sessionKey;
    public int rangingEnable;
    public int m2mMode;
    public int micMode;
    public int stsSessionEnable;
    public int dsPort;
    public boolean forceRangingInterval;
    public int stsConfig;
    public byte[] vendorId;
    public byte[] staticStsIv;
    public boolean hwBackup;
    public int rangeDataNtfConfig = 1;
    public short maxRrRetry;
}
