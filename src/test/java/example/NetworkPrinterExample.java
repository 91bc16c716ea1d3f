package example;

import android.os.Handler;
import android.os.Looper;

import com.pelribex.printer.Printer;
import com.pelribex.printer.PrinterDevice;
import com.pelribex.printer.PrinterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppHost;
import standin.NetworkPrinter;

/**
 * The library's example, a caller's program: find the network printer, connect, print a line, a
 * QR code and a cut. Run under Robolectric with the network printer stand-in on 127.0.0.1:
 * mvn test -Dtest=NetworkPrinterExample
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPrinterExample {
    @Test
    public void printOnNetworkPrinter() throws Exception {
        try (NetworkPrinter standIn = NetworkPrinter.start()) {
            boolean[] connected = { false };
            // The flag is an array so the lambda can set it, and |= keeps it true after later
            // messages.
            Handler handler = new Handler(Looper.getMainLooper(), msg -> connected[0] |= (msg.what == 2));
            // Used here only to run the main looper in real time; no activity is launched.
            AppHost mainLooper = new AppHost();

            PrinterManager manager = new PrinterManager(RuntimeEnvironment.getApplication(), handler, null);
            manager.setNetworkDiscoveryTimeout(1000);
            manager.findPrinters(2);
            // Throws NoSuchElementException if discovery found no device within the timeout.
            PrinterDevice device = manager.getDeviceList().values().iterator().next();
            System.out.println("found " + device.getModel() + " at " + device.getDeviceName());

            Printer printer = manager.connectDevice(device);
            // Handler messages arrive only while the looper runs. This returns false after 5000 ms
            // without failing the test.
            mainLooper.runUntil(() -> connected[0], 5000);
            printer.printText("Hello from the library\n", 1, 0x10, 0);
            printer.printQrCode("https://example.com/receipt/42", 1, 50, 6);
            printer.cutPaper(3);
            mainLooper.runFor(1000);
            printer.disconnect();

            byte[] paper = standIn.printer.paper();
            StringBuilder received = new StringBuilder();
            for (byte b : paper) {
                // Example: 0x1D shows as <1D> and 'H' as H; & 0xFF prints a negative byte as its
                // unsigned value.
                received.append(b >= 0x20 && b < 0x7F ? Character.toString(b) : String.format("<%02X>", b & 0xFF));
            }
            System.out.println("the printer received " + paper.length + " bytes: " + received);
        }
    }
}
