package com.pelribex.hardware.serial;

import java.io.IOException;

/**
 * A serial port could not be opened, read or written.
 */
public class SerialPortIOException extends IOException {
	public SerialPortIOException(String message) {
		super(message);
	}
}
