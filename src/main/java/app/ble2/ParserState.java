/*
 * Holds mutable parser flags, a counter, two DataBundle references and three fixed scratch
 * buffers. selectBuffer returns the 3-byte buffer when useExtended is set and the 1-byte buffer
 * otherwise. The shared instances are reused, so each use overwrites earlier contents.
 */
package app.ble2;

import alarm.DataBundle;

public final class ParserState {
    public final byte[] shortBuffer = new byte[3];
    public final byte[] longBuffer = new byte[6];
    public final byte[] defaultBuffer = new byte[1];
    public boolean active;
    public int counter;
    public DataBundle primaryCodec;
    public DataBundle secondaryCodec;
    public boolean enabled;
    public int messageType;
    public boolean useExtended;
    public boolean hasFlag;
    public byte modeByte;
    public byte statusByte;

    public final byte[] selectBuffer() {
        byte[] select;
        if (useExtended) {
            select = this.shortBuffer;
        } else {
            select = this.defaultBuffer;
        }
        return select;
    }
}
