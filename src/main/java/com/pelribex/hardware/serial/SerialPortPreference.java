/*
 * Stores serial line settings (baud rate, data bits, parity, stop bits and flow control) for each
 * device in one private SharedPreferences file, keyed by the device name plus a fixed suffix. Each
 * setting is held twice in memory: a public index into its display-string list, and a typed value.
 * load() fills both from storage and writes a default for any missing key. Each setter updates
 * both forms and writes its one key, while save() writes all five keys from the indices at once.
 * Until load() or a setter runs, the getters return Java's field defaults (0 or null), and the
 * timeout is never stored.
 */
package com.pelribex.hardware.serial;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SerialPortPreference document.
 *
 * Define a shared preference for SerialPort.
 *
 */
public class SerialPortPreference {

    /**
     * Each list's order fixes the meaning of its index: the *Idx fields, the switch cases and the
     * stored strings all depend on it, so reordering an entry changes which enum value an existing
     * index maps to.
     */
    public static final String[] BAUD_RATE_LIST = { "2400", "4800", "9600", "14400", "19200", "28800", "38400", "56000", "57600", "115200", "230400", "460800"};
    public static final String[] DATA_BIT_LIST  = { "5 bit", "6 bit", "7 bit", "8 bit" };
    public static final String[] PARITY_BIT_LIST= { "None", "Odd", "Even", "Mark", "Space" };
    public static final String[] STOP_BIT_LIST  = { "1 bit", "2 bit", "1.5 bit" };
    public static final String[] FLOW_CTRL_LIST = { "None", "Software", "Hardware" };

    /**
     * One file is shared by every instance and device, so clear() on any instance wipes the
     * settings of all devices.
     */
    private static final String SHARED_NAME = "PELRIBEX.SERIAL";
    /**
     * Suffixes are appended to mDeviceName to form one key per setting per device; for example,
     * device "ttyS1" gives "ttyS1:BAUD_RATE".
     */
    private static final String SHARED_KEY_NAME_BAUD_RATE   = ":BAUD_RATE";
    private static final String SHARED_KEY_NAME_DATA_BITS   = ":DATA_BITS";
    private static final String SHARED_KEY_NAME_STOP_BITS   = ":STOP_BITS";
    private static final String SHARED_KEY_NAME_PARITY_BITS = ":PARITY_BITS";
    private static final String SHARED_KEY_NAME_FLOW_CTRL   = ":FLOW_CTRL";

    private Context mContext;
    /**
     * Key prefix for every read and write; when null, Java string concatenation produces keys such
     * as "null:BAUD_RATE".
     */
    private String mDeviceName;
    private String mWinName;

    private SharedPreferences   mPreference;

    /**
     * save() indexes BAUD_RATE_LIST with this public field directly, so any value set from outside
     * must stay within 0..11 or the lookup throws ArrayIndexOutOfBoundsException.
     */
    public  int mBaudrateIdx;
    /**
     * Set from the parsed stored string in load() or from the argument of setBaudRate(), never
     * from the list entry at mBaudrateIdx.
     */
    private int mBaudrate;

    public  int mDataBitIdx;
    private SerialPortByteSize mDataBits;

    public  int mParityBitIdx;
    private SerialPortParity mParity;

    public  int mStopBitIdx;
    private SerialPortStopBits mStopBits;

    public  int mFlowCtrlIdx;
    private SerialPortFlowControl mFlowControl;

    /**
     * Held only in memory; load(), save() and clear() never touch it.
     */
    private SerialPortTimeout mTimeout;

    /**
     * Linear, exact and case-sensitive match that returns the first matching position, or 0 when
     * nothing matches; a null argument throws NullPointerException. For example, "19200" gives 4
     * and "19200 " gives 0.
     */
    private int getBaudrateIdx(String strval) {
        int n;
        for ( n = 0; n < BAUD_RATE_LIST.length; n++) {
            if (strval.equals(BAUD_RATE_LIST[n]))
                return n;
        }
        return 0;
    }

    /**
     * Same lookup over DATA_BIT_LIST, so "7 bit" gives 2 and unmatched text gives 0, the "5 bit"
     * entry.
     */
    private int getDataBitIdx(String strval) {
        int n;
        for ( n = 0; n < DATA_BIT_LIST.length; n++) {
            if (strval.equals(DATA_BIT_LIST[n]))
                return n;
        }
        return 0;
    }

