/*
 * Abstract factory for ApiClient instances. Subclasses build the client from a context, a looper,
 * a LegacyBleManager store, an untyped options object and the connection and failure callbacks.
 */
package client;

import app.api.ConnectionCallbacks;
import app.api.ConnectionFailedListener;
import app.api.ApiClient;
import app.store.LegacyBleManager;

import parcel.BundleParcelHelper;

import android.content.Context;
import android.os.Looper;

public abstract class ClientBuilder extends BundleParcelHelper
{

    public abstract ApiClient create(Context context, Looper looper, LegacyBleManager store, Object obj, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener);

}
