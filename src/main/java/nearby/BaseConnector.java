/*
 * Base class for connectors: each subclass implements connect. EMPTY_PAIR is what emitState
 * reports when it is given no detail pair.
 */
package nearby;

import android.content.Context;
import android.util.Pair;

import net.NetConnection;

public abstract class BaseConnector {
    public static final Pair EMPTY_PAIR = new Pair("", "");
    public boolean connecting = false;

    public abstract boolean connect(Context context, NetConnection request, int connectionElapsed);
}
