package app.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import wakelock.ServiceUnbinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one service connection per ServiceKey; its handler releases idle connections (message 0)
 * and reports bind timeouts (message 1) through ConnectionHandler.
 */
public final class ClientSupervisor {
    public final Map connections = new HashMap();
    public final Context context;
    public final Handler handler;
    public final ServiceUnbinder connector = new ServiceUnbinder();

    public ClientSupervisor(Context context, Looper looper) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(looper, new ConnectionHandler(this));
    }
}
