/*
 * Callback contract that handles an android.os.Message, returning an integer.
 */
package mcf;

import android.os.Message;

public interface MessageCallback {
    int handleMessage(Message message);
}
