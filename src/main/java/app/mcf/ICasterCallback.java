package app.mcf;

import android.os.IInterface;

/**
 * A caster client's callback, descriptor com.samsung.android.mcf.ICasterCallback. The service
 * calls it one-way through CasterCallbackProxy or by hand-built parcels.
 */
public interface ICasterCallback extends IInterface {
    int TRANSACTION_onAdvertiseStopped = 2;
}
