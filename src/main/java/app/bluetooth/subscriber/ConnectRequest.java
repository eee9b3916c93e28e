package app.bluetooth.subscriber;

import android.bluetooth.BluetoothDevice;

import ble.device.BleDeviceState;

/**
 * An entry of the pending connection queue. Two entries are equal when their device ids are equal.
 */
public final class ConnectRequest {
  public final BleDeviceState request;
  public BluetoothDevice device;

  /**
   * @param device  the BluetoothDevice instance to be queued
   * @param request the device state of the BluetoothDevice instance
   */
  public ConnectRequest(BluetoothDevice device, BleDeviceState request) {
    super();
    this.device = device;
    this.request = request;
  }

  /**
   * @param request the device state instance for identifying the client
   */
  public ConnectRequest(BleDeviceState request) {
    super();
    this.request = request;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || ConnectRequest.class != o.getClass()) return false;
    ConnectRequest that = (ConnectRequest) o;
    return request.deviceId.equals(that.request.deviceId);
  }

  @Override
  public final int hashCode() {
    return request.deviceId.hashCode();
  }
}
