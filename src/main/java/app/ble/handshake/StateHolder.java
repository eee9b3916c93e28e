/*
 * Holds one BleServer, created at class load and shared by all callers through a static field.
 */
package app.ble.handshake;

public abstract class StateHolder
{
    public static final BleServer sharedState = new BleServer();
}
