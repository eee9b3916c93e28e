/*
 * Mutable holder that pairs a fixed type byte with a JSON object and a result byte starting at -1.
 */
package app.ble.callbacks;

import org.json.JSONObject;

public final class ScanRecordHolder {

  public final byte type;
  public JSONObject json;
  public byte result;

  public ScanRecordHolder(byte type) {
    this.type = type;
    this.json = null;
    this.result = -1;
  }
}
