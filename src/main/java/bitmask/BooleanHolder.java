/*
 * Mutable holder for one boolean flag; BitUtils keeps a shared instance of it.
 */
package bitmask;

public final class BooleanHolder {
	public boolean enabled;
}
