package mcf;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.ServiceStart;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class McfMessageHandlerTest {
    final ServiceStart host = new ServiceStart();

    @After
    public void tearDown() {
        host.end();
    }

    void send(String line) throws Exception {
        host.execute(line);
        host.settle(100);
    }

    @Test
    public void legacyMessagesUnknownCommandsAndNonBundlesAreHandledAsTheHandlerSays() throws Exception {
        host.begin();
        McfMainController controller = DalleFenHolder.service.mainController;
        // No verCode, app id 1: the legacy path maps "general" to service id 0x10000 and runs it.
        send("1 1 0 callback=cb:legacy");
        send("200 1 0 general=b:true");
        assertEquals(1, controller.casterCallbacks.size());
        assertEquals(List.of("ICasterCallback #1 0"), host.clients.get("legacy").calls);
        // The legacy path takes no other app id; an unknown command runs nothing.
        send("1 2 0 callback=cb:other");
        send("555 1 0 verCode=i:1 callback=cb:unknown");
        assertEquals(1, controller.casterCallbacks.size());
        // Only a Bundle is taken as the message's object.
        Message notBundle = Message.obtain(null, 2, 1, 0);
        notBundle.obj = new Intent();
        host.send(notBundle);
        host.settle(100);
        assertEquals(1, controller.casterCallbacks.size());
        // A legacy message without a Bundle gets one: the unregister runs with the stored binder.
        send("2 1 0");
        assertEquals(0, controller.casterCallbacks.size());
    }
}
