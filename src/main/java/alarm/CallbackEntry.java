/*
 * Wraps a target with an integer code and bases identity on the target alone: for a binder
 * interface it uses the hash of its binder, and otherwise the target's hashCode. equals compares
 * only these hashes, so entries with different codes but the same target are equal and share one
 * key in ConnectionController.
 */
package alarm;

import android.os.IInterface;

public class CallbackEntry {
    public final Object target;
    public final int code;

    public CallbackEntry(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    final public int getCode() {
        return this.code;
    }

    @Override
    final public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CallbackEntry)) return false;

        CallbackEntry other = (CallbackEntry) obj;

        // 해시코드만 기준으로 판단
        return hashCode() == other.hashCode();
    }

    @Override
    final public int hashCode() {
        if(target instanceof IInterface) {
            return ((IInterface) target).asBinder().hashCode();
        }
        else {
            return target.hashCode();
        }
    }

    @Override
    public String toString(){
        return "CB{i=" + code + ", h=" + this.hashCode() + "}";
    }
}
