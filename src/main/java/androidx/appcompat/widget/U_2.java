package androidx.appcompat.widget;

import android.view.MenuItem;

import menu.MenuModel;

/**
 * Copy of appcompat's MenuItemHoverListener: e when the pointer enters an item, c when it leaves.
 */
public interface U_2 {
    void e(MenuModel menu, MenuItem item);

    void c(MenuModel menu, MenuItem item);
}
