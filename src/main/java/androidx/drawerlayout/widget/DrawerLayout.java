package androidx.drawerlayout.widget;

import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

/**
 * Copy of the drawer library's DrawerLayout: only its saved state, which drawer was open.
 */
public class DrawerLayout {

    public static class SavedState extends AbsSavedState {
        public final int openDrawerGravity;

        public SavedState(Parcel source, ClassLoader loader) {
            super(source, loader);
            this.openDrawerGravity = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(openDrawerGravity);
        }
    }
}
