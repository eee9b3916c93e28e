package uwb.spec;

import util.flags.FlagEnum;

/** Angle-of-arrival capability bits of the FiRa specification info. */
public enum AoaCapability implements FlagEnum {
    HAS_AZIMUTH_SUPPORT(1),
    HAS_ELEVATION_SUPPORT(2);

    private final long value;

    AoaCapability(long value) {
        this.value = value;
    }

    @Override
    public long getValue() {
        return value;
    }
}
