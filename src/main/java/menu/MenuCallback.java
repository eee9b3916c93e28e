package menu;

/**
 * Told when a menu closes, and asked whether a menu is the one being shown.
 */
public interface MenuCallback {
    void notifyStateChanged(MenuModel menu, boolean allMenusClosing);

    boolean isCurrent(MenuModel menu);
}
