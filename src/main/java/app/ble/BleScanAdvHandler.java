/*
 * Switches a BLE controller between scanning and advertising on this handler's looper. The public
 * request methods collapse repeated requests into one pending update message. Each update stops or
 * drains the controller, then schedules the matching start message 100 ms later. The paused,
 * scanning, advertisingStopPending and retryCount fields carry state from the update step to the
 * delayed start step.
 */
package app.ble;

import android.os.Handler;
import android.os.Message;

import app.bluetooth.subscriber.ScanLifecycle;
import logging.Logger;

public class BleScanAdvHandler extends Handler {
    /**
     * Message codes carried in what. The two update codes do the stop step, and the two start
     * codes run after the delay.
     */
    private static final int MSG_BLE_UPDATE_SCANNING = 0;
    private static final int MSG_BLE_START_SCANNING = 1;
    private static final int MSG_BLE_UPDATE_ADVERTISING = 2;
    private static final int MSG_BLE_START_ADVERTISING = 3;
    /**
     * Sets both the wait between the stop step and its start message and the spacing of
     * advertising-start retries. With a maximum of 10 retries, an advertising start waits up to
     * about 100 + 10 × 100 = 1100 ms before the pending flag is forced clear.
     */
    private static final long MSG_BLE_SWITCH_ADV_SCAN_RETRY_TIME_MS = 100L;
    private static final int MSG_BLE_SWITCH_ADV_SCAN_RETRY_MAX_COUNT = 10;

    /**
     * Receives every stop, start, drain and pause call made by this handler.
     */
    public final ScanLifecycle controller;
    public final String tag;

    /**
     * When set, update messages return without touching the controller, but start messages that
     * are already queued still run, since they do not check this flag.
     */
    public boolean paused = false;
    public boolean advertisingStopPending = false;

    /**
     * Set only by the start-scanning step and cleared by the scanning update. A start message that
     * finds it still true logs a warning and does nothing.
     */
    public boolean scanning = false;
    /**
     * Counts reposts of the advertising start. It is reset by each advertising update and when the
     * retry limit forces the start.
     */
    public int retryCount = 0;

    public BleScanAdvHandler(ScanLifecycle controller, String prefix) {
        this.controller = controller;
        this.tag = BleHelpers.concat3("BleScanAdvHandler(", prefix, ")");
    }

    public final void requestAdvertisingUpdate() {
        if (Logger.logEnabled) Logger.debug(tag, "updateBleAdvertising", "");
        // Removing any queued update first means a burst of requests produces a single update
        // message.
        if (hasMessages(MSG_BLE_UPDATE_ADVERTISING)) {
            removeMessages(MSG_BLE_UPDATE_ADVERTISING);
        }
        sendEmptyMessage(MSG_BLE_UPDATE_ADVERTISING);
    }

    public final void requestScanningUpdate() {
        if (Logger.logEnabled) Logger.debug(tag, "updateBleScanning", "");
        if (hasMessages(MSG_BLE_UPDATE_SCANNING)) {
            removeMessages(MSG_BLE_UPDATE_SCANNING);
        }
        sendEmptyMessage(MSG_BLE_UPDATE_SCANNING);
    }

    /**
     * Stops the controller and clears scanning before scheduling the start, so the start message
     * is not rejected as still scanning. Cancelling a queued start makes a run of updates produce
     * only one start.
     */
    public final void handleUpdateScanning() {
        if (paused) {
            Logger.warn(tag, "handleBleUpdateScanning",
                    "ble scan can not be started because caster is on paused");
            return;
        }

        controller.stop();
        scanning = false;

        if (hasMessages(MSG_BLE_START_SCANNING)) {
            removeMessages(MSG_BLE_START_SCANNING);
        }
        sendEmptyMessageDelayed(MSG_BLE_START_SCANNING, MSG_BLE_SWITCH_ADV_SCAN_RETRY_TIME_MS);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_BLE_UPDATE_SCANNING:
                handleUpdateScanning();
                break;

            case MSG_BLE_UPDATE_ADVERTISING:
                if (paused) {
                    Logger.info(tag, "handleBleUpdateAdvertising",
                            "advertising can not be started because caster is on paused");
                    break;
                }
                // Resetting retryCount here gives every advertising update the full retry budget.
                controller.drain();

                if (hasMessages(MSG_BLE_START_ADVERTISING)) {
                    removeMessages(MSG_BLE_START_ADVERTISING);
                }
                retryCount = 0;
                sendEmptyMessageDelayed(MSG_BLE_START_ADVERTISING,
                        MSG_BLE_SWITCH_ADV_SCAN_RETRY_TIME_MS);
                break;

            case MSG_BLE_START_ADVERTISING:
                // While the stop is still pending, the start message reposts itself 100 ms later
                // up to 10 times. On the 11th run it clears the flag and proceeds.
                if (advertisingStopPending) {
                    if (retryCount < MSG_BLE_SWITCH_ADV_SCAN_RETRY_MAX_COUNT) {
                        if (hasMessages(MSG_BLE_START_ADVERTISING)) {
                            removeMessages(MSG_BLE_START_ADVERTISING);
                        }
                        sendEmptyMessageDelayed(MSG_BLE_START_ADVERTISING,
                                MSG_BLE_SWITCH_ADV_SCAN_RETRY_TIME_MS);
                        retryCount++;
                        BleHelpers.logAppend(new StringBuilder(
                                "ble advertising was not stopped, try to start advertising after 100 ms. retry count = "),
                                retryCount, tag, "handleBleStartAdvertising");
                        break;
                    }
                    Logger.error(tag, "handleBleStartAdvertising",
                            "ble advertising is still not stopped (reach to max retry). Reset condition by force");
                    retryCount = 0;
                    advertisingStopPending = false;
                }
                // Reached after either a normal run or a forced reset.
                controller.pause();
                break;

            case MSG_BLE_START_SCANNING:
                if (scanning) {
                    Logger.warn(tag, "handleBleStartScanning",
                            "can not start bleScanning. because ble scanning was not stopped");
                    break;
                }
                controller.start();
                scanning = true;
                break;
        }
    }
}
