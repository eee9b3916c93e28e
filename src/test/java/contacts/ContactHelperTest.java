/*
 * Checks the contact helper's own-number hash and its lookup of a contact by hash prefix and check
 * bytes. The own hash comes from setting the host's phone number and reading it through the shared
 * helper, so later calls compare against it. A contact is found only when both its three-byte
 * prefix and its two check bytes match.
 */
package contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.HostContacts;
import start.ServiceStart;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactHelperTest {
    final ServiceStart host = new ServiceStart();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The helper is a shared instance, so the number read by one call is what the next call
     * compares against.
     */
    final ContactHelper helper = ContactHelperHolder.INSTANCE;

    byte[] ownHash(String number) throws Exception {
        host.execute("phone " + number);
        helper.getMyMobileNumber(app);
        return helper.getMyContactHash();
    }

    @Test
    public void ownNumberHashAndCrcAreWhatAPeerComputesFromTheSameNumber() throws Exception {
        // The international and the local form of the same number give the same hash, so reading
        // the local form reports no change.
        byte[] own = ownHash("+82-10-1234-5678");
        host.execute("phone 010-1234-5678");
        assertFalse(helper.getMyMobileNumber(app));
        assertArrayEquals(own, helper.getMyContactHash());
        host.execute("phone 010-1234-5679");
        // A different number changes the hash, and the read reports true.
        assertTrue(helper.getMyMobileNumber(app));
    }

    @Test
    public void aContactIsFoundByHashAndCrc() throws Exception {
        byte[] hash = ownHash("010-1234-5678");
        // The three-byte hash prefix in hex, as the contact rows store it.
        String prefix = ContactHelper.toHex(new byte[] {hash[0], hash[1], hash[2]});
        // Two numbers under the same hash prefix: the CRC tells them apart.
        HostContacts.rows.addAll(List.of(new String[] {"010-9999-0000", "Bob", prefix + "01"},
                new String[] {"010-1234-5678", "Alice", prefix + "02"}));
        Robolectric.setupContentProvider(HostContacts.class, "com.android.contacts");
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        // Emptying the cache makes the lookup query the provider rather than a cached answer.
        helper.contactCache.clear();
        AccountSnapshot found = helper.getContactData(app, new byte[] {hash[0], hash[1], hash[2]},
                new byte[] {hash[3], hash[4]});
        assertTrue(found.enabled);
        assertEquals("Alice", found.name);
        // The number comes back as digits only, with the separators dropped.
        assertEquals("01012345678", found.type);

        helper.contactCache.clear();
        // Flipping the bits of the first check byte matches no row, so the result is disabled.
        assertFalse(helper.getContactData(app, new byte[] {hash[0], hash[1], hash[2]},
                new byte[] {(byte) ~hash[3], hash[4]}).enabled);
    }
}
