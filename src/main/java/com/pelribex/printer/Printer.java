/*
 * Wraps one printer connection: each public call builds command bytes for the connected model and
 * passes them to a ServiceManager, either as raw bytes through dataTransfer or as a numbered
 * command through executeCmd. connect records the device type, name and model, and the model's
 * simple name then selects the bytes that Builder, BarCodeManager and BitmapManager produce in
 * every later call. Failures are reported as an int return code (0 success, 2 not supported by
 * this model, 3 bad input, 1 or 4 for size or conversion failures). Many failures also post a
 * Message to the app handler, whose Bundle carries this instance's hash code and device name.
 * Images taller than 1662 lines are sent as several raster commands, and after shutDown the
 * service manager is gone, so the instance cannot be reused.
 */
package com.pelribex.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pelribex.hardware.serial.SerialPortDevice;
import com.pelribex.printer.command.Builder;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * This class defines units to execute printer instruction
 */
public final class Printer{

    private final static String TAG = Printer.class.getSimpleName();
    private final static boolean DEBUG  = false;

    private Context      mAppContext;
    private Handler      mAppHandler;
    private ServiceManager mServiceManager;

    /**
     * Fixed at construction, handed to the ServiceManager and put into every error Bundle under
     * "PRINTER.DEVICE.HASHCODE", so a handler shared by several Printer instances can tell which
     * one sent the message.
     */
    private final int    mHashCode;
    /**
     * Transport code set by connect: 1 Bluetooth, 2 network, 4 USB, 8 serial, 0 when not
     * connected.
     */
    private int          mDeviceType;
    private String       mDeviceName;
    private String       mModelName;
    /**
     * Every Builder, BarCodeManager and BitmapManager call is keyed on this name, so before
     * connect it is "Unknown" and command builders may return null, which leads to return code 2.
     */
    private String       mSimpleName;
    /**
     * Holds the transport object passed to the private connect overloads; disconnect leaves it set
     * and only shutDown clears it.
     */
    private Object       mDeviceContext;

    private boolean      mIsPageMode = false;
    /**
     * Records the last state passed to setAutoStatusBack once its command was built, not a state
     * read back from the printer.
     */
    private boolean      mIsAutoStatusBack = false;


    /**
     * Constructor
     * @param context The Context within which to work.
     * @param appHandler A handler to send a Message of the input,output result to an Activity.
     * @param looper The Looper handed to the service manager.
     */
    public Printer(Context context, Handler appHandler, Looper looper){
        mAppContext     = context;
        mAppHandler     = appHandler;
        // Object.hashCode is used because the class does not override it, so the value identifies
        // this instance.
        mHashCode       = hashCode();
        mDeviceType     = 0;
        mDeviceName     = "Unknown";
        mModelName      = "Unknown";
        mSimpleName     = "Unknown";
        mDeviceContext  = null;
        mIsAutoStatusBack = false;

        // Initialize ServiceManager
        mServiceManager = new ServiceManager(mHashCode,
                                             mAppContext,
                                             mAppHandler,
                                             looper);
    }


    /**
     * Connects Printer with the connected network printer.
     *
     * @param device Network printer device
     */
    private void connect(NetworkPrinterDevice device) {
        // The network name and context replace whatever connect(PrinterDevice) stored, with the
        // same type code.
        mDeviceType    = 2;
        mDeviceName    = device.getDeviceName();
        mDeviceContext = device;

        mServiceManager.connect(device);
    }


    /**
     * Connects Printer with the connected Bluetooth device.
     *
     * @param device Bluetooth device
     */
    private void connect(BluetoothDevice device, boolean secure) {
        mDeviceType    = 1;
        // A Bluetooth device is named by its hardware address rather than a display name.
        mDeviceName    = device.getAddress();
        mDeviceContext = device;

        mServiceManager.connect(device, secure);
    }

    /**
     * The single-argument form used by connect(PrinterDevice) always asks for a non-secure
     * connection.
     */
    private void connect(BluetoothDevice device) {
        connect(device, false);
    }


    /**
     * Connects Printer with the connected serial port device.
     *
     * @param device Serial port device
     */
    private void connect(SerialPortDevice device) {
        mDeviceType    = 8;
        mDeviceName    = device.getDeviceName();
        mDeviceContext = device;

        mServiceManager.connect(device);
    }


    /**
     * Connects Printer with the connected USB device.
     *
     * @param device USB device
     */
    private void connect(UsbDevice device) {
        mDeviceType    = 4;
        mDeviceName    = device.getDeviceName();
        mDeviceContext = device;

        mServiceManager.connect(device);
    }


