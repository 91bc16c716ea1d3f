package com.pelribex.printer;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Maps the printer's code pages (the n of ESC t) to the charsets that encode text for them.
 */
public final class CodePageManager {
    private static final byte ESC = 0x1B;
    private static final byte FS = 0x1C;

    /**
     * The charset of a code page: 0 PC437, 16 WPC1252, 124 KS C 5601, 125 Big5, 126 GB2312,
     * 127 Shift_JIS. Any other code page takes the charset of the locale's language.
     */
    private static Charset getCharset(Locale locale, int codePage) {
        switch (codePage) {
            case 0:
                return Charset.forName("IBM437");
            case 16:
                return Charset.forName("windows-1252");
            case 124:
                return Charset.forName("EUC-KR");
            case 125:
                return Charset.forName("Big5");
            case 126:
                return Charset.forName("GB2312");
            case 127:
                return Charset.forName("Shift_JIS");
            default:
                break;
        }

        String language = locale.getLanguage();
        if (language.equals(Locale.KOREAN.getLanguage())) {
            return Charset.forName("EUC-KR");
        }
        if (language.equals(Locale.JAPANESE.getLanguage())) {
            return Charset.forName("Shift_JIS");
        }
        if (language.equals(Locale.CHINESE.getLanguage())) {
            return Charset.forName(locale.getCountry().equals("TW") ? "Big5" : "GB2312");
        }
        return Charset.forName("windows-1252");
    }

    public static byte[] getBytes(String text, Locale locale, int codePage) {
        return text.getBytes(getCharset(locale, codePage));
    }

    /**
     * ESC t n selects the code page. With doubleByteMode, FS & follows for the double-byte code
     * pages (124 to 127) and FS . for the others, so the printer's character mode matches it.
     */
    public static byte[] getCodePageCommand(String model, int codePage, boolean doubleByteMode) {
        byte[] select = { ESC, 't', (byte) codePage };
        if (!doubleByteMode) {
            return select;
        }

        boolean doubleByte = (codePage >= 124 && codePage <= 127);
        return new byte[] { select[0], select[1], select[2], FS, (byte) (doubleByte ? '&' : '.') };
    }
}
