/*
 * Checks how the service builds its command table and answers status queries inline. The ALWAYS
 * ids are present on every start, and the GATED ids are added only when the vendor platform
 * property is not "0". The status tests toggle Bluetooth and read the values the service returns
 * for message codes 5, 8, 9 and 10.
 */
package com.samsung.android.rendavo;

import static org.junit.Assert.assertEquals;

import android.os.Message;
import android.util.SparseArray;

import mcf.DalleFenHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.ServiceStart;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DalleFenTest {
    /**
     * Command ids the table holds whether or not the vendor property is set.
     */
    static final int[] ALWAYS = {1, 2, 3, 4, 100, 101, 102, 103, 104, 106, 107, 108, 109, 110, 111,
            112, 200, 201, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212};
    /**
     * Command ids present only without the property "0", as in the default setup.
     */
    static final int[] GATED = {6, 7, 120, 121, 122, 123, 124, 125, 126, 127, 128, 213, 214, 215,
            216, 217, 218, 219, 220, 400, 401, 402, 403};

    final ServiceStart host = new ServiceStart();

    @After
    public void tearDown() {
        host.end();
        // Clears the property so a later test starts on the default, gated-in table.
        System.clearProperty("vendor.platform.version");
    }

    /**
     * A SparseArray's keys come out ascending, so this list can be compared with sorted().
     */
    static List<Integer> ids(SparseArray<?> table) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < table.size(); i++) {
            ids.add(table.keyAt(i));
        }
        return ids;
    }

    static List<Integer> sorted(int[]... groups) {
        List<Integer> ids = new ArrayList<>();
        for (int[] group : groups) {
            for (int id : group) {
                ids.add(id);
            }
        }
        // A null comparator sorts by natural order, matching the table's key order.
        ids.sort(null);
        return ids;
    }

    @Test
    public void startBuildsTheWholeCommandTableOnAVendorPlatform() throws Exception {
        host.begin();
        assertEquals(sorted(ALWAYS, GATED), ids(DalleFenHolder.service.pendingRequests));
        // A null message is answered with -1.
        assertEquals(-1, host.send(null));
    }

    @Test
    public void featureGatedCommandsAreAbsentOnAPlainHost() throws Exception {
        System.setProperty("vendor.platform.version", "0");
        host.begin();
        assertEquals(sorted(ALWAYS), ids(DalleFenHolder.service.pendingRequests));
    }

    @Test
    public void statusQueriesAreAnsweredInlineWithBluetoothOffAndOn() throws Exception {
        host.begin();
        host.setBluetooth(false);
        // The settle lets the adapter state change reach the service before the query.
        host.settle(100);
        // 5 answers 0 for on, 1 for off: arg2 1 is BLE, 2 UWB
        assertEquals(1, host.send(Message.obtain(null, 5, 1, 1)));
        host.setBluetooth(true);
        host.settle(100);
        assertEquals(0, host.send(Message.obtain(null, 5, 1, 1)));
        assertEquals(0, host.send(Message.obtain(null, 5, 1, 2)));
        // 8 (UWB enable) is not supported; 9: no UWB restriction; 10: azimuth and elevation
        assertEquals(-2, host.send(Message.obtain(null, 8, 1, 0)));
        assertEquals(0, host.send(Message.obtain(null, 9, 1, 0)));
        assertEquals(2, host.send(Message.obtain(null, 10, 1, 0)));
    }
}
