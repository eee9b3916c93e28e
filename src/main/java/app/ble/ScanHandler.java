/*
 * Drives BLE scanning from message codes: 0 refreshes scanning, 1 starts the controller once, 4
 * stops every entry's scanner and queues a restart, and 5 performs that restart. The scanStopped
 * flag pairs codes 4 and 5 so each stop yields at most one restart, and other codes are ignored.
 */
package app.ble;

import android.os.Message;

import alarm.ConnectionController;
import app.ble.callbacks.BaScanEntry;
import app.ble.callbacks.BaScanManager;
import app.bluetooth.subscriber.ScanController;
import ble.BleScanner;
import logging.Logger;

public final class ScanHandler extends BleScanAdvHandler {
    public final ScanController scanController;
    public boolean scanStopped = false;

    public ScanHandler(ScanController scanController) {
        super(scanController, "BA");
        this.scanController = scanController;
    }

    @Override
    public void handleMessage(Message message) {
        int messageType = message.what;
        if (messageType == 0) {
            handleUpdateScanning();
            return;
        }

        String tag = this.tag;
        if (messageType != 1) {
            if (messageType != 4) {
                if (messageType == 5) {
                    // scanStopped is true once a restart has run, and only a code 4 clears it, so
                    // a second code 5 without a stop in between only logs a warning.
                    if (!this.scanStopped) {
                        ConnectionController entries = (BaScanManager) this.scanController.nestedOffsets;
                        for (int i = 0; i < entries.size(); ++i) {
                            BaScanEntry entry = (BaScanEntry) entries.getEntryAt(i);
                            if (entry != null) {
                                entry.startScan(this.scanController.useIndicator);
                            }
                        }

                        this.scanStopped = true;
                        return;
                    }
                    Logger.warn(tag, "handleIndBleStartScanning", "can not start bleScanning. because ble scanning was not stopped");
                }
                return;
            }

            ConnectionController entries = (BaScanManager) this.scanController.nestedOffsets;
            for (int i = 0; i < entries.size(); ++i) {
                BaScanEntry entry = (BaScanEntry) entries.getEntryAt(i);
                if (entry != null) {
                    BleScanner scanner = entry.scanner;
                    if (scanner != null) {
                        scanner.stopScan2();
                    }
                }
            }
            this.scanStopped = false;

            // Dropping any queued code 5 before posting a new one makes rapid stop requests
            // collapse into one restart, 100 ms after the last stop.
            if (hasMessages(5)) {
                this.removeMessages(5);
            }

            sendEmptyMessageDelayed(5, 100L);
            return;
        }

        // scanning is set only below, after the controller starts, so a second code 1 is refused
        // with a warning.
        if (this.scanning) {
            Logger.warn(tag, "handleBleStartScanning", "can not start bleScanning. because ble scanning was not stopped");
            return;
        }

        this.controller.start();
        this.scanning = true;
    }
}
