package androidx.appcompat.widget;

/**
 * Copy of an appcompat listener type that BleMessage is declared as; it calls no member of it.
 */
public interface o {
}
