package scroll;

import android.view.View;

/** A scrolling parent that takes pre-scroll and scroll with the input type. */
public interface NestedPreScrollParent {
    void onNestedPreScroll(int dx, int dy, int[] consumed, int type);

    void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);
}
