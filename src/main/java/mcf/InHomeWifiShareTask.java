package mcf;

import android.content.Intent;
import android.os.Bundle;

import app.ble.callbacks.AdvertiseEntry;
import app.ble.callbacks.DiscoveryCallback;
import app.bluetooth.subscriber.ActionRunner;
import app.util.ExecutorUtil;

import com.samsung.android.rendavo.DalleFen;

import dallefen.AdvertiseData2;

import inhome.InHomeWifiProfileShareExecutor;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The worker of one in-home Wi-Fi profile share. It advertises the bssid request under the
 * discovery's service id and posts the stop (ActionRunner kind 5) to the main thread, to run once
 * the discovery's timeout has passed.
 */
public final class InHomeWifiShareTask implements Runnable {

    public final InHomeWifiProfileShareExecutor executor;
    public final Intent intent;
    public final ArrayList<String> bssidList;
    public final McfMainController controller;
    public final DalleFen service;

    public InHomeWifiShareTask(InHomeWifiProfileShareExecutor executor, Intent intent, ArrayList<String> bssidList,
            McfMainController controller, DalleFen service) {
        this.executor = executor;
        this.intent = intent;
        this.bssidList = bssidList;
        this.controller = controller;
        this.service = service;
    }

    @Override
    public final void run() {
        DiscoveryCallback session = executor.discoveryCallback;
        Logger.info("InHomeWifiProfileShareExecutor", "run",
                "caller :" + intent.getStringExtra("Caller") + ", bssids = " + bssidList.size());
        try {
            JSONObject request = new JSONObject();
            request.put("bssidList", new JSONArray(bssidList));
            Bundle bundle = new Bundle();
            bundle.putInt("serviceID", session.code);
            bundle.putString("contents", request.toString());
            // A plain target: the results go to the share's subscriber client under app id 4.
            AdvertiseEntry entry = new AdvertiseEntry(new AdvertiseData2(bundle), new Object());
            executor.advertiseEntry = entry;
            controller.startPilotAdvertise(4, entry);
        } catch (JSONException e) {
            Logger.error("InHomeWifiProfileShareExecutor", "run", "JSONException " + e.getMessage());
        }
        // The share stays open for the discovery's timeout on the main thread's clock.
        ExecutorUtil.mainHandler.postDelayed(new ActionRunner(executor, service, 5), session.scanSettings.timeout);
    }
}
