/*
 * Formats one log line lazily from an int code and a kind selector chosen by the caller; the text
 * is built only when get is called. Kind 0 is the missing-callbacks message that
 * FilteredScanManager uses, and kind 13 names a technology through BleHelpers. Any kind outside 0
 * to 13 falls back to a hex SID line.
 */
package app.ble.callbacks;

import app.ble.BleHelpers;

import java.util.function.Supplier;

public final class ScanLogMessage implements Supplier<Object> {

  public final int kind;
  public final int code;

  /**
   * The argument order is code then kind, the reverse of the field order.
   */
  public ScanLogMessage(int code, int kind) {
    this.kind = kind;
    this.code = code;
  }

  @Override // java.util.function.Supplier
  public final Object get() {
    int code = this.code;
    switch (this.kind) {
      case 0: {
        StringBuilder builder = new StringBuilder("can't find callbacks for 0x");
        return BleHelpers.appendHex(code, builder);
      }
      case 1:
        return "Zero value at " + code;
      case 2:
        return " need to define (reason)" + code;
      case 3:
        return "updated to " + code + ", Request enabling notification";
      case 4:
        return "(DATA_EXCHANGE_UUID)) unknown type = " + code;
      case 5:
        return "WIFI_P2P_STATE " + code;
      case 6:
        return "WIFI_P2P_STATE_CHANGED_ACTION " + code;
      case 7:
        return "MSG_RES_READY_NDP(" + code + ")";
      case 8:
        return "MSG_REQ_READY_NDP(" + code + ")";
      case 9:
        return "sid - " + code;
      case 10:
        return "SubscribeCallback is not registered - appId=" + code;
      case 11:
        return "CastCallback is not registered - appId=" + code;
      case 12:
        return "BleAdapterCallbacks is not registered - appId=" + code;
      case 13:
        return BleHelpers.technologyName(code).concat(" is support");
      default: {
        StringBuilder builder = new StringBuilder("bleSID = 0x");
        return BleHelpers.appendHex(code, builder);
      }
    }
  }
}
