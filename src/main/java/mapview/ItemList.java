package mapview;

import java.util.ArrayList;

/** Growable list that the schema readers fill row by row. */
public final class ItemList extends ArrayList {
}
