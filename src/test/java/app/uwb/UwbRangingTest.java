package app.uwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.HostUwb;
import start.PeerLink;
import start.ServiceStart;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UwbRangingTest {
    final ServiceStart host = new ServiceStart();

    @After
    public void tearDown() {
        host.end();
    }

    /** Lets the service run until the named client has heard the call (at most 5 s). */
    boolean heard(String client, String call) {
        ServiceStart.ClientBinder binder = host.clients.get(client);
        for (int i = 0; i < 50; i++) {
            synchronized (binder) {
                if (binder.calls.stream().anyMatch(c -> c.startsWith(call))) {
                    return true;
                }
            }
            host.settle(100);
        }
        return false;
    }

    @Test
    public void subscriberAndCasterRangeOverTheOobConfigTheyExchangeByGatt() throws Exception {
        String measurement = "IMcfUWBRangingCallback #1 1, 1, \"" + PeerLink.ADDRESS + "\", 150, 28, -14";
        host.begin();
        host.execute("3 1 0 verCode=i:1 serviceID=i:33 callback=cb:sub");
        host.execute("1 1 0 verCode=i:1 serviceID=i:33 callback=cb:cst");
        host.execute("200 1 0 verCode=i:1 serviceID=i:33");
        host.execute("213 1 0 verCode=i:1 serviceID=i:33 rangingAuth=i:3 rangingCallback=cb:caster");
        // the caster's advertising (and its hold on the GATT server) is up before the subscriber connects
        host.settle(300);
        host.execute("120 1 0 verCode=i:1 serviceID=i:33 rangingTarget=sa:" + PeerLink.ADDRESS
                + " rangingCallback=cb:ranging");
        assertTrue(heard("caster", "IMcfUWBRangingCallback #4 PersistableBundle[{"));
        host.execute("215 1 0 verCode=i:1 deviceAddr=s:" + PeerLink.ADDRESS
                + " confirm=b:true rangingCallback=cb:caster");
        assertTrue(heard("caster", measurement));
        assertTrue(heard("ranging", measurement));
        host.execute("121 1 0 verCode=i:1 rangingCallback=cb:ranging");
        host.execute("214 1 0 verCode=i:1 rangingCallback=cb:caster");
        host.settle(300);

        List<String> chip = List.copyOf(HostUwb.calls);
        // both roles open a session with the one id the caster took from the subscriber's
        // config; each is started, and stopped and closed by its stop command
        List<String> opens = chip.stream().filter(c -> c.startsWith("open")).sorted().toList();
        assertEquals(2, opens.size());
        assertEquals(opens.get(0).replace("device_role=0", "device_role=1"), opens.get(1));
        for (String call : List.of("start", "stop", "close")) {
            assertEquals(call, 2, Collections.frequency(chip, call));
        }
    }
}
