/*
 * Drives the running service through stored scan requests and checks the Bluetooth LE scans it
 * keeps, as counted by the shadow scanner. Two requests are stored and the service is bound, so
 * each gets a scan. A matching result then fires one request's action and a scan failure fires the
 * other's, and each fired request is removed along with its scan. Requests stored after that are
 * scanned for until the service ends.
 */
package ble.scan;

import static com.samsung.android.rendavo.provider.McfProviderTest.UUID_FILTER;
import static com.samsung.android.rendavo.provider.McfProviderTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.Intent;


import mcf.DalleFenHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import start.ServiceStart;

@RunWith(RobolectricTestRunner.class)
public class ScanDelegationTest {
    final ServiceStart host = new ServiceStart();
    /**
     * Set once the test ends the host itself, so tearDown doesn't end it twice.
     */
    boolean ended;

    @Before
    public void setUp() {
        host.begin();
    }

    @After
    public void tearDown() {
        if (!ended) {
            host.end();
        }
    }

    /**
     * Counts the scans the shadowed LE scanner has running, one per stored request while bound.
     */
    static int activeScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    /**
     * Counts the requests the provider still stores.
     */
    int stored() throws Exception {
        return host.call("getScanRequestCount", null, null).getInt("count");
    }

    @Test
    public void storedRequestsAreScannedForUntilAResultOrErrorFiresTheirAction() throws Exception {
        // Request one filters on the 0xFEED service UUID and uses action type 1, so its action
        // goes out as a broadcast.
        host.call("registerScanRequest", null, request("com.example.one", 1, UUID_FILTER, 1));
        // Request two filters on manufacturer data and uses action type 0, so its action starts a
        // service.
        host.call("registerScanRequest", null, request("com.example.two", 2,
                "{\"ble_Scan_Mf_Id\":117,\"ble_Scan_Mf_Data\":\"AQI=\"}", 0));
        host.execute("bind com.samsung.rendavo.ACTION_START_SCAN");
        host.settle(300);
        assertEquals(2, activeScans());

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearBroadcastIntents();
        // The advertising bytes are one structure of length 3 and type 3 (complete 16-bit service
        // UUIDs) holding 0xFEED little-endian, which matches only request one's filter.
        assertEquals(1, host.scan("11:22:33:44:55:66", new byte[] {3, 3, (byte) 0xED, (byte) 0xFE}, -50));
        host.settle(300);
        Intent found = app.getBroadcastIntents().get(0);
        assertEquals("com.example.one.Found", found.getComponent().getClassName());
        assertEquals(1, found.getIntExtra("requestId", -1));
        assertEquals("11:22:33:44:55:66",
                ((ScanResult) found.getParcelableExtra("scanResults")).getDevice().getAddress());
        // The fired request is removed and its scan stopped, leaving request two alone.
        assertEquals(1, stored());
        assertEquals(1, activeScans());

        host.execute("scanfail 2");
        host.settle(300);
        // Request two's action is type 0, so its error is a started service rather than a
        // broadcast.
        Intent error = app.getNextStartedService();
        assertEquals("com.example.two.Found", error.getComponent().getClassName());
        assertEquals(2, error.getIntExtra("requestId", -1));
        assertEquals(2, error.getIntExtra("scanError", -1));
        assertEquals(0, stored());
        assertEquals(0, activeScans());
        // With no request left, the controller holds no scan callbacks either.
        assertEquals(0, DalleFenHolder.service.mainController.bleAdapterCallbacks.size());

        // A request stored while bound is scanned for; destroying the service stops it.
        host.call("registerScanRequest", null, request("com.example.one", 1, UUID_FILTER, 1));
        host.settle(300);
        assertEquals(1, activeScans());
        // Replaced in one go, the old request's scan stops as the new one's starts.
        host.call("unregisterScanRequest", null, request("com.example.one", 1, UUID_FILTER, 1));
        host.call("registerScanRequest", null, request("com.example.two", 2, UUID_FILTER, 1));
        host.settle(300);
        // Unregistering and registering in a row still ends with exactly one scan.
        assertEquals(1, activeScans());
        ended = true;
        host.end();
        assertEquals(0, activeScans());
        // Ending the host clears the service's handler manager.
        assertNull(DalleFenHolder.service.handlerManager);
    }
}
