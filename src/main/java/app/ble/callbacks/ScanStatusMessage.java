/*
 * Formats a log line lazily from one byte. Kinds 0 and 1 print it as hex through BinaryUtil; kinds
 * 2 and 3, and any other kind, print its signed decimal value. FilteredScanManager uses kind 1 for
 * sequence changes.
 */
package app.ble.callbacks;

import app.util.BinaryUtil;

import java.util.function.Supplier;

public final class ScanStatusMessage implements Supplier<Object> {

  public final int kind;
  public final byte code;

  public ScanStatusMessage(byte operand, int kind) {
    this.kind = kind;
    this.code = operand;
  }

  @Override // java.util.function.Supplier
  public final Object get() {
    byte operand = code;
    switch (kind) {
      case 0:
        return "updated : #" + BinaryUtil.byteToHex(operand) + " (legacy)";
      case 1:
        return "updated #".concat(BinaryUtil.byteToHex(operand));
      case 2:
        return "Unknown type (" + operand + ")";
      case 3:
        return "done, packetResult=" + operand;
      default:
        return "set value : " + operand;
    }
  }
}
