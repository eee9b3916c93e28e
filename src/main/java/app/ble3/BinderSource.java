package app.ble3;

import android.os.IInterface;

/** The client's advertise callback interface (IBleAdvertiseCallback). */
public interface BinderSource extends IInterface {
}
