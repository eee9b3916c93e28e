package app.api;

import com.google.android.gms.common.api.Status;

public class ApiException extends Exception {

    /** Builds the message as "code: message" from the given status. */
    public ApiException(Status status) {
        // A null status message still yields "code: ", with an empty text after the colon.
        super(
                status.b
                + ": "
                + (status.c != null ? status.c : ""));
    }
}
