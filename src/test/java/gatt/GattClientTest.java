/*
 * Tests the GATT client in two ways. First a Robolectric GATT server answers writes one at a time
 * while the client queues three writes. Then the full host runs a caster and a subscriber: the
 * caster's captured advertisement is fed back as a scan result and the subscriber connects over
 * GATT. The test then waits until the exchanged contents reach the discovery callback.
 */
package gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.ServiceStart;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The GATT client's rules over the host's link: the write queue and the handshake's fragments. */
@RunWith(RobolectricTestRunner.class)
public class GattClientTest {
    /**
     * Service and characteristic UUIDs the test server exposes; they are 16-bit ids in the
     * Bluetooth base UUID.
     */
    static final UUID SERVICE = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb");
    static final UUID DATA = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb");

    /**
     * Polls up to 100 times, 20 ms apart (about 2 s), then asserts so a timeout fails the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void writeQueueSendsInOrderOneAtATime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The client's Bluetooth calls need BLUETOOTH_CONNECT granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        List<String> received = new ArrayList<>();
        // A one-element array lets the callback reach the server, which is assigned only after the
        // callback is created.
        BluetoothGattServer[] server = new BluetoothGattServer[1];
        // A peer that answers each write only after the next one could have been sent.
        server[0] = context.getSystemService(BluetoothManager.class).openGattServer(context,
                new BluetoothGattServerCallback() {
                    @Override
                    public void onCharacteristicWriteRequest(BluetoothDevice device, int id,
                            BluetoothGattCharacteristic c, boolean prepared, boolean response, int offset,
                            byte[] value) {
                        received.add(new String(value));
                        // Only this response lets the client send its next queued write.
                        server[0].sendResponse(device, id, BluetoothGatt.GATT_SUCCESS, 0, null);
                    }
                });
        BluetoothGattService service = new BluetoothGattService(SERVICE, 0);
        // Property 8 is PROPERTY_WRITE and permission 16 is PERMISSION_WRITE.
        service.addCharacteristic(new BluetoothGattCharacteristic(DATA, 8, 16));
        server[0].addService(service);

        GattClient client = new GattClient(context,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"), "test");
        client.connect();
        // Retried until service discovery reports true, then until the characteristic is present.
        await(() -> client.discoverServices());
        await(() -> client.getCharacteristic(SERVICE, DATA) != null);
        BluetoothGattCharacteristic data = client.getCharacteristic(SERVICE, DATA);
        for (String value : new String[] {"one", "two", "three"}) {
            // Each queueWrite is accepted at once while earlier writes are still pending.
            assertTrue(client.queueWrite(data, value.getBytes(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT));
        }
        // The link refuses a write while one is unanswered, as the stack does: all three arrive
        // only if each waits for the one before.
        await(() -> received.size() == 3);
        assertEquals(List.of("one", "two", "three"), received);
        // The queue empties only after the last write's response comes back.
        await(client.writeExecutionQueue::isEmpty);
        // Releases the client's connection before the server is closed.
        client.clear();
        server[0].close();
    }

    @Test
    public void handshakeFragmentsAreReassembled() throws Exception {
        ServiceStart host = new ServiceStart();
        host.begin();
        try {
            // Registers the caster for service 65536 and starts advertising with contents of one
            // room entry.
            host.execute("1 1 0 verCode=i:1 serviceID=i:65536 callback=cb:caster");
            host.execute("200 1 0 verCode=i:1 serviceID=i:65536 contents=s:{\"room\":\"living\"}"
                    + " advertiseCallback=cb:adv");
            host.execute("3 1 0 verCode=i:1 serviceID=i:65536 callback=cb:sub");
            // The subscriber starts discovery for the same service and reports found devices to
            // the "disc" callback.
            host.execute("102 1 0 verCode=i:1 serviceID=i:65536 scanMode=i:1 deviceCallback=cb:disc");
            host.settle(300);
            // The caster's advertisement with no L2CAP channel (PSM 0): the subscriber uses GATT.
            byte[] ad = ServiceStart.lastAdvertisement();
            // XOR of every advertisement byte from index 8 on.
            byte check = 0;
            for (int i = 8; i < ad.length; i++) {
                check ^= ad[i];
            }
            // The same XOR value is written to bytes 6 and 7 before the advertisement is fed back
            // as a scan result.
            ad[6] = check;
            ad[7] = check;
            assertEquals(1, host.scan("11:22:33:44:55:66", ad, -50));
            List<String> heard = host.clients.get("disc").calls;
            // Waits up to 100 settles of 50 ms for a callback that mentions the room.
            for (int i = 0; i < 100 && heard.stream().noneMatch(c -> c.contains("room")); i++) {
                host.settle(50);
            }
            // The certificates go in 230-byte fragments each way; only whole ones verify, and
            // only then are the contents exchanged.
            assertTrue(heard.toString(), heard.stream().anyMatch(c -> c.contains("contentsString={\"room\":\"living\"}")));
        } finally {
            // Ending the host in finally stops the service even when an assertion fails.
            host.end();
        }
    }
}