    /**
     * Connects Printer with the given printer device.
     *
     * @param device Printer device
     */
    public void connect(PrinterDevice device){
        // These four fields are filled before dispatch, so the model name is known even if the
        // type code matches no case.
        mDeviceType = device.getDeviceType();
        mDeviceName = device.getDeviceName();
        mModelName  = device.getModel();
        mSimpleName = device.getModelSimpleName();

        // The model name is handed to the service manager before the transport connect call.
        mServiceManager.setPrinterModelName(mModelName);
        // The device context is cast to the class that matches the type code; a type outside 1, 2,
        // 4 and 8 falls through with no connection attempt, and a context of another class throws
        // ClassCastException.
        switch(mDeviceType){
            case 4: // USB
                connect((UsbDevice)device.getDeviceContext());
                break;
            case 8: // Serial
                connect((SerialPortDevice) device.getDeviceContext());
                break;
            case 1: // Bluetooth
                connect((BluetoothDevice) device.getDeviceContext());
                break;
            case 2: // Network
                connect((NetworkPrinterDevice) device.getDeviceContext());
                break;
        }

    }


    /**
     * Disconnect from a device.
     */
    public void disconnect(){
        // Names and type reset to their constructor values, while mDeviceContext keeps the last
        // device.
        mServiceManager.disconnect();
        mDeviceType = 0;
        mDeviceName = "Unknown";
        mModelName  = "Unknown";
        mSimpleName = "Unknown";
    }


    /**
     * Disconnect from a device and shut down Printer.
     */
    public void shutDown(){
        mServiceManager.shutDown();
        // Once null, any later method that reaches mServiceManager throws NullPointerException, so
        // shutDown must be the last call on this instance.
        mServiceManager = null;

        // Reset variables
        mDeviceContext = null;
        mDeviceType = 0;
        mDeviceName = "Unknown";
        mModelName = "Unknown";
        mSimpleName = "Unknown";
    }


    /**
     * Initializes the printer.
     */
    public void initialize(){
        // The query and setup methods from here on only queue a numbered command and return
        // nothing, so a reply never comes back through these calls.
        mServiceManager.executeCmd(1, 0, null);
    }


    /**
     * Gets printer ID
     */
    public void getPrinterId(int idType){
        // The caller's id type travels as the command argument unchanged.
        mServiceManager.executeCmd(6, idType, null);
    }


    /**
     * Gets printer status.
     */
    public void getStatus(){
        mServiceManager.executeCmd(3, 0, null);
    }


    /**
     * Gets offline status of printer.
     */
    public void getOfflineStatus(){
        mServiceManager.executeCmd(4, 0, null);
    }


    /**
     * Gets paper sensor information.
     */
    public void getPaperSensorStatus(){
        mServiceManager.executeCmd(5, 0, null);
    }


    /**
     * Gets the code page information of printer.
     */
    public void getCodePage(){
        mServiceManager.executeCmd(8, 0, null);
    }


    /**
     * Gets AutoStatusBack(ASB)
     */
    public boolean getAutoStatusBack(){
        // Reports what was last requested through setAutoStatusBack, or false before any
        // successful request.
        return mIsAutoStatusBack;
    }


    /**
     * Sets AutoStatusBack(ASB)
     */
    public int setAutoStatusBack(boolean enable){
        // Send ASB Command
        int isASB = 0;
        // A null command means the connected model has no auto status back command.
        byte[] asbCommand = Builder.buildASB(mSimpleName, enable);
        if(asbCommand == null){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            // Message 132 with arg1 7 (the same number as the command sent below) is posted, and
            // the stored flag is left unchanged.
            Message message = mAppHandler.obtainMessage(
                    132,
                    7, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);
            return 2;
        }
        else{
            // The flag changes before the command runs, so getAutoStatusBack reflects the request
            // even if the printer later fails it.
            mIsAutoStatusBack = enable;

            if(enable){
                isASB = 1;
            }
            // The boolean travels as the argument 1 or 0.
            mServiceManager.executeCmd(7,
                    isASB, null);
        }

        return 0;
    }


    /**
     * Sets single byte font of printer.
     */
    public int setSingleByteFont(int codePage){
        // The code page travels as the argument unchanged, and the method reports 0 without
        // checking it.
        mServiceManager.executeCmd(10,
                codePage, null);

        return 0;
    }


