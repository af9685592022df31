/*
 * Wraps one UsbDevice as a hub whose internal registers are read and written through vendor
 * control transfers. initUsb must run first: it opens the device, claims interface 0, then reads
 * the manufacturer, product and serial strings from hub registers into cached fields that the
 * getters return. Every register access goes through the synchronized controlTransfer, which uses
 * the connection opened by initUsb and turns a negative transfer result into an IOException. close
 * releases and clears the connection so a later initUsb can open a new one. The public constants
 * give register addresses, bit masks and GPIO numbers for callers.
 */
package fr.brateria.uartreceiver.usb2530;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import fr.brateria.uartreceiver.UsbHub;

import java.io.IOException;
import java.nio.charset.Charset;

public class UsbHub2530 extends UsbHub {

    private static final String LOG_TAG = UsbHub2530.class.getSimpleName();
    // Not in android.hardware.usb.UsbConstants (same value as in UsbHub4715)
    private static final int USB_RECIP_INTERFACE = 0x01;

    private final UsbManager manager;
    private final UsbDevice device;
    /**
     * Null until initUsb opens the device and again after close; controlTransfer dereferences it
     * directly, so register access outside that window ends in a NullPointerException rather than
     * an IOException.
     */
    private UsbDeviceConnection connection = null;

    /**
     * The three cached strings start empty and are only filled by readHubInfo during initUsb; the
     * getters never touch the device.
     */
    private String manufacturerInfo = "";
    private String productInfo = "";
    private String serialInfo = "";

    // USB Hub ID
    public static final int USB_HUB_VID = 0x0424;
    public static final int USB_HUB_PID = 0x2530;

    // String definitions
    public final static int MAX_STRINGS_SIZE = 93;    //Max number of characters (Manufacturer + product + serial number)

    /** GPIO definitions **/
    public final static int GPIO_0 = 0;
    public final static int GPIO_1 = 1;
    public final static int GPIO_2 = 2;
    public final static int GPIO_3 = 3;
    public final static int GPIO_4 = 4;
    public final static int GPIO_5 = 5;
    public final static int GPIO_6 = 6;
    public final static int GPIO_7 = 7;
    public final static int GPIO_8 = 8;
    public final static int GPIO_9 = 9;
    public final static int GPIO_10 = 10;
    public final static int GPIO_17 = 17;
    public final static int GPIO_18 = 18;
    public final static int GPIO_19 = 19;
    public final static int GPIO_20 = 20;
    /**
     * Subtracting a group offset from a GPIO number gives its position within that group, e.g.
     * GPIO_10 - OFFSET_GPIO_8_10 = 2 and GPIO_20 - OFFSET_GPIO_17_20 = 4.
     */
    public static final int OFFSET_GPIO_8_10 = 8;
    public static final int OFFSET_GPIO_17_20 = 16;
    public final static int GPIO_41 = 41;
    public final static int GPIO_42 = 42;
    public final static int GPIO_43 = 43;
    public final static int GPIO_44 = 44;
    public final static int GPIO_45 = 45;
    /**
     * GPIO_45 - OFFSET_GPIO_41_45 = 5, so the group 41 to 45 maps to positions 1 to 5.
     */
    public static final int OFFSET_GPIO_41_45 = 40;

    /** Register Address Definition(s) **/
    public static final int PORT_CFG_SEL_2_ADDRESS = 0x3C04; //Port Configuration Select 2 Register
    //Valid bit definition of the PORT_CFG_SEL_2 Register
    public static final byte PORT_CFG_SEL_2_COMBINED_MODE = (byte) 0b10000000;
    public static final byte PORT_CFG_SEL_2_DISABLED = (byte) 0b00100000;
    public static final byte PORT_CFG_SEL_2_PERMANENT = 0b00010000;
    public static final byte PORT_CFG_SEL_2_PRT_SEL_GPIO_PORT = 0b00000100;
    public static final byte PORT_CFG_SEL_2_PRT_SEL_USB2_PORT_POWER = 0b00000001;

