package com.pelribex.printer.connectivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelribex.printer.NetworkPrinterDevice;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * This class does all the work for setting up and managing TCP connections with network
 * printers on port 9100. It has a thread for connecting with a printer, and a thread for
 * reading its replies while connected; writes go through NetworkSocketWriteAsyncTask.
 */
public final class NetworkService extends ConnectivityService implements NetworkSocketWriteEventDelegate {
    private final static String TAG = NetworkService.class.getSimpleName();
    private final static int PORT = 9100;
    private final static int CONNECT_TIMEOUT = 5000;

    private class ConnectThread extends ConnectivityService.ConnectThread {
        private final String mmAddress;
        private final Socket mmSocket = new Socket();

        ConnectThread(String address) {
            mmAddress = address;
        }

        @Override
        public void run() {
            setName("NetworkService.ConnectThread");

            try {
                mmSocket.connect(new InetSocketAddress(mmAddress, PORT), CONNECT_TIMEOUT);
            } catch (IOException e) {
                Log.e(TAG, "Unable to connect " + mmAddress, e);
                connectionFailed();
                return;
            }

            // Cleared under the service lock so runConnectedThread does not close the socket
            // just handed over.
            synchronized (NetworkService.this) {
                mConnectThread = null;
            }

            connectionSucceeded();
            runConnectedThread(mmSocket);
        }

        @Override
        void cancel(boolean quiet) {
            try {
                mmSocket.close();
            } catch (IOException ignore) {
            }
        }
    }

    private class ConnectedThread extends StreamConnectedThread {
        private final Socket mmSocket;

        ConnectedThread(Socket socket) {
            super(socket);
            mmSocket = socket;
        }

        @Override
        InputStream getInputStream() throws IOException {
            return mmSocket.getInputStream();
        }

        @Override
        void write(byte[] data) {
            NetworkSocketWriteAsyncTask task = new NetworkSocketWriteAsyncTask(NetworkService.this);
            try {
                task.setOutStream(mmSocket.getOutputStream());
            } catch (IOException e) {
                Log.e(TAG, "no output stream", e);
            }
            task.setData(data);
            task.execute();
        }
    }

    NetworkService(Handler handler) {
        super(handler);
    }

    /**
     * Start the ConnectThread to connect to the printer's address.
     */
    synchronized void connect(NetworkPrinterDevice device) {
        setDeviceName(device.getDeviceName());
        // State: connecting
        setState(1);
        mConnectThread = new ConnectThread(device.getAddress());
        mConnectThread.start();
    }

    synchronized void runConnectedThread(Socket socket) {
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // State: connected
        setState(2);
    }

    /**
     * Message 17: write done, 18: write error, with the bytes written in arg2.
     */
    @Override
    public void onPostExecute(boolean result, int transferred, byte[] data) {
        Message msg = mHandler.obtainMessage(result ? 17 : 18, -1, transferred, data);
        Bundle bundle = new Bundle();
        bundle.putString("PRINTER.DEVICE.NAME", getDeviceName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
