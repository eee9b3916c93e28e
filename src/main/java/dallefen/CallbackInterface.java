package dallefen;

import android.os.IInterface;

/**
 * A client's device-discovery callback (CallbackProxy holds its binder).
 */
public interface CallbackInterface extends IInterface {
}