    /**
     * "Mark" gives 3; unmatched text gives 0, which is "None".
     */
    private int getParityBitIdx(String strval) {
        int n;
        for ( n = 0; n < PARITY_BIT_LIST.length; n++) {
            if (strval.equals(PARITY_BIT_LIST[n]))
                return n;
        }
        return 0;
    }

    /**
     * "1.5 bit" gives 2, even though it is listed after "2 bit"; unmatched text gives 0, which is
     * "1 bit".
     */
    private int getStopBitIdx(String strval) {
        int n;
        for ( n = 0; n < STOP_BIT_LIST.length; n++) {
            if (strval.equals(STOP_BIT_LIST[n]))
                return n;
        }
        return 0;
    }

    /**
     * "Hardware" gives 2; unmatched text gives 0, which is "None".
     */
    private int getFlowCtrlIdx(String strval) {
        int n;
        for ( n = 0; n < FLOW_CTRL_LIST.length; n++) {
            if (strval.equals(FLOW_CTRL_LIST[n]))
                return n;
        }
        return 0;
    }

    public SerialPortPreference(Context context) {
        mContext = context;
        mDeviceName = null;
        mWinName = null;
        // MODE_PRIVATE limits the file to the calling app; the device name stays null until
        // setDevice() is called.
        mPreference = mContext.getSharedPreferences(SHARED_NAME, context.MODE_PRIVATE);
    }

    public SerialPortPreference(Context context, String device, String winName) {
        mContext = context;
        mDeviceName = device;
        mWinName = winName;
        mPreference = mContext.getSharedPreferences(SHARED_NAME, context.MODE_PRIVATE);
    }

    /**
     * Removes every key in the file for all devices. The in-memory fields keep their values, and
     * the next load() writes fresh defaults.
     */
    public void clear() {
        SharedPreferences.Editor editor = mPreference.edit();

        editor.clear();
        editor.apply();
    }

