package com.pelribex.printer;

public final class PropertyManager {
	/**
	 * Get print speed from memory switch data value.
	 * @param bytes
	 *          - Memory switch data value.
	 * @return int
	 *          - Print speed value (0, 1 or 2)
	 * 
	 **/
	public static int getSpeed(byte[] bytes) {
		int speed = 2;
		// Input is eight ASCII '0'/'1' characters. Any other length gives the default speed 2.
		if (bytes == null || bytes.length != 8) return speed;

		// Characters 6 and 7 select speed: "00" is 2, "01" is 1, "10" is 0. "11" keeps 2.
		if ((bytes[6] == '0') && (bytes[7] == '0')) {
			speed = 2;
		} else if ((bytes[6] == '0') && (bytes[7] == '1')) {
			speed = 1;
		} else if ((bytes[6] == '1') && (bytes[7] == '0')) {
			speed = 0;
		}

		return speed;
	}
	
	/**
	 * Get print density from memory switch data value.
	 * @param bytes
	 *          - Memory switch data value.
	 * @return int
	 *          - Print density value (0, 1 or 2)
	 * 
	 **/
	public static int getDensity(byte[] bytes) {
		int density = 1;
		if (bytes == null || bytes.length != 8) return density;

		// Characters 1 and 2 select density: "00" is 0, "01" is 1, "10" is 2. Other values keep 1.
		if ((bytes[1] == '0') && (bytes[2] == '0')) {
			density = 0;
		} else if ((bytes[1] == '0') && (bytes[2] == '1')) {
			density = 1;
		} else if ((bytes[1] == '1') && (bytes[2] == '0')) {
			density = 2;
		}
		
		return density;
	}

	/**
	 * Create data for setting memory switch data using speed and density.
	 * @param _switch
	 *          - Memory switch number value.
	 * @param speed
	 *          - Print speed value.
	 * @param density
	 *          - Print density value.
	 * @return byte[]
	 *          - Memory switch settings byte array.
	 * 
	 **/
	public static byte[] getMemorySwitch(int _switch, int speed, int density) {
		// The first byte holds the switch number and the other eight mirror the characters read by
		// getSpeed and getDensity, shifted by one. Only switch 1 is filled in; any other number
		// returns a zero first byte and all '0'.
		byte[] cmd = {0, '0', '0', '0', '0', '0', '0', '0', '0'};

		switch (_switch) {
		case 1:
			cmd[0] = (byte)_switch;
			
			switch (speed) {
			case 0:
				cmd[7] = '1';
				break;
			case 1:
				// Index 8 of the result maps to index 7 of the eight-character form, so speed 1
				// round-trips through getSpeed as "01".
				cmd[8] = '1';
				break;
			}
			
			switch (density) {
			case 1:
				cmd[3] = '1';
				break;
			case 2:
				cmd[2] = '1';
				break;
			}
			
			break;
		}
		
		return cmd;
	}
}
