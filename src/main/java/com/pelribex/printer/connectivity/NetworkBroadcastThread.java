/*
 * Discovers printers on the local network with a single UDP broadcast, then collects answers until
 * a deadline set at start by the timeout in milliseconds. Run on its own thread, it first checks
 * for an active connection, sends the query once, and loops on receive with the socket timeout cut
 * to the time left. Each well-formed answer is stored in a map keyed by the sender's IP and posted
 * to the handler. A caller waits with waitForCompleted and then reads getNetworkPrinterDevices;
 * the join makes the thread's writes to the map visible.
 */
package com.pelribex.printer.connectivity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelribex.printer.NetworkPrinterDevice;
import com.pelribex.printer.PrinterDevice;
import com.pelribex.printer.command.Builder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;

/**
 * Finds network printers: it broadcasts the printer model query (GS I 0x43) over UDP on port
 * 9100 and takes every answer ('_', model name, NUL) that arrives before the timeout as a printer
 * at the sender's address. Each one is announced with message 64 on the handler. The address it
 * broadcasts to is the system property "pelribex.network.broadcast", 255.255.255.255 by default.
 */
public class NetworkBroadcastThread extends Thread {
    private static final String TAG = NetworkBroadcastThread.class.getSimpleName();
    private static final int PORT = 9100;

    private final Context mContext;
    private final Handler mHandler;
    private final int mTimeout;
    /**
     * A later answer from the same IP replaces the stored device, but each answer still posts its
     * own message.
     */
    private final HashMap<String, NetworkPrinterDevice> mDevices = new HashMap<String, NetworkPrinterDevice>();

    public NetworkBroadcastThread(Context context, Handler handler, int timeout) {
        mContext = context;
        mHandler = handler;
        mTimeout = timeout;
    }

    @Override
    public void run() {
        setName("NetworkBroadcastThread");

        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network the thread ends before any socket is opened, leaving the map
        // empty and posting nothing.
        if (!new NetworkStatus(manager.getActiveNetworkInfo()).isConnected()) {
            Log.w(TAG, "No network connection");
            return;
        }

        String address = System.getProperty("pelribex.network.broadcast", "255.255.255.255");
        // One deadline bounds the whole discovery, not each reply.
        long deadline = System.currentTimeMillis() + mTimeout;

        try (DatagramSocket socket = new DatagramSocket()) {
            // Needed before sending to a broadcast address.
            socket.setBroadcast(true);
            byte[] query = Builder.CMD_PRINTER_ID_PRINTER_MODEL;
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(address), PORT));

            // Reused for every receive; a longer datagram is cut to 256 bytes.
            byte[] buffer = new byte[256];
            long remain;
            while (!isInterrupted() && (remain = deadline - System.currentTimeMillis()) > 0) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                // The loop condition keeps remain above zero, so this never sets the infinite
                // timeout 0. Example: timeout 3000 with a reply at 1200 ms leaves about 1800 ms
                // for the next receive.
                socket.setSoTimeout((int) remain);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // A timeout means the remaining time is spent, so discovery ends rather than
                    // retrying.
                    break;
                }

                int length = answer.getLength();
                // Example: the 4-byte answer "_A7" plus NUL passes, and the next line takes 2
                // bytes from index 1, giving "A7"; a 2-byte answer gives an empty name.
                if (length < 2 || buffer[0] != '_' || buffer[length - 1] != 0x00) {
                    continue;
                }

                String ipAddress = answer.getAddress().getHostAddress();
                String modelName = new String(buffer, 1, length - 2);
                NetworkPrinterDevice device = new NetworkPrinterDevice(ipAddress, modelName);
                mDevices.put(ipAddress, device);

                PrinterDevice printer = new PrinterDevice(2, ipAddress, "PELRIBEX", "Unknown",
                        modelName, modelName, device);
                Message msg = mHandler.obtainMessage(64, -1,
                        ConnectivityConstants.ConnectivityType.CONN_TYPE_NETWORK.ordinal(), printer);
                mHandler.sendMessage(msg);
            }
        } catch (IOException e) {
            // An unresolvable broadcast property or a failed send or receive ends discovery;
            // devices already found stay in the map.
            Log.e(TAG, "Broadcast failed", e);
        }
    }

    /**
     * Returns the live map the thread writes to, so read it only after waitForCompleted.
     */
    public HashMap<String, NetworkPrinterDevice> getNetworkPrinterDevices() {
        return mDevices;
    }

    /**
     * Blocks until the discovery has ended.
     */
    public void waitForCompleted() {
        try {
            join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the discovery thread may still be running when this
            // returns.
            Thread.currentThread().interrupt();
        }
    }
}
