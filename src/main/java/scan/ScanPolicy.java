/*
 * Base scan setting that maps a mode number to a preset pair of interval and window.
 * FilteredScanPolicy and BaScanPolicy extend it, and toString reports only the mode.
 */
package scan;

import static android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER;

/**
 * Scan interval and window, preset from a scan mode.
 *
 * @see {@link FilteredScanPolicy}
 * @see {@link BaScanPolicy}
 */
public class ScanPolicy {
    public int mode;

    public int interval;
    public int window;

    /**
     * Leaves mode, interval and window at 0 for subclasses that set them directly.
     */
    public ScanPolicy() { }

    public ScanPolicy(final int mode) {
        this.mode = -1;
        // Unlisted modes match no case and leave interval and window at 0, while mode still
        // records the argument; mode 5 and SCAN_MODE_LOW_POWER share one preset.
        switch (mode) {
            case -10:
                this.interval = 0xC30;
                this.window   = 0x37;
                break;
            case 5:
            case SCAN_MODE_LOW_POWER:
                this.interval = 0xC30;
                this.window   = 0xA0;
                break;
            // Example: new ScanPolicy(15) gives interval 0x280 and window 0x46, with mode set to
            // 15.
            case 15:
                this.interval = 0x280;
                this.window   = 0x46;
                break;
            case 25:
                this.interval = 0x140;
                this.window   = 0x46;
                break;
            case 35:
                this.interval = 0x83B;
                this.window   = 0x122;
        }

        this.mode = mode;
    }

    @Override
    public String toString() {
        return "ScanPolicy{mode=" + mode + '}';
    }

}
