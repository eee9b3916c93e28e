/*
 * Lazily formats a log line with a BleServer's associated count and sid plus a support flag; the
 * server fields are read when get is called, so they show the values at that moment.
 */
package app.ble.handshake;

import java.util.function.Supplier;

public final class CountInfoLog implements Supplier
{
    @Override
    public Object get()
    {
        BleServer state = this.state;
        return "count = " + state.associatedCount +
               ", isSupported = " + support +
               ", AssociatedTransferBleSID = 0x" + Integer.toHexString(state.associatedSid);
    }

    public final BleServer state;
    public final boolean support;

    public CountInfoLog(BleServer state, boolean support)
    {
        this.state = state;
        this.support = support;
    }
}
