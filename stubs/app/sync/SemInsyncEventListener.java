/*
 * Stand-in for the vendor platform's in-sync event listener interface (descriptor
 * com.samsung.android.net.ISemInsyncEventListener) that AOSP lacks. IDalleFen transactions 1 and 2
 * take such a listener and only recognise a local one; nothing here implements it.
 */
package app.sync;

import android.os.IInterface;

public interface SemInsyncEventListener extends IInterface {
}
