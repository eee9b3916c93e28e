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

    boolean stoppedItself() {
        return shadowOf(host.controller.get()).isStoppedBySelf();
    }

    @Test
    public void shareRunsToItsEndThenStopsTheService() throws Exception {
        host.execute("bt on");
        host.execute(SHARE);
        McfMainController controller = DalleFenHolder.service.mainController;
        assertNotNull(share.discoveryCallback);
        assertEquals(1, controller.subscriberCallbacks.size());
        host.settle(500);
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
        host.execute("bt off");
        host.execute("startcmd action=i:1001");
        assertNull(share.discoveryCallback);
        assertFalse(stoppedItself());
        host.execute(SHARE);
        assertNull(share.discoveryCallback);
        assertTrue(stoppedItself());
    }
}
