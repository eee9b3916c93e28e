package app.request;

import androidx.appcompat.widget.x_2;

import ble.core.BleMessage;

/**
 * A posted task. Kind 11 runs the runnable the executors were given; the reply form (a message
 * and a failure code) tells the message's font callback that its font failed to load. Kind 7 is
 * built by the fragment-manager holder, which keeps no pending actions, so it has nothing to run.
 */
public final class ReplyRunnable implements Runnable {
    /** Kind of the reply form. */
    public static final int FAILURE_REPLY = 0;

    public final int kind;
    public final Object target;
    public final int code;

    public ReplyRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.code = 0;
    }

    public ReplyRunnable(BleMessage message, int code) {
        this.kind = FAILURE_REPLY;
        this.target = message;
        this.code = code;
    }

    @Override
    public void run() {
        switch (kind) {
            case 11:
                ((Runnable) target).run();
                return;
            case FAILURE_REPLY:
                ((x_2) ((BleMessage) target).delegate).onFontRetrievalFailed(code);
                return;
            default:
                return;
        }
    }
}
