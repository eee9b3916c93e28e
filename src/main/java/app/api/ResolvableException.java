package app.api;

import com.google.android.gms.common.api.Status;

/** An ApiException whose status carries a resolution the user can act on. */
public class ResolvableException extends ApiException {

    public ResolvableException(Status status) {
        super(status);
    }
}
