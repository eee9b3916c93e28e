/*
 * Runnable for a SubscriberManager: action 0 clears its pending messages, and any other action
 * requests an advertising update through its handler.
 */
package app.ble;

public final class SubscriberStopTask implements Runnable {
    public final int action;
    public final SubscriberManager owner;

    public SubscriberStopTask(SubscriberManager owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override

    public final void run() {

        switch (action) {
            case 0:

                owner.clearPendingMessages();

                break;
            default:

                owner.handler.requestAdvertisingUpdate();

                break;
        }

    }
}
