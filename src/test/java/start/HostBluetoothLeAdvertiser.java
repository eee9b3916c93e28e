package start;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.PeriodicAdvertisingParameters;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's BLE advertiser for the start and the tests: Robolectric's shadow, which keeps only
 * the last advertising data, plus the advertising sets running now (started and not yet stopped),
 * each with its advertising data, so that several advertisers can be told apart.
 */
@Implements(BluetoothLeAdvertiser.class)
public class HostBluetoothLeAdvertiser extends ShadowBluetoothLeAdvertiser {
    public final Map<AdvertisingSetCallback, AdvertiseData> running = new LinkedHashMap<>();

    @Filter(order = Filter.Order.AFTER)
    @Override
    protected void startAdvertisingSet(AdvertisingSetParameters parameters, AdvertiseData advertiseData,
            AdvertiseData scanResponse, PeriodicAdvertisingParameters periodicParameters,
            AdvertiseData periodicData, AdvertisingSetCallback callback) {
        super.startAdvertisingSet(parameters, advertiseData, scanResponse, periodicParameters, periodicData, callback);
        running.put(callback, advertiseData);
    }

    @Filter(order = Filter.Order.AFTER)
    protected void stopAdvertisingSet(AdvertisingSetCallback callback) {
        running.remove(callback);
    }
}
