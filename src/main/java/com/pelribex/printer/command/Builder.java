package com.pelribex.printer.command;

import java.util.HashMap;

/**
 * Builds the ESC/POS commands. Every model takes the same command set, so the model name is
 * accepted for each command but does not change the bytes. build returns a copy, or null for a
 * name it does not know.
 */
public final class Builder {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte FS = 0x1C;

    public static final byte[] CMD_PRINTER_ID_MANUFACTURER = { GS, 'I', 0x42 };
    public static final byte[] CMD_PRINTER_ID_PRINTER_MODEL = { GS, 'I', 0x43 };
    public static final byte[] CMD_ACK = { 0x06 };

    private static final HashMap<String, byte[]> COMMANDS = new HashMap<String, byte[]>();

    static {
        // GS V 66 n: feed n (the byte Printer appends) and cut partially
        COMMANDS.put("PARTIAL_CUT", new byte[] { GS, 'V', 66 });
        // GS V 1: cut partially where the paper is
        COMMANDS.put("PARTIAL_CUT_NO_FEED", new byte[] { GS, 'V', 1 });
        // GS v 0 m: raster bit image, normal size; xL xH yL yH and the rows follow
        COMMANDS.put("RASTER_BIT_IMAGE_NORMAL", new byte[] { GS, 'v', '0', 0 });
        // GS ( L pL pH, then m fn a (48 67 48): define NV graphics in raster form
        COMMANDS.put("NV_IMAGE_DEFINITION", new byte[] { GS, '(', 'L' });
        COMMANDS.put("NV_IMAGE_DEFINITION_FUNCTION", new byte[] { '0', 'C', '0' });
        // GS ( L fn 66: delete the NV graphics of the two key digits that follow
        COMMANDS.put("NV_IMAGE_REMOVAL", new byte[] { GS, '(', 'L', 4, 0, '0', 'B' });
        // GS ( L fn 65: delete all NV graphics
        COMMANDS.put("NV_IMAGE_ALL_REMOVAL", new byte[] { GS, '(', 'L', 5, 0, '0', 'A', 'C', 'L', 'R' });
        // GS ( L fn 69: print the NV graphics of the two key digits, at scale 1 x 1 (the footer)
        COMMANDS.put("NV_IMAGE_PRINT", new byte[] { GS, '(', 'L', 6, 0, '0', 'E' });
        COMMANDS.put("NV_IMAGE_PRINT_FOOTER", new byte[] { 1, 1 });
        // GS ( A fn 2: print the self-test page
        COMMANDS.put("SELF_TEST", new byte[] { GS, '(', 'A', 2, 0, 0, 2 });
        // ESC * m: column bit image, 8 or 24 dots high, double density; nL nH and columns follow
        COMMANDS.put("SELECT_BIT_IMAGE_MODE_8DOT_DOUBLE_DENSITY", new byte[] { ESC, '*', 1 });
        COMMANDS.put("SELECT_BIT_IMAGE_MODE_24DOT_DOUBLE_DENSITY", new byte[] { ESC, '*', 33 });
        // ESC J n: print and feed n dots
        COMMANDS.put("PRINT_AND_FEED", new byte[] { ESC, 'J' });
        // GS ( E fn 3: memory switch 1, every switch given as '2', which leaves it unchanged
        COMMANDS.put("MEMORY_SWITCH_SETTING_FUNCTION3",
                new byte[] { GS, '(', 'E', 10, 0, 3, 1, '2', '2', '2', '2', '2', '2', '2', '2' });
        // GS ( E fn 2: end the user setting mode; the printer restarts with the new settings
        COMMANDS.put("MEMORY_SWITCH_SETTING_FUNCTION2", new byte[] { GS, '(', 'E', 4, 0, 2, 'O', 'U', 'T' });
        // FS &: double-byte character mode on
        COMMANDS.put("DOUBLE_BYTE_FONT", new byte[] { FS, '&' });
        // ESC = 1: the printer takes the data that follows
        COMMANDS.put("ENABLE_PRINTER", new byte[] { ESC, '=', 1 });
    }

    public static byte[] build(String model, String name) {
        byte[] command = COMMANDS.get(name);
        return (command == null) ? null : command.clone();
    }

    /**
     * ESC a n: 0 left, 1 center, 2 right.
     */
    public static byte[] buildAlignment(String model, int alignment) {
        return new byte[] { ESC, 'a', (byte) alignment };
    }

    /**
     * ESC M n: font A to D (0 to 3).
     */
    public static byte[] buildCharFont(String model, int font) {
        return new byte[] { ESC, 'M', (byte) font };
    }

    /**
     * ESC - n from attribute bits 0x0C: 0x04 one dot thick, 0x08 and above two dots.
     */
    public static byte[] buildTextUnderline(String model, int underline) {
        return new byte[] { ESC, '-', (byte) Math.min(underline >> 2, 2) };
    }

    /**
     * ESC E n: emphasized on for any non-zero value.
     */
    public static byte[] buildTextEmphasized(String model, int emphasized) {
        return new byte[] { ESC, 'E', (byte) (emphasized != 0 ? 1 : 0) };
    }

    /**
     * GS B n: white on black on for any non-zero value.
     */
    public static byte[] buildTextReverseOnOff(String model, int reverse) {
        return new byte[] { GS, 'B', (byte) (reverse != 0 ? 1 : 0) };
    }

    /**
     * GS ! n: width magnification in the high nibble, height in the low one.
     */
    public static byte[] buildCharSize(String model, int charSize) {
        return new byte[] { GS, '!', (byte) charSize };
    }

    /**
     * LF: one byte for each line.
     */
    public static byte[] buildLineFeed(String model) {
        return new byte[] { 0x0A };
    }

    /**
     * GS a n: every auto status back item on, or all off.
     */
    public static byte[] buildASB(String model, boolean enable) {
        return new byte[] { GS, 'a', (byte) (enable ? 0xFF : 0x00) };
    }
}