    /**
     * Each of the five settings follows the same steps: preset the default index, read the stored
     * string, and either write the default back or match the string to an index, then map that
     * index to the typed value.
     */
    public void load( ) {
        String strValue;

        // The default index is set before the read so the missing-key branch can take its string
        // from the list.
        mBaudrateIdx = 2;           // 9600
        // The empty-string default marks a missing key; a key stored as an empty string is treated
        // the same way and overwritten.
        strValue = mPreference.getString(mDeviceName + SHARED_KEY_NAME_BAUD_RATE, "");
        if (strValue.length() == 0) {
            strValue = BAUD_RATE_LIST[mBaudrateIdx];  // default : 9600

            // Writing the default back means the key exists on the next load; apply() updates
            // memory at once and writes to disk in the background.
            SharedPreferences.Editor editor = mPreference.edit();
            editor.putString(mDeviceName + SHARED_KEY_NAME_BAUD_RATE, strValue);
            editor.apply();
        }
        else {
            // Turns the stored text back into its list position; for example, "57600" gives 8.
            mBaudrateIdx = getBaudrateIdx(strValue);
        }
        // Parses the stored string itself rather than the list entry, so non-numeric stored text
        // throws NumberFormatException here.
        mBaudrate = Integer.parseInt(strValue);

        mDataBitIdx = 3;            // 8bit
        strValue = mPreference.getString(mDeviceName + SHARED_KEY_NAME_DATA_BITS, "");
        if (strValue.length() == 0) {
            strValue = DATA_BIT_LIST[mDataBitIdx];  // default : 8bit

            SharedPreferences.Editor editor = mPreference.edit();
            editor.putString(mDeviceName + SHARED_KEY_NAME_DATA_BITS, strValue);
            editor.apply();
        }
        else {
            mDataBitIdx = getDataBitIdx(strValue);
        }

        // The default branch is reached only for an index outside 0..3, which getDataBitIdx never
        // returns.
        switch(mDataBitIdx) {
            case 0:
                mDataBits = SerialPortByteSize.FiveBits;
                break;
            case 1:
                mDataBits = SerialPortByteSize.SixBits;
                break;
            case 2:
                mDataBits = SerialPortByteSize.SevenBits;
                break;
            case 3:
                mDataBits = SerialPortByteSize.EightBits;
                break;
            default:
                mDataBits = SerialPortByteSize.EightBits;
                break;
        }

        mParityBitIdx = 0;          // none
        strValue = mPreference.getString(mDeviceName + SHARED_KEY_NAME_PARITY_BITS, "");
        if (strValue.length() == 0) {
            strValue = PARITY_BIT_LIST[mParityBitIdx];  // default : none

            SharedPreferences.Editor editor = mPreference.edit();
            editor.putString(mDeviceName + SHARED_KEY_NAME_PARITY_BITS, strValue);
            editor.apply();
        }
        else {
            mParityBitIdx = getParityBitIdx(strValue);
        }

        // Indices 0..4 follow PARITY_BIT_LIST order; the default branch covers only out-of-range
        // indices.
        switch(mParityBitIdx) {
            case 0:
                mParity = SerialPortParity.None;
                break;
            case 1:
                mParity = SerialPortParity.Odd;
                break;
            case 2:
                mParity = SerialPortParity.Even;
                break;
            case 3:
                mParity = SerialPortParity.Mark;
                break;
            case 4:
                mParity = SerialPortParity.Space;
                break;
            default:
                mParity = SerialPortParity.None;
                break;
        }

        mStopBitIdx = 0;            // 1 bit
        strValue = mPreference.getString(mDeviceName + SHARED_KEY_NAME_STOP_BITS, "");
        if (strValue.length() == 0) {
            strValue = STOP_BIT_LIST[mStopBitIdx];  // default : 1bit

            SharedPreferences.Editor editor = mPreference.edit();
            editor.putString(mDeviceName + SHARED_KEY_NAME_STOP_BITS, strValue);
            editor.apply();
        }
        else {
            mStopBitIdx = getStopBitIdx(strValue);
        }

        // Index 1 is Two and 2 is OnePointFive, matching STOP_BIT_LIST order rather than numeric
        // order.
        switch(mStopBitIdx) {
            case 0:
                mStopBits = SerialPortStopBits.One;
                break;
            case 1:
                mStopBits = SerialPortStopBits.Two;
                break;
            case 2:
                mStopBits = SerialPortStopBits.OnePointFive;
                break;
            default:
                mStopBits = SerialPortStopBits.One;
                break;
        }

        mFlowCtrlIdx = 0;           // none
        strValue = mPreference.getString(mDeviceName + SHARED_KEY_NAME_FLOW_CTRL, "");
        if (strValue.length() == 0) {
            strValue = FLOW_CTRL_LIST[mFlowCtrlIdx];  // default : none

            SharedPreferences.Editor editor = mPreference.edit();
            editor.putString(mDeviceName + SHARED_KEY_NAME_FLOW_CTRL, strValue);
            editor.apply();
        }
        else {
            mFlowCtrlIdx = getFlowCtrlIdx(strValue);
        }

        // Indices 0..2 follow FLOW_CTRL_LIST order.
        switch(mFlowCtrlIdx) {
            case 0:
                mFlowControl = SerialPortFlowControl.None;
                break;
            case 1:
                mFlowControl = SerialPortFlowControl.Software;
                break;
            case 2:
                mFlowControl = SerialPortFlowControl.Hardware;
                break;
            default:
                mFlowControl = SerialPortFlowControl.None;
                break;
        }
    }

    /**
     * All five keys go through one editor and one apply(), so they are committed together. Only
     * the indices are read, and mBaudrate is ignored; stored values come from the list entries.
     */
    public void save() {
        SharedPreferences.Editor editor = mPreference.edit();
        String strValue;

        strValue = BAUD_RATE_LIST[mBaudrateIdx];
        editor.putString(mDeviceName + SHARED_KEY_NAME_BAUD_RATE, strValue);

        strValue = DATA_BIT_LIST[mDataBitIdx];
        editor.putString(mDeviceName + SHARED_KEY_NAME_DATA_BITS, strValue);

        strValue = STOP_BIT_LIST[mStopBitIdx];
        editor.putString(mDeviceName + SHARED_KEY_NAME_STOP_BITS, strValue);

        strValue = PARITY_BIT_LIST[mParityBitIdx];
        editor.putString(mDeviceName + SHARED_KEY_NAME_PARITY_BITS, strValue);

        strValue = FLOW_CTRL_LIST[mFlowCtrlIdx];
        editor.putString(mDeviceName + SHARED_KEY_NAME_FLOW_CTRL, strValue);

        editor.apply();
    }