    public static final int PORT_CFG_SEL_3_ADDRESS = 0x3C08; //Port Configuration Select 3 Register
    //Valid bit definition of the PORT_CFG_SEL_3 Register
    public static final byte PORT_CFG_SEL_3_COMBINED_MODE = (byte) 0b10000000;
    public static final byte PORT_CFG_SEL_3_DISABLED = 0b00100000;
    public static final byte PORT_CFG_SEL_3_PERMANENT = 0b00010000;
    public static final byte PORT_CFG_SEL_3_PRT_SEL_GPIO_PORT = 0b00000100;
    public static final byte PORT_CFG_SEL_3_PRT_SEL_USB2_PORT_POWER = 0b00000001;

    public static final int PORT_CFG_SEL_4_ADDRESS = 0x3C0C; //Port Configuration Select 4 Register
    //Valid bit definition of the PORT_CFG_SEL_4 Register
    public static final byte PORT_CFG_SEL_4_COMBINED_MODE = (byte) 0b10000000;
    public static final byte PORT_CFG_SEL_4_DISABLED = 0b00100000;
    public static final byte PORT_CFG_SEL_4_PERMANENT = 0b00010000;
    public static final byte PORT_CFG_SEL_4_PRT_SEL_GPIO_PORT = 0b00000100;
    public static final byte PORT_CFG_SEL_4_PRT_SEL_USB2_PORT_POWER = 0b00000001;

    public static final int USB_OCS_SEL_2_ADDRESS = 0x3C24; //USB Over-Current Select 2 Register
    //Valid bit definition of the USB_OCS_SEL_2 Register
    public static final byte USB_OCS_SEL_2_OCS_SEL = 0x01;

    public static final int USB_OCS_SEL_4_ADDRESS = 0x3C2C; //USB Over-Current Select 4 Register
    //Valid bit definition of the USB_OCS_SEL_4 Register
    public static final byte USB_OCS_SEL_4_OCS_SEL = 0x01;

    public static final int UTIL_CONFIG1_ADDRESS = 0x080A; //Utility Configuration 1 Register
    //Valid bit definition of the UTIL_CONFIG1 Register
    public static final byte UTIL_CONFIG1_SOF_ENABLE = (byte)0b10000000;
    public static final byte UTIL_CONFIG1_TXD_SEL = 0b00100000;
    public static final byte UTIL_CONFIG1_RXD_SEL = 0b00001000;
    public static final byte UTIL_CONFIG1_SPI_MASTER_DIS = 0b00000100;
    public static final byte UTIL_CONFIG1_HUB_RESUME_INHIBIT = 0b00000001;
    public static final byte UTIL_CONFIG1_DEV_RESET = 0b01000000;

    //D7 - GPIO [7:0] Data in Register
    public static final int GPIO_0_7_IN_ADDRESS = 0x083B;
    //D7 - GPIO [17:20] Data in Register
    public static final int GPIO_17_20_IN_ADDRESS = 0x0839;
    //D7 - GPIO [8:10] Data in Register
    public static final int GPIO_8_10_IN_ADDRESS = 0x083A;

    //D7 - GPIO [7:0] Data output Register
    public static final int GPIO_0_7_OUT_ADDRESS = 0x0837;
    //D7 - GPIO [17:20] Data output Register
    public static final int GPIO_17_20_OUT_ADDRESS = 0x0835;
    //D7 - GPIO [8:10] Data output Register
    public static final int GPIO_8_10_OUT_ADDRESS = 0x0836;

    //D7 - GPIO [7:0] Direction Register
    public static final int GPIO_0_7_DIR_ADDRESS = 0x0833;
    //D7 - GPIO [17:20] Direction Register
    public static final int GPIO_17_20_DIR_ADDRESS = 0x0831;
    //D7 - GPIO [8:10] Direction Register
    public static final int GPIO_8_10_DIR_ADDRESS = 0x0832;

