/*
 * Builds a log message lazily for a MessageCallback by prefixing its text with a label picked by
 * kind: 0 gives new, 1 gives with contents, and any other value gives already has.
 */
package app.callback;

import java.util.function.Supplier;

public final class CallbackDescriber implements Supplier {

  public final MessageCallback callback;
  public final int kind;

  public CallbackDescriber(MessageCallback callback, int i) {
    this.kind = i;
    this.callback = callback;
  }

  @Override
  public Object get() {
    switch (kind) {
      case 0 :
        return "new : " + callback.toString();
      case 1:
        return "with contents : " + callback.toString();
      default:
        return "already has : " + callback.toString();
    }
  }
}
