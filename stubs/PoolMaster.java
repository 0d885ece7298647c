// Stand-in for the pool controller's master unit (a device, not rebuilt here): it answers each
// valid 8-byte frame with one that repeats its cmd, seq and value. Run: java stubs/PoolMaster.java <address>
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class PoolMaster {
    public static void main(String[] args) throws Exception {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(args[0], 4210));
        System.out.println("master: listening on " + args[0] + ":4210");
        byte[] in = new byte[8];
        while (true) {
            DatagramPacket packet = new DatagramPacket(in, 8);
            socket.receive(packet);
            if (packet.getLength() != 8 || in[0] != 58 || in[7] != 13 || in[4] != checksum(in)) continue;
            System.out.println("master: got " + Arrays.toString(in) + " from " + packet.getSocketAddress());
            byte[] out = {58, in[1], in[2], 0, 0, in[5], in[6], 13};
            out[4] = checksum(out);
            socket.send(new DatagramPacket(out, 8, packet.getSocketAddress()));
        }
    }

    /** The low byte of the sum of bytes 0, 1, 2, 3, 5 and 6, as UdpNative computes it. */
    private static byte checksum(byte[] f) {
        return (byte) ((f[0] & 0xFF) + (f[1] & 0xFF) + (f[2] & 0xFF) + (f[3] & 0xFF) + (f[5] & 0xFF) + (f[6] & 0xFF));
    }
}
