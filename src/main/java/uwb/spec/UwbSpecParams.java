package uwb.spec;

import android.os.PersistableBundle;

import java.util.EnumSet;

import util.flags.FlagEnum;

/** The FiRa part of UwbManager.getSpecificationInfo(). */
public final class UwbSpecParams {
    public final EnumSet<AoaCapability> aoaCapabilities;

    private UwbSpecParams(EnumSet<AoaCapability> aoaCapabilities) {
        this.aoaCapabilities = aoaCapabilities;
    }

    public static UwbSpecParams fromBundle(PersistableBundle bundle) {
        return new UwbSpecParams(FlagEnum.fromFlags(bundle.getInt("aoa_capabilities"), AoaCapability.values()));
    }
}