    /**
     * Sends line feed command to the printer.
     */
    public int lineFeed(int lines) {
        // One line-feed command is appended per requested line; zero lines sends an empty array,
        // and a negative count makes ByteBuffer.allocate throw IllegalArgumentException.
        byte[] lf = Builder.buildLineFeed(mSimpleName);
        if(lf == null){
            return 2;
        }

        ByteBuffer buffer = ByteBuffer.allocate(lines);
        for(int i=0;i<lines;i++){
            buffer.put(lf);
        }
        byte[] data = buffer.array();

        // Send data to the printer
        mServiceManager.dataTransfer(data);

        return 0;
    }


    /**
     * Prints and feeds paper then cuts paper
     */
    public int cutPaper(int feed){
        // The feed amount must fit the single byte appended below; for example 300 or -1 becomes
        // 0, while 10 is sent as 0x0A.
        if(feed<0 || feed >255){
            feed = 0;
        }

        byte[] cut = Builder.build(mSimpleName, "PARTIAL_CUT");
        if(cut == null){
            return 2;
        }

        // The cut command is followed by exactly one byte carrying the feed amount.
        ByteBuffer buffer = ByteBuffer.allocate(cut.length + 1);
        buffer.put(cut);
        buffer.put((byte)(feed));
        byte[] data = buffer.array();

        // Send data to the printer
        mServiceManager.dataTransfer(data);

        return 0;
    }


    /**
     * Cuts paper without feeding
     */
    public int cutPaper(){
        // Same path as the feeding variant but with no trailing byte.
        byte[] cut = Builder.build(mSimpleName, "PARTIAL_CUT_NO_FEED");

        if(cut == null){
            return 2;
        }

        ByteBuffer buffer = ByteBuffer.allocate(cut.length);
        buffer.put(cut);

        byte[] data = buffer.array();

        // Send data to the printer
        mServiceManager.dataTransfer(data);

        return 0;
    }


    /**
     * Prints printable text data.
     */
    public int printText(String text, int alignment, int attribute, int charSize, Locale locale){
        // Null or empty text returns 3 before any command is built.
        if(text == null || text.length() == 0){
            return 3;
        }

        // Attribute bits: 0x40 reverses the character order, 0x03 selects the font, 0x0C
        // underline, 0x10 emphasis and 0x20 reverse printing; each field is passed masked but not
        // shifted, so 0x15 gives font 1, underline 0x04 and emphasis 0x10.
        int dataSize = 0;
        // Reverse the character order
        if((attribute & 0x40) == 0x40){
            // The reversal runs on the Java string before encoding, so the characters are printed
            // back to front.
            text = new StringBuffer(text).reverse().toString();
        }

        // Build <Align> command
        byte[] align = Builder.buildAlignment(mSimpleName, alignment);
        // Each optional command the model lacks comes back null, is left out of the size and is
        // skipped again in the copy below.
        if(align != null){
            dataSize += align.length;
        }

        // Build <Char Font> command
        byte[] charFont = Builder.buildCharFont(mSimpleName, (attribute & 0x03));
        if(charFont != null){
            dataSize += charFont.length;
        }

        // Build <Underline> command
        byte[] underline = Builder.buildTextUnderline(mSimpleName, (attribute & 0x0C));
        if(underline != null){
            dataSize += underline.length;
        }

        // Build <Emphasized> command
        byte[] emphasized = Builder.buildTextEmphasized(mSimpleName, (attribute & 0x10));
        if(emphasized != null){
            dataSize += emphasized.length;
        }

        // Build <Text Reverse> command
        byte[] reverse = Builder.buildTextReverseOnOff(mSimpleName, (attribute & 0x20));
        if(reverse != null){
            dataSize += reverse.length;
        }

        // Build <CharSize> command
        byte[] charSizeByte = Builder.buildCharSize(mSimpleName, charSize);
        if(charSizeByte != null){
            dataSize += charSizeByte.length;
        }

        // Build text data
        byte[] textByte = CodePageManager.getBytes(text,
                locale, mServiceManager.getCodePage());
        // The text is encoded with the code page currently held by the service manager, which
        // getCodePage queries and setSingleByteFont changes.
        if(textByte != null){
            dataSize += textByte.length + 1;
        }

        // The size was summed in the same order as the puts below; adding or reordering a command
        // means changing both passes.
        ByteBuffer buffer = ByteBuffer.allocate(dataSize);
        if(align != null){
            buffer.put(align);
        }

        if(charFont != null){
            buffer.put(charFont);
        }

        if(underline != null){
            buffer.put(underline);
        }

        if(emphasized != null){
            buffer.put(emphasized);
        }

        if(reverse != null){
            buffer.put(reverse);
        }

        if(charSizeByte != null){
            buffer.put(charSizeByte);
        }

        byte[] data = buffer.array();
        buffer.put(textByte);

        // Send data to the printer
        mServiceManager.dataTransfer(data);

        return 0;
    }


