package menu;

/**
 * A menu opened from an item of parent; its root is the parent's root.
 */
public class SubMenuModel extends MenuModel {
    public final MenuModel parent;

    public SubMenuModel(MenuModel parent) {
        this.parent = parent;
    }

    @Override
    public MenuModel getRoot() {
        return parent.getRoot();
    }
}
