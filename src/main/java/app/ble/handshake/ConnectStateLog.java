/*
 * Lazily formats a connection-state log line in hex: kind 1 shows the server's contactSid followed
 * by the value, and every other kind shows the value with the allowed transfer sid. The server is
 * read when get runs.
 */
package app.ble.handshake;

import java.util.function.Supplier;

public final class ConnectStateLog implements Supplier
{
    @Override
    public Object get()
    {
        int cur = value;
        BleServer base = state;
        if (0 == kind)
        {
            // getClass() forces a NullPointerException on a null server before formatting.
            base.getClass();
            return "0x" + Integer.toHexString(cur) + ", Active = " + "0x" + Integer.toHexString(base.getAllowedTransferSid());
        }
        else if (1 == kind)
        {
            int contactSid = base.contactSid;
            return "0x" + Integer.toHexString(contactSid) + " to " + "0x" + Integer.toHexString(cur);
        }
        else
        {
            base.getClass();
            return "0x" + Integer.toHexString(cur) + ", Active = " + "0x" + Integer.toHexString(base.getAllowedTransferSid());
        }
    }

    public final int value;
    public final BleServer state;
    public final int kind;

    public ConnectStateLog(BleServer state, int value, int kind)
    {
        this.kind = kind;
        this.state = state;
        this.value = value;
    }
}
