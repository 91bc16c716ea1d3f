/*
 * Encrypts and decrypts byte arrays with Triple DES under the fixed KEY, in ECB mode with PKCS5
 * padding. Both public methods follow the same steps. Each gets a Cipher for TRANSFORMATION,
 * rebuilds the key by turning KEY into hex with bytesToHex and back with hexToBytes, wraps it in a
 * SecretKeySpec, initialises the cipher and runs doFinal on the whole input. Any checked failure
 * along the way is printed and becomes a null return, so callers must check for null.
 */
package com.pelribex.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class Encryptor {
	
	private static final String ALGORITHM = "DESede";              // 암호화 알고리즘
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding"; //DESede는 TripleDES 이다.
	
	// placeholder key bytes (24 bytes)
	private static final byte[] KEY = { 
			0x00, 0x00, 0x00, 0x00, 
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00}; 
	
	/**
	 * Reads hex digits, skipping whitespace; throws RuntimeException on a non-hex character.
	 */
	private static byte[] hexToBytes(String hex) {
		char[] hexChars = hex.toCharArray();
		byte[] bytes = new byte[hexChars.length / 2];
		byte nibble = 0;
		int i;
		for (i = 0; i < hexChars.length; i++) {
			char c = hexChars[i];
			if (!Character.isWhitespace(c)) {
				int nibbleValue = Character.digit(c, 16);
				if (nibbleValue == -1) {
					throw new RuntimeException("invalid digit");
				}
				// Odd character positions finish a byte from the nibble kept at the even position
				// before them: "0A1B" gives nibble 0, then 0x0A, then nibble 1, then 0x1B.
				if ((i & 0x1) != 0) {
					bytes[i / 2] = (byte) (nibble << 4 | nibbleValue);
					nibble = 0;
				} else {
					nibble = (byte) nibbleValue;
				}
			}
		}
		// After the loop i equals hexChars.length, so the copy keeps hexChars.length / 2 bytes.
		byte[] newBytes = new byte[i/2];
		System.arraycopy(bytes, 0, newBytes, 0, newBytes.length);
		return newBytes;
	}
	
    /**
     * Converts bytes to upper-case hex text without separators.
     */
    private static String bytesToHex(byte[] data) {
    	final int size = data.length;
        StringBuilder sb = new StringBuilder(size * 2);
        for (int i= 0; i < size; i++) {
            // %02X gives two upper-case digits, pads with a leading zero and treats a negative
            // byte as unsigned: 10 becomes "0A" and -1 becomes "FF".
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }
    
    public static byte[] encrypt(byte[] input) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        }
        
        SecretKeySpec key = null;
        // The hex round trip yields the same 24 bytes as KEY, so encrypt and decrypt build
        // identical keys.
        String hexKey = bytesToHex(KEY);
        byte[] byteKey;
		try {
			byteKey = hexToBytes(hexKey);
		} catch (RuntimeException e) {
			e.printStackTrace();
        	return null;
		}
        key = new SecretKeySpec(byteKey, ALGORITHM);
        
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
        
        byte[] cipherBytes = null;
        try {
            // PKCS5 padding rounds the output up to a multiple of 8 bytes and adds a whole block
            // when the input is already aligned: 5 bytes give 8, 8 bytes give 16. A failure here
            // leaves cipherBytes null.
            cipherBytes = cipher.doFinal(input);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        
        return cipherBytes;
    }

    public static byte[] decrypt(byte[] input) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        }
        
        SecretKeySpec key = null;
        String hexKey = bytesToHex(KEY);
        byte[] byteKey;
		try {
			byteKey = hexToBytes(hexKey);
		} catch (RuntimeException e) {
			e.printStackTrace();
        	return null;
		}
        key = new SecretKeySpec(byteKey, ALGORITHM);
        
        try {
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
        
        byte[] plainBytes = null;
        try {
            // Input whose length is not a multiple of 8 raises IllegalBlockSizeException, and
            // padding that does not check out raises BadPaddingException, for example when the
            // data was not produced by encrypt. Both leave plainBytes null.
            plainBytes = cipher.doFinal(input);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        
        return plainBytes;
    }
}
