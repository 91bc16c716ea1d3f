package com.pelribex.printer;

public final class PrinterConstants {
    /**
     * The printer series. Model names are matched by containing one, Bluetooth names by starting
     * with one; the first in this order wins.
     */
    public static final String[] PRINTER_MODEL_SERIES = { "A11", "A5", "A6", "A7", "A8" };

    /**
     * One value for each series, named PRINTER_MODEL_ and the series.
     */
    public enum PrinterModel {
        PRINTER_MODEL_UNKNOWN,
        PRINTER_MODEL_A5,
        PRINTER_MODEL_A6,
        PRINTER_MODEL_A7,
        PRINTER_MODEL_A8,
        PRINTER_MODEL_A11
    }
}
