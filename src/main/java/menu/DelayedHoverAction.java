/*
 * Holds one hover step for posting on a handler; when it runs, it closes the next shown menu if
 * there is one, and it ignores the stored owner, item and menu.
 */
package menu;

import android.view.MenuItem;

/**
 * The hover step: the menu shown after the hovered one closes.
 */
public final class DelayedHoverAction implements Runnable {
    public final Object owner;
    public final ShownMenu next;
    public final MenuItem item;
    public final MenuModel menu;

    public DelayedHoverAction(Object owner, ShownMenu next, MenuItem item, MenuModel menu) {
        this.owner = owner;
        this.next = next;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
        // With no next menu the step does nothing; close(false) tells that menu's callback that
        // only it is closing, not all menus.
        if (next != null) {
            next.menu.close(false);
        }
    }
}
