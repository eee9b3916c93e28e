/*
 * Builds a new UWB ranging object each time it is applied. Kind 0 makes a UwbCaster from a
 * CasterManager's context and retry queue; any other kind makes a UwbSubscriber from a
 * SubscriberManager's context and primary GATT client. modeFlag is passed through as the first
 * constructor argument.
 */
package app.ble;

import android.content.Context;

import app.uwb.UwbCaster;
import app.uwb.UwbSubscriber;

import java.util.function.Function;

public final class RangingFactory implements Function {
    public final int kind;
    public final Object args;
    public final int modeFlag;

    public RangingFactory(int modeFlag, int kind, Object args) {
        this.kind = kind;
        this.args = args;
        this.modeFlag = modeFlag;
    }

    @Override
    public final Object apply(Object value) {
        // The apply argument is never read. The manager fields are read at each call, so later
        // changes to them are picked up.
        switch (this.kind) {
            case 0: {
                CasterManager param = (CasterManager) this.args;

                // The retry queue is taken from the manager's caster behavior at call time and
                // handed to the UwbCaster.
                UwbOobGattCasterImpl device =
                    param.casterBehavior.retryQueue;
                Context context = param.context;
                int modeFlag = this.modeFlag;
                return new UwbCaster(modeFlag, context, device);
            }
            default: {
                SubscriberManager param = (SubscriberManager) this.args;

                // The subscriber is built around the device manager's current primary GATT client.
                MessagingSubscriber session =
                        param.deviceManager.primaryGattClient;
                Context context = param.context;
                int modeFlag = this.modeFlag;
                return new UwbSubscriber(modeFlag, context, session);
            }
        }
    }
}
