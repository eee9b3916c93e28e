/*
 * Pairs two ints fixed at construction with a mutable byte array, which stays null under the
 * two-argument constructor.
 */
package ble.device;

public final class DataEntry {
    public final int first;
    public final int second;
    public byte[] data;

    public DataEntry(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public DataEntry(byte[] data, int first, int second) {
        this.first = first;
        this.second = second;
        this.data = data;
    }
}
