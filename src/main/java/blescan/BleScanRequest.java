/*
 * Describes one BLE scan request and formats it for logging. A request carries a name and version,
 * separate filter lists for screen-on and screen-off scanning, and optional settings and callback
 * info, and the constructor stores every argument as given. key() gives the short identity
 * "name/version". toString repeats that header, then prints each non-empty filter list, the
 * settings and the callback info on tab-indented lines.
 */
package blescan;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import app.ble3.BleScanFilter;
import app.ble3.BleScanSettings;
import ble.core.BleMessage;

public final class BleScanRequest {
    public static final int NONE;

    static {
        NONE = 0;
        Uri.parse("content://com.samsung.android.rendavo.provider/api");
    }

    public final BleMessage callbackInfo;
    public final String name;
    public final ArrayList screenOffFilters;
    public final ArrayList screenOnFilters;
    public final BleScanSettings settings;
    public final int version;

    /**
     * Both filter lists must be non-null, since toString calls isEmpty on them without a check;
     * settings and callbackInfo may be null.
     */
    public BleScanRequest(String name, int version, ArrayList screenOnFilters, ArrayList screenOffFilters, BleScanSettings settings, BleMessage callbackInfo) {
        this.name = name;
        this.version = version;
        this.screenOnFilters = screenOnFilters;
        this.screenOffFilters = screenOffFilters;
        this.settings = settings;
        this.callbackInfo = callbackInfo;
    }

    /**
     * Joins name and version with a slash, e.g. name "scan" and version 3 give "scan/3"; a null
     * name yields "null/3".
     */
    public final String key() {
        Locale locale = Locale.US;
        return name + '/' + version;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder("BleScanRequest : ");
        builder.append(name);
        builder.append('/');
        builder.append(version);
        builder.append('\n');

        ArrayList screenOnFilters = this.screenOnFilters;
        // An empty list prints nothing, not even its header; a list with two filters prints the
        // header with count 2 and then two lines indented by two tabs.
        if (!screenOnFilters.isEmpty()) {
            builder.append("\tscreenOnFilters - ");
            builder.append(screenOnFilters.size());
            builder.append('\n');

            BleScanFilter filter;
            Iterator i = screenOnFilters.iterator();
            while(i.hasNext()) {
                 // Elements must be BleScanFilter, or the cast throws ClassCastException.
                 filter = (BleScanFilter)i.next();
                 builder.append("\t\t");
                 builder.append(filter.toString());
                 builder.append('\n');
            }
        }

        // The same local is reused for the screen-off list, which gets the same layout.
        screenOnFilters = this.screenOffFilters;
        if (!screenOnFilters.isEmpty()) {
            builder.append("\tscreenOffFilters - ");
            builder.append(screenOnFilters.size());
            builder.append('\n');

            BleScanFilter filter;
            Iterator i = screenOnFilters.iterator();
            while(i.hasNext()) {
                filter = (BleScanFilter)i.next();
                builder.append("\t\t");
                builder.append(filter.toString());
                builder.append('\n');
            }
        }

        BleScanSettings settings = this.settings;
        if (settings != null) {
            builder.append('\t');
            builder.append(settings.toString());
            builder.append('\n');
        }
        BleMessage callbackInfo = this.callbackInfo;
        if (callbackInfo != null) {
            builder.append('\t');
            builder.append(callbackInfo.toString());
            builder.append('\n');
        }

        return builder.toString();
    }
}
