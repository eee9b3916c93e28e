/*
 * Holds scan options for one service id and prints them as a brace-wrapped summary. An instance is
 * built from defaults, from a Bundle, or from an explicit scan mode plus a Bundle. Only scanMode
 * can change after construction.
 */
package dallefen;

import android.os.Bundle;

import app.ble.BleHelpers;

public final class ScanSettings2
{
    public int scanMode;
    public final boolean screenOffScan;
    public final int contentsFilter;
    public final int timeout;
    public final int serviceId;
    public final int reportType;

    public ScanSettings2(int serviceId)
    {
        this.serviceId = serviceId;
        // Defaults for a bare service id: mode 25, screen-off scan off, timeout 180000, and no
        // report type or contents filter.
        scanMode = 25;
        screenOffScan = false;
        reportType = 0;
        timeout = 180000;
        contentsFilter = 0;
    }

    public ScanSettings2(Bundle bundle)
    {
        serviceId = bundle.getInt("serviceID", 0);
        // Any missing key reads as 0 or false, so an empty Bundle gives service id 0 and timeout
        // 0.
        scanMode = bundle.getInt("scanMode", 0);
        screenOffScan = bundle.getBoolean("screenOffScan", false);
        reportType = bundle.getInt("reportType", 0);
        timeout = bundle.getInt("timeout", 0);
        contentsFilter = bundle.getInt("contentsFilter", 0);
    }

    public ScanSettings2(int scanMode, Bundle bundle)
    {
        serviceId = bundle.getInt("serviceID", 0);
        this.scanMode = scanMode;
        // Here only the service id and the screen-off flag come from the Bundle; report, timeout
        // and filter are fixed at 0.
        screenOffScan = bundle.getBoolean("screenOffScan", false);
        reportType = 0;
        timeout = 0;
        contentsFilter = 0;
    }

    public final String toString()
    {
        StringBuilder sb = new StringBuilder().append("{id=0x");
                BleHelpers.appendHexAndText(serviceId, sb, ", mode=");
                return sb.append(scanMode).append(", screen=").append(screenOffScan)
                .append(", report=").append(reportType)
                .append(", timeout=").append(timeout)
                .append(", filter=").append(contentsFilter)
                .append('}').toString();
    }
}
