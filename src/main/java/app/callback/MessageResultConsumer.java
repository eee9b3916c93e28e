/*
 * Delivers a fixed result and reason to each MessageCallback it is given by calling
 * notifyMessageResult; any other object fails the cast.
 */
package app.callback;

import java.util.function.Consumer;

public final class MessageResultConsumer implements Consumer {

  public MessageResultConsumer(int result, int reason) {
    this.result = result;
    this.reason = reason;
  }

  public void accept(Object o) {
    ((MessageCallback)o).notifyMessageResult(this.result, this.reason);
  }

  public final int result;
  public final int reason;
}
