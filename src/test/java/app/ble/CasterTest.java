/*
 * Drives the caster manager through the start host: pilot scans and the advertisements that answer
 * them, plain scans and advertisements, the contact SID, Bluetooth on and off, and the backup of
 * its device table when it stops. run executes each line with 200 ms of settling, then asks the
 * host for its radio and splits that last output line into the scan text and the advertising list.
 * advertising turns that list into separate sets, and calls reads what a named client has
 * recorded.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ble.device.BleDeviceState;
import mcf.DalleFenHolder;
import mcf.McfMainController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.ServiceStart;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CasterTest {
    /**
     * The shared arguments of app 1's pilot commands under service 0x10000; each use prefixes the
     * command and its two numeric fields.
     */
    static final String PILOT_SCAN = "verCode=i:1 serviceID=i:65536 deviceCallback=cb:pilot";
    static final String SCAN = "211 1 0 verCode=i:1 serviceID=i:131072 deviceCallback=cb:scan";
    /**
     * The scan filter text expected while the pilot scan runs, compared verbatim.
     */
    static final String CASTER_FILTER = "[[117:02140000050100010000/FFFF0000FFFF00010000]]";

    final ServiceStart host = new ServiceStart();
    McfMainController controller;

    @Before
    public void setUp() {
        // A fresh controller and command table: the service's binder outlives a test.
        host.begin();
        controller = DalleFenHolder.service.mainController;
    }

    @After
    public void tearDown() {
        host.end();
    }

    /** Runs the start's input lines; returns the host radio afterwards as scans and advertisements. */
    String[] run(String... lines) throws Exception {
        for (String line : lines) {
            host.execute(line);
            host.settle(200);
        }
        host.execute("radio");
        // The last output line reads "radio: scans S, advertising A"; removing the prefix and
        // splitting gives {S, A}, for example {"[]", "[x]"}.
        return host.output.get(host.output.size() - 1).replace("radio: scans ", "").split(", advertising ");
    }

    static List<String> advertising(String[] radio) {
        // Drops the brackets; an empty list is checked first because splitting "" yields one empty
        // string rather than no items.
        String sets = radio[1].substring(1, radio[1].length() - 1);
        return sets.isEmpty() ? List.of() : Arrays.asList(sets.split(", "));
    }

    List<String> calls(String client) {
        return host.clients.get(client).calls;
    }

    @Test
    public void casterScansAnswersAdvertisesAndStopsFromTheStart() throws Exception {
        run(SCAN);
        assertEquals(List.of("IMcfDeviceDiscoverCallback #3 1"), calls("scan"));
        run("3 1 0 verCode=i:1 callback=cb:sub", "108 1 0 verCode=i:1 serviceID=i:65536 deviceCallback=cb:subpilot");
        // Registering the caster and its pilot scan brings up the caster filter and exactly one
        // advertisement.
        String[] radio = run("1 1 0 verCode=i:1 callback=cb:caster", "203 1 0 " + PILOT_SCAN + " byteContents=s:AQID");
        assertEquals(CASTER_FILTER, radio[0]);
        assertEquals(1, advertising(radio).size());
        // The subscriber's pilot advertisement is answered with the contents 01 under app 1's key 0x80.
        radio = run("scan 11:22:33:44:55:66 last");
        // The answer is the second advertising set; the first one stays.
        assertTrue(advertising(radio).get(1).endsWith("458001"));
        // Command 210 replaces the answer's contents, which changes the tail of the second
        // advertisement.
        radio = run("210 1 0 " + PILOT_SCAN + " byteContents=s:BAUG");
        assertTrue(advertising(radio).get(1).endsWith("458004"));
        // Stopping the pilot scan clears the scans and the answer, leaving one advertisement; the
        // pilot client hears a start and a stop, both 0.
        radio = run("204 1 0 " + PILOT_SCAN);
        assertEquals("[]", radio[0]);
        assertEquals(1, advertising(radio).size());
        assertEquals(List.of("IMcfDeviceDiscoverCallback #3 0", "IMcfDeviceDiscoverCallback #4 0"), calls("pilot"));

        // A plain scan under 0x20000 gives a filter that differs from CASTER_FILTER in only two
        // digits.
        assertEquals("[[117:02140000050100020000/FFFF0000FFFF00020000]]", run(SCAN)[0]);
        assertEquals("[]", run("212 1 0 verCode=i:1 serviceID=i:131072 deviceCallback=cb:scan")[0]);
        // Command 200 adds a second advertisement and 201 removes it; the caster callback hears
        // both results as 0.
        assertEquals(2, advertising(run("200 1 0 verCode=i:1 serviceID=i:65536")).size());
        assertEquals(1, advertising(run("201 1 0 verCode=i:1 serviceID=i:65536")).size());
        assertEquals(List.of("ICasterCallback #1 0", "ICasterCallback #2 0"), calls("caster"));

        CasterManager caster = controller.casterManager;
        // Command 207's last field decides the contact SID: with 0 it is 0, with 1 it becomes
        // 0x10000.
        run("207 1 0 verCode=i:1");
        assertEquals(0, caster.casterBehavior.bleServer.contactSid);
        run("207 1 1 verCode=i:1");
        assertEquals(0x10000, caster.casterBehavior.bleServer.contactSid);

        run("203 1 0 " + PILOT_SCAN, "200 1 0 verCode=i:1 serviceID=i:65536");
        // Unregistering the only caster callback stops its scan and the extra advertisement at
        // once; 3200 ms later the manager has stopped.
        radio = run("2 1 0 verCode=i:1 callback=cb:caster");
        assertEquals("[]", radio[0]);
        assertEquals(1, advertising(radio).size());
        host.settle(3200);
        assertFalse(caster.started);
    }

    @Test
    public void bleOffOnOffBringsTheThreeManagersUpAndDown() throws Exception {
        // With Bluetooth off, the registrations are taken but none of the three managers exists.
        run("bt off", "1 1 0 verCode=i:1 callback=cb:caster", "3 1 0 verCode=i:1 callback=cb:sub",
                "6 1 0 verCode=i:1 callback=cb:adapter");
        assertNull(controller.casterManager);
        assertNull(controller.subscriberManager);
        assertNull(controller.bleAdapterManager);
        run("bt on");
        assertTrue(controller.casterManager.started);
        assertTrue(controller.subscriberManager.started);
        assertTrue(controller.bleAdapterManager.started);
        // Turning Bluetooth on tells the caster client 2, 1 through callback #8.
        assertEquals(List.of("ICasterCallback #8 2, 1"), calls("caster"));
        run("bt off");
        // 3200 ms lets the delayed stops run after the callbacks are dropped.
        host.settle(3200);
        assertEquals(0, controller.casterCallbacks.size());
        assertFalse(controller.casterManager.started);
        assertFalse(controller.subscriberManager.started);
        assertFalse(controller.bleAdapterManager.started);
    }

    @Test
    public void deviceTableSurvivesABackupAndRestore() throws Exception {
        run("1 1 0 verCode=i:1 callback=cb:caster");
        CasterManager caster = controller.casterManager;
        BleDeviceState device = new BleDeviceState("A1B2C3");
        device.setHandle(0x10000);
        device.setFeatureBytes(new byte[] {1, 2});
        device.setServiceBytes(new byte[] {3, 4});
        caster.casterBehavior.deviceTable.addOrReplace(device);
        BleDeviceState stale = new BleDeviceState("D4E5F6");
        stale.setFeatureBytes(new byte[] {5, 6});
        caster.casterBehavior.deviceTable.addOrReplace(stale);
        // Set after insertion to 7200000 ms, two hours, in the past.
        stale.timestamp = System.currentTimeMillis() - 7200000L;
        // The last caster leaves: the manager stops 3 s later and backs its table up.
        run("2 1 0 verCode=i:1 callback=cb:caster");
        // 3200 ms passes the stop delay, after which the table is empty.
        host.settle(3200);
        assertNull(caster.casterBehavior.deviceTable.getByDeviceId("A1B2C3"));
        run("1 1 0 verCode=i:1 callback=cb:caster");
        // 500 ms lets the restarted manager read its table back.
        host.settle(500);
        BleDeviceState restored = caster.casterBehavior.deviceTable.getByDeviceId("A1B2C3");
        assertEquals(0x10000, restored.handle);
        assertArrayEquals(new byte[] {1, 2}, restored.featureBytes);
        assertArrayEquals(new byte[] {3, 4}, restored.serviceBytes);
        // a device last seen two hours ago is not kept
        assertNull(caster.casterBehavior.deviceTable.getByDeviceId("D4E5F6"));
    }
}
