package com.pelribex.hardware.serial;

/**
 * The parity of a character.
 */
public enum SerialPortParity {
	None, Odd, Even, Mark, Space
}
