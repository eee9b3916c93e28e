package androidx.customview.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Copy of the custom-view library's AbsSavedState: a view's saved state wrapping its parent's
 * state. EMPTY_STATE stands for "no parent state".
 */
public abstract class AbsSavedState implements Parcelable {
    public static final AbsSavedState EMPTY_STATE = new AbsSavedState() {
    };

    public final Parcelable superState;

    private AbsSavedState() {
        this.superState = null;
    }

    protected AbsSavedState(Parcel source, ClassLoader loader) {
        Parcelable state = source.readParcelable(loader);
        this.superState = state != null ? state : EMPTY_STATE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(superState, flags);
    }
}
