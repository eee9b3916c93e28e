/*
 * Connector that keeps per-connection bookkeeping: a state starting at 0, a concurrent session
 * map, a pending list, a ConnectorIntentHandler built with code 2, and a ConnectivityReceiver
 * built with code 4. The handler and the receiver are both bound to this connector. Each
 * collection starts with capacity one.
 */
package nearby;

import app.ble.ConnectivityReceiver;
import app.ble.ConnectorIntentHandler;
import net.NetConnection;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class AwareConnector extends BaseConnector {
    public final ArrayList pending;
    public final ConcurrentHashMap sessions;
    public int state;
    public final ConnectorIntentHandler timeoutTask;

    public AwareConnector(ConnectorListener connectionListener) {
        this.state = 0;
        this.sessions = new ConcurrentHashMap(1);
        this.timeoutTask = new ConnectorIntentHandler(2, this);
        this.pending = new ArrayList(1);
        new ConnectivityReceiver(4, this);
    }

    @Override
    public final boolean connect(Context context, NetConnection request, int connectionElapsed) {
        throw null;
    }
}
