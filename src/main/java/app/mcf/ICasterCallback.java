package app.mcf;

import android.os.IInterface;

/**
 * A caster client's callback, descriptor com.samsung.android.mcf.ICasterCallback. The service
 * calls it one-way through CasterCallbackProxy or by hand-built parcels, with the codes below.
 */
public interface ICasterCallback extends IInterface {
    int TRANSACTION_onAdvertiseStarted = 1;
    int TRANSACTION_onAdvertiseStopped = 2;
    int TRANSACTION_onHandoverRequest = 4;
    int TRANSACTION_onConnectionStateChanged = 5;
    int TRANSACTION_onConnectionFailed = 6;
    int TRANSACTION_onHandoverResult = 7;
    int TRANSACTION_onServiceStateChanged = 8;
}
