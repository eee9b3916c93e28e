package scroll;

import android.view.View;

/** A scrolling parent that reports the distance it consumed. */
public interface NestedScrollParent {
    void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type,
            int[] consumed);
}
