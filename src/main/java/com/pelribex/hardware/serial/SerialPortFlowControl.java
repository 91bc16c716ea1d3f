package com.pelribex.hardware.serial;

/**
 * The flow control of a port.
 */
public enum SerialPortFlowControl {
	None, Software, Hardware
}
