package app.provider;

import app.ble.UwbOobGattCasterImpl;
import app.result.FetchResult;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Takes a font load's result. Kind 0 posts it through its reply handler (a missing result counts
 * as a load error); kind 1 hands it to every reply waiting on its key and clears that key.
 */
public final class ReplyCallback implements Consumer {
    public final int kind;
    public final Object target;

    public ReplyCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object result) {
        if (kind == 0) {
            ((UwbOobGattCasterImpl) target).postCallback(result == null ? new FetchResult(null, FontRequestWorker.LOAD_ERROR) : (FetchResult) result);
            return;
        }
        ArrayList replies;
        synchronized (FontRequestWorker.lock) {
            replies = (ArrayList) FontRequestWorker.pendingReplies.remove(target);
        }
        if (replies == null) {
            return;
        }
        for (Object reply : replies) {
            ((ReplyCallback) reply).accept(result);
        }
    }
}