    /**
     * Prints printable text data with the default locale
     */
    public int printText(String text, int alignment, int attribute, int charSize){
        if(text == null || text.length() == 0){
            return 3;
        }

        return printText(text, alignment, attribute, charSize, Locale.getDefault());
    }


    /**
     * Prints 1D barcode data.
     */
    public int print1dBarCode(String code, int system, int alignment, int width, int height, int charPos){
        if(code == null || code.length() == 0){
            return 3;
        }

        int dataSize = 0;
        // The code is encoded with String.getBytes, so the platform default charset decides the
        // bytes; alignment and size settings go to BarCodeManager, and no separate alignment
        // command is added.
        byte[] barCodeData = BarCodeManager.make1DBarCode(mSimpleName, code.getBytes(),
                system, alignment, width, height, charPos);

        // A null result means the parameters could not form a barcode: message 128 is posted and 3
        // returned.
        if(barCodeData == null){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    128,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 3;
        }

        ByteBuffer buffer = ByteBuffer.allocate(dataSize + barCodeData.length);
        buffer.put(barCodeData);

        byte[] data = buffer.array();

        // Send data to the printer
        mServiceManager.dataTransfer(data);

        return 0;
    }


    /**
     * Print QR Code data
     */
    public int printQrCode(String code, int alignment, int model, int size, int eccLevel, int version){
        if(code == null || code.length() == 0){
            return 3;
        }

        // Models without QR support get message 132 and return 2 before any encoding work.
        if(!BarCodeManager.QRCodeIsSupported(mSimpleName)){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    132,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 2;
        }

        int dataSize = 0;

        // The alignment command is placed ahead of the QR data so it applies to the symbol.
        byte[] align = Builder.buildAlignment(mSimpleName, alignment);
        dataSize += align.length;

        byte[] barCodeData = BarCodeManager.makeQRCode(mSimpleName, code.getBytes(),
                                model, size, eccLevel, version);
        if(barCodeData == null){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    128,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 3;
        }

        ByteBuffer buffer = ByteBuffer.allocate(dataSize + barCodeData.length);
        buffer.put(align);
        buffer.put(barCodeData);

        byte[] data = buffer.array();

        // Send data to the printer
        mServiceManager.dataTransfer(data);

        // The overflow flag is read from BarCodeManager after makeQRCode ran, so this check must
        // stay after building; the data has already been sent, the handler gets message 128 and
        // the call still returns 0.
        if(BarCodeManager.isOverFlow()){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    128,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);
        }

