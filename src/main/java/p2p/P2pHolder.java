/*
 * Holds the one P2pHelper shared by the static methods and the handlers.
 */
package p2p;

public abstract class P2pHolder {
    public static final P2pHelper instance = new P2pHelper();
}
