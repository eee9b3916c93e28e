/*
 * Keeps per-key lists of broadcast consumers and the receiver registered for each key, and
 * unregisters a receiver once its last consumer leaves. Key 5 is the Wi-Fi state slot handled
 * here. Unregistering goes through ContextUtil.getContext().
 */
package app.util;

import android.content.BroadcastReceiver;
import android.util.ArrayMap;
import android.util.SparseArray;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import logging.Logger;
import bluetooth.BluetoothUtil;

public abstract class IntentUtil {
    public static final SparseArray consumers;
    public static final SparseArray receivers;

    static {
        final int baseVersion = BluetoothUtil.platformVersion;
        consumers = new SparseArray();
        receivers = new SparseArray();
        new SparseArray();
        new ArrayMap();
    }

    public static void removeWifiStateConsumer(final BiConsumer consumer) {
        // Removing an absent consumer changes nothing. The emptied list stays in consumers after
        // its receiver is removed.
        final CopyOnWriteArrayList list = (CopyOnWriteArrayList) consumers.get(5);
        if (list != null) {
            list.remove(consumer);
            if (list.isEmpty()) {
                final BroadcastReceiver receiver = (BroadcastReceiver) receivers.get(5);
                if (receiver != null) {
                    try {
                        Logger.info("IntentUtil", "unregister", "WIFI_STATE");
                        ContextUtil.getContext().unregisterReceiver(receiver);
                    } catch (IllegalArgumentException e2) {
                        Logger.error("IntentUtil", "unregister", "exception " + e2.getMessage());
                    }
                    // The receiver mapping is dropped even when unregisterReceiver threw, for
                    // example because it was no longer registered.
                    receivers.remove(5);
                }
            }
        }
    }

}
