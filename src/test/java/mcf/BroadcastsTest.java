/*
 * Checks that system broadcasts, contact changes and account changes reach the service's
 * listeners. Every step goes through deliver, which runs a host command and then settles so the
 * receivers and observers have run before the assertion.
 */
package mcf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.ble.CasterManager;

import contacts.ContactHelper;
import contacts.ContactHelperHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p2p.P2pHolder;

import start.ServiceStart;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {
    final ServiceStart host = new ServiceStart();

    @After
    public void tearDown() {
        host.end();
    }

    /**
     * The 100 ms settle is what lets a posted receiver or observer callback run; without it the
     * assertion would read the state from before the event.
     */
    void deliver(String line) throws Exception {
        host.execute(line);
        host.settle(100);
    }

    @Test
    public void broadcastsAndObserversReachTheirListeners() throws Exception {
        host.begin();
        McfMainController controller = DalleFenHolder.service.mainController;
        // Registering a caster callback with app id 1 is what creates the controller's
        // casterManager, which is read next.
        deliver("1 1 0 verCode=i:1 serviceID=i:65536 callback=cb:caster");
        CasterManager caster = controller.casterManager;

        deliver("broadcast android.intent.action.SCREEN_OFF");
        assertFalse(caster.interactive);
        deliver("broadcast android.intent.action.SCREEN_ON");
        assertTrue(caster.interactive);
        // Per the platform's constants, wifi_p2p_state 1 means disabled and 2 means enabled, so
        // the flag must follow each broadcast.
        deliver("broadcast android.net.wifi.p2p.STATE_CHANGED wifi_p2p_state=i:1");
        assertFalse(P2pHolder.instance.enabled);
        deliver("broadcast android.net.wifi.p2p.STATE_CHANGED wifi_p2p_state=i:2");
        assertTrue(P2pHolder.instance.enabled);

        ContactHelper contacts = ContactHelperHolder.INSTANCE;
        // The nonce is captured before the phone-number change, so the later inequality proves
        // that the contacts update replaced it.
        byte nonce = caster.casterBehavior.localNonce;
        deliver("phone +82-10-1234-5678");
        deliver("notify content://com.android.contacts/contacts");
        deliver("clock 1000");
        host.settle(300);
        assertFalse(ContactHelper.isEmptyNumber(contacts.myContactHash, contacts.myCrcHash));
        assertNotEquals(nonce, caster.casterBehavior.localNonce);
        deliver("account someone@example.com com.osp.app.signin");
        // The expected account hash is the first 6 bytes of the SHA-256 digest of the UTF-8
        // account name.
        byte[] sha = MessageDigest.getInstance("SHA-256").digest("someone@example.com".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(Arrays.copyOf(sha, 6), contacts.getMySamsungAccountHash());
    }
}
