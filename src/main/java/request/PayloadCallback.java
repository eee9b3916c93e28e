/*
 * Hooks that receive a CallbackDispatcher on add and remove, a start signal, and a yes/no filter
 * over PayloadHolder.
 */
package request;

import app.uwb.CallbackDispatcher;

public interface PayloadCallback {
    void onAdded(CallbackDispatcher caller);
    void onRemoved(CallbackDispatcher caller);
    boolean onFilter(PayloadHolder holder);
    void onStart();
}
