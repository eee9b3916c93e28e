/*
 * Checks that the in-home Wi-Fi profile share starts discovery and advertising only when its
 * conditions hold, and that it stops the service on its own. Each test drives a ServiceStart host
 * with text commands, then calls settle so queued work and timers run. It then inspects the
 * executor held by InHomeWifiShareHolder and the main controller. setUp must call begin before any
 * command, and tearDown ends the host after each test.
 */
package inhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import mcf.DalleFenHolder;
import mcf.InHomeWifiShareHolder;
import mcf.McfMainController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.ServiceStart;

@RunWith(RobolectricTestRunner.class)
public class InHomeWifiShareTest {
    /**
     * Both BSSIDs in this list reach the executor; the dump check later expects "bssids = 2".
     */
    static final String SHARE = "startcmd action=i:1001 bssidList=sa:00:11:22:33:44:55,66:77:88:99:aa:bb";
    final ServiceStart host = new ServiceStart();
    final InHomeWifiProfileShareExecutor share = InHomeWifiShareHolder.INSTANCE;

    @Before
    public void setUp() {
        host.begin();
    }

    @After
    public void tearDown() {
        host.end();
    }

    /**
     * Robolectric's shadow reports whether the running service called stopSelf, so this is true
     * only after the service stopped itself.
     */
    boolean stoppedItself() {
        return shadowOf(host.controller.get()).isStoppedBySelf();
    }

    @Test
    public void shareFindsAContactWhileOnThenStopsAtItsTime() throws Exception {
        host.execute("bt on");
        host.execute("phone 010-1234-5678");
        host.execute("contact Alice");
        host.execute("notify content://com.android.contacts/contacts");
        host.execute("clock 1000");
        // A caster of app 4 in the same service answers the share as an in-home peer.
        host.execute("1 4 0 verCode=i:1 callback=cb:caster");
        // The in-home peer's device callback is registered with contents home "in" before the
        // share starts; the following settle lets that registration finish.
        host.execute("203 4 0 verCode=i:1 serviceID=i:262144 deviceCallback=cb:pilot contents=s:{\"home\":\"in\"}");
        host.settle(300);
        host.execute(SHARE);
        McfMainController controller = DalleFenHolder.service.mainController;
        assertNotNull(share.discoveryCallback);
        // The share registers exactly one subscriber callback with the controller; the later stop
        // must bring this back to zero.
        assertEquals(1, controller.subscriberCallbacks.size());
        host.settle(500);
        assertFalse(stoppedItself());
        assertNotNull(share.advertiseEntry);
        assertEquals(2, host.scan("11:22:33:44:55:66", ServiceStart.lastAdvertisement(), -50));
        host.settle(300);
        assertEquals(2, host.scan("0A:0B:0C:0D:0E:01", ServiceStart.lastAdvertisement(), -50));
        // The long settle lets the share's timed work run, so the analytics log line is in the
        // output by the time sent() is checked.
        host.settle(2500);
        host.sent();
        assertTrue(String.join("\n", host.output).contains("LOG_SAMSUNG_ANALYTICS"));
        // Moving the clock far past the start reaches the share's end time; the following settle
        // lets the teardown clear the advertiser, the discovery callback and the subscriber.
        host.execute("clock 180000");
        host.settle(300);
        assertTrue(stoppedItself());
        assertNull(share.advertiseEntry);
        assertNull(share.discoveryCallback);
        assertEquals(0, controller.subscriberCallbacks.size());
        host.dump();
        String dump = String.join("\n", host.output);
        assertTrue(dump.contains("InHomeWifiProfileShareExecutor run : caller :null, bssids = 2"));
        assertTrue(dump.contains("**  SubscriberManager **"));
    }

    @Test
    public void emptyListIsRefusedAndBluetoothOffStopsTheService() throws Exception {
        // With Bluetooth off, a start without bssidList is refused and leaves the service running,
        // while the full share command also starts nothing but stops the service.
        host.execute("bt off");
        host.execute("startcmd action=i:1001");
        assertNull(share.discoveryCallback);
        assertFalse(stoppedItself());
        host.execute(SHARE);
        assertNull(share.discoveryCallback);
        assertTrue(stoppedItself());
    }
}
