/*
 * Base for scan managers that keep callback entries in the AlarmCallback store and must rebuild
 * their scan policies whenever that set changes. register refuses an entry that find already
 * matches and logs a warning; otherwise it stores the entry and calls updateFilters. unregister
 * removes the stored match that find returns, not the argument, and then calls updateFilters.
 */
package app.ble.callbacks;

import alarm.AlarmCallback;
import alarm.CallbackEntry;
import app.ble.BleHelpers;
import logging.Logger;

import android.content.Context;

public abstract class ScanCallbackManager extends AlarmCallback {

  public final String tag;
  public boolean ignoreFilters;

  public ScanCallbackManager(Context context, String tagSuffix) {
    super(context, tagSuffix.concat("Scan"));
    tag = BleHelpers.concat3("ScanCallbackManager(", tagSuffix, ")");
  }

  public abstract void updateFilters();

  @Override
  public boolean register(CallbackEntry entry) {
    boolean containsEntry = find(entry) != null;
    if (containsEntry) {
      StringBuilder builder = new StringBuilder("Already exist 0x");
      Logger.warn(tag, "put", BleHelpers.appendHex(entry.code, builder));
      return false;
    }
    super.register(entry);
    updateFilters();
    return true;
  }

  @Override
  public boolean unregister(CallbackEntry entry) {
    CallbackEntry removed = find(entry);
    if (removed == null) {
      Logger.warn(tag, "remove", "No matching 0x" + Integer.toHexString(entry.code));
      return false;
    } else {
      super.unregister(removed);
      updateFilters();
      return true;
    }
  }
}
