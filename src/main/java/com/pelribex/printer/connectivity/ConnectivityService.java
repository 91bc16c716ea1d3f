package com.pelribex.printer.connectivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelribex.util.StrUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is the base for the transport services, with mState guarded by this object's lock. State
 * changes, connection outcomes and closes are posted to mHandler, each with the device name under
 * "PRINTER.DEVICE.NAME".
 */
public abstract class ConnectivityService {
	private static final String TAG = ConnectivityService.class.getSimpleName();
	private static final boolean DEBUG = false;
	protected final Handler mHandler;
	protected String mDeviceName;
	protected int mState = 0;
	
	protected ConnectThread mConnectThread;
	protected ConnectedThread mConnectedThread;
	
	/**
	 * mDeviceName is "Unknown" until a subclass calls setDeviceName, so messages sent earlier
	 * carry that value.
	 */
	ConnectivityService(Handler handler) {
		mHandler = handler;
		mDeviceName = "Unknown";
	}

	protected void setDeviceName(String deviceName) {
		mDeviceName = deviceName;
	}
	
	protected String getDeviceName() {
		return mDeviceName;
	}
	
	/**
	 * Set the current state of the connectivity
	 * 
	 * @param state
	 *            - An integer defining the current connection state
	 */
	protected synchronized void setState(int state) {
		// Repeating the current state sends nothing, so the handler sees one message per real
		// change, with what 1 and arg2 set to the new state.
		if (mState == state) {
			return;
		}
		mState = state;

		// Give the new state to the Handler so the printer application can update its view
		stateHasChanged();
	}

	/**
	 * Return the current connection state.
	 */
	public synchronized int getState() {
		return mState;
	}
	
	/**
	 * Kick the cancel routine of the connect thread
	 */
	protected synchronized void abort() {
		// abort passes quiet=false, while stop passes quiet=true, and each thread's cancel decides
		// what the flag means. abort does not change mState.
		if (mConnectThread != null) {
			mConnectThread.cancel(false);
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel(false);
			mConnectedThread = null;
		}
	}

	/**
	 * Stop all threads
	 */
	public synchronized void stop() {
		Log.d(TAG, "stop");
		if (mConnectThread != null) {
			mConnectThread.cancel(true);
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel(true);
			mConnectedThread = null;
		}
	}

	/**
	 * A state has been changed. Transmit this event back to the connection application.
	 */
	protected void stateHasChanged() {
		// Give the new state to the Handler so the printer application can update its view
		// Set the connection state message to deliver to the handler
		Message msg = mHandler.obtainMessage(1, -1,
				mState, null);
		// Bundle the device name in the message
		Bundle bundle = new Bundle();
		bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
		msg.setData(bundle);
		// Send the message to the handler
		mHandler.sendMessage(msg);
	}

	/**
	 * A connection has been succeeded. Transmit this event back to the connection application.
	 */
	protected void connectionSucceeded() {
		// Send a message to the handler so the printer application can update its view
		// Set the connection state message to deliver to the handler
		Message msg = mHandler.obtainMessage(2, -1,
				-1, null);
		// Bundle the device name in the message
		Bundle bundle = new Bundle();
		bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
		msg.setData(bundle);
		// Send the message to the handler
		mHandler.sendMessage(msg);
	}

	/**
	 * A connection has been failed. Transmit this event back to the connection application.
	 */
	protected void connectionFailed() {
		// Send a message to the handler so the printer application can update its view
		// Set the connection state message to deliver to the handler
		Message msg = mHandler.obtainMessage(3, -1, -1, null);
		// Bundle the device name in the message
		Bundle bundle = new Bundle();
		// Failed and lost both notify before calling abort, which leaves mState as it is.
		// connectionClosed notifies without aborting.
		bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
		msg.setData(bundle);
		// Send the message to the handler
		mHandler.sendMessage(msg);

		// Cancel the connection threads
		abort();
	}

	/**
	 * A connection has been lost. Transmit this event back to the connection application.
	 */
	protected void connectionLost() {
		// Send a message to the handler so the printer application can update its view
		// Set the connection state message to deliver to the handler
		Message msg = mHandler.obtainMessage(4, -1, -1, null);
		// Bundle the device name in the message
		Bundle bundle = new Bundle();
		bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
		msg.setData(bundle);
		// Send the message to the handler
		mHandler.sendMessage(msg);

		// Cancel the connection threads
		abort();
	}
	
	/**
	 * A connection has been closed. Transmit this event back to the connection application.
	 */
	protected void connectionClosed() {
		// Send a message to the handler so the printer application can update its view
		// Set the connection state message to deliver to the handler
		Message msg = mHandler.obtainMessage(5, -1, -1, null);
		// Bundle the device name in the message
		Bundle bundle = new Bundle();
		bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
		msg.setData(bundle);
		// Send the message to the handler
		mHandler.sendMessage(msg);
	}

	/**
	 * Write to the ConnectedThread while synchronized on this service
	 * 
	 * @param byteOut
	 *            - The bytes to write
	 * @see ConnectedThread#write(byte[])
	 */
	public void write(byte[] byteOut) {
		// Holding the lock across the write keeps stop or abort from clearing mConnectedThread
		// mid-call, so mConnectedThread must be non-null whenever mState is 2. Data written in any
		// other state is dropped silently.
		synchronized (this) {
			// 2 == connected state
			if (mState != 2) {
				return;
			}
			mConnectedThread.write(byteOut);
		}
	}
	
	abstract class ConnectThread extends Thread {
		abstract void cancel(boolean quiet);
	}

	abstract class ConnectedThread extends Thread {
		abstract void write(byte[] prnData);
		abstract void cancel(boolean quiet);
	}

	/**
	 * A connection over a stream socket (TCP or RFCOMM). It reads the printer's replies, each as
	 * message 16, until the stream ends, and reports the loss unless cancel ended it.
	 */
	abstract class StreamConnectedThread extends ConnectedThread {
		private final Closeable mmSocket;
		private volatile boolean mmShutdown = false;

		StreamConnectedThread(Closeable socket) {
			mmSocket = socket;
		}

		abstract InputStream getInputStream() throws IOException;

		@Override
		public void run() {
			byte[] byteBuffer = new byte[2048];

			try {
				InputStream in = getInputStream();
				int nReceivedBytes;
				while ((nReceivedBytes = in.read(byteBuffer)) > 0) {
					// Message 16: data read
					Message msg = mHandler.obtainMessage(16, -1, nReceivedBytes,
							StrUtil.copyOfRange(byteBuffer, 0, nReceivedBytes));
					Bundle bundle = new Bundle();
					bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
			} catch (IOException e) {
				Log.d(TAG, "read ended: " + e.getMessage());
			}

			if (!mmShutdown) {
				Log.e(TAG, "connection lost");
				connectionLost();
			}
		}

		@Override
		void cancel(boolean quiet) {
			mmShutdown = true;
			try {
				mmSocket.close();
			} catch (IOException ignore) {
			}

			connectionClosed();
			// Make sure a new connection can be established (state: none)
			setState(0);
		}
	}
}
