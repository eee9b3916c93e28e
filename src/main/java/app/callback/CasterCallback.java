/*
 * A callback entry that adds a mutable enabled flag and a fixed name taken from the uuid argument.
 */
package app.callback;

import alarm.CallbackEntry;
import dallefen.InterfaceProxy;

public final class CasterCallback extends CallbackEntry {
  public boolean enabled;
  public final String name;

  public CasterCallback(int code, boolean enabled, String uuid, InterfaceProxy proxy) {
    super(code, proxy);
    this.enabled = enabled;
    this.name = uuid;
  }
}
