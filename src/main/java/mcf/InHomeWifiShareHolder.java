package mcf;

import inhome.InHomeWifiProfileShareExecutor;

public abstract class InHomeWifiShareHolder {
    /**
     * The one in-home Wi-Fi profile share executor, created when this class is first loaded.
     */
    public static final InHomeWifiProfileShareExecutor INSTANCE = new InHomeWifiProfileShareExecutor();
}
