package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a network receipt printer on 127.0.0.1: a TCP server on port 9100 whose received
 * bytes go to an EscPosPrinter (its paper), with the printer's replies sent back, and a UDP
 * listener on port 9100 that answers NetworkBroadcastThread's model query ('_', model, NUL).
 * The library broadcasts to it when the system property "pelribex.network.broadcast" is
 * 127.0.0.1, which start() sets.
 */
public class NetworkPrinter implements AutoCloseable {
    public static final int PORT = 9100;
    public final EscPosPrinter printer = new EscPosPrinter("PELRIBEX", "PELRIBEX A8", null);
    private final ServerSocket server;
    private final DatagramSocket discovery;

    private NetworkPrinter() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(PORT, 5, local);
        discovery = new DatagramSocket(PORT, local);
        new Thread(this::serve, "NetworkPrinter.tcp").start();
        new Thread(this::answer, "NetworkPrinter.udp").start();
    }

    public static NetworkPrinter start() throws IOException {
        System.setProperty("pelribex.network.broadcast", "127.0.0.1");
        return new NetworkPrinter();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                new Thread(() -> talk(client), "NetworkPrinter.client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void talk(Socket client) {
        try (Socket socket = client; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                printer.receive(buffer, 0, n);
                byte[] reply;
                while ((reply = printer.nextReply(0)) != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the library closed the connection
        }
    }

    private void answer() {
        byte[] buffer = new byte[256];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                discovery.receive(query);
                if (query.getLength() == 3 && buffer[0] == 0x1D && buffer[1] == 'I' && buffer[2] == 0x43) {
                    byte[] model = ("_" + printer.model + "\0").getBytes();
                    discovery.send(new DatagramPacket(model, model.length, query.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        discovery.close();
    }
}
