/*
 * Keeps the set of live scan registrations and turns it into two scan policies, one for screen-on
 * (primaryFilters) and one for screen-off (secondaryFilters). The constructor fixes the mode: mode
 * 0 holds BaScanEntry registrations and builds BaScanPolicy objects, and mode 1 holds
 * DiscoveryCallback registrations and builds FilteredScanPolicy objects. Registration changes
 * reach updateFilters through ScanCallbackManager, setNextTime sweeps expired entries, and
 * deliverAdvertisement and deliverScanResult fan incoming results out to matching entries. After a
 * sweep that removed entries, timeoutCallback runs so the owner can react to the new policies.
 */
package app.ble.callbacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.ArraySet;

import alarm.CallbackEntry;
import alarm.DataBundle;
import app.ble.SubscriberActionConsumer;
import app.ble.TaskRunner;
import app.ble3.BleScanSettings;
import app.callback.CallbackTask;
import app.callback.LogMessageSupplier;
import app.callback.ScanResultHandler;
import bitmask.BitUtils;
import ble.device.BleDeviceState;
import filter.ScanFilterWrapper;
import dallefen.ScanSettings2;
import scan.BaScanPolicy;
import scan.FilteredScanPolicy;
import scan.ScanPolicy;
import logging.Logger;
import app.util.BundleParcelHelper;

import java.util.ArrayList;
import java.util.Arrays;

public final class FilteredScanManager extends ScanCallbackManager {
  /**
   * Only ever 0 or 1, because each constructor sets one of them; every switch on it does nothing
   * for any other value.
   */
  public final int mode;

  /**
   * Screen-on policy, replaced by updateFilters. Both policy fields start as the same default
   * object until the first rebuild.
   */
  public ScanPolicy primaryFilters;

  public ScanPolicy secondaryFilters;

  public final Runnable timeoutCallback;

  public FilteredScanManager(Context context,
      TaskRunner timeoutCallback) {
    super(context, "BA");
    mode = 0;
    this.timeoutCallback = timeoutCallback;
    primaryFilters = new BaScanPolicy();
    secondaryFilters = primaryFilters;
  }

  public FilteredScanManager(Context context, String tag,
      Runnable timeoutCallback) {
    super(context, tag);
    mode = 1;
    this.timeoutCallback = timeoutCallback;
    primaryFilters = new FilteredScanPolicy();
    secondaryFilters = primaryFilters;
  }

  @Override
  public final void onEntryDied(int code, CallbackEntry untyped) {
    switch (mode) {
      case 0: {
        final BaScanEntry entry = (BaScanEntry) untyped;
        Handler listenerHandler = new Handler(Looper.getMainLooper());
        listenerHandler.post(new CallbackTask(this, code, entry, 10));
        break;
      }
      case 1: {
        final DiscoveryCallback entry = (DiscoveryCallback) untyped;
        Handler listenerHandler = new Handler(Looper.getMainLooper());
        listenerHandler.post(new CallbackTask(this, code, entry, 11));
        break;
      }
    }
  }

  @Override
  public final void setNextTime(long now) {
    switch (mode) {
      case 0: {
        Logger.debug(tag, "onCallbackTimeout", "");
        boolean updated = false;
        for (int i = 0; i < ((DataBundle) store).entries.size(); i++) {
          BaScanEntry entry = (BaScanEntry) getEntryAt(i);
          if (entry != null && entry.deadline != 0 && entry.deadline < now) {
            stopInternal(entry);
            entry.notifyScanFailed(1001);
            // the removed entry's slot is now taken by the next one
            i--;
            updated = true;
          }
        }
        refreshAlarm();
        if (updated) {
          updateFilters();
          timeoutCallback.run();
        }
        break;
      }
      case 1: {
        Logger.debug(tag, "onCallbackTimeout", "");
        boolean updated = false;
        for (int i = 0; i < ((DataBundle) store).entries.size(); i++) {
          DiscoveryCallback entry = (DiscoveryCallback) getEntryAt(i);
          if (entry != null && entry.deadline != 0 && entry.deadline < now) {
            stopInternal(entry);
            entry.notifyDiscoveryStopped(1001);
            // the removed entry's slot is now taken by the next one
            i--;
            updated = true;
          }
        }
        refreshAlarm();
        if (updated) {
          updateFilters();
          timeoutCallback.run();
        }
        break;
      }
    }
  }