    /**
     * Changes only the key prefix; the fields still hold the previous device's values until load()
     * runs again.
     */
    public void setDevice(String device) {
        mDeviceName = device;
    }

    public int getBaudrate() {
        return mBaudrate;
    }

    /**
     * The index is found from the decimal text of the rate; for example, 115200 becomes "115200"
     * and gives index 9. The stored key takes the list entry at that index.
     */
    public void setBaudRate(int baudrate) {
        String strValue;

        mBaudrate = baudrate;
        mBaudrateIdx = getBaudrateIdx(String.valueOf(baudrate));

        SharedPreferences.Editor editor = mPreference.edit();
        strValue = BAUD_RATE_LIST[mBaudrateIdx];
        editor.putString(mDeviceName + SHARED_KEY_NAME_BAUD_RATE, strValue);
        editor.apply();
    }

    public SerialPortByteSize getDataBit() {
        return mDataBits;
    }

    /**
     * Writes the list entry at the matched index, not val itself, so the stored text always comes
     * from DATA_BIT_LIST.
     */
    public void setDataBit(String val) {
        String strValue;

        mDataBitIdx = getDataBitIdx(val);
        switch(mDataBitIdx) {
            case 0:
                mDataBits = SerialPortByteSize.FiveBits;
                break;
            case 1:
                mDataBits = SerialPortByteSize.SixBits;
                break;
            case 2:
                mDataBits = SerialPortByteSize.SevenBits;
                break;
            case 3:
                mDataBits = SerialPortByteSize.EightBits;
                break;
            default:
                mDataBits = SerialPortByteSize.EightBits;
                break;
        }

        SharedPreferences.Editor editor = mPreference.edit();
        strValue = DATA_BIT_LIST[mDataBitIdx];
        editor.putString(mDeviceName + SHARED_KEY_NAME_DATA_BITS, strValue);
        editor.apply();
    }

    /**
     * Reverse mapping from enum to list position; a null val throws NullPointerException at the
     * switch.
     */
    public void setDataBit(SerialPortByteSize val) {
        String strValue;

        mDataBits = val;
        switch(mDataBits) {
            case FiveBits:
                mDataBitIdx = 0;
                break;
            case SixBits:
                mDataBitIdx = 1;
                break;
            case SevenBits:
                mDataBitIdx = 2;
                break;
            case EightBits:
                mDataBitIdx = 3;
                break;
            default:
                mDataBitIdx = 3;
                break;
        }

        SharedPreferences.Editor editor = mPreference.edit();
        strValue = DATA_BIT_LIST[mDataBitIdx];
        editor.putString(mDeviceName + SHARED_KEY_NAME_DATA_BITS, strValue);
        editor.apply();
    }

    public SerialPortStopBits getStopBit() {
        return mStopBits;
    }

    /**
     * "2 bit" maps to index 1, and unmatched text falls back to index 0, One.
     */
    public void setStopBit(String val) {
        String strValue;

        mStopBitIdx = getStopBitIdx(val);
        switch(mStopBitIdx) {
            case 0:
                mStopBits = SerialPortStopBits.One;
                break;
            case 1:
                mStopBits = SerialPortStopBits.Two;
                break;
            case 2:
                mStopBits = SerialPortStopBits.OnePointFive;
                break;
            default:
                mStopBits = SerialPortStopBits.One;
                break;
        }

        SharedPreferences.Editor editor = mPreference.edit();
        strValue = STOP_BIT_LIST[mStopBitIdx];
        editor.putString(mDeviceName + SHARED_KEY_NAME_STOP_BITS, strValue);
        editor.apply();
    }

    /**
     * A null val throws NullPointerException at the switch; otherwise the stored string is
     * STOP_BIT_LIST at the derived index.
     */
    public void setStopBit(SerialPortStopBits val) {
        String strValue;
        mStopBits = val;
        switch(mStopBits) {
            case One:
                mStopBitIdx = 0;
                break;
            case Two:
                mStopBitIdx = 1;
                break;
            case OnePointFive:
                mStopBitIdx = 2;
                break;
            default:
                mStopBitIdx = 0;
                break;
        }

        SharedPreferences.Editor editor = mPreference.edit();
        strValue = STOP_BIT_LIST[mStopBitIdx];
        editor.putString(mDeviceName + SHARED_KEY_NAME_STOP_BITS, strValue);
        editor.apply();
    }

