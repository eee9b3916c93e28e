/*
 * Checks that a UWB out-of-band config written by one peer and read by the other gives both sides
 * matching session settings. The subscriber builds the message, the caster applies it, and each
 * side's session bundle is then compared key by key. The address keys differ by design, since each
 * side's own address is the other's destination.
 */
package app.uwb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The UWB OOB config: the 35-byte bit buffer the two peers exchange. */
@RunWith(RobolectricTestRunner.class)
public class UwbConfigTest {
    @Test
    public void oobConfigSurvivesAWriteAndReadOfItsBitBuffer() {
        // the subscriber's side (master, role 1, preamble 11) writes; the caster's side reads
        UwbConfig subscriber = new UwbConfig(true, (byte) 1, (byte) 1, (byte) 11, "02:00:00:00:00:01");
        UwbConfig caster = new UwbConfig(false, (byte) 0, (byte) 0, (byte) 9, "02:00:00:00:00:02");
        // The clone hands the caster its own copy of the buffer, so the check can't pass through a
        // shared array.
        caster.applyReceived(subscriber.buildMessage((byte) 1).clone());

        PersistableBundle sent = subscriber.buildSessionConfig().toBundle();
        PersistableBundle read = caster.buildSessionConfig().toBundle();
        // The caster takes its session id from the received config rather than choosing its own.
        assertEquals(subscriber.sessionId, read.getInt("session_id"));
        // The addresses cross over: the writer's device address is the reader's first destination,
        // and the reverse.
        assertEquals(sent.getLong("device_address"), read.getLongArray("dest_address_list")[0]);
        assertEquals(sent.getLongArray("dest_address_list")[0], read.getLong("device_address"));
        // the values the writer put in, each from its own bits
        assertEquals(1, read.getInt("multi_node_mode"));
        assertEquals(0, read.getInt("sts_config"));
        assertEquals(false, read.getBoolean("hw_backup"));
        assertEquals(2, read.getInt("ranging_round_usage"));
        assertEquals(3, read.getInt("rframe_config"));
        assertEquals(0, read.getInt("session_priority"));
        assertEquals(9, read.getInt("channel_number"));
        assertEquals(11, read.getInt("preamble_code_index"));
        assertEquals(2400, read.getInt("slot_duration"));
        assertEquals(6, read.getInt("slots_per_ranging_round"));
        assertEquals(1008, read.getInt("ranging_interval"));
        // Apart from the address keys, every key the writer's bundle holds must read back equal;
        // int arrays need the array assertion because equals on arrays compares identity.
        for (String key : sent.keySet()) {
            if (!key.startsWith("device_") && !key.startsWith("dest_")) {
                Object a = sent.get(key);
                Object b = read.get(key);
                if (a instanceof int[]) {
                    assertArrayEquals(key, (int[]) a, (int[]) b);
                } else {
                    assertEquals(key, a, b);
                }
            }
        }
    }
}
