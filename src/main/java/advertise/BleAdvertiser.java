/*
 * Starts and stops one BLE advertising set on the default adapter, keeping the platform advertiser
 * and the set callback in two untyped fields between calls. startAdvertising looks up the
 * advertiser on first use, caches it and stores the callback. stopAdvertising relies on both and
 * must follow a start to stop the same set. createParameters builds the legacy-mode parameters for
 * a start. setsEqual is a standalone set comparison.
 */
package advertise;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;

import app.ble.BleHelpers;

import bluetooth.BluetoothUtil;

import java.util.Set;

import logging.Logger;

// The fields hold different kinds of values depending on the constructor used.
// The first commit's statement members (the registry constructor, acquire, createNewStatement,
// release) and its map members (toArray) are not here: they need the abstract createQuery, getSize
// and getEntry, which LegacyAdvertiser and McfBleAdvertiser do not implement, and the registry
// cannot sit in tag, which those subclasses log with as a String.
public abstract class BleAdvertiser {
    /**
     * Holds the AdvertisingSetCallback from the latest startAdvertising call; stopAdvertising
     * casts it back to name the set to stop, so a cast fails if another type is stored here.
     */
    public Object started;
    /**
     * BluetoothLeAdvertiser cached after the first lookup. It stays null until a lookup succeeds,
     * and a failed lookup writes null so the next start retries.
     */
    public Object advertiser;
    public String tag;

    public BleAdvertiser(String label) {
        // The tag built from the label prefixes every log line from this instance.
        this.tag = BleHelpers.concat3("BleAdvertiser(", label, ")");
        Logger.verbose(tag, "BleAdvertiser", "Create (" + label + ")");
    }

    /**
     * Equal when both are the same reference, or when object is a Set of the same size that set1
     * fully contains; e.g. {1,2} vs {2,1} gives true, {1,2} vs {1} fails on size. A null set1 with
     * a non-null Set hits set1.size(), and that NullPointerException is caught, giving false.
     */
    public static boolean setsEqual(Set set1, Object object) {
        boolean result = true;
        if (set1 == object) {
            return true;
        }
        if (object instanceof Set) {
            Set set = (Set) object;
            try {
                if (set1.size() == set.size() && set1.containsAll(set)) {
                    return result;
                }
                return false;
            } catch (NullPointerException | ClassCastException e) {
                return false;
            }
        }
        return false;
    }

    public boolean startAdvertising(AdvertisingSetParameters parameters, AdvertiseData advData, AdvertiseData scanResponse, AdvertisingSetCallback setCallback) {
        // The callback is replaced even if the advertiser cannot be found below, so a later stop
        // uses this newest callback.
        this.started = setCallback;
        BluetoothLeAdvertiser current = (BluetoothLeAdvertiser) this.advertiser;
        boolean isStarted = false;
        if (current == null) {
            if (current != null) {
                Logger.debug(this.tag, "createAdvertiser", "already created");
            } else {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothLeAdvertiser created;
                // The advertiser is only requested when an adapter exists and
                // BluetoothUtil.isReady accepts it; otherwise the lookup counts as failed.
                if (adapter != null && BluetoothUtil.isReady(adapter)) {
                    created = adapter.getBluetoothLeAdvertiser();
                } else {
                    created = null;
                }
                this.advertiser = created;
                if (created == null) {
                    Logger.warn(this.tag, "createAdvertiser", "getBluetoothLeAdvertiser fail");
                    // Returns false before any start attempt; the null stored above lets the next
                    // call look up again.
                    return isStarted;
                }
                Logger.debug(this.tag, "createAdvertiser", "advertiser is created");
            }
        }

        if (((BluetoothLeAdvertiser) this.advertiser) == null) {
            Logger.debug(this.tag, "startAdvertiser", "Fail to find advertiser");
        } else {
            try {
                // Logs the interval in 0.625 ms units, e.g. ", 104" for about 65 ms.
                String log = ", " + parameters.getInterval();
                Logger.info(this.tag, "startAdvertiser", log);
                ((BluetoothLeAdvertiser) this.advertiser)
                        .startAdvertisingSet(parameters, advData, scanResponse, null, null, (AdvertisingSetCallback) this.started);
                // True only means the request was issued without throwing; whether the set
                // actually started is reported later through the callback.
                isStarted = true;
            } catch (Exception exception) {
                // Any exception from the start request is logged and the method returns false.
                Logger.error(this.tag, "startAdvertiser", "Exception : " + exception.getMessage());
            }
        }

        return isStarted;
    }

    /**
     * Stops the set tied to the callback saved by the last start. With no cached advertiser it
     * only logs, and exceptions from the stop are logged, not thrown.
     */
    public void stopAdvertising() {
        if (((BluetoothLeAdvertiser) this.advertiser) == null) {
            Logger.debug(tag, "stopAdvertiser", "advertiser is not running (no need to stop)");
        } else {
            Logger.info(this.tag, "stopAdvertiser", "unset");
            try {
                ((BluetoothLeAdvertiser) this.advertiser).stopAdvertisingSet((AdvertisingSetCallback) this.started);
            } catch (Exception exception) {
                Logger.error(this.tag, "stopAdvertiser", "Exception : " + exception.getMessage());
            }
        }
    }

    /**
     * Builds legacy-mode parameters at interval 104 (about 65 ms, units of 0.625 ms) and tx power
     * -7, then hands the builder to BluetoothUtil.enableStrictInterval.
     */
    public AdvertisingSetParameters.Builder createParameters(int mode, int txPower) {
        AdvertisingSetParameters.Builder builder = new AdvertisingSetParameters.Builder();
        AdvertisingSetParameters.Builder fallback;
        try {
            if (false) {
                throw (IllegalAccessException) null;
            }
            builder.setLegacyMode(true).setInterval(104).setTxPowerLevel(-7);
            return BluetoothUtil.enableStrictInterval(builder);
        } catch (IllegalAccessException | NoSuchMethodError e) {
            // Strict interval is not available; use plain parameters.
            Logger.verbose(tag, "getAdvParameters", "ignore semSetStrictIntervalEnabled");
            // A fresh builder with the same settings, minus strict interval, is used when that
            // call is unavailable.
            fallback = new AdvertisingSetParameters.Builder();
            fallback.setLegacyMode(true).setInterval(104).setTxPowerLevel(-7);
        } catch (IllegalArgumentException e) {
            Logger.failure(tag, "getAdvParameters", e.getMessage());
            fallback = new AdvertisingSetParameters.Builder();
            // When an argument is rejected, interval 160 (100 ms) replaces 104 and strict interval
            // is not requested.
            fallback.setLegacyMode(true).setInterval(160).setTxPowerLevel(-7);
        }
        return fallback;
    }

    /**
     * Leaves tag and both fields null, so log calls from this instance pass a null tag until a
     * subclass sets one.
     */
    public BleAdvertiser() {}
}
