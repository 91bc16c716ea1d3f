package com.pelribex.hardware.serial;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * An open serial port, carried by jSerialComm. listPortDescriptors lists the ports jSerialComm
 * finds, then those named in the system property "pelribex.serial.ports" (paths separated by
 * commas), which reach ports that it does not list, such as pseudo-terminals.
 */
public class SerialPort {
	private final com.fazecast.jSerialComm.SerialPort mPort;
	private SerialPortTimeout mTimeout;

	private SerialPort(com.fazecast.jSerialComm.SerialPort port, SerialPortTimeout timeout) {
		mPort = port;
		mTimeout = timeout;
	}

	/**
	 * One descriptor a port: port name, window name, description and hardware id, tab-separated.
	 */
	public static String[] listPortDescriptors() {
		ArrayList<com.fazecast.jSerialComm.SerialPort> ports = new ArrayList<com.fazecast.jSerialComm.SerialPort>();
		for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
			ports.add(port);
		}
		for (String path : System.getProperty("pelribex.serial.ports", "").split(",")) {
			if (path.length() > 0) {
				ports.add(com.fazecast.jSerialComm.SerialPort.getCommPort(path));
			}
		}

		String[] descriptors = new String[ports.size()];
		for (int i = 0; i < descriptors.length; i++) {
			com.fazecast.jSerialComm.SerialPort port = ports.get(i);
			descriptors[i] = port.getSystemPortPath() + "\t" + port.getSystemPortName() + "\t"
					+ port.getPortDescription() + "\t" + port.getPortLocation();
		}
		return descriptors;
	}

	/**
	 * Opens a device's port with the device's settings.
	 */
	public static class Builder {
		private final SerialPortDevice mDevice;

		public Builder(SerialPortDevice device) {
			mDevice = device;
		}

		public SerialPort create() throws SerialPortIOException {
			SerialPortConfig config = mDevice.mConfig;
			com.fazecast.jSerialComm.SerialPort port;
			try {
				port = com.fazecast.jSerialComm.SerialPort.getCommPort(mDevice.getDeviceName());
			} catch (RuntimeException e) {
				throw new SerialPortIOException("No port " + mDevice.getDeviceName());
			}

			int flowControl = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
			if (config.mFlowControl == SerialPortFlowControl.Software) {
				flowControl = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED
						| com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
			} else if (config.mFlowControl == SerialPortFlowControl.Hardware) {
				flowControl = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED
						| com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
			}
			// jSerialComm numbers stop bits 1, 2, 3 for one, one and a half, two; parity as the enum's order
			int stopBits = (config.mStopBits == SerialPortStopBits.One) ? 1
					: (config.mStopBits == SerialPortStopBits.OnePointFive) ? 2 : 3;
			port.setComPortParameters(config.mBaudRate, config.mDataBits.ordinal() + 5, stopBits,
					config.mParity.ordinal());
			port.setFlowControl(flowControl);

			if (!port.openPort()) {
				throw new SerialPortIOException("Unable to open " + mDevice.getDeviceName());
			}
			SerialPort serialPort = new SerialPort(port, config.mTimeout);
			serialPort.setTimeout(config.mTimeout);
			return serialPort;
		}
	}

	public boolean isValid() {
		return mPort != null;
	}

	public boolean isOpen() {
		return mPort.isOpen();
	}

	public void close() throws IOException {
		if (!mPort.closePort()) {
			throw new SerialPortIOException("Unable to close " + mPort.getSystemPortPath());
		}
	}

	/**
	 * The count of bytes waiting to be read, or -1 when the port fails.
	 */
	public int available() throws SerialPortIOException {
		return mPort.bytesAvailable();
	}

	/**
	 * Reads up to length bytes into the buffer at its position, and moves the position past them.
	 */
	public int read(ByteBuffer buffer, int length) throws SerialPortIOException {
		int nRead = read(buffer.array(), buffer.arrayOffset() + buffer.position(), length);
		buffer.position(buffer.position() + nRead);
		return nRead;
	}

	public int read(byte[] buffer, int offset, int length) throws SerialPortIOException {
		int nRead = mPort.readBytes(buffer, length, offset);
		if (nRead < 0) {
			throw new SerialPortIOException("Read failed on " + mPort.getSystemPortPath());
		}
		return nRead;
	}

	public int write(byte[] buffer, int length) throws SerialPortIOException {
		int nWritten = mPort.writeBytes(buffer, length);
		if (nWritten < 0) {
			throw new SerialPortIOException("Write failed on " + mPort.getSystemPortPath());
		}
		return nWritten;
	}

	public SerialPortTimeout getTimeout() {
		return mTimeout;
	}

	/**
	 * Reads wait until a byte arrives or the read timeout ends; writes until done or the write
	 * timeout ends.
	 */
	public void setTimeout(SerialPortTimeout timeout) {
		mTimeout = timeout;
		mPort.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
				| com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING,
				timeout.read_timeout_constant, timeout.write_timeout_constant);
	}
}
