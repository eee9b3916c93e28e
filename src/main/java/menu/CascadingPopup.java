package menu;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Menus shown one beside the other, the deepest last; hover steps are posted on hoverHandler.
 */
public final class CascadingPopup {
    public final Handler hoverHandler = new Handler(Looper.getMainLooper());
    public final List<ShownMenu> showingMenus = new ArrayList<>();
}
