/*
 * Keeps ASN.1 values in an array that doubles when full. count marks how many slots are in use,
 * and toArray returns a copy trimmed to count.
 */
package asn1;

import java.util.Arrays;

/**
 * A growable list of ASN.1 values, in read order.
 */
public final class Asn1Vector {
    public AsnEncodable[] elements;
    public int count;

    public Asn1Vector() {
        this(10);
    }

    public Asn1Vector(int capacity) {
        this.elements = new AsnEncodable[capacity];
    }

    public void add(AsnEncodable element) {
        if (count == elements.length) {
            // Math.max lets a vector built with capacity 0 still grow: 0 becomes 1, then 2, then
            // 4.
            elements = Arrays.copyOf(elements, Math.max(1, count * 2));
        }
        elements[count++] = element;
    }

    public AsnEncodable get(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + count);
        }
        return elements[index];
    }

    public AsnEncodable[] toArray() {
        return Arrays.copyOf(elements, count);
    }
}
