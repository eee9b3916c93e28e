/*
 * Pairs a label with a callback of either kind; usesMessage records which one was set, and each
 * typed constructor nulls the other callback field through assign.
 */
package mcf;

public final class CallbackHolder {

    public BundleCallback bundleCallback;

    public MessageCallback messageCallback;

    public String label;

    public boolean usesMessage;

    public CallbackHolder(BundleCallback callback, String s) {
        super();
        this.label = "";
        assign(callback, null, s, false);
    }

    public CallbackHolder(MessageCallback callback, String s) {
        super();
        this.label = "";
        assign(null, callback, s, true);
    }

    /**
     * Overwrites all four fields together; the no-argument constructor skips it, so label and both
     * callbacks stay null and usesMessage stays false.
     */
    public final void assign(BundleCallback callback, MessageCallback cb2, String s, boolean flag) {
        this.bundleCallback = callback;
        this.messageCallback = cb2;
        this.label = s;
        this.usesMessage = flag;
    }

    public CallbackHolder() {
    }
}
