/*
 * Applies one stored payload and int argument to a callback entry. The kind chosen at construction
 * decides how both are cast and which method receives them: kind 0 reports a device status to a
 * MessageCallback, kind 1 feeds a device state and id to an ObjIntConsumer, and any other kind
 * forwards the argument and payload to a dispatcher.
 */
package app.callback;

import app.uwb.CallbackDispatcher;
import ble.device.BleDeviceState;
import ble.device.MessagingDevice;
import request.PayloadHolder;

import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;

public final class CallbackConsumer implements Consumer {

  public final Object payload;
  public final int arg;
  public final int kind;

  public CallbackConsumer(int code, int kind, Object payload) {
    this.kind = kind;
    this.payload = payload;
    this.arg = code;
  }

  public void accept(Object entry) {
    int kind = this.kind;
    // The casts depend on kind, so an entry or payload of the wrong type for that kind fails with
    // ClassCastException.
    switch (kind) {
      case 0:
        MessageCallback callback = (MessageCallback)entry;
        MessagingDevice device = (MessagingDevice)this.payload;
        int status = arg;
        // Passes the device's state field rather than the device itself, because
        // notifyDeviceStatus expects a BleDeviceState.
        callback.notifyDeviceStatus(device.state, status);
        return;
      case 1:
        ObjIntConsumer consumer = (ObjIntConsumer)entry;
        BleDeviceState state = (BleDeviceState)this.payload;
        int sid = this.arg;
        consumer.accept(state, sid);
        return;
      default:
        CallbackDispatcher dispatcher = (CallbackDispatcher)entry;
        PayloadHolder payload = (PayloadHolder)this.payload;
        int arg = this.arg;
        dispatcher.dispatch(arg, payload);
    }
  }
}
