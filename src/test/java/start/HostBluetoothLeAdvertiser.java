package start;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.PeriodicAdvertisingParameters;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's BLE advertiser for the start and the tests: Robolectric's shadow, which keeps only
 * the last advertising data, plus the advertising sets running now (started and not yet stopped),
 * each with its advertising data, so that several advertisers can be told apart. A set the
 * framework refused (it tells the callback so and keeps no wrapper for it) is not running.
 */
@Implements(BluetoothLeAdvertiser.class)
public class HostBluetoothLeAdvertiser extends ShadowBluetoothLeAdvertiser {
    public final Map<AdvertisingSetCallback, AdvertiseData> running = new LinkedHashMap<>();
    @RealObject BluetoothLeAdvertiser advertiser;

    @Filter(order = Filter.Order.AFTER)
    @Override
    protected void startAdvertisingSet(AdvertisingSetParameters parameters, AdvertiseData advertiseData,
            AdvertiseData scanResponse, PeriodicAdvertisingParameters periodicParameters,
            AdvertiseData periodicData, AdvertisingSetCallback callback) {
        super.startAdvertisingSet(parameters, advertiseData, scanResponse, periodicParameters, periodicData, callback);
        if (ReflectionHelpers.<Map<?, ?>>getField(advertiser, "mCallbackWrappers").containsKey(callback)) {
            running.put(callback, advertiseData);
        }
    }

    @Filter(order = Filter.Order.AFTER)
    protected void stopAdvertisingSet(AdvertisingSetCallback callback) {
        running.remove(callback);
    }
}
