package app.request;

import java.util.HashMap;
import java.util.Map;

/**
 * A connected client as the API calls see it: payload is the remote service interface the calls
 * run against, registrations the listeners registered through it.
 */
public final class TrustedSignatures {
    public Object payload;
    public final Map registrations = new HashMap();
}
