/*
 * Mutable record of a typed, tagged payload, filled in one of two shapes: raw data with a
 * signature, or content with a hash and supplied device state.
 */
package request;

import ble.device.BleDeviceState;

public final class PayloadHolder {

    public final int type;
    public final String tag;
    public byte[] data;
    public byte[] signature;
    public BleDeviceState metadata;
    public boolean ready;
    public byte[] content;
    public byte[] hash;

    public PayloadHolder(int type, String tag, byte[] data, byte[] signature) {
        this.type = type;
        this.tag = tag;
        this.data = data;
        this.signature = signature;
        // This form always gets a fresh BleDeviceState; the other stores whatever metadata is
        // passed, null included. ready starts false in both.
        this.metadata = new BleDeviceState();
    }

    public PayloadHolder(int type, String tag, byte[] content, byte[] hash, BleDeviceState metadata) {
        this.type = type;
        this.tag = tag;
        this.content = content;
        this.hash = hash;
        this.metadata = metadata;
    }
}
