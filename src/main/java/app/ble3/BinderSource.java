package app.ble3;

import android.os.IInterface;

/** The client's advertise callback interface (IBleAdvertiseCallback). */
public interface BinderSource extends IInterface {
    // One-way transaction codes of the client's IBleAdvertiseCallback.
    int TRANSACTION_onAdvertisingSetStarted = 1;
    int TRANSACTION_onAdvertisingSetStopped = 2;
}
