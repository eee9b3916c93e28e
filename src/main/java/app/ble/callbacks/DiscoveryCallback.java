/*
 * Pairs a ScanSettings2 with a remote callback target and relays discovery events to that target
 * through hand-built Binder transactions: a discovered device (code 1), discovery started (code 3)
 * and discovery stopped (code 4). Each transaction passes flag 1, Binder's one-way flag, with no
 * reply parcel, so the call returns without waiting for the remote side. A RemoteException is only
 * logged. The two public maps hold per-registration state that FilteredScanManager reads and
 * writes so that unchanged device content is not published again.
 */
package app.ble.callbacks;

import alarm.TimedEntry;
import dallefen.CallbackInterface;
import dallefen.CallbackProxy;
import dallefen.ScanSettings2;
import app.mcf.McfEventCallback;
import app.mcf.McfEventCallbackProxy;
import logging.Logger;

import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

import java.util.HashMap;

public final class DiscoveryCallback extends TimedEntry {

  public final ScanSettings2 scanSettings;

  private static final String TAG = "ScanCallback";

  /**
   * Keyed by device id; holds the last sequence byte and the content bytes published for each
   * device, so repeated advertisements can be skipped.
   */
  public final HashMap<String, ScanContentEntry> contentsByName = new HashMap<>(8);
  public final HashMap pendingByName = new HashMap<>(8);

  public DiscoveryCallback(ScanSettings2 scanSettings, Object target) {
    // The base entry is built from the settings' serviceId and timeout, so a null scanSettings
    // fails here with a NullPointerException.
    super(scanSettings.serviceId, scanSettings.timeout, target);
    this.scanSettings = scanSettings;
  }

  public final void notifyDiscovered(PersistableBundle deviceState) {
    // A null bundle sends nothing.
    if (deviceState == null) {
      return;
    }
    try {
      if (this.target instanceof CallbackInterface) {
        CallbackProxy proxy = (CallbackProxy) this.target;
        Parcel parcel = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.samsung.android.mcf.discovery.IMcfDeviceDiscoverCallback");
          // The int 1 before the bundle marks a present parcelable, as in the usual AIDL layout;
          // the trailing zero is a further int argument.
          parcel.writeInt(1);
          deviceState.writeToParcel(parcel, 0);
          parcel.writeInt(0);
          proxy.binder.transact(1, parcel, null, 1);
        } finally {
          parcel.recycle();
        }
      } else if (this.target instanceof McfEventCallback) {
        McfEventCallbackProxy proxy = (McfEventCallbackProxy) this.target;
        Parcel parcel = Parcel.obtain();
        try {
          // This interface takes the bundle followed by two zero ints and a null string, so its
          // parcel layout differs from the other branch.
          parcel.writeInterfaceToken("com.samsung.android.mcf.IDiscoveryResultCallback");
          parcel.writeInt(1);
          deviceState.writeToParcel(parcel, 0);
          parcel.writeInt(0);
          parcel.writeInt(0);
          parcel.writeString(null);
          proxy.remote.transact(1, parcel, null, 1);
        } finally {
          parcel.recycle();
        }
      }
    } catch (RemoteException e) {
      Logger.error(TAG, "invokeDiscovered", "RemoteException : " + e.toString());
    }
  }

  public final void notifyDiscoveryStarted(int result) {
    Object target = this.target;
    try {
      if (target instanceof CallbackInterface) {
        Logger.info(TAG, "onDiscoveryStarted", "publish to 0x" + Integer.toHexString(code));
        CallbackProxy proxy = (CallbackProxy) target;
        Parcel parcel = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.samsung.android.mcf.discovery.IMcfDeviceDiscoverCallback");
          parcel.writeInt(result);
          proxy.binder.transact(3, parcel, null, 1);
        } finally {
          parcel.recycle();
        }
      }
    } catch (RemoteException e) {
      Logger.error(TAG, "onDiscoveryStarted", "RemoteException : " + e.toString());
    }
  }

  public final void notifyDiscoveryStopped(int result) {
    Object target = this.target;
    try {
      if (target instanceof CallbackInterface) {
        Logger.info(TAG, "onDiscoveryStopped", "publish to 0x" + Integer.toHexString(code));
        CallbackProxy proxy = (CallbackProxy) target;
        Parcel parcel = Parcel.obtain();
        try {
          parcel.writeInterfaceToken("com.samsung.android.mcf.discovery.IMcfDeviceDiscoverCallback");
          parcel.writeInt(result);
          proxy.binder.transact(4, parcel, null, 1);
        } finally {
          parcel.recycle();
        }
      }
    } catch (RemoteException e) {
      Logger.error(TAG, "onDiscoveryStopped", "RemoteException : " + e.toString());
    }
  }

  @Override
  public final String toString() {
    return "{SD" + scanSettings + ", " + super.toString() + "}";
  }
}
