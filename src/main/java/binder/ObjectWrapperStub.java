package binder;

import android.os.Binder;

/**
 * Copy of the client library's object wrapper stub: the local side of ObjectWrapper.
 */
public abstract class ObjectWrapperStub extends Binder implements ObjectWrapper {
    /**
     * Zero lies below Binder's first user transaction code, which is 1.
     */
    public static final int version = 0;

    public ObjectWrapperStub() {
        attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
