package standin;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for a serial receipt printer: Debian's socat makes a pair of pseudo-terminals; the
 * library opens one (port), named to SerialPort.listPortDescriptors by the system property
 * "pelribex.serial.ports", which start() sets. This class holds the other end through jSerialComm
 * and plays the printer there: what arrives goes to an EscPosPrinter (its paper), and its replies
 * go back.
 */
public class SerialPrinter implements AutoCloseable {
    public final EscPosPrinter printer = new EscPosPrinter("PELRIBEX", "PELRIBEX A7", null);
    public final String port;
    private final Process socat;
    private final SerialPort printerSide;
    private volatile boolean running = true;

    private SerialPrinter() throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("serial-printer").toFile();
        String link = new File(dir, "ttyPRINTER").getPath();
        String printerSidePath = new File(dir, "printer-side").getPath();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "pty,raw,echo=0,link=" + printerSidePath)
                .inheritIO().start();
        for (int i = 0; i < 100 && !(new File(link).exists() && new File(printerSidePath).exists()); i++) {
            Thread.sleep(50);
        }
        // the library lists the port by the pseudo-terminal the link points to
        port = new File(link).getCanonicalPath();
        printerSide = SerialPort.getCommPort(printerSidePath);
        if (!printerSide.openPort()) {
            throw new IOException("cannot open " + printerSidePath);
        }
        printerSide.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        new Thread(this::play, "SerialPrinter").start();
    }

    public static SerialPrinter start() throws IOException, InterruptedException {
        SerialPrinter serial = new SerialPrinter();
        System.setProperty("pelribex.serial.ports", serial.port);
        return serial;
    }

    private void play() {
        byte[] buffer = new byte[4096];
        while (running) {
            int n = printerSide.readBytes(buffer, buffer.length);
            if (n > 0) {
                printer.receive(buffer, 0, n);
                byte[] reply;
                while ((reply = printer.nextReply(0)) != null) {
                    printerSide.writeBytes(reply, reply.length);
                }
            }
        }
    }

    @Override
    public void close() {
        running = false;
        printerSide.closePort();
        socat.destroy();
        System.clearProperty("pelribex.serial.ports");
    }
}
