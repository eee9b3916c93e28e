/*
 * Lazily formats a device log line with a masked address, prefixed by Remove for kind 0, Add for
 * kind 1 and ok to send for any other kind.
 */
package app.ble.handshake;

import android.bluetooth.BluetoothDevice;

import java.util.function.Supplier;

import logging.Logger;

public final class DeviceLog implements Supplier
{
    @Override
    public Object get()
    {
        if (0 == kind) return "Remove " + Logger.maskAddress(device.getAddress());
        if (1 == kind) return "Add " + Logger.maskAddress(device.getAddress());
        return "ok to send " + Logger.maskAddress(device.getAddress());
    }

    public final BluetoothDevice device;
    public final int kind;

    public DeviceLog(BluetoothDevice device, int kind)
    {
        this.kind = kind;
        this.device = device;
    }
}
