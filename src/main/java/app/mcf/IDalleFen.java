/*
 * Single-method Binder interface; DalleFenStub returns the int from handleMessage for transaction
 * code 3.
 */
package app.mcf;

import android.os.IInterface;
import android.os.Message;

public interface IDalleFen extends IInterface {
    int handleMessage(Message message);
}
