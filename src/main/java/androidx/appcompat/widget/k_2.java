package androidx.appcompat.widget;

import menu.MenuCallback;
import menu.MenuModel;

/**
 * Copy of appcompat's menu presenter state: the menu it shows (c) and its callback (e).
 */
public final class k_2 {
    public MenuModel c;
    public MenuCallback e;
}
