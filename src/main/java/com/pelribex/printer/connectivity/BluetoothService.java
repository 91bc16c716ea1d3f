package com.pelribex.printer.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;


import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth (RFCOMM) connections with
 * printers. It has a thread for connecting with a device, and a thread for performing data
 * transmissions when connected.
 */
public final class BluetoothService extends ConnectivityService {
    private final static String TAG = BluetoothService.class.getSimpleName();
    private final static UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9B34fb");

    /**
     * The address prefixes of the printers' Bluetooth modules.
     */
    static final String[] MAC_ADDRESS_PREFIXES = { "00:19:01", "74:F0:7D" };

    private class ConnectThread extends ConnectivityService.ConnectThread {
        private final BluetoothDevice mmDevice;
        private final boolean mmSecure;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mmDevice = device;
            mmSecure = secure;
        }

        @Override
        public void run() {
            setName("BluetoothService.ConnectThread");

            try {
                mmSocket = mmSecure
                        ? mmDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
                        : mmDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "Unable to connect " + mmDevice.getAddress(), e);
                connectionFailed();
                return;
            }

            // Cleared under the service lock so runConnectedThread does not close the socket
            // just handed over.
            synchronized (BluetoothService.this) {
                mConnectThread = null;
            }

            connectionSucceeded();
            runConnectedThread(mmSocket);
        }

        @Override
        void cancel(boolean quiet) {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    private class ConnectedThread extends StreamConnectedThread {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket) {
            super(socket);
            mmSocket = socket;
        }

        @Override
        InputStream getInputStream() throws IOException {
            return mmSocket.getInputStream();
        }

        @Override
        void write(byte[] data) {
            boolean bResult = true;
            try {
                OutputStream out = mmSocket.getOutputStream();
                out.write(data);
                out.flush();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
                bResult = false;
            }

            // Message 17: write done, 18: write error
            Message msg = mHandler.obtainMessage(bResult ? 17 : 18, -1, bResult ? data.length : 0, data);
            Bundle bundle = new Bundle();
            bundle.putString("PRINTER.DEVICE.NAME", getDeviceName());
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }

    BluetoothService(Handler handler) {
        super(handler);
    }

    /**
     * Start the ConnectThread; secure selects an authenticated RFCOMM socket.
     */
    synchronized void connect(BluetoothDevice device, boolean secure) {
        // Cancel any thread attempting or running a connection
        abort();

        setDeviceName(device.getAddress());
        // State: connecting
        setState(1);
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
    }

    synchronized void runConnectedThread(BluetoothSocket socket) {
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // State: connected
        setState(2);
    }
}
