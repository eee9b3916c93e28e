/*
 * Builds its log message only when get is called. Kind 0 reports that the operand had no update on
 * the hex code. Any other kind prints the masked address with the code as its status. The
 * constructor takes code first, then kind.
 */
package app.ble.callbacks;

import app.ble.BleHelpers;
import logging.Logger;

import java.util.function.Supplier;

public final class ScanAddressMessage implements Supplier<Object> {

  public final int kind;
  public final String operand;
  public final int code;

  public ScanAddressMessage(int code, int kind, String operand) {
    this.kind = kind;
    this.operand = operand;
    this.code = code;
  }

  @Override // java.util.function.Supplier
  public final Object get() {
    final int code = this.code;
    final String operand = this.operand;
    switch (kind) {
      case 0: {
        StringBuilder builder = new StringBuilder().append(operand).append(" has no update on 0x");
        return BleHelpers.appendHex(code, builder);
      }
      default:
        return "bleAddress=" + Logger.maskAddress(operand) + " status=" + code;
    }
  }
}
