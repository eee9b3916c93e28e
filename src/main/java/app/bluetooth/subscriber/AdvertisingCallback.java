/*
 * Empty AdvertisingSetCallback subclass; it overrides nothing, so every advertising-set event gets
 * the platform's default handling.
 */
package app.bluetooth.subscriber;

import android.bluetooth.le.AdvertisingSetCallback;

final public class AdvertisingCallback extends AdvertisingSetCallback {

    public AdvertisingCallback() {
    }

}
