/*
 * Manages a UDP link between the app and a master device at MASTER_ADDR, port 4210, over a Wi-Fi
 * network requested by SSID. connectToAccessPoint asks the system for that network, binds the
 * process to it once it is available, then rebuilds the socket and sends a HELLO probe. Commands
 * leave through sendCommand as 8-byte checksummed frames, and startListening runs a background
 * thread that reassembles incoming frames and hands them to the plugin. All of this shares one
 * static socket, multicast lock and listening flag, which are changed under the class lock.
 * stopListening, or disconnect which calls it, closes the socket and ends the listener.
 */
package com.ralraria.udp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class UdpNative {
    private static final String TAG = "UdpNative";
    /**
     * Default master address, used only when the udp.master property is absent; sends go to
     * MASTER_ADDR, which the static block resolves.
     */
    private static final String MASTER_IP = "192.168.4.1";
    private static final int PORT = 4210;
    /**
     * Length of every outgoing command and of the listener's receive buffer, so a longer datagram
     * is truncated to its first 8 bytes on receive.
     */
    private static final int PACKET_SIZE = 8;
    
    /**
     * The one endpoint for both sending and receiving, bound to PORT; it is replaced by initSocket
     * and closed by stopListening.
     */
    private static DatagramSocket socket = null;
    private static WifiManager.MulticastLock multicastLock = null;
    private static Network activeNetwork = null; // Holds the network we're bound to
    /**
     * Set by the listener thread when it starts and cleared only by stopListening; while it is
     * true, a second startListening returns without starting a loop.
     */
    private static boolean listening = false;
    private static final InetAddress MASTER_ADDR;
    
    /**
     * Updated when a connection is requested, not when it succeeds, so getSSID returns the
     * requested name even if the request is pending or has failed; only disconnect resets it.
     */
    private static String currentSsid = "Not Connected";

    static {
        // Set before the master address below is resolved and before this class creates any
        // socket.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
        InetAddress addr = null;
        try {
            // The system property udp.master names the master's address, MASTER_IP without it.
            // An IP literal needs no lookup; a name that does not resolve leaves MASTER_ADDR null.
            addr = InetAddress.getByName(System.getProperty("udp.master", MASTER_IP));
        } catch (Exception ignored) {}
        MASTER_ADDR = addr;
    }

    /**
     * Creates the shared socket and multicast lock only if they are missing, or closes and
     * rebuilds the socket when forceReinit is set; failures are only logged, so callers must check
     * socket afterwards.
     */
    private static void initSocket(Context context, boolean forceReinit) {
        synchronized (UdpNative.class) {
            try {
                if (forceReinit && socket != null) {
                    Log.e(TAG, "Force closing old socket");
                    try { socket.close(); } catch (Exception ignored) {}
                    socket = null;
                }

                if (socket == null || socket.isClosed()) {
                    Log.e(TAG, "Creating IPv4 Socket...");
                    // Created unbound because the reuse flag set next only takes effect before
                    // bind; this lets a forced rebuild rebind PORT while the old socket may still
                    // hold it.
                    socket = new DatagramSocket(null);
                    socket.setReuseAddress(true);
                    socket.setBroadcast(true);
                    // Limits each receive to 2 seconds, so the listener loop regularly wakes and
                    // rechecks the listening flag.
                    socket.setSoTimeout(2000); 
                    // Bound to the wildcard address on PORT, the same port the master is addressed
                    // on, so datagrams sent to that port on any interface reach this socket.
                    socket.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), PORT));
                    Log.e(TAG, "Socket ready: " + socket.getLocalAddress());
                }

                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Acquired at most once and held until stopListening releases it; a null
                // WifiManager skips the lock without failing init.
                if (wm != null && (multicastLock == null || !multicastLock.isHeld())) {
                    multicastLock = wm.createMulticastLock("UdpNativeLock");
                    multicastLock.acquire();
                    Log.e(TAG, "Multicast Lock OK");
                }
            } catch (Exception e) {
                Log.e(TAG, "INIT FAILURE: " + e.getMessage());
            }
        }
    }

    private static ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Sequence counter for sendCommand(context, cmd, value); it is a byte, so it wraps through
     * negative values that the & 0xFF mask turns back into 128 to 255.
     */
    private static byte globalSeq = 1;

    /**
     * Below API 29 this returns without any status callback. Only one callback is kept: a previous
     * request is unregistered before the new one replaces it, and the outcome reaches the plugin
     * only through notifyStatus.
     */
    public static void connectToAccessPoint(Context context, String ssid, String password, UdpNativePlugin plugin) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.e(TAG, "WifiNetworkSpecifier requires Android 10+ (API 29)");
            return;
        }

        try {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            if (networkCallback != null) {
                Log.i(TAG, "Unregistering previous network callback");
                try { cm.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
            }

            Log.i(TAG, "Requesting network for SSID: " + ssid);
            currentSsid = ssid;
            
            WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
            builder.setSsid(ssid);
            if (password != null && !password.isEmpty()) {
                builder.setWpa2Passphrase(password);
            }
            
            // Dropping the INTERNET capability lets an access point with no internet access
            // satisfy the request.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(builder.build())
                    .build();

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.i(TAG, ">>> Network AVAILABLE: " + network);
                    // Kept so getLocalIP inspects this network instead of the system default.
                    activeNetwork = network;
                    
                    // Bind the process to this network immediately
                    cm.bindProcessToNetwork(network);
                    Log.i(TAG, "Process bound to network");

                    if (plugin != null) {
                        plugin.notifyStatus("connected");
                    }

                    // Delay socket re-init slightly to allow routes to settle
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // The delay is scheduled on the main looper, but the socket work runs on a
                        // new thread because network I/O is not allowed on the main thread; the
                        // rebuild is forced because the old socket was created before the process
                        // was bound to this network.
                        new Thread(() -> {
                            try {
                                Log.i(TAG, "Re-initializing socket for new network...");
                                initSocket(context, true);
                                
                                // Connection probe
                                Log.i(TAG, "Sending HELLO probe to " + MASTER_IP);
                                sendHello(context);
                            } catch (Exception e) {
                                Log.e(TAG, "Network transition logic failed: " + e.getMessage());
                            }
                        }).start();
                    }, 2000); // 2 second delay for route stability
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Log.w(TAG, ">>> Network LOST: " + network);
                    activeNetwork = null;
                    // Unbinding sends later sockets over the default network; the current socket
                    // stays open until the next forced reinit or stopListening.
                    cm.bindProcessToNetwork(null);
                    if (plugin != null) {
                        plugin.notifyStatus("disconnected");
                    }
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    Log.e(TAG, ">>> Network UNAVAILABLE (Timeout/User Rejected)");
                    if (plugin != null) {
                        plugin.notifyStatus("failed");
                    }
                }
            };

            // Returns at once; the connected, disconnected or failed status arrives later through
            // the callback.
            cm.requestNetwork(request, networkCallback);
        } catch (Exception e) {
            Log.e(TAG, "Connection request error: " + e.getMessage());
            if (plugin != null) {
                plugin.notifyStatus("failed");
            }
        }
    }

    /**
     * Reverses connectToAccessPoint and then stopListening closes the socket, which also ends any
     * listener loop; safe to call when nothing was requested.
     */
    public static void disconnect(Context context) {
        Log.i(TAG, "Disconnecting and cleaning up...");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkCallback != null) {
            try {
                cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {}
            networkCallback = null;
        }
        cm.bindProcessToNetwork(null);
        activeNetwork = null;
        currentSsid = "Not Connected";
        stopListening();
    }

    /**
     * Prefers the network bound by connectToAccessPoint and falls back to the system's active
     * network; errors and missing networks come back as descriptive strings rather than
     * exceptions.
     */
    public static String getLocalIP(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            Network networkToInspect = activeNetwork;
            if (networkToInspect == null) {
                networkToInspect = cm.getActiveNetwork();
            }
            
            if (networkToInspect == null) {
                return "No Active Network";
            }
            LinkProperties lp = cm.getLinkProperties(networkToInspect);
            if (lp != null) {
                for (LinkAddress addr : lp.getLinkAddresses()) {
                    InetAddress inet = addr.getAddress();
                    // Returns the first non-loopback IPv4 address in link order; IPv6 addresses
                    // are skipped, so an IPv6-only link yields "Not Connected".
                    if (!inet.isLoopbackAddress() && inet instanceof Inet4Address) {
                        return inet.getHostAddress();
                    }
                }
            }
            return "Not Connected";
        } catch (Exception e) {
            return "Error: " + e.getMessage();
        }
    }

    public static String getSSID() {
        return currentSsid;
    }

    /**
     * Example: when globalSeq is -1, seq is 255 and globalSeq becomes 0, which is reset to 1, so
     * this overload never sends sequence 0.
     */
    public static boolean sendCommand(Context context, int cmd, int value) {
        int seq = globalSeq++ & 0xFF;
        if (globalSeq == 0) globalSeq = 1;
        return sendCommand(context, cmd, value, seq);
    }

    /**
     * Makes at most two attempts. A closed socket or ENETUNREACH forces a fresh socket before the
     * retry, and any other socket error fails at once. True means the datagram was handed to the
     * socket, not that it arrived. The class lock is held throughout, so a reinit on another thread
     * cannot close the socket between its check and the send.
     */
    public static synchronized boolean sendCommand(Context context, int cmd, int value, int seq) {
        Log.e(TAG, "SEND CMD: " + cmd + " (seq " + seq + ")");
        for (int attempt = 1; attempt <= 2; ++attempt) {
            try {
                initSocket(context, false);
                if (socket != null && !socket.isClosed()) {
                    byte[] packet = new byte[PACKET_SIZE];
                    // Only the low 16 bits of value are sent, high byte first: value 300 gives
                    // valueHigh 1 and valueLow 44.
                    int valueHigh = (value >> 8) & 0xFF;
                    int valueLow = value & 0xFF;
                    packet[0] = 58;
                    packet[1] = (byte)cmd;
                    packet[2] = (byte)seq;
                    packet[3] = 0;
                    packet[5] = (byte)valueHigh;
                    packet[6] = (byte)valueLow;
                    packet[7] = 13;
                    // The checksum is the byte sum of every field except itself and the trailing
                    // 13; for cmd 1, seq 5, value 300 it is (58+1+5+0+1+44) & 0xFF = 109, giving
                    // [58,1,5,0,109,1,44,13].
                    packet[4] = (byte)((58 + (cmd & 0xFF) + (seq & 0xFF) + 0 + valueHigh + valueLow) & 0xFF);
                    
                    DatagramPacket dp = new DatagramPacket(packet, PACKET_SIZE, MASTER_ADDR, PORT);
                    socket.send(dp);
                    Log.e(TAG, "SENT OK: " + Arrays.toString(packet));
                    return true;
                }
                Log.e(TAG, "Socket FAIL on attempt " + attempt);
                // A missing socket gets one forced rebuild and a second attempt; on the second
                // failure the method gives up.
                if (attempt == 1) initSocket(context, true); else return false;
            } catch (SocketException e) {
                Log.e(TAG, "SOCKET ERR (att " + attempt + "): " + e.getMessage());
                // The unreachable-network case is recognised only by the message text; the 300 ms
                // pause gives routes time before the socket is rebuilt for the retry.
                if (e.getMessage() != null && e.getMessage().contains("ENETUNREACH")) {
                    try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                    initSocket(context, true);
                } else return false;
            } catch (Throwable t) {
                Log.e(TAG, "FATAL ERR: " + t.getMessage());
                t.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Command 0 with value 0, so the frame is [58,0,seq,0,(58+seq)&0xFF,0,0,13].
     */
    public static boolean sendHello(Context context) {
        Log.i(TAG, "Sending HELLO (8-byte probe)...");
        return sendCommand(context, CMD_HELLO, 0);
    }

    private static final int CMD_HELLO = 0;

    /**
     * Returns immediately; the loop runs on its own thread until stopListening clears the flag.
     */
    public static void startListening(final Context context, final UdpNativePlugin plugin) {
        new Thread(() -> {
            synchronized(UdpNative.class) {
                if (listening) {
                    Log.e(TAG, "Listener already active, skipping start");
                    return;
                }
                listening = true;
                Log.e(TAG, "UDP Listener Thread STARTING");
            }
            byte[] buffer = new byte[PACKET_SIZE];
            DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
            // Holds bytes across datagrams, so a frame split over two datagrams, or several frames
            // sent back to back, can still be assembled.
            List<Byte> streamBuffer = new ArrayList<>();

            while (listening) {
                try {
                    // Checked under the class lock, as stopListening runs, so a stop cannot be
                    // followed by a new socket and lock from this thread.
                    synchronized (UdpNative.class) {
                        if (!listening) break;
                        initSocket(context, false);
                    }
                    // When socket creation failed, wait half a second before retrying so the loop
                    // does not spin.
                    if (socket == null || socket.isClosed()) {
                        Thread.sleep(500);
                        continue;
                    }

                    // A 2-second timeout throws SocketTimeoutException, which is not a
                    // SocketException, so it lands in the generic catch, which logs it and sleeps
                    // 500 ms before the loop rechecks the flag.
                    socket.receive(dp);
                    int len = dp.getLength();
                    if (len <= 0) continue;

                    for (int i = 0; i < len; i++) {
                        streamBuffer.add(dp.getData()[i]);
                    }

                    // Resynchronises by dropping leading bytes until a 0x3a start byte begins 8
                    // bytes that pass the checksum and end in 13; fewer than 8 buffered bytes wait
                    // for the next datagram.
                    while (streamBuffer.size() >= PACKET_SIZE) {
                        if (streamBuffer.get(0) != (byte) 0x3a) { // ':'
                            streamBuffer.remove(0);
                            continue;
                        }

                        byte[] frame = new byte[PACKET_SIZE];
                        for (int i = 0; i < PACKET_SIZE; i++) {
                            frame[i] = streamBuffer.get(i);
                        }

                        // Same rule as sendCommand: the byte sum of fields 0, 1, 2, 3, 5 and 6,
                        // modulo 256.
                        int calculatedChecksum = ((frame[0] & 0xFF) + (frame[1] & 0xFF) + (frame[2] & 0xFF) + (frame[3] & 0xFF) + (frame[5] & 0xFF) + (frame[6] & 0xFF)) & 0xFF;
                        
                        if (calculatedChecksum == (frame[4] & 0xFF) && (frame[7] & 0xFF) == 13) {
                            Log.e(TAG, "FRAME OK: " + Arrays.toString(frame));
                            JSONArray jsonArray = new JSONArray();
                            // Masking sends each byte to the plugin as 0 to 255 instead of a
                            // signed value.
                            for (int byteValue : frame) {
                                jsonArray.put(byteValue & 0xFF);
                            }
                            
                            if (plugin != null) {
                                plugin.notifyData(jsonArray);
                            }
                            
                            // A valid frame consumes exactly 8 bytes; anything after it stays
                            // buffered for the next pass.
                            for (int i = 0; i < PACKET_SIZE; i++) {
                                streamBuffer.remove(0);
                            }
                        } else {
                            Log.d(TAG, "Invalid frame/CRC, skipping byte");
                            // Dropping a single byte, rather than the whole frame, lets a 0x3a
                            // inside a corrupt frame be tried as the next start.
                            streamBuffer.remove(0);
                        }
                    }
                } catch (SocketException e) {
                    if (listening) {
                        Log.d(TAG, "Socket closed or reset");
                    }
                } catch (Exception e) {
                    if (listening) {
                        Log.e(TAG, "Listener Error: " + e.getMessage());
                        try { Thread.sleep(500); } catch (Exception ignored) {}
                    }
                }
            }
            Log.e(TAG, "UDP Listener Thread STOPPED");
        }).start();
    }

    /**
     * Shares the class lock with the listener's flag check and with initSocket, so after it
     * returns the listener cannot recreate the socket or lock; closing the socket wakes a blocked
     * receive.
     */
    public static synchronized void stopListening() {
        listening = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
            multicastLock = null;
            Log.d(TAG, "Multicast Lock released");
        }
        Log.i(TAG, "UDP Listener stopped");
    }
}
