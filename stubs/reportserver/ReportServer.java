/*
 * Stand-in for the report server, which is outside this code. It listens on loopback, reads one
 * length-prefixed report packet per connection and answers with the packet's uid (8 bytes) and a
 * 2-byte result code that it computes: 0 when the length field matches the packet and the app key
 * is not empty, 1 when the length does not match, 2 when the app key is empty.
 * Start it with: java -cp target/classes reportserver.ReportServer PORT (0 = any free port).
 */
package reportserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReportServer implements AutoCloseable {

    // tlv (1), body length (1), uid (8), pid (4), time (8), service (1), version (1), key length (2)
    private static final int KEY_OFFSET = 26;

    /** What the server read from one packet, and the code it answered. */
    public static final class Report {
        public final int length;
        public final long uid;
        public final int service;
        public final String appKey;
        public final int code;

        Report(int length, byte[] body) {
            ByteBuffer buffer = ByteBuffer.wrap(body);
            this.length = length;
            this.uid = body.length >= 10 ? buffer.getLong(2) : 0;
            int keyLength = body.length >= KEY_OFFSET ? buffer.getShort(KEY_OFFSET - 2) & 0xffff : -1;
            boolean lengthMatches = keyLength >= 0 && KEY_OFFSET + keyLength == body.length;
            this.service = body.length >= KEY_OFFSET ? body[22] & 0xff : -1;
            this.appKey = lengthMatches ? new String(body, KEY_OFFSET, keyLength, StandardCharsets.UTF_8) : "";
            this.code = !lengthMatches ? 1 : appKey.isEmpty() ? 2 : 0;
        }
    }

    public final List<Report> reports = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    public ReportServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "ReportServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                int length = in.readUnsignedShort();
                byte[] body = new byte[Math.max(length - 2, 0)];
                in.readFully(body);
                Report report = new Report(length, body);
                reports.add(report);
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                out.writeLong(report.uid);
                out.writeShort(report.code);
                out.flush();
                // Read what is left, so that the sender's write ends cleanly.
                byte[] rest = new byte[4096];
                while (in.read(rest) != -1) {
                }
            } catch (IOException e) {
                // a broken connection ends only that report
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ReportServer server = new ReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("report server on port " + server.getPort());
        Thread.currentThread().join();
    }
}
