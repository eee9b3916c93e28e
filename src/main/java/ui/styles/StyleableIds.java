/*
 * Holds three public static int arrays; the abstract class declares nothing else and serves only
 * as a container for these constants.
 */
package ui.styles;

public abstract class StyleableIds {
    public static final int[] colorStateListItem = {16843173, 16843551, 16844359, 2130903083, 2130903296};
    public static final int[] fontFamily = {2130903260, 2130903261, 2130903262, 2130903263, 2130903264, 2130903265, 2130903266};
    public static final int[] fontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903258, 2130903267, 2130903268, 2130903269, 2130903581};
}
