package androidx.core.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Copy of the support library's nested-scrolling view, reduced to the view type that the
 * nested-scroll dispatch in ScanController casts its target to.
 */
public class NestedScrollView extends FrameLayout {
    public NestedScrollView(Context context) {
        super(context);
    }
}
