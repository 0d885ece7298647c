/*
 * Plays the whole page flow once and prints each answer and event instead of asserting anything.
 * It starts no master, so replies come only when one such as PoolMaster runs at udp.master;
 * otherwise each next() prints null after 5 seconds.
 */
package com.ralraria.udp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The app's start (README): MainActivity with the page's calls played through its bridge, the
 * requested Wi-Fi network coming up as the system would, and the master at udp.master.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Page page = new Page();
        String status = page.listen("status");
        String data = page.listen("data");
        show("connectToAccessPoint", page.call("connectToAccessPoint", "{\"ssid\":\"PoolControl\",\"password\":\"pool1234\"}"));
        ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fires the network callback that connectToAccessPoint registered, as the system does when
        // the network comes up.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
        show("status event", page.next(status, 5000));
        show("startListening", page.call("startListening", "{}"));
        // Runs the main looper 2 seconds ahead so the HELLO that follows the join goes out.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        show("data event (reply to HELLO)", page.next(data, 5000));
        // The last command passes seq 9, so the plugin sends that number instead of choosing one.
        for (String command : new String[] {"{\"cmd\":1,\"value\":300}", "{\"cmd\":2,\"value\":1}", "{\"cmd\":3,\"value\":28,\"seq\":9}"}) {
            show("sendCommand " + command, page.call("sendCommand", command));
            show("data event", page.next(data, 5000));
        }
        show("stopListening", page.call("stopListening", "{}"));
        show("disconnect", page.call("disconnect", "{}"));
    }

    private static void show(String what, Object answer) {
        System.out.println("page: " + what + " -> " + answer);
    }
}
