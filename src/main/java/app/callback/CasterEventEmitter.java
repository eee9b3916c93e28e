/*
 * Sends one event about a BLE device to a registered callback entry, with mode picking the event.
 * Mode 0 sends a handover request built from the device and sid as a one-way binder call. Mode 1
 * sends a connection-failed event the same way. Any other mode passes device info to a service's
 * sendCommand. Each branch logs the ids, and a RemoteException is logged and never leaves accept.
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

import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

import java.util.function.Consumer;

public final class CasterEventEmitter implements Consumer<CallbackEntry> {

  /**
   * 0 is handover request, 1 is connection failed, and any other value takes the service command
   * path.
   */
  public final int mode;
  public final int bleSid;
  public final BleDeviceState source;
  public final int sid;

  public CasterEventEmitter(BleDeviceState state, int sid, int bleSid, int mode) {
    this.mode = mode;
    this.source = state;
    this.sid = sid;
    this.bleSid = bleSid;
  }

  public void accept(CallbackEntry entry) {
    int bleSid = this.bleSid;
    int sid = this.sid;
    BleDeviceState source = this.source;
    int mode = this.mode;
    switch (mode) {
      case 0:
        try {
          ICasterCallback callback = (ICasterCallback) entry.target;
          PersistableBundle deviceInfo = BundleParcelHelper.toBundle(source, sid);
          CasterCallbackProxy proxy = (CasterCallbackProxy) callback;
          // The parcel is filled by hand instead of through a proxy method, so the write order
          // below must match what the receiver reads for transaction 4.
          Parcel _data = Parcel.obtain();
          try {
            _data.writeInterfaceToken("com.samsung.android.mcf.ICasterCallback");
            _data.writeInt(0);
            BundleParcelHelper.writeBundle(_data, deviceInfo);
            _data.writeInt(0);
            // Flag 1 is FLAG_ONEWAY, so transact returns without waiting and no reply parcel is
            // needed, hence null.
            proxy.remote.transact(4, _data, null, 1);
          } finally {
            // Recycled in finally so the pooled parcel is returned even when transact throws.
            _data.recycle();
          }
          Logger.info("CasterCallbackManager",
              "emitHandoverRequest",
              "publish to "
                  + bleSid
                  + ", bleSID = 0x"
                  + Integer.toHexString(sid));
        } catch (RemoteException e) {
          Logger.error("CasterCallbackManager",
              "emitHandoverRequest",
              "", e);
        }
        break;
      case 1:
        try {
          ICasterCallback callback = (ICasterCallback) entry.target;
          // Unlike mode 0, this bundle comes from the device info alone, without the sid.
          PersistableBundle deviceInfo = BundleParcelHelper.toDeviceInfo(source).toBundle();
          CasterCallbackProxy proxy = (CasterCallbackProxy) callback;
          Parcel _data = Parcel.obtain();
          try {
            _data.writeInterfaceToken("com.samsung.android.mcf.ICasterCallback");
            BundleParcelHelper.writeBundle(_data, deviceInfo);
            _data.writeInt(0);
            // Transaction 6, also one-way, so no reply is read.
            proxy.remote.transact(6, _data, null, 1);
          } finally {
            _data.recycle();
          }
          Logger.info("CasterCallbackManager",
              "emitConnectionFailed",
              "publish to "
                  + sid
                  + ", bleSID = 0x"
                  + Integer.toHexString(bleSid));
        } catch (RemoteException e) {
          Logger.error("CasterCallbackManager",
              "emitConnectionFailed",
              "", e);
        }
        break;
      default:
        try {
          // In this mode the entry's target is a service rather than a callback, so the cast
          // differs from the other branches.
          ICasterService callback = (ICasterService) entry.target;
          McfDeviceInfo deviceInfo = BundleParcelHelper.toDeviceInfo(source);
          callback.sendCommand(deviceInfo.toBundle());
          Logger.info("SubscriberCallbackManager",
              "emitConnectionFailed",
              "publish to "
                  + sid
                  + ", bleSID = 0x"
                  + Integer.toHexString(bleSid));
        } catch (RemoteException e) {
          Logger.error("SubscriberCallbackManager",
              "emitConnectionFailed", "", e);
        }
        break;
    }
  }
}
