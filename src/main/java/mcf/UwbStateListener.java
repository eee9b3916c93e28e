/*
 * Listens for UWB adapter state changes and reports to the controller whether UWB counts as
 * enabled. It then posts a TaskRunner with code 9 to the main thread through a main-looper
 * Handler.
 */
package mcf;

import android.os.Handler;
import android.os.Looper;
import android.uwb.UwbManager;

import app.ble.TaskRunner;

import logging.Logger;

public final class UwbStateListener implements UwbManager.AdapterStateCallback {

    public final McfMainController controller;

    public UwbStateListener(McfMainController controller) {
        this.controller = controller;
    }

    @Override
    public final void onStateChanged(int state, int reason) {
        Logger.debug(LOG_CLASS, "onStateChanged", state + " / " + reason);
        // 2 = enabled and active, 1 = enabled and inactive
        boolean enabled = (state == 2) || (state == 1);
        Logger.info(LOG_CLASS, "onStateChanged",
                "UWB state is " + (enabled ? "ON" : "OFF"));
        controller.updateUwbStatus(enabled);
        // A new Handler on the main looper moves the follow-up work onto the main thread, whatever
        // thread delivered this callback.
        new Handler(Looper.getMainLooper()).post(new TaskRunner(9, this));
    }

    private static final String LOG_CLASS = "McfMainController";
}
