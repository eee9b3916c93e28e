/*
 * Reports a connection state change for a BLE device to one callback entry. Device info is built
 * from the state, and when the pair's first string is non-empty it becomes the info type, with the
 * second string as additional info. Mode 0 passes the id and bundle to a caster callback proxy,
 * and any other mode passes them to a service's startCasting. A RemoteException is logged and not
 * rethrown.
 */
package app.callback;

import alarm.CallbackEntry;
import logging.Logger;
import app.mcf.CasterCallbackProxy;
import app.mcf.ICasterCallback;
import app.mcf.ICasterService;
import app.mcf.McfDeviceInfo;
import app.util.BundleParcelHelper;
import ble.device.BleDeviceState;

import android.os.PersistableBundle;
import android.os.RemoteException;
import android.util.Pair;

import java.util.function.Consumer;

public final class ConnectionStateEmitter implements Consumer<CallbackEntry> {

  /**
   * first is an info type and second its value. An empty first leaves the device info as built,
   * and a null first throws NullPointerException at the isEmpty check.
   */
  public final Pair<String, String> nameAndAddress;
  public final BleDeviceState source;
  public final int id;
  /**
   * publishId and bleSid appear only in the log lines; id is the value actually sent.
   */
  public final int publishId;
  public final int bleSid;
  public final int mode;

  public ConnectionStateEmitter(BleDeviceState state, Pair<String, String> addr, int id, int publishId, int bleSid, int mode) {
    this.mode = mode;
    this.source = state;
    this.nameAndAddress = addr;
    this.id = id;
    this.publishId = publishId;
    this.bleSid = bleSid;
  }

  public void accept(CallbackEntry callback) {
    Pair<String, String> nameAndAddress = this.nameAndAddress;
    BleDeviceState source = this.source;
    int bleSid = this.bleSid;
    int publishId = this.publishId;
    int id = this.id;
    int mode = this.mode;
    switch (mode) {
      case 0:
        {
          McfDeviceInfo deviceInfo = BundleParcelHelper.toDeviceInfo(source);
          // Only a non-empty first triggers the override, and then second is copied as it is, even
          // if it is empty.
          if (!nameAndAddress.first.isEmpty()) {
            String name = nameAndAddress.second;
            deviceInfo.infoType = nameAndAddress.first;
            deviceInfo.additionalInfo = name;
          }
          try
          {
            ICasterCallback cb = (ICasterCallback)callback.target;
            PersistableBundle _arg01 = deviceInfo.toBundle();
            // The target is cast directly to the proxy class, so a target implementing
            // ICasterCallback some other way throws ClassCastException.
            CasterCallbackProxy callback2 = (CasterCallbackProxy) cb;
            callback2.onConnectionStateChanged(id, _arg01);
            Logger.info("CasterCallbackManager",
                "emitConnectionStateChanged",
                "publish to "
                    + publishId
                    + ", bleSID = 0x"
                    + Integer.toHexString(bleSid));
          } catch (RemoteException e) {
            Logger.error("CasterCallbackManager",
                "emitConnectionStateChanged",
                "", e);
          }
          break;
        }
      default:
        {
          // Builds the same info as mode 0; the two branches differ only in target type, method
          // called and log tag.
          McfDeviceInfo deviceInfo = BundleParcelHelper.toDeviceInfo(source);
          if (!nameAndAddress.first.isEmpty()) {
            String name = nameAndAddress.second;
            deviceInfo.infoType = nameAndAddress.first;
            deviceInfo.additionalInfo = name;
          }
          try {
            ICasterService callback2 = (ICasterService)callback.target;
            PersistableBundle _arg2 = deviceInfo.toBundle();
            callback2.startCasting(id, _arg2);
            Logger.info("SubscriberCallbackManager",
                "emitConnectionStateChanged",
                "publish to "
                    + publishId
                    + ", bleSID = 0x"
                    + Integer.toHexString(bleSid));
          } catch (RemoteException e) {
            Logger.error("SubscriberCallbackManager",
                "emitConnectionStateChanged",
                "", e);
          }
          break;
        }
    }
  }
}
