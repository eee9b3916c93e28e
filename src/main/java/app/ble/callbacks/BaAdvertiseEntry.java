/*
 * Holds one BA advertising request as a timed entry: its settings, advertise data and optional
 * scan-response data. It also keeps the advertiser session that BaAdvertiseManager starts and
 * stops. Each entry builds its own advertising-set listener bound to itself.
 */
package app.ble.callbacks;

import alarm.TimedEntry;
import app.ble.advertise.LegacyAdvertiser;
import app.bluetooth.subscriber.AdvertisingSetListener;
import app.ble3.BinderSource;
import app.ble3.BleAdvertiseData;
import app.ble3.BleAdvertiseSettings;

public final class BaAdvertiseEntry extends TimedEntry {
    public final BleAdvertiseData advertiseData;
    /**
     * May be null. The manager then starts advertising without scan-response data and passes the
     * connectable setting as both connectability arguments.
     */
    public final BleAdvertiseData scanResponseData;
    public final BleAdvertiseSettings settings;
    /**
     * Set by the manager on put and reset to null after advertising is stopped, so a non-null
     * value marks a live session.
     */
    public LegacyAdvertiser session;
    public final String tag;
    /**
     * Created with the entry and passed to startAdvertising as its callback.
     */
    public final AdvertisingSetListener callbackHelper = new AdvertisingSetListener(2, this);

    public BaAdvertiseEntry(int i, BleAdvertiseSettings bleAdvertiseSettings, BleAdvertiseData bleAdvertiseData, BleAdvertiseData bleAdvertiseData2, BinderSource binderSource) {
        super(i, bleAdvertiseSettings.timeout, binderSource);
        this.tag = "BAAdvCallback(" + i + ")";
        this.settings = bleAdvertiseSettings;
        this.advertiseData = bleAdvertiseData;
        this.scanResponseData = bleAdvertiseData2;
    }

    @Override // alarm.TimedEntry
    public final String toString() {
        StringBuilder sb = new StringBuilder("BAAdvCallback{Settings=");
        sb.append(this.settings);
        sb.append(", AdvertiseData=");
        sb.append(this.advertiseData);
        sb.append(", ScanRspData=");
        sb.append(this.scanResponseData);
        sb.append(", Callback=");
        sb.append(super.toString());
        sb.append("}");
        return sb.toString();
    }
}
