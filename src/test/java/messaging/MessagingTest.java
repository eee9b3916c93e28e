package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import start.ServiceStart;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Messaging (124-127, 217-219) between the service's own subscriber and caster over the host's link. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    static final String ID = " serviceID=i:33 verCode=i:1";
    static final String PEER = " deviceBleAddr=s:02:00:00:00:00:01";

    final ServiceStart host = new ServiceStart();

    @After
    public void tearDown() {
        if (host.controller != null) {
            host.end();
        }
    }

    List<String> calls(String client) {
        return host.clients.get(client).calls;
    }

    /** Lets the service and the link run until the client has heard a call containing text. */
    void await(String client, String text) {
        for (int i = 0; i < 200 && calls(client).stream().noneMatch(c -> c.contains(text)); i++) {
            host.settle(50);
        }
        assertTrue(client + " heard no " + text + ": " + calls(client),
                calls(client).stream().anyMatch(c -> c.contains(text)));
    }

    /** The RSSI reports heard so far, once those in flight on the link have arrived. */
    long rssiReports(long expected) throws InterruptedException {
        for (int i = 0; i < 100 && count() < expected; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        return count();
    }

    long count() {
        return calls("client").stream().filter(c -> c.endsWith(", 10, -50")).count();
    }

    @Test
    public void subscriberAndCasterExchangeMessagesUntilClosed() throws Exception {
        host.begin();
        host.execute("1 1 0 verCode=i:1 callback=cb:caster");
        host.execute("3 1 0 verCode=i:1 callback=cb:subscriber");
        host.execute("217 1 0 MessageCallback=cb:server" + ID);
        host.execute("125 1 0 MessageCallback=cb:client contents=s:{\"hello\":1}" + ID + PEER);
        await("server", "contentsString={\"hello\":1}");
        await("client", "serviceID=33}], 1, 0");

        host.execute("124 1 0 MessageCallback=cb:client contents=s:{\"n\":2}" + ID + PEER);
        await("server", "contentsString={\"n\":2}");
        host.execute("219 1 0 MessageCallback=cb:server deviceAddr=s:02:00:00:00:00:01 contents=s:{\"r\":3}" + ID);
        await("client", "contentsString={\"r\":3}");

        // RSSI every 200 ms: one at once, then five in the next second; none after interval 0.
        host.execute("127 1 0 MessageCallback=cb:client rssiInterval=l:200" + ID + PEER);
        assertEquals(1, rssiReports(1));
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            rssiReports(2 + i);
        }
        assertEquals(6, rssiReports(6));
        host.execute("127 1 0 MessageCallback=cb:client rssiInterval=l:0" + ID + PEER);
        rssiReports(6);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(6, rssiReports(7));

        // A send by a callback that opened no client is refused.
        host.execute("124 1 0 MessageCallback=cb:other contents=s:{\"n\":4}" + ID + PEER);
        await("other", "], -1, -1");

        // The client's close drops the link; after the server's close a response finds no server.
        host.execute("126 1 0 MessageCallback=cb:client" + ID + PEER);
        await("server", "], 0, 0");
        host.execute("218 1 0 MessageCallback=cb:server" + ID);
        host.execute("219 1 0 MessageCallback=cb:server deviceAddr=s:02:00:00:00:00:01 contents=s:{\"r\":5}" + ID);
        await("server", "contents={\"r\":5}, serviceID=33, deviceAddr=02:00:00:00:00:01}], -1, -1");
    }
}
