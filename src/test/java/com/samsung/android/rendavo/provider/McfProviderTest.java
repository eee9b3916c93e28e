/*
 * Exercises the provider's call interface for stored scan requests: storing, counting, listing all
 * or by package, and removing by id, package or all. Requests are built by the shared request
 * helpers, which ScanDelegationTest also uses. Incomplete requests and callers without the
 * provider permission are refused.
 */
package com.samsung.android.rendavo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;



import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.ServiceStart;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class McfProviderTest {
    final ServiceStart host = new ServiceStart();

    @Before
    public void setUp() {
        host.begin();
    }

    @After
    public void tearDown() {
        host.end();
    }

    /**
     * A screen-on filter on the 16-bit service UUID 0xFEED, in its full 128-bit form.
     */
    public static final String UUID_FILTER = "{\"ble_Scan_Uuid\":\"0000feed-0000-1000-8000-00805f9b34fb\"}";

    /**
     * Shorthand for the usual UUID filter with a broadcast action.
     */
    static Bundle request(String pkg, int id, String... without) throws Exception {
        return request(pkg, id, UUID_FILTER, 1, without);
    }

    /**
     * The extras of registerScanRequest: one screen-on filter, an action of that type (0 service,
     * 1 broadcast, 2 activity) to class pkg.Found; the JSON leaves out each part named in without.
     */
    public static Bundle request(String pkg, int id, String filter, int type, String... without) throws Exception {
        // The JSON repeats the package name and request id of the outer extras, and the action
        // targets class pkg.Found.
        JSONObject json = new JSONObject().put("packageName", pkg).put("requestId", id)
                .put("bleScanOnFilter", new JSONArray().put(filter))
                .put("scanSettings", "{\"ble_ScanMode\":0,\"ble_ScanRssi\":-100}")
                .put("scanAction", "{\"packageName\":\"" + pkg + "\",\"className\":\"" + pkg + ".Found\",\"type\":" + type + "}");
        // Removing a named key lets a test send a request that lacks one required part.
        for (String key : without) {
            json.remove(key);
        }
        Bundle extras = new Bundle();
        extras.putString("packageName", pkg);
        extras.putInt("requestId", id);
        // The whole request travels as a JSON string under objString, and listings return that
        // same string.
        extras.putString("objString", json.toString());
        return extras;
    }

    static Bundle pkg(String pkg) {
        Bundle extras = new Bundle();
        extras.putString("packageName", pkg);
        return extras;
    }

    /**
     * Each provider method reports success as the boolean under "return".
     */
    boolean call(String method, Bundle extras) throws Exception {
        return host.call(method, null, extras).getBoolean("return");
    }

    int count() throws Exception {
        return host.call("getScanRequestCount", null, null).getInt("count");
    }

    List<String> all(Bundle extras) throws Exception {
        // A null extras lists every stored request; otherwise it lists only those of the given
        // package.
        return host.call(extras == null ? "getAll" : "getAllByPkg", null, extras).getStringArrayList("reqList");
    }

    @Test
    public void storedRequestsAreReadCountedAndRemovedByIdPackageAndAll() throws Exception {
        Bundle one = request("com.example.one", 1);
        Bundle two = request("com.example.two", 2);
        assertTrue(call("registerScanRequest", one));
        assertTrue(call("registerScanRequest", two));
        assertEquals(2, count());
        assertEquals(2, all(null).size());
        // The by-package listing returns the stored string unchanged and only for that package.
        assertEquals(List.of(two.getString("objString")), all(pkg("com.example.two")));

        assertTrue(call("unregisterScanRequest", two));
        assertEquals(List.of(one.getString("objString")), all(null));
        assertTrue(call("registerScanRequest", two));
        // Removing by package leaves the other package's request in place.
        assertTrue(call("unregisterAllByPkg", pkg("com.example.one")));
        assertEquals(List.of(two.getString("objString")), all(null));
        assertTrue(call("unregisterAll", null));
        assertEquals(0, count());
    }

    @Test
    public void incompleteRequestsAndCallersWithoutPermissionAreRefused() throws Exception {
        // Only the outer packageName is removed; the JSON still names the package, yet
        // registration fails.
        Bundle noPackage = request("com.example.one", 1);
        noPackage.remove("packageName");
        assertFalse(call("registerScanRequest", noPackage));
        Bundle emptyJsonPackage = request("com.example.one", 1);
        // The replace matches only because packageName is the first key put into the JSON, which
        // here empties just the JSON's package.
        emptyJsonPackage.putString("objString", emptyJsonPackage.getString("objString")
                .replace("{\"packageName\":\"com.example.one\"", "{\"packageName\":\"\""));
        assertFalse(call("registerScanRequest", emptyJsonPackage));
        assertFalse(call("registerScanRequest", request("com.example.one", 1, "bleScanOnFilter")));
        assertFalse(call("registerScanRequest", request("com.example.one", 1, "scanSettings")));
        assertFalse(call("registerScanRequest", request("com.example.one", 1, "scanAction")));
        // None of the refused requests was stored.
        assertEquals(0, count());

        // Once the permission is denied, registration fails and the count call returns no count
        // key at all.
        host.execute("deny com.samsung.android.rendavo.permission.USE_PROVIDER_API");
        assertFalse(call("registerScanRequest", request("com.example.one", 1)));
        assertFalse(host.call("getScanRequestCount", null, null).containsKey("count"));
    }
}
