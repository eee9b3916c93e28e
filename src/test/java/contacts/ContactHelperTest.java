package contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.PersistableBundle;

import app.util.BundleParcelHelper;

import ble.device.BleDeviceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.ServiceStart;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactHelperTest {
    final ServiceStart host = new ServiceStart();
    final Application app = RuntimeEnvironment.getApplication();
    final ContactHelper helper = ContactHelperHolder.INSTANCE;

    /** The contacts provider's phone rows: number, display name, and data12 (the number's hash). */
    public static class Contacts extends ContentProvider {
        static List<String[]> rows = List.of();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean lookup = uri.getPath().startsWith("/phone_lookup");
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                if (lookup ? row[0].equals(uri.getLastPathSegment())
                        : selection.contains("data12 LIKE '" + row[2].substring(0, 6) + "%'")) {
                    cursor.addRow(new Object[] {lookup ? row[1] : row[0]});
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    byte[] ownHash(String number) throws Exception {
        host.execute("phone " + number);
        helper.getMyMobileNumber(app);
        return helper.getMyContactHash();
    }

    @Test
    public void ownNumberHashAndCrcAreWhatAPeerComputesFromTheSameNumber() throws Exception {
        byte[] own = ownHash("+82-10-1234-5678");
        assertFalse(ContactHelper.isEmptyNumber(helper.myContactHash, helper.myCrcHash));
        assertEquals(PhoneNumberHash.hashNumber("12345678"), ContactHelper.toHex(helper.myCrcHash));
        host.execute("phone 010-1234-5678");
        assertFalse(helper.getMyMobileNumber(app));
        assertArrayEquals(own, helper.getMyContactHash());
        host.execute("phone 010-1234-5679");
        assertTrue(helper.getMyMobileNumber(app));
    }

    @Test
    public void aContactIsFoundByHashAndCrc() throws Exception {
        byte[] hash = ownHash("010-1234-5678");
        String prefix = ContactHelper.toHex(new byte[] {hash[0], hash[1], hash[2]});
        // Two numbers under the same hash prefix: the CRC tells them apart.
        Contacts.rows = List.of(new String[] {"010-9999-0000", "Bob", prefix + "01"},
                new String[] {"010-1234-5678", "Alice", prefix + "02"});
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        helper.contactCache.clear();
        AccountSnapshot found = helper.getContactData(app, new byte[] {hash[0], hash[1], hash[2]},
                new byte[] {hash[3], hash[4]});
        assertTrue(found.enabled);
        assertEquals("Alice", found.name);
        assertEquals("01012345678", found.type);

        helper.contactCache.clear();
        assertFalse(helper.getContactData(app, new byte[] {hash[0], hash[1], hash[2]},
                new byte[] {(byte) ~hash[3], hash[4]}).enabled);
    }

    @Test
    public void deviceInfoBundleCarriesTheFieldsAClientReads() {
        BleDeviceState device = new BleDeviceState("D1");
        device.addressKey = "00:11:22:33:44:55";
        device.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        device.deviceName = "Tab";
        device.deviceType = 1;
        device.alias = "Alice";
        device.nameBytes = new byte[] {0x12, 0x34};
        device.connectionType = 3;
        PersistableBundle bundle = BundleParcelHelper.toBundle(device, 0x10000);
        assertEquals("D1", bundle.getString("deviceId"));
        assertEquals("00:11:22:33:44:55", bundle.getString("bluetoothAddress"));
        assertEquals("66:77:88:99:AA:BB", bundle.getString("bleAddress"));
        assertEquals("Tab", bundle.getString("bluetoothDeviceName"));
        assertEquals(1, bundle.getInt("isInContact"));
        assertEquals("Alice", bundle.getString("contactName"));
        assertEquals("1234", bundle.getString("contactKey"));
        assertEquals(3, bundle.getInt("connectionType"));
    }
}
