/*
 * Invocation handler for a dynamic proxy; it reacts only to onPermissionsChanged calls for this
 * app's uid. If READ_CONTACTS has been granted, it registers and readies the contact observer,
 * runs the handler, then unregisters the permission observer. Otherwise it logs a warning and
 * stays in place for the next permission change.
 */
package contacts;

import android.content.Context;
import android.content.pm.PackageManager;

import app.ble.DebugMessageSupplier;
import app.util.BinaryUtil;
import logging.Logger;
import mcf.Handler2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class PermissionsCallback implements InvocationHandler {
    public final Context context;
    public final Handler2 callback;
    public final ContactHelper helper;
    public final int uid;

    public PermissionsCallback(ContactHelper helper, PackageManager packageManager, Context context, Handler2 handler) throws PackageManager.NameNotFoundException {
    	this.helper = helper;
        this.context = context;
        this.callback = handler;
        // The uid is resolved once, at construction; getPackageUid throws NameNotFoundException
        // when the package is unknown.
        this.uid = packageManager.getPackageUid(context.getPackageName(), 0);
    }

    @Override
    public final Object invoke(Object obj, Method method, Object[] objArr) {
        // Calls to any other method, or for a different uid, return -1 with no side effects;
        // objArr[0] must be an Integer uid.
        if (!"onPermissionsChanged".equals(method.getName()) || ((Integer) objArr[0]).intValue() != this.uid) {
            return -1;
        }
        Logger.debugLazy("ContactHelper", "onPermissionsChanged", new DebugMessageSupplier(4, this));
        final ContactHelper helper = this.helper;
        final Context context = this.context;
        final Handler2 handler = this.callback;

        if (BinaryUtil.isPermissionDenied(context, "android.permission.READ_CONTACTS")) {
            Logger.warning("ContactHelper", "onPermissionsChanged", "READ_CONTACTS not granted");
        } else {
            Logger.debug("ContactHelper", "onPermissionsChanged", "READ_CONTACTS granted");
            // The contact observer is set up before handler.run, and the permission observer is
            // removed last, so no later permission change reaches this handler.
            helper.registerContactObserver(context, handler);
            helper.readyContactObserver();
            handler.run();
            helper.unregisterPermissionObserver(context);
        }

        // A matching call returns 1 whether or not the permission was granted.
        return 1;
    }
}
