package menu;

/**
 * A menu. Closing it tells its callback.
 */
public class MenuModel {
    public MenuCallback callback;

    public MenuModel getRoot() {
        return this;
    }

    public void close(boolean allMenusClosing) {
        if (callback != null) {
            callback.notifyStateChanged(this, allMenusClosing);
        }
    }
}