    public SerialPortParity getParityBit() {
        return mParity;
    }

    /**
     * For example, "Even" gives index 2, becomes SerialPortParity.Even, and "Even" is stored under
     * the device's parity key.
     */
    public void setParityBit(String val) {
        String strValue;

        mParityBitIdx = getParityBitIdx(val);
        switch(mParityBitIdx) {
            case 0:
                mParity = SerialPortParity.None;
                break;
            case 1:
                mParity = SerialPortParity.Odd;
                break;
            case 2:
                mParity = SerialPortParity.Even;
                break;
            case 3:
                mParity = SerialPortParity.Mark;
                break;
            case 4:
                mParity = SerialPortParity.Space;
                break;
            default:
                mParity = SerialPortParity.None;
                break;
        }

        SharedPreferences.Editor editor = mPreference.edit();
        strValue = PARITY_BIT_LIST[mParityBitIdx];
        editor.putString(mDeviceName + SHARED_KEY_NAME_PARITY_BITS, strValue);
        editor.apply();
    }

    /**
     * Reverse of the String setter; Space maps to index 4, the last entry of PARITY_BIT_LIST.
     */
    public void setParityBit(SerialPortParity val) {
        String strValue;
        mParity = val;
        switch(mParity) {
            case None:
                mParityBitIdx = 0;
                break;
            case Odd:
                mParityBitIdx = 1;
                break;
            case Even:
                mParityBitIdx = 2;
                break;
            case Mark:
                mParityBitIdx = 3;
                break;
            case Space:
                mParityBitIdx = 4;
                break;
            default:
                mParityBitIdx = 0;
                break;
        }

        SharedPreferences.Editor editor = mPreference.edit();
        strValue = PARITY_BIT_LIST[mParityBitIdx];
        editor.putString(mDeviceName + SHARED_KEY_NAME_PARITY_BITS, strValue);
        editor.apply();
    }

    public SerialPortFlowControl getFlowControl() {
        return mFlowControl;
    }

    /**
     * For example, "Software" gives index 1 and SerialPortFlowControl.Software; unmatched text
     * stores "None".
     */
    public void setFlowControl(String val) {
        String strValue;

        mFlowCtrlIdx = getFlowCtrlIdx(val);
        switch(mFlowCtrlIdx) {
            case 0:
                mFlowControl = SerialPortFlowControl.None;
                break;
            case 1:
                mFlowControl = SerialPortFlowControl.Software;
                break;
            case 2:
                mFlowControl = SerialPortFlowControl.Hardware;
                break;
            default:
                mFlowControl = SerialPortFlowControl.None;
                break;
        }

        SharedPreferences.Editor editor = mPreference.edit();
        strValue = FLOW_CTRL_LIST[mFlowCtrlIdx];
        editor.putString(mDeviceName + SHARED_KEY_NAME_FLOW_CTRL, strValue);
        editor.apply();
    }

    /**
     * A null val throws NullPointerException at the switch; the stored string comes from
     * FLOW_CTRL_LIST at the derived index.
     */
    public void setFlowControl(SerialPortFlowControl val) {
        String strValue;

        mFlowControl = val;
        switch(mFlowControl) {
            case None:
                mFlowCtrlIdx = 0;
                break;
            case Software:
                mFlowCtrlIdx = 1;
                break;
            case Hardware:
                mFlowCtrlIdx = 2;
                break;
            default:
                mFlowCtrlIdx = 0;
                break;
        }

        SharedPreferences.Editor editor = mPreference.edit();
        strValue = FLOW_CTRL_LIST[mFlowCtrlIdx];
        editor.putString(mDeviceName + SHARED_KEY_NAME_FLOW_CTRL, strValue);
        editor.apply();
    }

    public SerialPortTimeout getTimeout() {
        return mTimeout;
    }

    /**
     * Only the field changes; nothing is written to preferences, so the value is lost with this
     * instance.
     */
    public void setTimeout(SerialPortTimeout val) {
        mTimeout = val;
    }
}