  @Override
  public final void updateFilters() {
    switch (mode) {
      case 0: {
        if (size() <= 0) {
          primaryFilters = new BaScanPolicy();
          secondaryFilters = new BaScanPolicy();
          return;
        }

        // Baseline settings. An entry replaces them only with a strictly higher scanMode, so on a
        // tie the earlier entry's settings win. Example: entries with modes 1, 2, 2 pick the first
        // entry with mode 2.
        BleScanSettings scanSettings = new BleScanSettings(0, -128, 30000, 0);
        ArrayList filters = new ArrayList<>(size());
        BleScanSettings screenOffScanSettings = scanSettings;
        ArrayList screenOffFilters = new ArrayList<>(size());
        ArraySet<Integer> foregroundSubscribers = new ArraySet<>();
        ArraySet<Integer> screenOffSubscribers = new ArraySet<>();
        for (int i = 0; i < size(); i++) {
          BaScanEntry entry = (BaScanEntry) getEntryAt(i);
          if (entry != null) {
            ArrayList entryFilters = entry.filters;
            BleScanSettings entryScanSettings = entry.scanSettings;
            int entryCode = entry.code;
            // Screen-on and screen-off filters are collected independently, so an entry may add to
            // one list, to both or to neither.
            if (entryFilters != null) {
              foregroundSubscribers.add(entryCode);
              filters.addAll(entryFilters);
              if (entryScanSettings.scanMode > scanSettings.scanMode) {
                scanSettings = entryScanSettings;
              }
            }
            ArrayList entryScreenOffFilters = entry.screenOffFilters;
            if (entryScreenOffFilters != null) {
              screenOffSubscribers.add(entryCode);
              screenOffFilters.addAll(entryScreenOffFilters);
              if (entryScanSettings.scanMode > screenOffScanSettings.scanMode) {
                screenOffScanSettings = entryScanSettings;
              }
            }
          }
        }

        if (filters.isEmpty()) {
          primaryFilters = new BaScanPolicy();
        } else {
          // A nonzero scanInterval selects the interval/window form of the policy; otherwise only
          // scanMode is used.
          if (scanSettings.scanInterval != 0) {
            primaryFilters = new BaScanPolicy(scanSettings.scanInterval, scanSettings.scanWindow,
                ScanFilterWrapper.toScanFilters(filters), foregroundSubscribers);
          } else {
            primaryFilters = new BaScanPolicy(scanSettings.scanMode,
                ScanFilterWrapper.toScanFilters(filters), foregroundSubscribers);
          }
        }

        if (screenOffFilters.isEmpty()) {
          secondaryFilters = new BaScanPolicy();
        } else {
          if (screenOffScanSettings.scanInterval != 0) {
            secondaryFilters = new BaScanPolicy(screenOffScanSettings.scanInterval,
                screenOffScanSettings.scanWindow, ScanFilterWrapper.toScanFilters(screenOffFilters),
                screenOffSubscribers);
          } else {
            int scanMode = screenOffScanSettings.scanMode;
            // On the screen-off path a mode value of 0 is replaced by -10 before the policy is
            // built; the screen-on path keeps 0.
            if (scanMode == 0) {
              scanMode = -10;
            }
            secondaryFilters = new BaScanPolicy(scanMode,
                ScanFilterWrapper.toScanFilters(screenOffFilters), screenOffSubscribers);
          }
        }
        break;
      }
      case 1: {
        if (size() <= 0) {
          primaryFilters = new FilteredScanPolicy();
          secondaryFilters = new FilteredScanPolicy();
          return;
        }

        // The masks are ORed entry codes, and both scan modes start at -1, so any entry's mode
        // beats them. Example: code 0x1 (mode 1, contentsFilter 1) and code 0x4 (mode 2,
        // screenOffScan) give transport 0x5, mode 2 and content 0x1, plus screen-off transport
        // 0x4, mode 2 and content 0.
        int scanMode = -1;
        int transportFilter = 0;
        int screenOffTransportFilter = 0;
        int scanMode2 = -1;
        int contentFilter = 0;
        int screenOffContentFilter = 0;
        for (int i = 0; i < size(); i++) {
          DiscoveryCallback entry = (DiscoveryCallback) getEntryAt(i);
          if (entry != null) {
            int entryCode = entry.code;
            transportFilter |= entryCode;
            ScanSettings2 entryScanSetting = entry.scanSettings;
            if (entryScanSetting.scanMode > scanMode) {
              scanMode = entryScanSetting.scanMode;
            }
            if (entryScanSetting.contentsFilter == 1) {
              contentFilter |= entryCode;
            }
            if (entryScanSetting.screenOffScan) {
              screenOffTransportFilter |= entryCode;
              if (entryScanSetting.scanMode > scanMode2) {
                scanMode2 = entryScanSetting.scanMode;
              }
              if (entryScanSetting.contentsFilter == 1) {
                screenOffContentFilter |= entryCode;
              }
            }
          }
        }

        primaryFilters = new FilteredScanPolicy(scanMode, transportFilter, contentFilter);

        // With no screen-off entries, the secondary policy gets mode -1 and an empty transport
        // mask.
        if (screenOffTransportFilter != 0) {
          if (scanMode2 == 0) {
            scanMode2 = -10;
          }
          secondaryFilters = new FilteredScanPolicy(scanMode2, screenOffTransportFilter,
              screenOffContentFilter);
        } else {
          secondaryFilters = new FilteredScanPolicy(-1, 0, screenOffContentFilter);
        }
        break;
      }
    }
  }

