/*
 * A callback entry that holds the message it was registered for and expects its target to be a
 * MessageListener. Its three notify methods each build a bundle describing a device or the message
 * and pass it to the listener, either through a listener method or a hand-built one-way
 * transaction. Each method does nothing when the target is not a MessageListener, and logs a
 * RemoteException instead of rethrowing it.
 */
package app.callback;

import alarm.CallbackEntry;
import logging.Logger;
import app.mcf.McfDeviceInfo;
import messaging.MessageData;
import messaging.MessageListener;
import app.util.BundleParcelHelper;
import ble.device.BleDeviceState;

import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

public final class MessageCallback extends CallbackEntry {

  public final MessageData message;

  public MessageCallback(MessageData data, MessageListener listener) {
    // The message's code becomes the entry code, which notifyMessageResult later sends as
    // serviceID.
    super(data.code,listener);
    this.message = data;
  }

  public void notifyDeviceStatus(BleDeviceState device, int status) {
    Object obj = this.target;
    try {
      if (obj instanceof MessageListener) {
        Logger.debug(
            "MessageCallback",
                "onMessageDeviceStatus",
                "status = " + status);
        // The bundle carries only the device id, Bluetooth address key and BLE address; the status
        // goes alongside it with 0 as the third argument.
        McfDeviceInfo deviceInfo = new McfDeviceInfo();
        String deviceId = device.deviceId;
        String addressKey = device.addressKey;
        String deviceAddress = device.getDeviceAddress();
        deviceInfo.deviceId = deviceId;
        deviceInfo.bluetoothAddress = addressKey;
        deviceInfo.bleAddress = deviceAddress;
        PersistableBundle deviceAddr = deviceInfo.toBundle();
        ((MessageListener) obj).onDeviceStatus(deviceAddr, status, 0);
      }
    } catch (RemoteException e) {
      Logger.error("MessageCallback",
          "onMessageDeviceStatus",
          "RemoteException : " + e.toString());
    }
  }

  public void notifyMessageReceived(BleDeviceState device, int sid) {
    Object obj = this.target;
    try {
      PersistableBundle deviceAddr;
      if (obj instanceof MessageListener) {
        Logger.debug("MessageCallback",
            "onMessageReceived",
            "0x" + Integer.toHexString(sid)
                + ", LE = " + Logger.displayAddress(device.getDeviceAddress())
                + ", json = " + Logger.displayJson(device.getExtraJson(sid)));
        // The bundle includes data tied to sid; a null result is sent as a 0 marker with no body.
        deviceAddr = BundleParcelHelper.toBundle(device, sid);
        MessageListener callback = (MessageListener) obj;
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.samsung.android.mcf.messaging.IMcfMessageCallback");
          // Parcelable framing: 1 followed by the bundle when present, or 0 when absent, which the
          // receiver reads in that order.
          if (deviceAddr != null) {
            _data.writeInt(1);
            deviceAddr.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // Transaction 2 with FLAG_ONEWAY, so no reply is read.
          callback.remote.transact(2, _data, null, 1);
        } finally {
          _data.recycle();
        }
      }
    } catch (RemoteException e) {
      Logger.error("MessageCallback",
          "onMessageReceived",
          "RemoteException : " + e.toString());
    }
  }

  public void notifyMessageResult(int result, int reason) {
    Object obj = this.target;
    try {
      if (obj instanceof MessageListener) {
        Logger.debug("MessageCallback",
            "onMessageResult",
            "result = " + result
                + ", reason = " + reason);
        MessageListener callback = (MessageListener) obj;
        MessageData message = this.message;
        String bleAddr = message.deviceBleAddress;
        String myAddr = message.deviceAddress;
        String contents = message.contents;
        int serviceID = this.code;
        // Keys are added only for non-null fields, so a receiver must treat missing contents or
        // addresses as absent. serviceID and messageNet are always present, and messageNet is
        // fixed at 0.
        PersistableBundle messageInfo = new PersistableBundle();
        messageInfo.putInt("serviceID", serviceID);
        if (contents != null) {
          messageInfo.putString("contents", contents);
        }
        if (myAddr != null) {
          messageInfo.putString("deviceAddr", myAddr);
        }
        if (bleAddr != null) {
          messageInfo.putString("deviceBleAddr", bleAddr);
        }
        messageInfo.putInt("messageNet", 0);
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.samsung.android.mcf.messaging.IMcfMessageCallback");
          // The bundle is never null here, so the presence marker is always 1. result and reason
          // follow it, in that order, for transaction 1.
          _data.writeInt(1);
          messageInfo.writeToParcel(_data, 0);
          _data.writeInt(result);
          _data.writeInt(reason);
          callback.remote.transact(1, _data, null, 1);
        } finally {
          _data.recycle();
        }
      }
    } catch (RemoteException e) {
      Logger.error("MessageCallback",
          "onMessageResult",
          "RemoteException : " + e.toString());
    }
  }

  public String toString() {
    MessageData message = this.message;
    // This text is what CallbackDescriber embeds in its lazily built log lines.
    int hashCode = hashCode();
    return "MessageCallback{m=" + message + ", cb=" + hashCode + "}";
  }
}
