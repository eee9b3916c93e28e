/*
 * Builds one shared ConnectivityService at class initialization and exposes it as a static field.
 */
package mcf;

public abstract class DalleFenHolder {

    public static final ConnectivityService service;

    static {
        service = new ConnectivityService();
    }
}
