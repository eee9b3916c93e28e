package inhome;

import alarm.CallbackEntry;
import android.os.Binder;
import app.ble.callbacks.AdvertiseEntry;
import app.ble.callbacks.DiscoveryCallback;
import subscribe.SubscribeCallbackProxy;

/**
 * State of the in-home Wi-Fi profile share (app id 4). A share runs while advertiseEntry or
 * discoveryCallback is set; ActionRunner kind 5 stops it and clears both.
 */
public final class InHomeWifiProfileShareExecutor {
    /** The pilot advertise carrying the bssid request, set by the worker. */
    public AdvertiseEntry advertiseEntry;
    /** The discovery that receives the in-home devices' answers. */
    public DiscoveryCallback discoveryCallback;
    /** The share's own subscriber client, registered for each share under app id 4. */
    public final CallbackEntry callbackEntry;
    public Thread workerThread;

    public InHomeWifiProfileShareExecutor() {
        // The subscriber events of the share go to a local binder that takes no action on them.
        SubscribeCallbackProxy client = new SubscribeCallbackProxy();
        client.remote = new Binder();
        this.callbackEntry = new CallbackEntry(4, client);
    }
}