  /**
   * Fans one device state out to each entry whose code equals a value from
   * BitUtils.toBitList(transportCodes). An entry counts as matched even when nothing is sent to
   * it. When ignoreFilters is false and the entry is not a screen-off scan, nothing is forwarded.
   * Entries with reportType 1 get every advertisement; the rest get it only when the device
   * carries content under their code and that content is new. The two log masks are filled only
   * while logging is enabled, so the lazy messages are otherwise never built.
   */
  public void deliverAdvertisement(BleDeviceState status, int transportCodes) {
    int emittedTransports = 0;
    int missedTransports = 0;
    for (int transport : (ArrayList<Integer>) BitUtils.toBitList(transportCodes)) {
      boolean emitted = false;
      for (int i = 0; i < ((DataBundle) store).entries.size(); i++) {
        DiscoveryCallback entry = (DiscoveryCallback) getEntryAt(i);
        if (entry != null && entry.code == transport) {
          ScanSettings2 scanSettings = entry.scanSettings;
          if (!ignoreFilters && !scanSettings.screenOffScan) {
            if (Logger.logEnabled) {
              emittedTransports |= transport;
            }
          } else if (scanSettings.reportType == 1) {
            entry.notifyDiscovered(
                BundleParcelHelper.toBundle(status, entry.code));
          } else {
            byte[] deviceContent =
                (status.scanRecord == null) ? null : (byte[]) status.scanRecord.entries.get(entry.code);
            if (deviceContent != null) {
              String deviceName = status.deviceId;
              boolean isNewContents;
              byte sequenceNumber = status.sequenceNumber;
              ScanContentEntry contentEntry = entry.contentsByName.get(deviceName);
              // Content counts as new if the device has no stored entry, if its sequence byte
              // changed, or if the bytes differ. Example: sequence 5 seen for the first time is
              // published; sequence 5 again with equal bytes is skipped; sequence 6 is published
              // and logged as an update.
              if (contentEntry == null) {
                isNewContents = true;
              } else if (sequenceNumber != contentEntry.version) {
                isNewContents = true;
                Logger.debugLazy("ScanCallback", "isByteContentUpdated",
                    new ScanStatusMessage(sequenceNumber, 1));
              } else if (!Arrays.equals(contentEntry.content, deviceContent)) {
                isNewContents = true;
              } else {
                isNewContents = false;
              }
              if (isNewContents) {
                // The content is stored before notifying, and notifyDiscovered swallows
                // RemoteException, so a later identical advertisement is suppressed even if this
                // delivery failed.
                entry.contentsByName.put(deviceName, new ScanContentEntry(
                    sequenceNumber, deviceContent));
                Logger.info("ScanCallback", "onDeviceDiscoveredFromAdv",
                    "Publish " + deviceName + " to 0x" + Integer.toHexString(
                        entry.code) + ", #" + (int) sequenceNumber);
                entry.notifyDiscovered(
                    BundleParcelHelper.toBundle(status, entry.code));
              }
            }
          }
          emitted = true;
        }
      }
      if (!emitted && Logger.logEnabled) {
        missedTransports |= transport;
      }
    }
    if (emittedTransports != 0 && Logger.logEnabled) {
      Logger.debugLazy(tag, "emitDeviceDiscoveredFromAdv",
          new LogMessageSupplier(emittedTransports, 28));
    }
    if (missedTransports != 0 && Logger.logEnabled) {
      Logger.debugLazy(tag, "emitDeviceDiscoveredFromAdv",
          new LogMessageSupplier(missedTransports, 29));
    }
  }

  /**
   * Hands the result to the subscribers of each code in mergedCode through forEachWithCode. A
   * false return counts as a code with no callback. When logging is enabled, all such codes are
   * reported once as one combined mask.
   */
  public void deliverScanResult(BleDeviceState scanResult, int mergedCode) {
    ScanResultHandler scanResultHandler = new ScanResultHandler(scanResult, 1);
    int missedCodes = 0;
    for (int code : (ArrayList<Integer>) BitUtils.toBitList(mergedCode)) {
      if (!forEachWithCode(code, new SubscriberActionConsumer(this, code, scanResultHandler, 2))
          && Logger.logEnabled) {
        missedCodes |= code;
      }
    }

    if (missedCodes != 0 && Logger.logEnabled) {
      Logger.debugLazy(tag, "emitCallback", new ScanLogMessage(missedCodes, 0));
    }
  }
}
