/*
 * Sends the page's JSON messages through the bridge and checks three things: the bytes that reach
 * a UDP socket bound at udp.master on port 4210, the events Page reads back, and the state left in
 * Robolectric's connectivity shadow. Each test gets a fresh Page and socket, and tearDown undoes
 * both. The system's part is played by hand: join() returns the callback the connect request
 * registered, and tests fire onAvailable, onLost or onUnavailable on it.
 */
package com.ralraria.udp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Jobs 2 to 6 through MainActivity's bridge as the page calls them; the master is a socket on
 * the loopback address that the udp.master setting names, the system's part Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpNativePluginTest {
    /**
     * Expected for cmd 1, value 300, seq 5: cmd in byte 1, seq in byte 2, 300 as 1 and 44 in bytes
     * 5 and 6, and byte 4 is 109, the low byte of 58+1+5+0+1+44 as PoolMaster checks it.
     */
    private static final byte[] FRAME = {58, 1, 5, 0, 109, 1, 44, 13};

    private Page page;
    private ConnectivityManager cm;
    private ShadowConnectivityManager connectivity;
    private DatagramSocket master;

    @Before
    public void setUp() throws Exception {
        page = new Page();
        cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivity = shadowOf(cm);
        // Created unbound so address reuse is set before bind, letting each test bind port 4210
        // right after the last one closed it; the timeout makes receive() throw instead of hanging
        // when no frame comes.
        master = new DatagramSocket(null);
        master.setReuseAddress(true);
        master.setSoTimeout(5000);
        master.bind(new InetSocketAddress(System.getProperty("udp.master"), 4210));
    }

    @After
    public void tearDown() {
        // Disconnects before closing the master, so the network request and listener a test
        // started do not reach the next test.
        UdpNative.disconnect(page.activity);
        master.close();
    }

    /**
     * The 16-byte buffer is trimmed to the datagram's real length, so an 8-byte frame compares
     * equal to FRAME.
     */
    private byte[] receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[16], 16);
        master.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private void reply(int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        master.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", 4210)));
    }

    private ConnectivityManager.NetworkCallback join() throws Exception {
        // The answer's success flag shows the call resolved; with exactly one callback registered,
        // join() returns the one this request added.
        assertEquals(true, page.call("connectToAccessPoint", "{\"ssid\":\"Pool\",\"password\":\"secret12\"}").getBoolean("success"));
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        return connectivity.getNetworkCallbacks().iterator().next();
    }

    @Test
    public void joinsTheAccessPointAndSaysHello() throws Exception {
        String status = page.listen("status");
        ConnectivityManager.NetworkCallback callback = join();
        Network network = ShadowNetwork.newInstance(7);
        callback.onAvailable(network);
        assertEquals("connected", page.next(status, 5000).getJSONObject("data").getString("status"));
        assertEquals(network, cm.getBoundNetworkForProcess());

        // Advancing the main looper 2 seconds lets the HELLO after the join go out; its byte 1,
        // the cmd byte, is 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, receive()[1]);

        callback.onLost(network);
        assertEquals("disconnected", page.next(status, 5000).getJSONObject("data").getString("status"));
        assertNull(cm.getBoundNetworkForProcess());
        callback.onUnavailable();
        assertEquals("failed", page.next(status, 5000).getJSONObject("data").getString("status"));

        // Android refuses a passphrase that is not ASCII before any request is made.
        page.call("connectToAccessPoint", "{\"ssid\":\"Pool\",\"password\":\"contraseña\"}");
        assertEquals("failed", page.next(status, 5000).getJSONObject("data").getString("status"));
    }

    @Test
    public void rejectsCallsWithoutTheirOptions() throws Exception {
        assertFalse(page.call("connectToAccessPoint", "{}").getBoolean("success"));
        assertFalse(page.call("sendCommand", "{\"cmd\":1}").getBoolean("success"));
    }

    @Test
    public void sendsCommandFramesToTheMaster() throws Exception {
        JSONObject answer = page.call("sendCommand", "{\"cmd\":1,\"value\":300,\"seq\":5}");
        assertEquals(true, answer.getJSONObject("data").getBoolean("sent"));
        assertArrayEquals(FRAME, receive());

        page.call("sendHello", "{}");
        byte[] hello = receive();
        // The OR of bytes 5 and 6 is 0 only when both are zero.
        assertEquals(0, hello[1]);
        assertEquals(0, hello[5] | hello[6]);
    }

    @Test
    public void numbersFramesOneTo255WithoutZero() throws Exception {
        page.call("sendCommand", "{\"cmd\":2,\"value\":0}");
        int seq = receive()[2] & 0xFF;
        // 256 more frames wrap at least once from any start; after 255 the next must be 1, as in
        // 254, 255, 1, 2.
        for (int i = 0; i < 256; i++) {
            UdpNative.sendCommand(page.activity, 2, 0);
            int next = receive()[2] & 0xFF;
            assertEquals(seq == 255 ? 1 : seq + 1, next);
            seq = next;
        }
    }

    @Test
    public void turnsTheMastersFramesIntoDataEvents() throws Exception {
        String data = page.listen("data");
        page.call("startListening", "{}");
        // The HELLO makes sure that the app's socket is bound before the master replies.
        page.call("sendHello", "{}");
        receive();
        reply(58, 1, 5, 0, 109, 1, 44, 13);
        assertEquals("[58,1,5,0,109,1,44,13]",
                page.next(data, 5000).getJSONObject("data").getJSONArray("data").toString());

        // Junk, a frame split over two datagrams, a bad checksum and a bad terminator.
        reply(7, 9);
        reply(58, 2, 6);
        reply(0, 111, 1, 44, 13);
        reply(58, 3, 7, 0, 1, 1, 44, 13);
        reply(58, 3, 7, 0, 113, 1, 44, 14);
        reply(58, 4, 8, 0, 115, 1, 44, 13);
        // Only two events may come: 58,2,6 joined with 0,111,1,44,13 has checksum 111; the frame
        // with byte 4 of 1 misses its 113; the next ends in 14, not 13; the last has 115.
        assertEquals("[58,2,6,0,111,1,44,13]", page.next(data, 5000).getJSONObject("data").getJSONArray("data").toString());
        assertEquals("[58,4,8,0,115,1,44,13]", page.next(data, 5000).getJSONObject("data").getJSONArray("data").toString());

        page.call("stopListening", "{}");
        reply(58, 1, 5, 0, 109, 1, 44, 13);
        assertNull(page.next(data, 500));
    }

    @Test
    public void reportsTheJoinedNetwork() throws Exception {
        // Network objects with the same id compare equal, so this second instance with id 3 names
        // the network just made available.
        join().onAvailable(ShadowNetwork.newInstance(3));
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        properties.addLinkAddress(new LinkAddress("fe80::1/64"));
        properties.addLinkAddress(new LinkAddress("10.1.2.3/24"));
        connectivity.setLinkProperties(ShadowNetwork.newInstance(3), properties);
        assertEquals("10.1.2.3", page.call("getLocalIP", "{}").getJSONObject("data").getString("ip"));
        assertEquals("Pool", page.call("getSSID", "{}").getJSONObject("data").getString("ssid"));
    }

    @Test
    public void disconnectDropsTheNetwork() throws Exception {
        String data = page.listen("data");
        join().onAvailable(ShadowNetwork.newInstance(4));
        page.call("startListening", "{}");
        page.call("disconnect", "{}");
        reply(58, 1, 5, 0, 109, 1, 44, 13);
        // Disconnecting must stop data events, unregister the callback, unbind the process and
        // reset the reported SSID.
        assertNull(page.next(data, 500));
        assertEquals(0, connectivity.getNetworkCallbacks().size());
        assertNull(cm.getBoundNetworkForProcess());
        assertEquals("Not Connected", page.call("getSSID", "{}").getJSONObject("data").getString("ssid"));
    }
}
