package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a Bluetooth receipt printer under Robolectric: a shadow of BluetoothSocket
 * (registered in robolectric.properties in place of Robolectric's own, whose pipes a caller
 * cannot reach for the sockets the library makes) whose every RFCOMM socket talks to one
 * EscPosPrinter: what is written becomes its paper, and reads return its replies. The adapter
 * and the bonded devices are Robolectric's shadows.
 */
@Implements(BluetoothSocket.class)
public class BluetoothPrinter {
    private static EscPosPrinter printer;
    private volatile boolean open = false;
    /** The printer this socket was connected to: a later bond() makes another one. */
    private EscPosPrinter mine;

    /**
     * Turns Bluetooth on with these bonded devices, given as address and name pairs, and returns
     * the printer that every RFCOMM socket talks to from now on.
     */
    public static EscPosPrinter bond(String... addressesAndNames) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (int i = 0; i < addressesAndNames.length; i += 2) {
            BluetoothDevice device = adapter.getRemoteDevice(addressesAndNames[i]);
            shadowOf(device).setName(addressesAndNames[i + 1]);
            bonded.add(device);
        }
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(bonded);
        printer = new EscPosPrinter("PELRIBEX", "PELRIBEX A6", null);
        return printer;
    }

    @Implementation
    protected void connect() {
        mine = printer;
        open = true;
    }

    @Implementation
    protected boolean isConnected() {
        return open;
    }

    @Implementation
    protected void close() {
        open = false;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                if (!open) {
                    throw new IOException("socket closed");
                }
                mine.receive(data, offset, length);
            }
        };
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int available() {
                return open ? mine.replyLength() : 0;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                while (open) {
                    byte[] reply = mine.nextReply(100);
                    if (reply != null) {
                        int n = Math.min(reply.length, length);
                        System.arraycopy(reply, 0, buffer, offset, n);
                        return n;
                    }
                }
                return -1;
            }
        };
    }
}
