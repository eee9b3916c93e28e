package androidx.viewpager.widget;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

/**
 * Copy of the view-pager library's ViewPager: only its saved state, the current page and the
 * adapter's own state.
 */
public class ViewPager {

    public static class SavedState extends AbsSavedState {
        public final int position;
        public final Parcelable adapterState;

        public SavedState(Parcel source, ClassLoader loader) {
            super(source, loader);
            this.position = source.readInt();
            this.adapterState = source.readParcelable(loader);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(position);
            dest.writeParcelable(adapterState, flags);
        }
    }
}
