package app.mcf;

import android.os.IInterface;

/**
 * A discovery client's result callback, descriptor com.samsung.android.mcf.IDiscoveryResultCallback;
 * DiscoveryCallback calls it through McfEventCallbackProxy's binder.
 */
public interface McfEventCallback extends IInterface {
}
