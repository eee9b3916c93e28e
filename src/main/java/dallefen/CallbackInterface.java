package dallefen;

import android.os.IInterface;

/**
 * A client's device-discovery callback (CallbackProxy holds its binder).
 */
public interface CallbackInterface extends IInterface {
    // One-way transaction codes of the client's IMcfDeviceDiscoverCallback.
    int TRANSACTION_onDeviceDiscovered = 1;
    int TRANSACTION_onDiscoveryStarted = 3;
    int TRANSACTION_onDiscoveryStopped = 4;
}
