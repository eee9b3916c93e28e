/*
 * Handles Handler messages for a ClientSupervisor, doing every step under the lock on the
 * supervisor's connections map, with the ServiceKey taken from msg.obj. What 0 drops a connection
 * that has no pending entries, unbinding it first if it is bound. What 1 turns a connection still
 * in state 3 into a logged timeout and a disconnect callback. Other codes return false, so the
 * Handler treats them as unhandled.
 */
package app.connection;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class ConnectionHandler implements Handler.Callback {
    public final ClientSupervisor supervisor;

    public ConnectionHandler(ClientSupervisor supervisor) {
        this.supervisor = supervisor;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Message type 0: Releases the connection.
            case 0:
                synchronized (supervisor.connections) {
                    ServiceKey placeholder = (ServiceKey) msg.obj;
                    ServiceConnectionCallback callback = (ServiceConnectionCallback) supervisor.connections.get(placeholder);
                    // A missing entry is ignored, and a connection with pending entries stays in
                    // the map.
                    if (callback != null && callback.pending.isEmpty()) {
                        if (callback.bound) {
                            Handler ownerHandler = callback.owner.handler;
                            Object mCallbackSource = callback.token;
                            // Clears queued what-1 messages on the owner's handler that are tagged
                            // with this callback's token, before the service is unbound.
                            ownerHandler.removeMessages(1, mCallbackSource);
                            ClientSupervisor owner = callback.owner;
                            owner.connector.unbind(owner.context, callback);
                            callback.bound = false;
                            // Marks the connection unbound in state 2. The map entry is then
                            // removed whether or not it was bound.
                            callback.state = 2;
                        }
                        supervisor.connections.remove(placeholder);
                    }
                }
            return true;
            // Message type 1: Reports a bind timeout as a disconnect.
            case 1:
                synchronized (supervisor.connections) {
                    ServiceKey newPosition = (ServiceKey) msg.obj;
                    ServiceConnectionCallback lastTimeMillis = (ServiceConnectionCallback)
                            supervisor.connections.get(newPosition);
                    if (lastTimeMillis != null && lastTimeMillis.state == 3) {
                        String valueOf = String.valueOf(newPosition);
                        // 47 is the length of the fixed prefix, so the builder is sized exactly
                        // for prefix plus key.
                        StringBuilder sb = new StringBuilder(valueOf.length() + 47);
                        sb.append("Timeout waiting for ServiceConnection callback ");
                        sb.append(valueOf);
                        // The exception is only logged, to record a stack trace, and is never
                        // thrown.
                        Exception exception = new Exception();
                        Log.e("GmsClientSupervisor", sb.toString(), exception);
                        ComponentName name = lastTimeMillis.componentName;
                        if (name == null) {
                            newPosition.getClass();
                            name = null;
                        }
                        // With no recorded ComponentName, a name is made from the key's package
                        // with class "unknown", after validatePackage checks the package string.
                        if (name == null) {
                            String packageString = newPosition.packageName;
                            ActivityHelper.validatePackage(packageString);
                            name = new ComponentName(packageString, "unknown");
                        }
                        lastTimeMillis.onServiceDisconnected(name);
                    }
                }
                return true;
            default:
                return false;
        }
    }
}
