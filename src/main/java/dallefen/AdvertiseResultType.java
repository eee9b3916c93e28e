package dallefen;

import android.os.IInterface;

/**
 * A client's advertise-result callback (ServiceProxy holds its binder).
 */
public interface AdvertiseResultType extends IInterface {
    // One-way transaction codes of the client's IMcfAdvertiseCallback.
    int TRANSACTION_onAdvertiseStarted = 1;
    int TRANSACTION_onAdvertiseStopped = 2;
}
