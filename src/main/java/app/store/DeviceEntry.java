/*
 * Holds one device's id, service id and the local and remote nonce arrays, stamped at construction
 * with the current time in milliseconds; RecordInsertAdapter kind 0 binds these fields as one
 * table row.
 */
package app.store;

public final class DeviceEntry {
    public final String deviceId;
    public final int serviceId;
    public final byte[] localNonce;
    public final byte[] remoteNonce;
    public long savedTime;

    public DeviceEntry(int serviceId, String deviceId, byte[] localNonce, byte[] remoteNonce) {
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.localNonce = localNonce;
        this.remoteNonce = remoteNonce;
        this.savedTime = System.currentTimeMillis();
    }
}
