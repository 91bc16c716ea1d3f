package com.pelribex.hardware.serial;

/**
 * Read and write timeouts of a port, in milliseconds.
 */
public class SerialPortTimeout {
	public int read_timeout_constant;
	public int write_timeout_constant;

	/**
	 * The same timeout for reads and writes.
	 */
	public static SerialPortTimeout simpleTimeout(int timeout) {
		SerialPortTimeout timeouts = new SerialPortTimeout();
		timeouts.read_timeout_constant = timeout;
		timeouts.write_timeout_constant = timeout;
		return timeouts;
	}
}
