/*
 * Decides whether a numbered technology is allowed on the running platform version. At class load
 * it also records in BinaryUtil.watchState whether the device is a watch. The version table lives
 * in isFeatureSupported, and debuggable builds bypass it.
 */
package app.util;

import app.ble.BleHelpers;
import app.ble.callbacks.ScanLogMessage;

import bluetooth.BluetoothUtil;

import logging.Logger;

public abstract class FeatureUtil {
    static {
        // watch
        // watchState is set once: 1 if ro.build.characteristics contains "watch", else 0. Below
        // 150000, or if already set, it stays as it was.
        if (BluetoothUtil.platformVersion >= 150000) {
            if (BinaryUtil.watchState == -1) {
                final String featureList = BluetoothUtil.getSystemProperty("ro.build.characteristics", null);
                if (featureList == null || !featureList.contains("watch")) {
                    BinaryUtil.watchState = 0;
                } else {
                    BinaryUtil.watchState = 1;
                }
            }
        }
    }

    public static boolean isFeatureSupported(final int verifiedTech) {
        final int baseVersion = BluetoothUtil.platformVersion;
        // Minimum platform version per technology: 1 needs 110100, 6 needs 120000 and 5 needs
        // 130000. Technologies 2, 3, 4 and 7 keep this default of 110500, and any other number
        // throws.
        int verifiedVersion = 110500;
        switch (verifiedTech) {
            case 1:
                verifiedVersion = 110100;
                break;
            case 2:
            case 3:
            case 4:
            case 7:
                break;
            case 5:
                verifiedVersion = 130000;
                break;
            case 6:
                verifiedVersion = 120000;
                break;
            default:
                throw new NullPointerException();
        }
        if (verifiedVersion <= baseVersion) {
            Logger.debug("FeatureUtil", "isSupportFeature", new ScanLogMessage(verifiedTech, 13));
            return true;
        } else if (Logger.debuggable) {
            Logger.warn("FeatureUtil", "isSupportFeature", BleHelpers.technologyName(verifiedTech).concat(" is only supported Debug-Build Apk or Dev Binary. It is only for TEST"));
            return true;
        } else {
            Logger.warn("FeatureUtil", "isSupportFeature", BleHelpers.technologyName(verifiedTech).concat(" is not support"));
            return false;
        }
    }

}
