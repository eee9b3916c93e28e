/*
 * Converts between one-byte codes and 32-bit masks in which each 16-bit half holds one flag per
 * bit, and splits such masks into lists of single-bit values. Codes 0x11–0x1F and 0x21–0x2F pass
 * through as plain values in both directions instead of becoming bits. For single-bit masks,
 * toByte reverses toBitmask.
 */
package bitmask;

import java.util.ArrayList;

public abstract class BitUtils {
    public static final BooleanHolder DEFAULT;
    
    
    static {
        DEFAULT = new BooleanHolder();
    }
    
    // codes in the valid ranges pass through; any other byte becomes a single bit,
    // its high bit moving that bit into the upper 16 bits
    public static int toBitmask(final byte b) {
    	// The byte is signed, so bytes with the high bit set are negative, fail these ranges and
    	// take the bit path. For example, 0x15 is returned as is.
    	if(
    		(b >= 0x11 && b <= 0x1F)
    		||
    		(b >= 0x21 && b <= 0x2F)	
    	) {
    		return b;
    	}
    	// For example, 0x03 gives 1 << 3 = 8, while 0x83 also takes bit 3 and is then shifted into
    	// the high half, giving 0x80000.
    	int n = 1 << (b & 0x7F);
        if((b & 0x80) != 0) {
        	n <<= 16;
        }
        return n;
    }
    
    // inverse of toBitmask: index of the lowest set bit, 0x80 added when the upper half is used
    public static byte toByte(final int n) {
    	if(isValidCode(n)) {
            return (byte)n;
        }
    	// The two halves are OR-ed together so the lowest set bit is found whichever half holds
    	// it. For example, 0x80000 gives high half 8 and index 3, so the result is 0x83.
    	final int n2 = n >> 16 & 0xFFFF; //high
    	final int n3 = (n & 0xFFFF) | n2;
        byte b = (n2 != 0 ? (byte)0x80 : (byte)0x0);
        
        int n4 = 1;
        int i = 0;
        // Only bits 0–15 of the merged value are scanned; an input of 0 returns 0.
        while (n4 <= 32768) {
            if ((n3 & n4) > 0) {
                b = (byte)(b + i);
                break;
            }
            n4 <<= 1;
            ++i;
        }
        return b;
    }
    
    /**
     * Folds the upper half onto the lower 16 bits: 0x00040002 gives 0x0006, and 0x00040000 gives
     * 0x0004.
     */
    public static int normalize(final int n) {
        int n2 = n >> 16 & 0xFFFF;
        if (n2 == 0) {
            n2 = 0;
        }
        final int n3 = n & 0xFFFF;
        return (n3 != 0) ? (n2 | n3) : n2;
    }
    
    /**
     * Each set bit becomes its own list element, with the high-half bit checked after the low-half
     * bit of the same index. For example, 0x00010002 gives [0x10000, 2].
     */
    public static ArrayList toBitList(final int n) {
        final ArrayList list = new ArrayList(4);
        if (n == 0) {
            return list;
        }
        int n2 = 1;
        for (int i = 0; i <= 15; i++, n2 <<= 1) {
        	if((n & n2) > 0) {
        		list.add(n2);
        	}
        	final int n3 = n2 << 16;
            if ((n & n3) != 0) {
                list.add(n3);
            }
        }
        return list;
    }

    /**
     * Returns the value shifted into the high half, followed by the value itself.
     */
    public static ArrayList<Integer> pairOf(final int n) {
        final ArrayList list = new ArrayList(2);
        list.add(n << 16);
        list.add(n);
        return list;
    }
    
    /**
     * Unlike toBitList, the halves are merged first, so each bit appears once in low-half form:
     * 0x00010001 gives [1].
     */
    public static ArrayList bitsOf(final int n) {
        final int n2 = n >> 16 & 0xFFFF | (n & 0xFFFF);
        final ArrayList list = new ArrayList(4);
        if (n2 == 0) {
            return list;
        }
        int n3 = 1;
        for (int i = 0; i <= 15; i++, n3 <<= 1) {
        	if((n2 & n3) > 0) {
        		list.add(n3);
        	}
        }
        return list;
    }
    
    /**
     * True when bit 0 is set in either half.
     */
    public static boolean isEnabled(final int n) {
    	return (n & 1) != 0 ||  ((n >> 16 & 1) != 0);
    }

    public static boolean isValidCode(final int n) {
        return (n >= 0x11 && n <= 0x1F)
        		|| 
               (n >= 0x21 && n <= 0x2F);
    }

    /**
     * Power-of-two test: 8 passes, and 12 fails because 12 & 11 = 8.
     */
    public static boolean isSingle(final int n) {
    	return n != 0 && (n & (n - 1)) == 0;
    }
}
