package binder;

import android.os.IInterface;

/**
 * Copy of the client library's object wrapper interface (descriptor
 * com.google.android.gms.dynamic.IObjectWrapper): an opaque object passed across a binder.
 */
public interface ObjectWrapper extends IInterface {
}
