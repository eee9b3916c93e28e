/*
 * Holds per-device messaging data keyed by a session id and a name, with its own fresh
 * BleDeviceState created in the constructor.
 */
package ble.device;

import org.json.JSONObject;

import logging.Logger;

public final class MessagingDevice {
    public boolean notifying;
    public final int bleSid;
    public int count;
    public final String name;
    public int retryCount;
    public int rssi;
    public BleDeviceState state;
    public JSONObject json;
    public long lastUpdateTime;

    public MessagingDevice(int bleSid, String name, JSONObject json) {
        this.bleSid = bleSid;
        this.name = name;
        this.json = json;
        this.state = new BleDeviceState();
    }

    /**
     * Logs only on a real change; the message is a MessageLogText of kind 0, which reads this
     * object's rssi field at the time its get() runs.
     */
    public final void setRssi(int rssi) {
        if (this.rssi != rssi) {
            Logger.debug("MessagingDevice", "setRssiReportState", new MessageLogText(rssi, 0, this));
            this.rssi = rssi;
        }
    }
}
