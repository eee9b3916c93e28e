/*
 * Tests the BLE adapter commands through the start host, and the rules
 * BleScanFilter.fromJsonString applies to JSON filters. The first test registers an adapter
 * client, advertises and scans with a matching manufacturer filter, and checks which scan results
 * reach the client. It also shows that the advertisement and the scan stop after the last client
 * leaves. The second test needs no host and only parses filters.
 */
package app.ble3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import start.ServiceStart;

import java.util.List;

/** The BLE adapter API (commands 6/7, 400-403) and the scan filter rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class BleAdapterApiTest {
    final ServiceStart host = new ServiceStart();

    @After
    public void tearDown() {
        // The host is begun only inside the first test, so end runs only when a controller exists.
        if (host.controller != null) {
            host.end();
        }
    }

    /** Runs one start line and lets the service work on it, as the start does. */
    void run(String line) throws Exception {
        host.execute(line);
        // 100 ms lets the service act on the line.
        host.settle(100);
    }

    @Test
    public void advertiseAndFilteredScanServeTheClientUntilItLeaves() throws Exception {
        host.begin();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        run("6 1 0 verCode=i:1 callback=cb:adapter");
        run("400 1 0 verCode=i:1 bleAdvCallback=cb:adv AdvManufacturerId=i:117 AdvManufacturerData=x:a1b2");
        // The filter comes as a bl: list of key=value pairs separated by semicolons.
        run("402 1 0 verCode=i:1 bleScanCallback=cb:scan ble_ScanMode=i:2"
                + " bleScanOnFilter=bl:ble_Scan_Mf_Id=i:117;ble_Scan_Mf_Data=x:a1b2");
        // without a callback nothing starts
        run("400 1 0 verCode=i:1 AdvManufacturerId=i:117 AdvManufacturerData=x:c1c2");
        run("402 1 0 verCode=i:1 bleScanOnFilter=bl:ble_Scan_Mf_Id=i:117");
        host.settle(300);

        // One advertising set and one scan, so the lines without a callback added nothing.
        assertEquals(1, advertiser.getAdvertisingSetRequestCount());
        assertArrayEquals(new byte[]{(byte) 0xa1, (byte) 0xb2},
                advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(117));
        // The advertise client hears #1 with 0, 0.
        assertEquals(List.of("IBleAdvertiseCallback #1 0, 0"), host.clients.get("adv").calls);
        assertEquals(1, scanner.getActiveScans().size());
        run("scan 11:22:33:44:55:66 last");
        // Only the replay of the host's own advertisement, with data a1b2, matches the filter; the
        // one carrying c1c2 is not reported.
        run("scan 11:22:33:44:55:77 x:05ff7500c1c2");
        assertEquals(List.of("IBleScanCallback #1 11:22:33:44:55:66 rssi -50 x:05ff7500a1b2"),
                host.clients.get("scan").calls);

        // The last adapter client leaving stops its advertisement and scan (3 s later).
        run("7 1 0 verCode=i:1 callback=cb:adapter");
        // 3300 ms passes the 3 s delay, after which the advertise client hears #2 with no
        // arguments and no scan is active.
        host.settle(3300);
        assertEquals("IBleAdvertiseCallback #2 ", host.clients.get("adv").calls.get(1));
        assertEquals(0, scanner.getActiveScans().size());

        run("6 1 0 verCode=i:1 callback=cb:adapter");
        run("bt off");
        // A client registered again hears 2, 1 when Bluetooth goes off.
        assertEquals(List.of("IBleAdapterCallback #1 2, 1"), host.clients.get("adapter").calls);
    }

    @Test
    public void scanFilterWithBadAddressOrMismatchedMasksIsRefused() {
        // Accepted: a colon-separated address, and manufacturer data with its mask.
        assertNotNull(BleScanFilter.fromJsonString("{\"ble_Scan_DeviceAddr\":\"11:22:33:44:55:66\","
                + "\"ble_Scan_Mf_Id\":117,\"ble_Scan_Mf_Data\":\"obI=\",\"ble_Scan_Mf_DataMask\":\"//8=\"}"));
        // A dash-separated address is refused.
        assertNull(BleScanFilter.fromJsonString("{\"ble_Scan_DeviceAddr\":\"11-22-33-44-55-66\"}"));
        // The next two pair their data with the mask /w== and are refused, for manufacturer data
        // and for service data alike.
        assertNull(BleScanFilter.fromJsonString(
                "{\"ble_Scan_Mf_Id\":117,\"ble_Scan_Mf_Data\":\"obI=\",\"ble_Scan_Mf_DataMask\":\"/w==\"}"));
        assertNull(BleScanFilter.fromJsonString("{\"ble_Scan_DataUuid\":\"0000fe01-0000-1000-8000-00805f9b34fb\","
                + "\"ble_Scan_SData\":\"obI=\",\"ble_Scan_SDataMask\":\"/w==\"}"));
    }
}
