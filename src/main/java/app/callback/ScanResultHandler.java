/*
 * Handles a fresh scan sighting of a BLE device for one registered callback, with mode choosing
 * the path. Mode 0 reports the device's extra counter to a MessageListener as status 10. Any other
 * mode decides whether the device's JSON for the callback's code has changed since it was last
 * published. If it has, it records a new snapshot in the callback's pending map, keyed by device
 * id, and notifies the DiscoveryCallback with a bundle for that code.
 */
package app.callback;

import alarm.DataBundle;
import app.ble.callbacks.DiscoveryCallback;
import app.ble.callbacks.ScanAddressMessage;
import app.ble.callbacks.ScanRecordHolder;
import app.ble.callbacks.ScanStatusMessage;
import logging.Logger;
import app.mcf.McfDeviceInfo;
import messaging.MessageListener;
import app.util.BundleParcelHelper;
import ble.device.BleDeviceState;
import ble.device.VersionedJson;

import android.os.PersistableBundle;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.function.Consumer;

public final class ScanResultHandler implements Consumer {

  public final BleDeviceState source;
  public final int mode;

  public ScanResultHandler(BleDeviceState source, int mode) {
    this.mode = mode;
    this.source = source;
  }

  public void accept(Object entry) {
    BleDeviceState source = this.source;
    int mode = this.mode;
    boolean updated;
    boolean authExists;
    switch (mode) {
      case 0:
        {
          MessageCallback messageCallback = (MessageCallback) entry;
          int rssi = source.extraCounter;
          try
          {
            Object obj = messageCallback.target;
            boolean z = obj instanceof MessageListener;
            if (z)
            {
              MessageListener messageListener = (MessageListener)obj;
              String deviceId = source.deviceId;
              String addressKey = source.addressKey;
              String deviceAddress = source.getDeviceAddress();
              McfDeviceInfo info = new McfDeviceInfo();
              info.deviceId = deviceId;
              info.bluetoothAddress = addressKey;
              info.bleAddress = deviceAddress;
              PersistableBundle bundle = info.toBundle();
              // Sends status 10 with extraCounter as the third argument, unlike
              // notifyDeviceStatus, which sends a caller-given status and 0.
              messageListener.onDeviceStatus(bundle, 10, rssi);
            }
          }
          catch (RemoteException e)
          {
            Logger.error("MessageCallback", "onMessageRssiUpdated", "RemoteException : " + e.toString());
          }
          break;
        }
      default:
        DiscoveryCallback callback = (DiscoveryCallback)entry;
        String deviceId = source.deviceId;
        byte sequenceNumber = source.sequenceNumber;
        DataBundle dataCache = source.dataCache;
        HashMap map = callback.pendingByName;
        // The holder records what was last published for this device: result is the JSON version
        // and type is the sequence number.
        ScanRecordHolder scanRecordHolder = (ScanRecordHolder)map.get(deviceId);
        byte noVersion = -1;
        int code = callback.code;
        // With no holder, a device id missing from the map has never been published, so it counts
        // as updated. An id mapped to null counts as updated only if the cache now has JSON for
        // this code.
        if (scanRecordHolder == null)
        {
          if (map.containsKey(deviceId)) {
            if (dataCache == null) {
              updated = false;
            }
            else {
              VersionedJson entry2 = dataCache.getEntry(code);
              updated = entry2 != null && entry2.json != null;
            }
          }
          else {
            updated = true;
          }
        }
        else if (dataCache == null)
        {
          // With no cache to compare against, a holder that already has JSON counts as updated.
          updated = scanRecordHolder.json != null;
        }
        else
        {
          VersionedJson entry2 = dataCache.getEntry(code);
          byte cachedVersion;
          if (entry2 != null) {
            cachedVersion = entry2.version;
          } else {
            cachedVersion = -1;
          }
          // A cached version of -3 always counts as updated, and a missing entry compares as -1.
          // Otherwise a version different from the published one counts as updated, and at -2 a
          // changed sequence number also does. For example, published 5 against cached 5 is not
          // updated, but cached -2 with sequence 7 against a published -2 with sequence 6 is.
          if (cachedVersion != -3)
          {
            if (scanRecordHolder.result != cachedVersion)
            {
              Logger.warn("ScanCallback",
                  "isJSONContentUpdated", "updated : json version");
              updated = true;
            }
            else if (cachedVersion != -2 || scanRecordHolder.type == sequenceNumber)
            {
              updated = false;
            }
            else
            {
              ScanStatusMessage message = new ScanStatusMessage(sequenceNumber, 0);
              Logger.logLazy("ScanCallback", "isJSONContentUpdated", message);
              updated = true;
            }
          }
          else
          {
            updated = true;
          }
        }
        // Unchanged content is only logged, not published again.
        if (!updated) {
          ScanAddressMessage addrMsg = new ScanAddressMessage(code, 0, deviceId);
          Logger.logLazy("ScanCallback", "onDeviceDiscoveredFromGatt", addrMsg);
          break;
        }
        DataBundle cache = source.dataCache;
        boolean hasJson;
        VersionedJson version;
        // The cache is looked up again through the current dataCache field; hasJson gates the
        // legacy check below and appears in the log line.
        if (cache != null && (version = cache.getEntry(code)) != null && version.json != null)
        {
          hasJson = true;
        }
        else
        {
          hasJson = false;
        }
        // legacy service IDs are not published without JSON
        if (!hasJson && (code == 1 || code == 65536))
        {
          Logger.debug("ScanCallback",
              "onDeviceDiscoveredFromGatt", "Do not invoke null json for legacy");
          break;
        }
        // The new snapshot replaces the old one before notifying, so the next sighting is compared
        // with what is being published now. Without a cache, only the sequence number is recorded.
        ScanRecordHolder newHolder = new ScanRecordHolder(sequenceNumber);
        if (dataCache != null)
        {
          newHolder.json = dataCache.getJson(code);
          VersionedJson cachedEntry = dataCache.getEntry(code);
          // noVersion -1 matches the fallback used in the comparison above, so a still-missing
          // entry compares as equal next time.
          newHolder.result = cachedEntry != null ? cachedEntry.version : noVersion;
        }
        map.put(deviceId, newHolder);
        StringBuilder sb = new StringBuilder("Publish ").append(deviceId).append(" to 0x");
        sb = sb.append(Integer.toHexString(code)).append(", json = ").append(hasJson);
        sb = sb.append(", auth = ");
        DataBundle charCache = source.charCache;
        // auth is true when the characteristic cache holds any entry under this code; it is used
        // only in the log line.
        authExists = charCache != null && charCache.entries.indexOfKey(code) >= 0;
        sb = sb.append(authExists);
        String sbStr = sb.toString();
        Logger.info("ScanCallback", "onDeviceDiscoveredFromGatt", sbStr);
        callback.notifyDiscovered(BundleParcelHelper.toBundle(source, code));
        break;
    }
  }
}
