/*
 * Tests the subscriber's discovery, pilot advertising and connect queue against a caster that runs
 * in the same start host, on Robolectric's Bluetooth shadows. setUp begins the host, turns
 * Bluetooth on and registers app 1's subscriber callback under service 0x10000. await polls until
 * a client call contains a given text, and scans counts the active LE scans after a short wait, so
 * the assertions follow the service's asynchronous work.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import app.bluetooth.subscriber.SubscriberBleBehavior;
import ble.device.BleDeviceState;
import mcf.DalleFenHolder;
import mcf.McfMainController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import start.HostBluetoothLeAdvertiser;
import start.ServiceStart;

import java.util.List;

/** The subscriber (3/4, 102/104, 108/109) with a caster of the same run as its peer. */
@RunWith(RobolectricTestRunner.class)
public class SubscriberTest {
    /**
     * Appended to each command line; the leading space keeps it apart from the argument before it.
     */
    static final String ID = " verCode=i:1 serviceID=i:65536";

    final ServiceStart host = new ServiceStart();
    McfMainController controller;

    @Before
    public void setUp() throws Exception {
        host.begin();
        controller = DalleFenHolder.service.mainController;
        host.execute("bt on");
        host.execute("3 1 0 callback=cb:sub" + ID);
    }

    @After
    public void tearDown() {
        host.end();
    }

    List<String> calls(String client) {
        return host.clients.get(client).calls;
    }

    void await(String client, String text) {
        // Polls at most 100 times for 50 ms each, 5 s in all, and stops as soon as a call matches;
        // the final assertion prints every call on failure.
        for (int i = 0; i < 100 && calls(client).stream().noneMatch(c -> c.contains(text)); i++) {
            host.settle(50);
        }
        assertTrue(calls(client).toString(), calls(client).stream().anyMatch(c -> c.contains(text)));
    }

    int scans() {
        // 300 ms gives a scan time to start or stop before the count is taken.
        host.settle(300);
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    @Test
    public void discoveryFindsTheCasterOverTheLinkAndStops() throws Exception {
        host.execute("1 1 0 callback=cb:caster" + ID);
        host.execute("200 1 0 contents=s:{\"room\":\"living\"} advertiseCallback=cb:adv" + ID);
        // The caster advertises its contents, then discovery starts; its start result #3 0 is
        // awaited.
        host.execute("102 1 0 scanMode=i:1 deviceCallback=cb:disc" + ID);
        await("disc", "#3 0");
        assertEquals(1, scans());
        // The one filter of the one active scan is on manufacturer ID 117.
        assertEquals(117, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().get(0).scanFilters().get(0).getManufacturerId());

        // Feeding the caster's own last advertisement from a fake address at -50 dBm leads to a
        // discovery call that carries its contents.
        assertEquals(1, host.scan("11:22:33:44:55:66", ServiceStart.lastAdvertisement(), -50));
        await("disc", "contentsString={\"room\":\"living\"}");
        // The device name is the Robolectric adapter's default.
        assertTrue(calls("disc").get(1).contains("bluetoothDeviceName=DefaultBluetoothDeviceName"));

        host.execute("104 1 0 deviceCallback=cb:disc" + ID);
        await("disc", "#4 0");
        // After command 104 no scan is active.
        assertEquals(0, scans());
    }

    @Test
    public void anAdvertisementNamingAnotherPsmConnectsToNoOne() throws Exception {
        host.execute("1 1 0 callback=cb:caster" + ID);
        host.execute("200 1 0 contents=s:{\"room\":\"living\"} advertiseCallback=cb:adv" + ID);
        host.execute("102 1 0 scanMode=i:1 deviceCallback=cb:disc" + ID);
        await("disc", "#3 0");
        host.settle(300);
        // The caster's advertisement naming PSM 0x01xx, where no one listens (both PSM bytes are
        // masked with the same checksum, so a flipped bit stays flipped).
        byte[] ad = ServiceStart.lastAdvertisement();
        ad[6] ^= 0x01;
        assertEquals(1, host.scan("11:22:33:44:55:66", ad, -50));
        // Three seconds give a connect time to happen; no call mentions the room, so the caster
        // was never reached.
        host.settle(3000);
        assertTrue(calls("disc").toString(), calls("disc").stream().noneMatch(c -> c.contains("room")));
    }

    @Test
    public void pilotAdvertiseStartsAndStopsTheSetAndUnregisterRemovesTheClient() throws Exception {
        // Shadow.extract returns the host's advertiser shadow, whose running map holds the live
        // advertising sets.
        HostBluetoothLeAdvertiser radio = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        host.execute("108 1 0 advertiseCallback=cb:pilot" + ID);
        await("pilot", "#1 0");
        host.settle(300);
        assertEquals(1, radio.running.size());
        // Byte 1 of the manufacturer-117 data in the running set must be 0x14.
        assertEquals(0x14, radio.running.values().iterator().next().getManufacturerSpecificData().get(117)[1]);
        host.execute("109 1 0 advertiseCallback=cb:pilot" + ID);
        await("pilot", "#2 0");
        host.settle(300);
        assertEquals(0, radio.running.size());

        host.execute("4 1 0 callback=cb:sub" + ID);
        host.settle(100);
        // Command 4 leaves the subscriber registry empty.
        assertEquals(0, controller.subscriberCallbacks.size());
    }

    @Test
    public void pendingConnectsAreQueuedAndRunOnceEach() throws Exception {
        host.execute("102 1 0 scanMode=i:1 deviceCallback=cb:disc" + ID);
        // Discovery must be scanning before the advertisements are fed.
        assertEquals(1, scans());
        SubscriberBleBehavior behavior = controller.subscriberManager.deviceManager;
        // Casters without an L2CAP channel, ids AAAA01 and BBBB02, the second one heard twice
        // while the connect worker waits after the first.
        String a = "x:18FF7500021413130501000100000402AAAA01020401001701";
        String b = "x:18FF7500021410100501000100000402BBBB02020401001701";
        host.execute("scan 11:22:33:44:55:01 " + a);
        // A real 100 ms pause separates the first caster from the second.
        Thread.sleep(100);
        host.execute("scan 11:22:33:44:55:02 " + b);
        host.execute("scan 11:22:33:44:55:02 " + b);
        // Three advertisements leave one pending connect, so the repeated b is queued once.
        assertEquals(1, behavior.connectionManager.pendingConnects.size());
        // The devices are looked up before the queue drains, and the later checks use these same
        // entries.
        BleDeviceState[] found = {behavior.deviceTable.getByDeviceId("AAAA01"),
                behavior.deviceTable.getByDeviceId("BBBB02")};

        // After 1500 ms the queue is empty, and each device has exactly one GATT connection, so
        // each was connected once.
        host.settle(1500);
        assertEquals(0, behavior.connectionManager.pendingConnects.size());
        for (BleDeviceState device : found) {
            assertEquals(device.deviceId, 1, shadowOf(device.device).getBluetoothGatts().size());
        }
    }
}
