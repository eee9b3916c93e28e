/*
 * Creates and hands out the handover connector for each type, giving each one this object as owner
 * and the shared listener. Both methods synchronize on this object, so two threads cannot create
 * two connectors of the same type.
 */
package app.wifi;

import android.content.Context;

import ble.device.BleDeviceState;
import connection.ConnectionOwner;
import logging.Logger;
import nearby.BaseConnector;
import nearby.ConnectorListener;

/**
 * Picks the handover connector for a device's connection type (1 Wi-Fi Aware, 2 Wi-Fi Direct)
 * and keeps one of each, made on first use, so a manager can release them all.
 */
public final class BluetoothUtil implements ConnectionOwner {
    public final ConnectorListener listener;
    public BaseConnector awareConnector;
    public BaseConnector directConnector;
    public BaseConnector apConnector;

    public BluetoothUtil(ConnectorListener listener) {
        this.listener = listener;
    }

    public synchronized BaseConnector createConnector(Context context, BleDeviceState device) {
        switch (device.connectionType) {
            case 1:
                if (awareConnector == null) {
                    awareConnector = new WifiAwareConnection(context, this, listener);
                }
                return awareConnector;
            case 2:
                if (directConnector == null) {
                    directConnector = new WifiDirectLink(context, this, listener);
                }
                return directConnector;
            // Any other type, such as 0, logs a warning and yields null, so callers must check for
            // null.
            default:
                Logger.warn("ConnectorRouter", "createConnector", "unknown type " + device.connectionType);
                return null;
        }
    }

    /**
     * Unlike createConnector, this never creates a connector: it returns null until
     * createConnector has run for that type, and returns null for unknown types without logging.
     */
    public synchronized BaseConnector getConnector(BleDeviceState device) {
        switch (device.connectionType) {
            case 1:
                return awareConnector;
            case 2:
                return directConnector;
            default:
                return null;
        }
    }
}
