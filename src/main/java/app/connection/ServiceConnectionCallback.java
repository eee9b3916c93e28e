/*
 * Both callbacks hold the lock on owner.connections, the supervisor's connection map. This
 * serializes their updates to binder, componentName, state and the fan-out to pending callers with
 * any other code that locks that map.
 */
package app.connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * One binding shared by several callers: it forwards connect and disconnect to every pending
 * caller. state is 1 once connected, 2 once disconnected and 3 while a bind is outstanding.
 */
public final class ServiceConnectionCallback implements ServiceConnection {
    public final ClientSupervisor owner;
    public final ServiceKey token;
    public final Map pending = new HashMap();
    public boolean bound;
    /**
     * Starts as 2, disconnected, until a bind answers.
     */
    public int state = 2;
    public IBinder binder;
    public ComponentName componentName;

    public ServiceConnectionCallback(ClientSupervisor owner, ServiceKey token) {
        this.owner = owner;
        this.token = token;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (owner.connections) {
            // Cancels the bind-timeout message, what 1 with this token, before the fan-out. This
            // keeps the handler from reporting a timeout for a bind that has already answered.
            owner.handler.removeMessages(1, token);
            this.binder = service;
            this.componentName = name;
            // Every pending value is cast to ServiceConnection, so each must be one.
            for (Object caller : pending.values()) {
                ((ServiceConnection) caller).onServiceConnected(name, service);
            }
            // Set only after the fan-out, so callers that read state inside their callbacks still
            // see the previous value.
            this.state = 1;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (owner.connections) {
            owner.handler.removeMessages(1, token);
            this.binder = null;
            this.componentName = name;
            for (Object caller : pending.values()) {
                ((ServiceConnection) caller).onServiceDisconnected(name);
            }
            this.state = 2;
        }
    }
}
