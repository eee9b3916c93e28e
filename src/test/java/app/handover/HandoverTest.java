package app.handover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import mcf.DalleFenHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.ServiceStart;

/**
 * The handover between the service's subscriber and caster (jobs 6, 9, 19), driven through the
 * start: the subscriber has discovered the caster and is linked to it over L2CAP/GATT.
 */
@RunWith(RobolectricTestRunner.class)
public class HandoverTest {
    static final String PEER = " verCode=i:1 deviceAddr=s:02:00:00:00:00:01";
    static final String REQUEST = "106 1 1" + PEER + " contents=s:{\"play\":\"song\"}";

    final ServiceStart host = new ServiceStart();
    HandoverMachine machine;

    @Before
    public void setUp() throws Exception {
        host.begin();
    }

    /** App APP's caster and subscriber under service SID; the subscriber discovers the caster. */
    void discover(String app, String sid) throws Exception {
        for (String line : new String[] {"bt on", "1 " + app + " 0 verCode=i:1 serviceID=i:" + sid + " callback=cb:caster",
                "200 " + app + " 0 verCode=i:1 serviceID=i:" + sid + " contents=s:{\"room\":\"living\"} advertiseCallback=cb:adv",
                "3 " + app + " 0 verCode=i:1 serviceID=i:" + sid + " callback=cb:sub",
                "102 " + app + " 0 verCode=i:1 serviceID=i:" + sid + " scanMode=i:1 deviceCallback=cb:disc"}) {
            host.execute(line);
            host.settle(100);
        }
        link();
        machine = DalleFenHolder.service.mainController.subscriberManager.handoverManager;
    }

    @After
    public void tearDown() {
        host.end();
    }

    /** The caster's advertisement heard: the subscriber links to it. */
    void link() throws Exception {
        host.settle(300);
        host.execute("scan 11:22:33:44:55:66 last");
        host.settle(2500);
    }

    /** Lets the service run until the client has heard a call with these parts (at most 5 s). */
    boolean heard(String client, String... parts) {
        for (int i = 0; i < 50; i++) {
            synchronized (host.clients.get(client)) {
                for (String call : host.clients.get(client).calls) {
                    if (java.util.Arrays.stream(parts).allMatch(call::contains)) {
                        return true;
                    }
                }
            }
            host.settle(100);
        }
        return false;
    }

    @Test
    public void requestCrossesTheLinkAndTheAllowedHandoverComesUpOverWifiAwareOnBothSides() throws Exception {
        discover("1", "65536");
        host.execute(REQUEST);
        assertTrue(heard("caster", "ICasterCallback #4 0", "contentsString={\"play\":\"song\"}"));
        host.execute("205 1 0" + PEER + " allow=b:true contents=s:{\"ok\":\"yes\"}");
        assertTrue(heard("sub", "ISubscribeCallback #11 0"));
        assertTrue(heard("caster", "ICasterCallback #5", "infoType=Inet6Address", "], 2"));
        assertTrue(heard("sub", "ISubscribeCallback #3 2", "infoType=Inet6Address"));
        assertTrue(heard("sub", "ISubscribeCallback #1 0"));
        // connected, its timeout no longer fires
        for (int i = 0; i < 50 && machine.currentState != machine.serviceConnectedState; i++) {
            host.settle(100);
        }
        assertSame(machine.serviceConnectedState, machine.currentState);
        host.execute("clock 31000");
        host.settle(300);
        assertFalse(heard("sub", "ISubscribeCallback #1 5"));
        // the caster stops it: both data paths go
        host.execute("206 1 0" + PEER);
        assertTrue(heard("sub", "ISubscribeCallback #1 4"));
        assertTrue(heard("caster", "ICasterCallback #5", "], 0"));
        assertSame(machine.idleState, machine.currentState);
        // the subscriber stops too
        host.execute("107 1 0" + PEER);
        assertTrue(heard("sub", "ISubscribeCallback #4"));
    }

    @Test
    public void machineMovesThroughItsStatesAndBackToIdle() throws Exception {
        discover("1", "65536");
        // a transport neither side offers (4) is refused at once (6); the machine stays idle
        host.execute("106 1 4" + PEER + " contents=s:{\"play\":\"song\"}");
        assertTrue(heard("sub", "ISubscribeCallback #1 6"));
        assertSame(machine.idleState, machine.currentState);
        // linked, the request moves it to data exchange; a refusal brings it back (4)
        host.execute(REQUEST);
        assertTrue(heard("caster", "ICasterCallback #4"));
        assertSame(machine.bleDataExchangeState, machine.currentState);
        host.execute("208 1 0" + PEER + " allow=b:false");
        assertTrue(heard("sub", "ISubscribeCallback #1 4"));
        assertSame(machine.idleState, machine.currentState);
    }

    @Test
    public void unansweredRequestTimesOutAfter30SecondsAndBothSidesAreTold() throws Exception {
        discover("1", "65536");
        host.execute(REQUEST);
        assertTrue(heard("caster", "ICasterCallback #4"));
        host.execute("clock 29000");
        host.settle(100);
        assertSame(machine.bleDataExchangeState, machine.currentState);
        host.execute("clock 1500");
        assertTrue(heard("sub", "ISubscribeCallback #1 5"));
        assertTrue(heard("caster", "ICasterCallback #7", "], 2"));
        assertSame(machine.idleState, machine.currentState);
    }

    @Test
    public void appTwoHandsOverThroughItsHandoverAdvertisementAndAMultiBitIdMatchesNoService() throws Exception {
        // App 2's link is dropped after the discovery unless kept; its request then goes out as
        // a handover advertisement, which the caster's pilot scan hears.
        discover("2", "131072");
        host.execute("112 2 0" + PEER + " serviceID=i:131072 booleanArg=b:true callback=cb:keep");
        host.execute("203 2 0 verCode=i:1 serviceID=i:131072 deviceCallback=cb:pilot");
        host.settle(300);
        host.execute("106 2 1" + PEER + " contents=s:{\"play\":\"song\"}");
        host.settle(300);
        assertEquals(2, host.scan("0A:0B:0C:0D:0E:01", ServiceStart.lastAdvertisement(), -60));
        // the caster's scan stops once its handover connect begins
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        assertTrue(heard("caster", "ICasterCallback #4 0", "contentsString={\"play\":\"song\"}"));
        host.execute("205 2 0" + PEER + " allow=b:true");
        assertTrue(heard("sub", "ISubscribeCallback #11 0"));
        assertTrue(heard("sub", "ISubscribeCallback #1 0"));
        // 6 is bits 0x2 and 0x4, neither among the peer's services: refused (1)
        host.execute("106 6 1" + PEER + " contents=s:{\"play\":\"song\"}");
        assertTrue(heard("sub", "ISubscribeCallback #1 1"));
    }
}