    //D7 - GPIO [7:0] Pull Up Register
    public static final int GPIO_0_7_PU_ADDRESS = 0x083F;
    //D7 - GPIO [17:20] Pull Up Register
    public static final int GPIO_17_20_PU_ADDRESS = 0x083D;
    //D7 - GPIO [8:10] Pull Up Register
    public static final int GPIO_8_10_PU_ADDRESS = 0x083E;

    //D7 - GPIO [7:0] Pull Down Register
    public static final int GPIO_0_7_PD_ADDRESS = 0x082F;
    //D7 - GPIO [17:20] Pull Down Register
    public static final int GPIO_17_20_PD_ADDRESS = 0x082D;
    //D7 - GPIO [8:10] Pull Down Register
    public static final int GPIO_8_10_PD_ADDRESS = 0x082E;

    //D7 - GPIO [41:45] Data in Register
    public static final int GPIO_41_45_IN_ADDRESS = 0x093A;
    //D7 - GPIO [41:45] Data output Register
    public static final int GPIO_41_45_OUT_ADDRESS = 0x0936;
    //D7 - GPIO [41:45] Direction Register
    public static final int GPIO_41_45_DIR_ADDRESS = 0x0932;
    //D7 - GPIO [41:45] Pull Up Register
    public static final int GPIO_41_45_PU_ADDRESS = 0x093E;
    //D7 - GPIO [41:45] Pull Down Register
    public static final int GPIO_41_45_PD_ADDRESS = 0x092E;

    /**
     * Each length register holds one byte, the character count of its string; readHubInfo reads
     * the strings back to back from STRINGS_ADDRESS_FIRST, two bytes per character.
     */
    public static final int MFR_STR_LEN_ADDRESS = 0x3013;
    public static final int PRD_STR_LEN_ADDRESS = 0x3014;
    public static final int SER_STR_LEN_ADDRESS = 0x3015;
    public static final int STRINGS_ADDRESS_FIRST = 0x3016;

    /**
     * Only looks up the UsbManager and keeps the device; nothing is opened until initUsb.
     */
    public UsbHub2530(Context context, UsbDevice usbDevice) {
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        device = usbDevice;
    }

    @Override
    public void close() {
        // Does nothing when already closed; clearing the field lets a later initUsb open a fresh
        // connection.
        if (connection != null) {
            Log.d(LOG_TAG, "Closing connection");
            connection.close();
            connection = null;
        }
    }

    @Override
    public void initUsb() throws IOException {
        Log.d(LOG_TAG, "[init] Opening device...");
        // openDevice returns null when the device cannot be opened, for instance when the app
        // lacks USB permission for it.
        connection = manager.openDevice(device);
        if (connection == null) {
            throw new IOException("Failed to open device");
        } else {
            Log.d(LOG_TAG, "[init] Claiming USB interface...");
            // Interface 0 is claimed with force set to true, which detaches any kernel driver
            // bound to it; on failure the just-opened connection is closed before throwing.
            if (!connection.claimInterface(device.getInterface(0), true)) {
                connection.close();
                throw new IOException("[init] Failed to claim interface");
            }
        }

        //Read informations (manufacturer/product/serial number strings)
        readHubInfo();

    }