        return 0;
    }


    /**
     * Print QR Code data
     */
    public int printQrCode(String code, int alignment, int model, int size, int eccLevel){
        if(code == null || code.length() == 0){
            return 3;
        }

        // Version 0 is passed as the default.
        return printQrCode(code, alignment, model, size, eccLevel, 0);
    }


    /**
     * Print QR Code data
     */
    public int printQrCode(String code, int alignment, int model, int size){
        if(code == null || code.length() == 0){
            return 3;
        }

        // 0x30 is passed as the default ECC level and 0 as the version.
        return printQrCode(code, alignment, model, size, 0x30, 0);
    }


    /**
     * Print PDF417 Code data
     */
    public int printPdf417(String code, int alignment, int xDir, int yDir){
        if(code == null || code.length() == 0){
            return 3;
        }

        // Support is checked before encoding, as in printQrCode.
        if(!BarCodeManager.PDF417IsSupported(mSimpleName)){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    132,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 2;
        }

        int dataSize = 0;
        // A null result means the input could not be encoded; message 128 is posted and 3
        // returned.
        byte[] codeData =
                BarCodeManager.makePDF417(mSimpleName, code.getBytes(), xDir, yDir);
        if(codeData == null){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    128,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 3;
        }

        // Alignment here is optional: a model without it sends the PDF417 data alone.
        byte[] align = Builder.buildAlignment(mSimpleName, alignment);
        if(align != null){
            dataSize += align.length;
        }

        ByteBuffer buffer = ByteBuffer.allocate(dataSize + codeData.length);

        if(align != null){
            buffer.put(align);
        }
        buffer.put(codeData);

        byte[] data = buffer.array();

        // Send data to the printer
        mServiceManager.dataTransfer(data);

        return 0;
    }


    /**
     * Prints raster image data.
     */
    private int printRasterBitImage(byte[] data, int alignment, int width, int height){
        // The data must be a packed 1-bit raster, rows of bytesOfWidth(width) bytes each, height
        // rows long; width is converted to bytes before the chunk math.
        int repeat = 1;

        // Calculate image width as bytes
        width = BitmapManager.bytesOfWidth(width);

        // Calculate repeat count for printing image (at most 1662 lines per chunk)
        if(height > 1662){
            // Chunk count is ceil(height / 1662); for height 4000 it is 1 + 3999/1662 = 3.
            repeat = repeat + ((height - 1)/1662);
        }

        // Build commands
        byte[] align = Builder.buildAlignment(mSimpleName, alignment);
        byte[] rasterImg = Builder.build(mSimpleName, "RASTER_BIT_IMAGE_NORMAL");
        // Without a raster command for this model, message 132 is posted and 2 returned before
        // anything is sent.
        if(rasterImg == null){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    132,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 2;
        }

        // Print data
        for(int i=0;i<repeat;i++){
            int dataSize = 0;
            int heightSize;

            // Each chunk is 1662 rows except the last, which takes the rest; 4000 rows become
            // 1662, 1662 and 676.
            if(height > (1662*(i+1))){
                heightSize = 1662;
            }
            else{
                heightSize = height - (1662*i);
            }

            byte[] buffer = new byte[width*heightSize];
            // The source offset is chunk index times 1662 full rows, so the copy matches the chunk
            // boundaries above.
            System.arraycopy(data, (width*1662)*i, buffer, 0, buffer.length);

            // ALIGN
            dataSize += align.length;
            // RasterImg
            dataSize += rasterImg.length;
            // Four header bytes follow the raster command: width in bytes, then rows, each as low
            // byte then high byte.
            dataSize += 4;
            // Image Data
            dataSize += buffer.length;

            ByteBuffer printBuffer = ByteBuffer.allocate(dataSize);
            printBuffer.put(align);
            printBuffer.put(rasterImg);
            // For example a width of 72 bytes gives 72 and 0, and 1662 rows give 126 and 6 (1662 =
            // 6 * 256 + 126).
            printBuffer.put((byte)(width % 256));
            printBuffer.put((byte)(width / 256));
            printBuffer.put((byte)(heightSize % 256));
            printBuffer.put((byte)(heightSize / 256));
            printBuffer.put(buffer);

            byte[] printData = printBuffer.array();

            // Send data to the printer
            mServiceManager.dataTransfer(printData);
        }

        return 0;
    }


    /**
     * Prints bitmap data.
     */
    public int printBitmap(Bitmap bmp, int alignment) {
        // This overload has no null check and uses the bitmap's own pixel width, with no limit to
        // the printer's maximum width.
        int imgWidth = bmp.getWidth();
        // The height comes from the pixel width, before that width is turned into a byte count
        // below.
        int imgHeight = BitmapManager.getBitmapHeight(bmp, imgWidth);
        int repeat = 1;

        // Calculate repeat count for printing image (at most 1662 lines per chunk)
        if(imgHeight > 1662){
            // Same ceil(height / 1662) chunking as printRasterBitImage.
            repeat = repeat + ((imgHeight - 1)/1662);
        }

        // The pixels become a 1-bit raster at a threshold of 50 percent, and the width is then
        // counted in bytes.
        byte[] bitmapByteArray = BitmapManager.bitmapToPrinterData(mSimpleName, bmp, imgWidth, 50, 0, false);
        // From here on imgWidth counts bytes per raster row, which the header and copy offsets
        // require.
        imgWidth = BitmapManager.bytesOfWidth(imgWidth);

        // Build commands
        byte[] align = Builder.buildAlignment(mSimpleName, alignment);
        byte[] rasterImg = Builder.build(mSimpleName, "RASTER_BIT_IMAGE_NORMAL");
        if(rasterImg == null){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    132,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 2;
        }

        // Print data
        for(int i=0;i<repeat;i++){
            int dataSize = 0;
            int height = 0;

            if(imgHeight > (1662*(i+1))){
                height = 1662;
            }
            else{
                height = imgHeight - (1662*i);
            }

            byte[] data = new byte[imgWidth*height];
            // Offsets advance by 1662 full rows per chunk, as in printRasterBitImage.
            System.arraycopy(bitmapByteArray, (imgWidth*1662)*i, data, 0, data.length);

            dataSize += align.length;
            dataSize += rasterImg.length;
            dataSize += 4;
            dataSize += data.length;

            ByteBuffer buffer = ByteBuffer.allocate(dataSize);
            buffer.put(align);
            buffer.put(rasterImg);
            // Width in bytes and row count, each sent low byte first.
            buffer.put((byte)(imgWidth % 256));
            buffer.put((byte)(imgWidth / 256));
            buffer.put((byte)(height % 256));
            buffer.put((byte)(height / 256));
            buffer.put(data);

            byte[] sendData = buffer.array();

            // Send data to the printer
            mServiceManager.dataTransfer(sendData);
        }

        return 0;
    }


    /**
     * Prints bitmap data.
     */
    public int printBitmap(Bitmap bmp, int alignment, int width, int threshold){
        if(bmp == null){
            return 3;
        }

        // The printer's width limit comes from the service manager and caps any requested width.
        int maxWidth = mServiceManager.getMaxWidth();

        // -1: printer width, 0: original bitmap width
        if(width == -1){
            // Only -1 and 0 have special meaning here; this overload does not handle other
            // negative values.
            width = maxWidth;
        }
        else if(width == 0){
            width = bmp.getWidth();
        }

        // For example, with a limit of 576 a request for 800 becomes 576.
        if(width > maxWidth){
            width = maxWidth;
        }

        // Height is computed for the final width, so it matches the scaled raster produced next.
        int height = BitmapManager.getBitmapHeight(bmp, width);

        byte[] data = BitmapManager.bitmapToPrinterData(mSimpleName, bmp, width, threshold, 0, false);

        // Raster chunking and command framing are shared with the dithered path through
        // printRasterBitImage.
        return printRasterBitImage(data, alignment, width, height);
    }


    /**
     * Prints bitmap data.
     */
    public int printBitmap(Bitmap bmp, int alignment, int width, int threshold, boolean dither){
        // Without dithering the call goes to the overload above, which does its own null check.
        if(dither != true){
            return printBitmap(bmp, alignment, width, threshold);
        }

        if(bmp == null){
            return 3;
        }

        int maxWidth = mServiceManager.getMaxWidth();

        // -1: printer width, 0 or other negative: original bitmap width
        if(width == -1){
            width = maxWidth;
        }
        else if(width == 0 || width < 0){
            // Unlike the non-dithered overload, any negative width other than -1 means the
            // bitmap's own width.
            width = bmp.getWidth();
        }

        if(width > maxWidth){
            width = maxWidth;
        }

        int height = BitmapManager.getBitmapHeight(bmp, width);
        byte[] data;

        try{
            // The last argument turns dithering on; a RuntimeException during conversion is
            // caught.
            data = BitmapManager.bitmapToPrinterData(mSimpleName, bmp, width, threshold, 0, true);
        }
        catch(RuntimeException e){
            e.printStackTrace();

            // Image conversion failed
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    129,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            // Conversion failure posts message 129 and returns 4, and nothing is sent.
            return 4;
        }

        return printRasterBitImage(data, alignment, width, height);
    }


    /**
     * Prints bitmap data.
     */
    public int printBitmap(String path, int alignment, int width, int threshold){
        if(path == null || path.length() == 0){
            return 3;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Full-size decoding at one sample per pixel into RGB_565; BitmapFactory.decodeFile
        // returns null when the file cannot be decoded, and the bitmap overload then returns 3.
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = 1;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap mono = BitmapFactory.decodeFile(path, opt);

        // Width and threshold are handled by the Bitmap overload, including the -1 and 0 width
        // rules.
        return printBitmap(mono, alignment, width, threshold);
    }


    /**
     * Prints bitmap data.
     */
    public int printBitmap(String path, int alignment, int width, int threshold, boolean dither){
        if(path == null || path.length() == 0){
            return 3;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = 1;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap mono = BitmapFactory.decodeFile(path, opt);

        // The dither flag chooses the path inside the Bitmap overload.
        return printBitmap(mono, alignment, width, threshold, dither);
    }


    /**
     * Prints RasterBitImage data.
     */
    public int printBitmap(byte[] buffer, int alignment, int width, int height){
        if(buffer == null){
            return 3;
        }

        // Check data size
        if(buffer.length > 196480){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    130,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 1;
        }

        int dataSize = 0;

        byte[] align = Builder.buildAlignment(mSimpleName, alignment);
        byte[] rasterImg = Builder.build(mSimpleName, "RASTER_BIT_IMAGE_NORMAL");

        if(rasterImg == null){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    132,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 2;
        }

        // Sized as alignment, raster command, four header bytes and then the caller's buffer.
        dataSize += align.length;
        dataSize += rasterImg.length;
        dataSize += 4;

        ByteBuffer sendBuffer = ByteBuffer.allocate(dataSize + buffer.length);

        // Width arrives in pixels and is turned into bytes per row, while height is used as given,
        // as a row count.
        width = BitmapManager.bytesOfWidth(width);

        sendBuffer.put(align);
        sendBuffer.put(rasterImg);
        sendBuffer.put((byte)(width % 256));
        sendBuffer.put((byte)(width / 256));
        sendBuffer.put((byte)(height % 256));
        sendBuffer.put((byte)(height / 256));
        sendBuffer.put(buffer);

        byte[] sendData = sendBuffer.array();

        // Send data to the printer
        mServiceManager.dataTransfer(sendData);

        return 0;
    }


    /**
     * Defines and upload a NV(Non Volatile) image.
     */
    public int uploadNVImage(Bitmap monoBmp, int size, int threshold, boolean dither, int keyCode){
        byte[] flash;
        byte[] defFunc;

        // A null bitmap returns 3 before any command is built.
        if(monoBmp == null){
            return 3;
        }

        // Build flash define command
        flash = Builder.build(mSimpleName, "NV_IMAGE_DEFINITION");
        defFunc = Builder.build(mSimpleName, "NV_IMAGE_DEFINITION_FUNCTION");
        // Both the definition command and its function prefix are needed; if either is missing,
        // message 132 with arg1 19 is posted and 2 returned.
        if(flash == null || defFunc == null){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    132,
                    19, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 2;
        }

        // -1: default width of 576, 0 or below -1: original bitmap width
        if(size == -1) {
            // -1 means 576 pixels, while 0 and values below -1 mean the bitmap width.
            size = 576;
        }
        else if(size == 0 || size < -1) {
            size = monoBmp.getWidth();
        }

        // The result is capped at 576 pixels, so a 640-pixel bitmap with size 0 is stored 576
        // wide.
        size = Math.min(size, 576);

        byte[] data;
        try{
            // Dithering is optional here, unlike the printBitmap overloads where each has a fixed
            // setting; conversion failure posts message 129 and returns 1.
            data = BitmapManager.bitmapToPrinterData(mSimpleName, monoBmp, size, threshold, 0, dither);
        }
        catch(RuntimeException e){
            e.printStackTrace();
            Log.e(TAG, e.toString());

            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    129,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 1;
        }

        // Check data size
        if(data.length > 65535){
            // Converted data over 65535 bytes posts message 130 and returns 1 before any command
            // is built.
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    130,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 1;
        }

        // Height is taken for the capped width, matching the converted data.
        int height = BitmapManager.getBitmapHeight(monoBmp, size);
        int dataSize = 0;

        // Total size is the definition command, a 2-byte length, the function prefix, 2 key
        // digits, a mode byte, 4 size bytes, one more byte and the image data.
        dataSize += flash.length;
        dataSize += 2;
        dataSize += defFunc.length;
        dataSize += 2;
        dataSize += 1;
        dataSize += 4;
        dataSize += 1;
        dataSize += data.length; // Image

        ByteBuffer buffer = ByteBuffer.allocate(dataSize);
        buffer.put(flash);
        // The length field is the total minus five, written low byte first.
        buffer.put((byte)((dataSize - 5) % 256));
        buffer.put((byte)((dataSize - 5) / 256));
        buffer.put(defFunc);
        // The key code is written as two ASCII digits; 7 becomes 0x30 0x37 and 42 becomes 0x34
        // 0x32, so only 0 to 99 gives two digit characters.
        buffer.put((byte)((keyCode / 10) + 0x30));
        buffer.put((byte)((keyCode % 10) + 0x30));
        buffer.put((byte)0x01); // Mode - Mono 1 Bit Mode
        // The X and Y sizes follow as low byte then high byte each, X in pixels as passed to the
        // converter.
        buffer.put((byte)(size % 256)); // X size
        buffer.put((byte)(size / 256)); // X size
        buffer.put((byte)(height % 256)); // Y size
        buffer.put((byte)(height / 256)); // Y size

        buffer.put((byte)0x31);
        buffer.put(data);

        byte[] sendData = buffer.array();
        // Unlike printing, the upload goes through executeCmd with code 19 instead of raw
        // dataTransfer.
        mServiceManager.executeCmd(19, 0, sendData);

        return 0;
    }


    /**
     * No path check is made here; a file that cannot be decoded gives a null bitmap, and the
     * Bitmap overload returns 3.
     */
    public int uploadNVImage(String path, int size, int threshold, boolean dither, int keyCode){

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = 1;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap mono = BitmapFactory.decodeFile(path, opt);

        return uploadNVImage(mono, size, threshold, dither, keyCode);
    }


    /**
     * Gets NV(Non Volatile) image key codes.
     */
    public void getNVImageKeyCodes(){
        // Queries stored key codes; the reply is not returned by this call.
        mServiceManager.executeCmd(18, 0, null);
    }


    /**
     * Removes specified NV(Non Volatile) images memory from non volatile memory.
     */
    public int removeNVImage(int keyCode){
        byte[] remove;

        // Build remove NV image command
        remove = Builder.build(mSimpleName, "NV_IMAGE_REMOVAL");
        // Models without the removal command get message 132 and return 2.
        if(remove == null){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    132,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 2;
        }

        int dataSize = 0;
        dataSize += remove.length;
        dataSize += 2;

        ByteBuffer buffer = ByteBuffer.allocate(dataSize);
        buffer.put(remove);
        // Same two ASCII digit encoding of the key code as in uploadNVImage.
        buffer.put((byte)((keyCode / 10) + 0x30));
        buffer.put((byte)((keyCode % 10) + 0x30));

        byte[] sendData = buffer.array();
        // Single and full removal both use command code 20; what differs is the bytes passed with
        // it.
        mServiceManager.executeCmd(20, 0, sendData);

        return 0;
    }


    /**
     * Remove all NV(Non Volatile) images memory from non volatile memory.
     */
    public int removeAllNVImage(){
        byte[] removeAll;

        // Build remove all NV images command
        removeAll = Builder.build(mSimpleName, "NV_IMAGE_ALL_REMOVAL");
        if(removeAll == null){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    132,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 2;
        }

        // The full removal command is passed as built, with no key code.
        mServiceManager.executeCmd(20, 0, removeAll);

        return 0;
    }


    /**
     * Prints NV(Non Volatile) images.
     */
    public int printNVImage(int keyCode){
        byte[] print;
        byte[] footer;

        // Build commands
        print = Builder.build(mSimpleName, "NV_IMAGE_PRINT");
        footer = Builder.build(mSimpleName, "NV_IMAGE_PRINT_FOOTER");

        // Printing needs both the print prefix and footer; if either is missing, message 132 is
        // posted and 2 returned.
        if(print == null || footer == null){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    132,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 2;
        }

        int dataSize = 0;
        dataSize += print.length;
        dataSize += 2;
        dataSize += footer.length;

        ByteBuffer buffer = ByteBuffer.allocate(dataSize);
        buffer.put(print);
        // The key digits sit between the print prefix and the footer, encoded as in uploadNVImage.
        buffer.put((byte)((keyCode / 10) + 0x30));
        buffer.put((byte)((keyCode % 10) + 0x30));
        buffer.put(footer);

        byte[] sendData = buffer.array();
        // Printing a stored image goes out as raw data, not through executeCmd.
        mServiceManager.dataTransfer(sendData);

        return 0;
    }


    /**
     * Open cash drawer.
     */
    public int kickOutDrawer(int pin){
        // The pin value travels as the command argument unchanged, and the method reports 0
        // without checking it.
        mServiceManager.executeCmd(32, pin, null);
        return 0;
    }


    /**
    * Sends direct IO data to the printer.
    */
    public int executeDirectIO(byte[] data){
        // Null or empty data returns 3; otherwise the bytes go out as given, under command code 9.
        if(data == null || data.length == 0){
            return 3;
        }

        mServiceManager.executeCmd(9, 0, data);

        return 0;
    }


    /**
     * Prints self-test page.
     */
    public int printSelfTest(){
        byte[] print;
        // The self-test bytes are sent alone, with no alignment or framing.
        print = Builder.build(mSimpleName, "SELF_TEST");
        if(print == null){
            Bundle bundle = new Bundle();
            bundle.putInt("PRINTER.DEVICE.HASHCODE", mHashCode);
            bundle.putString("PRINTER.DEVICE.NAME", mDeviceName);
            Message message = mAppHandler.obtainMessage(
                    132,
                    -1, -1, null);
            message.setData(bundle);
            mAppHandler.sendMessage(message);

            return 2;
        }

        mServiceManager.dataTransfer(print);

        return 0;
    }


    /**
     * Firmware update; not supported.
     */
    public int updateFirmware(String path){
        // The path is ignored and 2 is always returned.
        return 2;
    }

}
