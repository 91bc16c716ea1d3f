package com.pelribex.printer;

import java.io.ByteArrayOutputStream;

/**
 * Builds the ESC/POS commands of 1D barcodes (GS k), QR codes and PDF417 codes (GS ( k). Each
 * returns null when its arguments make no valid command.
 */
public final class BarCodeManager {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    /**
     * Data codewords of QR versions 1 to 40, for error correction levels L, M, Q and H.
     */
    private static final int[][] QR_DATA_CODEWORDS = {
            {19, 16, 13, 9}, {34, 28, 22, 16}, {55, 44, 34, 26}, {80, 64, 48, 36},
            {108, 86, 62, 46}, {136, 108, 76, 60}, {156, 124, 88, 66}, {194, 154, 110, 86},
            {232, 182, 132, 100}, {274, 216, 154, 122}, {324, 254, 180, 140}, {370, 290, 206, 158},
            {428, 334, 244, 180}, {461, 365, 261, 197}, {523, 415, 295, 223}, {589, 453, 325, 253},
            {647, 507, 367, 283}, {721, 563, 397, 313}, {795, 627, 445, 341}, {861, 669, 485, 385},
            {932, 714, 512, 406}, {1006, 782, 568, 442}, {1094, 860, 614, 464}, {1174, 914, 664, 514},
            {1276, 1000, 718, 538}, {1370, 1062, 754, 596}, {1468, 1128, 808, 628}, {1531, 1193, 871, 661},
            {1631, 1267, 911, 701}, {1735, 1373, 985, 745}, {1843, 1455, 1033, 793}, {1955, 1541, 1115, 845},
            {2071, 1631, 1171, 901}, {2191, 1725, 1231, 961}, {2306, 1812, 1286, 986}, {2434, 1914, 1354, 1054},
            {2566, 1992, 1426, 1096}, {2702, 2102, 1502, 1142}, {2812, 2216, 1582, 1222}, {2956, 2334, 1666, 1276}
    };

    private static boolean mOverFlow = false;

    public static boolean QRCodeIsSupported(String model) {
        return true;
    }

    public static boolean PDF417IsSupported(String model) {
        return true;
    }

    /**
     * Whether the data of the last QR code was longer than its version and error correction level
     * hold.
     */
    public static boolean isOverFlow() {
        return mOverFlow;
    }

    /**
     * system 0 to 6 sends the data ended by NUL (GS k m d1...dk NUL); 65 to 73 sends its length
     * first (GS k m n d1...dn). width is 2 to 6, height 1 to 255, charPos (HRI) 0 to 3.
     */
    public static byte[] make1DBarCode(String model, byte[] code, int system, int alignment, int width, int height, int charPos) {
        boolean withLength = (system >= 65 && system <= 73);
        if (!withLength && (system < 0 || system > 6)) {
            return null;
        }
        if (alignment < 0 || alignment > 2 || width < 2 || width > 6 || height < 1 || height > 255
                || charPos < 0 || charPos > 3 || code.length == 0 || code.length > 255) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { ESC, 'a', (byte) alignment,
                GS, 'H', (byte) charPos,
                GS, 'h', (byte) height,
                GS, 'w', (byte) width,
                GS, 'k', (byte) system }, 0, 15);
        if (withLength) {
            out.write(code.length);
        }
        out.write(code, 0, code.length);
        if (!withLength) {
            out.write(0);
        }
        return out.toByteArray();
    }

    /**
     * qrModel is 49 (model 1) or 50 (model 2), size the module size 1 to 16, eccLevel 48 to 51
     * (L, M, Q, H) and version 1 to 40, or 0 to let the printer choose. The code is stored, then
     * printed.
     */
    public static byte[] makeQRCode(String model, byte[] code, int qrModel, int size, int eccLevel, int version) {
        if (qrModel < 49 || qrModel > 50 || size < 1 || size > 16 || eccLevel < 48 || eccLevel > 51
                || version < 0 || version > 40 || code.length > 65532) {
            return null;
        }

        // Byte mode: a 4-bit mode, a count of 8 bits (16 from version 10), then 8 bits a byte
        int holdVersion = (version == 0) ? 40 : version;
        int countBits = (holdVersion < 10) ? 8 : 16;
        int capacity = (QR_DATA_CODEWORDS[holdVersion - 1][eccLevel - 48] * 8 - 4 - countBits) / 8;
        mOverFlow = (code.length > capacity);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { GS, '(', 'k', 4, 0, '1', 'A', (byte) qrModel, 0,
                GS, '(', 'k', 3, 0, '1', 'C', (byte) size,
                GS, '(', 'k', 3, 0, '1', 'E', (byte) eccLevel }, 0, 25);
        writeStore(out, '1', code);
        out.write(new byte[] { GS, '(', 'k', 3, 0, '1', 'Q', '0' }, 0, 8);
        return out.toByteArray();
    }

    /**
     * xDir is the module width and yDir the row height, each 2 to 8.
     */
    public static byte[] makePDF417(String model, byte[] code, int xDir, int yDir) {
        if (xDir < 2 || xDir > 8 || yDir < 2 || yDir > 8 || code.length > 65532) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { GS, '(', 'k', 3, 0, '0', 'C', (byte) xDir,
                GS, '(', 'k', 3, 0, '0', 'D', (byte) yDir }, 0, 16);
        writeStore(out, '0', code);
        out.write(new byte[] { GS, '(', 'k', 3, 0, '0', 'Q', '0' }, 0, 8);
        return out.toByteArray();
    }

    /**
     * GS ( k pL pH cn 80 48 d1...dk: stores the code in the symbol's area.
     */
    private static void writeStore(ByteArrayOutputStream out, char symbol, byte[] code) {
        int length = code.length + 3;
        out.write(new byte[] { GS, '(', 'k', (byte) (length % 256), (byte) (length / 256),
                (byte) symbol, 'P', '0' }, 0, 8);
        out.write(code, 0, code.length);
    }
}
