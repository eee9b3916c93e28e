/*
 * Sends a service state change with value 1 to the controller held in source.target. Kind 0 also
 * calls unregisterAllCallback afterwards. Kind 1, or any other value, only sends the notification.
 */
package mcf;

import app.ble.ConnectivityReceiver;

public final class StartTask implements Runnable {

    public final int kind;
    public final ConnectivityReceiver source;

    public StartTask(
            ConnectivityReceiver source,
            int kind
    ) {
        this.source = source;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case KIND_RECEIVER_ON_DONE: {
                // The cast requires source.target to hold a McfMainController; any other type
                // throws ClassCastException.
                McfMainController module = (McfMainController) source.target;
                McfMainController.notifyServiceStateChanged(module, 1);
                // Unregistering runs after notifyServiceStateChanged, so the state change is sent
                // before the callbacks are removed.
                module.unregisterAllCallback();
                break;
            }
            case KIND_STATE_CHANGED:
            default:
                McfMainController.notifyServiceStateChanged((McfMainController) source.target, 1);
                break;
        }
    }

    public static final int KIND_RECEIVER_ON_DONE = 0;
    public static final int KIND_STATE_CHANGED = 1;
}
