/*
 * A ConnectionController named by mode, Caster for mode 0 and Subscriber for mode 1, that reacts
 * when a callback entry dies by posting a CallbackTask to the main thread. The task receives this
 * dispatcher, the code and the dead entry, plus action 1 for mode 0 or action 4 otherwise.
 */
package app.callback;

import alarm.CallbackEntry;
import alarm.ConnectionController;
import mcf.Handler2;
import mcf.HandoverDispatcher;

import android.os.Handler;
import android.os.Looper;

import java.util.function.BiConsumer;

public final class CallbackDispatcher extends ConnectionController {

  public final Handler2 handler;
  public final BiConsumer listener;
  public final int mode;

  public CallbackDispatcher(HandoverDispatcher dispatcher, Handler2 handler) {
    super("Caster");
    this.mode = 0;
    this.listener = dispatcher;
    this.handler = handler;
  }

  public CallbackDispatcher(HandoverDispatcher listener, Handler2 handler, byte x) {
    super("Subscriber");
    this.mode = 1;
    this.listener = listener;
    this.handler = handler;
  }

  @Override
  public final void onEntryDied(int code, CallbackEntry entry) {
    switch (mode) {
      case 0:
        new Handler(Looper.getMainLooper())
            .post(new CallbackTask(this, code, entry, 1));
        break;
      default:
        new Handler(Looper.getMainLooper())
            .post(new CallbackTask(this, code, entry, 4));
        break;
    }
  }
}
