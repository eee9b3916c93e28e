/*
 * Checks, under Robolectric, how entries leave three callback registries: the controller's caster
 * callbacks and the caster manager's pilot and response advertiser lists. Each test begins a fresh
 * start host, takes the main controller from the holder's service, feeds command lines through
 * run, and compares the sorted entry codes or the sizes. Entries go when an app leaves, when a
 * client's callback dies, or when a timed entry's alarm fires.
 */
package alarm;

import static org.junit.Assert.assertEquals;

import app.ble.CasterManager;
import mcf.DalleFenHolder;
import mcf.McfMainController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.ServiceStart;

import java.util.List;

/** The rules the caster's callback registries rest on, driven through the start. */
@RunWith(RobolectricTestRunner.class)
public class CallbackRulesTest {
    /**
     * JUnit builds a new test instance for each test method, so each test has its own host.
     */
    final ServiceStart host = new ServiceStart();
    McfMainController controller;

    @Before
    public void setUp() {
        host.begin();
        controller = DalleFenHolder.service.mainController;
    }

    @After
    public void tearDown() {
        host.end();
    }

    /**
     * Each line gets 200 ms of settling, so the service finishes its work before the next line or
     * assertion runs.
     */
    void run(String... lines) throws Exception {
        for (String line : lines) {
            host.execute(line);
            host.settle(200);
        }
    }

    /**
     * Collects every entry's code in index order and then sorts them, so the assertions ignore
     * registration order but keep duplicates: two callbacks from app 1 and one from app 2 give [1,
     * 1, 2].
     */
    static List<Integer> codes(ConnectionController registry) {
        List<Integer> codes = new java.util.ArrayList<>();
        for (int i = 0; i < registry.size(); i++) {
            codes.add(registry.getEntryAt(i).code);
        }
        codes.sort(null);
        return codes;
    }

    @Test
    public void entriesAreFoundAndRemovedByAppIdBits() throws Exception {
        // Service IDs 65536 and 131072 are 0x10000 and 0x20000, the two codes the pilot list is
        // expected to hold afterwards.
        run("1 1 0 verCode=i:1 callback=cb:a", "1 1 0 verCode=i:1 callback=cb:b", "1 2 0 verCode=i:1 callback=cb:c",
                "203 1 0 verCode=i:1 serviceID=i:65536 deviceCallback=cb:pilot",
                "200 1 0 verCode=i:1 serviceID=i:1 advertiseCallback=cb:adv",
                "211 2 0 verCode=i:1 serviceID=i:131072 deviceCallback=cb:scan");
        CasterManager caster = controller.casterManager;
        assertEquals(List.of(1, 1, 2), codes(controller.casterCallbacks));
        assertEquals(List.of(0x10000, 0x20000), codes(caster.pilotAdvertiser));
        assertEquals(List.of(1, 0x10000), codes(caster.rspAdvertiser));
        // App 1 leaves without naming a callback: its entries and those under its bits 0x10000
        // and 0x1 go; app 2's stay.
        run("2 1 0 verCode=i:1");
        assertEquals(List.of(2), codes(controller.casterCallbacks));
        assertEquals(List.of(0x20000), codes(caster.pilotAdvertiser));
        assertEquals(List.of(), codes(caster.rspAdvertiser));
    }

    @Test
    public void aDeadClientsEntriesAreCleanedUp() throws Exception {
        run("1 2 0 verCode=i:1 callback=cb:caster",
                "203 2 0 verCode=i:1 serviceID=i:131072 deviceCallback=cb:pilot");
        CasterManager caster = controller.casterManager;
        assertEquals(1, caster.pilotAdvertiser.size());
        assertEquals(1, caster.rspAdvertiser.size());
        // The pilot client's death clears both its pilot entry and its response entry.
        run("die pilot");
        assertEquals(0, caster.pilotAdvertiser.size());
        assertEquals(0, caster.rspAdvertiser.size());
        run("die caster");
        assertEquals(0, controller.casterCallbacks.size());
    }

    @Test
    public void aTimedEntryExpiresByAlarmWithItsResult() throws Exception {
        run("1 2 0 verCode=i:1 callback=cb:caster",
                "211 2 0 verCode=i:1 serviceID=i:131072 deviceCallback=cb:scan timeout=i:2000");
        CasterManager caster = controller.casterManager;
        assertEquals(1, caster.pilotAdvertiser.size());
        // 2500 ms passes the 2000 ms timeout, after which the scan client has heard its start
        // result and then the expiry result.
        host.settle(2500);
        assertEquals(0, caster.pilotAdvertiser.size());
        assertEquals(List.of("IMcfDeviceDiscoverCallback #3 0", "IMcfDeviceDiscoverCallback #4 1001"),
                host.clients.get("scan").calls);
        // A deadline due at once cancels the armed alarm; the farther one is armed again and fires.
        run("211 2 0 verCode=i:1 serviceID=i:131072 deviceCallback=cb:far timeout=i:3000");
        host.settle(400);
        run("200 2 0 verCode=i:1 serviceID=i:131072 advertiseCallback=cb:near timeout=i:300");
        // About 3800 ms have passed since the far entry's 3000 ms timeout was set (200 + 400 + 200
        // + 3000), so both it and the near entry are gone.
        host.settle(3000);
        assertEquals(0, caster.pilotAdvertiser.size());
    }
}
