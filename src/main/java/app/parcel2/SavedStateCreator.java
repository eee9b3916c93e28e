package app.parcel2;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

/**
 * Creates the saved states of {@link ViewPager}, {@link AbsSavedState} and {@link DrawerLayout}
 * from a {@link android.os.Parcel}, selected by {@code kind}.
 */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator {
    public final int kind;
    public SavedStateCreator(int kind) { this.kind = kind; }
    /**
     * @param parcel The data.
     * @param loader The class loader for the contained state.
     * @return The created entity.
     */
    @Override
    public final Object createFromParcel(Parcel parcel, ClassLoader loader) {
        switch (kind) {
            case 0:
                return new ViewPager.SavedState(parcel, loader);
            case 1:
                if (parcel.readParcelable(loader) != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return AbsSavedState.EMPTY_STATE;
            default:
                return new DrawerLayout.SavedState(parcel, loader);
        }
    }
    /**
     * @param parcel The data.
     * @return The parsed entity.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (kind) {
            case 0:
                return new ViewPager.SavedState(parcel, null);
            case 1:
                if (parcel.readParcelable(null) != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return AbsSavedState.EMPTY_STATE;
            default:
                return new DrawerLayout.SavedState(parcel, null);
        }
    }
    /**
     * @param size The array size.
     * @return An array.
     */
    @Override
    public final Object[] newArray(int size) {
        switch (kind) {
            case 0:
                return new ViewPager.SavedState[size];
            case 1:
                return new AbsSavedState[size];
            default:
                return new DrawerLayout.SavedState[size];
        }
    }
}
