/*
 * Connector whose stop logs and then removes its ConnectorIntentHandler from IntentUtil's
 * wifi-state consumers. The constructor builds that handler with code 3 and this connector, and
 * also creates a HotspotConfig.
 */
package nearby;

import app.ble.ConnectorIntentHandler;
import app.util.IntentUtil;
import hotspot.HotspotConfig;
import logging.Logger;
import net.NetConnection;

import android.content.Context;

public final class ApConnector extends BaseConnector {
    public static final int DEFAULT_ID = 0;
    /**
     * Built once per connector, so stop removes the same object that was given to IntentUtil.
     */
    public final ConnectorIntentHandler stopTask;

    public ApConnector() {
        new HotspotConfig();
        this.stopTask = new ConnectorIntentHandler(3, this);
    }

    @Override
    public final boolean connect(Context context, NetConnection request, int connectionElapsed) {
        throw null;
    }

    public final void stop() {
        Logger.info("ApConnector", "stop", "");
        IntentUtil.removeWifiStateConsumer(this.stopTask);
    }
}