    /**
     * Each string's offset is the sum of the earlier lengths times two bytes: with lengths 10, 20
     * and 12 the product starts at 0x3016 + 20 = 0x302A and the serial at 0x3016 + 60 = 0x3052.
     */
    private void readHubInfo() throws IOException {
        // Get Manufacturer string properties length
        byte[] manufacturerInfoLength = new byte[1];
        this.usbRegisterRead(MFR_STR_LEN_ADDRESS, manufacturerInfoLength);
        // Lengths are signed bytes, so a register value above 127 reads as negative; such a length
        // fails the > 0 test below and the string stays empty.
        if(manufacturerInfoLength[0] > MAX_STRINGS_SIZE) {
            manufacturerInfoLength[0] = MAX_STRINGS_SIZE;
        }

        // Read manufacturer string
        if (manufacturerInfoLength[0] > 0) {
            // Two bytes per character because the data is decoded as UTF-16LE: a 10-character name
            // needs a 20-byte read.
            byte[] manufacturerInfoBuffer = new byte[manufacturerInfoLength[0] * 2];
            this.usbRegisterRead(STRINGS_ADDRESS_FIRST, manufacturerInfoBuffer);
            manufacturerInfo = new String(manufacturerInfoBuffer, Charset.forName("UTF-16LE"));
        } else {
            manufacturerInfo = "";
        }

        // Get product string properties length
        byte[] productInfoLength = new byte[1];
        this.usbRegisterRead(PRD_STR_LEN_ADDRESS, productInfoLength);
        // The product may only use what the manufacturer left of the 93-character budget: with a
        // manufacturer length of 60 and a product length of 50, the product is cut to 33.
        if(productInfoLength[0] > MAX_STRINGS_SIZE - manufacturerInfoLength[0]) {
            productInfoLength[0] = (byte) (MAX_STRINGS_SIZE - manufacturerInfoLength[0]);
        }

        // Read product string
        if (productInfoLength[0] > 0) {
            byte[] productInfoBuffer = new byte[productInfoLength[0] * 2];
            // Skips the manufacturer's bytes, two per character, to reach the product string.
            this.usbRegisterRead(STRINGS_ADDRESS_FIRST + (manufacturerInfoLength[0] * 2), productInfoBuffer);
            productInfo = new String(productInfoBuffer, Charset.forName("UTF-16LE"));
        } else {
            productInfo = "";
        }

        // Get serial number string properties length
        byte[] serialInfoLength = new byte[1];
        this.usbRegisterRead(SER_STR_LEN_ADDRESS, serialInfoLength);
        // Same budget rule again: after 60 and 33 nothing is left, so the serial length becomes 0
        // and the serial string is empty.
        if (serialInfoLength[0] > MAX_STRINGS_SIZE - manufacturerInfoLength[0] - productInfoLength[0]) {
            serialInfoLength[0] = (byte) (MAX_STRINGS_SIZE - manufacturerInfoLength[0] - productInfoLength[0]);
        }

        // Read serial number string
        if (serialInfoLength[0] > 0) {
            byte[] serialInfoBuffer = new byte[serialInfoLength[0] * 2];
            // Skips both earlier strings, again two bytes per character.
            this.usbRegisterRead(STRINGS_ADDRESS_FIRST + ((manufacturerInfoLength[0] + productInfoLength[0]) * 2), serialInfoBuffer);
            serialInfo = new String(serialInfoBuffer, Charset.forName("UTF-16LE"));
        } else {
            serialInfo = "";
        }
    }

    @Override
    public String getManufacturerInfo() {
        return manufacturerInfo;
    }

    @Override
    public String getProductInfo() {
        return productInfo;
    }

    @Override
    public String getSerialInfo() {
        return serialInfo;
    }

    @Override
    public boolean usbRegisterWrite(int address, byte[] buffer) throws IOException {
        return controlTransfer(
                (UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR | USB_RECIP_INTERFACE),
                3,
                address,
                0,
                buffer,
                buffer.length,
                500) >= 0;

    }

    @Override
    public boolean usbRegisterRead(int address, byte[] value) throws IOException {
        return controlTransfer(
                (UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR | USB_RECIP_INTERFACE),
                4,
                address,
                0,
                value,
                value.length,
                500) >= 0;
    }

    @Override
    public synchronized int controlTransfer(int requestType,
                                            int request,
                                            int value,
                                            int index,
                                            byte[] data,
                                            int length,
                                            int timeout) throws IOException {
        int ret = connection.controlTransfer(requestType, request, value, index, data, length, timeout);
        if (ret < 0) {
            throw new IOException("Error in control transaction");
        }

        return ret;
    }

}
