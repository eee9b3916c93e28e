package dallefen;

import android.os.IInterface;

/**
 * A client's advertise-result callback (ServiceProxy holds its binder).
 */
public interface AdvertiseResultType extends IInterface {
}
