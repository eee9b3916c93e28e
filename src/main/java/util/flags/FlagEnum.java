/*
 * Converts between an int bit mask and sets of enum constants, where each constant's getValue
 * gives its bits. fromFlags collects every constant that shares a bit with the mask, and toFlags
 * ORs together the values of a set.
 */
package util.flags;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

public interface FlagEnum {
    long getValue();

    static EnumSet fromFlags(int flags, Enum[] values) {
        if (values.length == 0) {
            throw new IllegalArgumentException("Empty FlagEnum");
        }
        ArrayList matched = new ArrayList();
        int length = values.length;
        for (int i = 0; i < length; i++) {
            Enum val = values[i];
            // toIntExact throws ArithmeticException when a value does not fit in an int. With
            // values 1, 2 and 4 and flags 5, the first and third constants match.
            if ((Math.toIntExact(((FlagEnum) val).getValue()) & flags) != 0) {
                matched.add(val);
            }
        }
        if (matched.isEmpty()) {
            // Building an empty set needs the enum class from values[0], which is why an empty
            // array is rejected above. toFlags on an empty set returns 0.
            return EnumSet.noneOf(values[0].getDeclaringClass());
        }
        return EnumSet.copyOf(matched);
    }

    static int toFlags(Set set) {
        int flags = 0;
        Iterator it = set.iterator();
        while (it.hasNext()) {
            Enum val = (Enum) it.next();
            flags |= Math.toIntExact(((FlagEnum) val).getValue());
        }
        return flags;
    }
}
