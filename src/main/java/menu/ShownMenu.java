package menu;

/**
 * A menu that is on screen.
 */
public final class ShownMenu {
    public final MenuModel menu;

    public ShownMenu(MenuModel menu) {
        this.menu = menu;
    }
}
