/*
 * Drives a USB hub through Android's USB host API. initUsb opens the device, claims interface 0
 * and sends a vendor I2C setup request. It then claims the CDC control and data interfaces, sets
 * line coding to 2400 baud 8N1 and caches the manufacturer and product names. Later calls share
 * the one connection field: readUart does bulk reads, while OTP, I2C and register access all pass
 * through the synchronized controlTransfer, which turns any negative result into an IOException.
 * programOtp scans the OTP header table from the top of memory to find free space, then writes
 * hex-decoded firmware and a new header.
 */
package fr.brateria.uartreceiver.usb4715;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import fr.brateria.uartreceiver.UsbHub;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@link UsbHub} specialisation for 4715 hubs.
 */
public class UsbHub4715 extends UsbHub {
    private static final String LOG_TAG = UsbHub4715.class.getSimpleName();

    /**
     * OTP is 8192 bytes long. 8-byte headers are stacked downward from its end, so the top slot
     * starts at 8184.
     */
    private static final int OTP_MEMORY_SIZE = 8*1024;
    private static final int OTP_HEADER_SIZE = 8;
    private static final int OTP_DATA_START_ADDRESS = 2;
    private static final int BAUDRATE = 2400;
    private static final int DATABITS_8 = 8;
    private static final int PARITY_NONE = 0;
    /**
     * In CDC line coding, a character-format value of 0 means one stop bit, and a parity value of
     * 0 means none.
     */
    private static final int STOPBITS_1 = 0;
    private static final int USB_RECIP_INTERFACE = 0x01;
    /**
     * Evaluates to 0x21: a class request, host-to-device, addressed to an interface, as
     * SET_LINE_CODING requires.
     */
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;
    private static final int SET_LINE_CODING = 0x20;

    /**
     * These 32-bit register addresses exceed Integer.MAX_VALUE, so they are negative ints.
     * usbRegisterWrite and usbRegisterRead split them into 16-bit halves, so the sign does not
     * matter.
     */
    public static final int GPIO_0_7_IEN_ADDRESS = 0xBF800910;
    public static final int GPIO_0_7_IN_ADDRESS = 0xBF800930;
    public static final int GPIO_0_7_OEN_ADDRESS = 0xBF800900;
    public static final int GPIO_0_7_OUT_ADDRESS = 0xBF800920;
    public static final int GPIO_8_BIT_INDEX = 0;
    public static final int GPIO_8_15_DEBOUNCE_ENABLE_ADDRESS = 0xBF8009E1;

    public static final int GPIO_DEBOUNCE_VALUE_ADDRESS = 0xBF8009F0;

    /**
     * The bit index is the pin number minus 8 within the 8..15 registers: GPIO 10 is bit 2 and
     * GPIO 11 is bit 3.
     */
    public static final int GPIO_10_BIT_INDEX = 2;
    public static final int GPIO_11_BIT_INDEX = 3;
    public static final int GPIO_6_BIT_INDEX = 6;
    public static final int PORT2_BIT_INDEX = 2;

    public static final int GPIO_8 = 8;
    public static final int GPIO_10 = 10;
    public static final int GPIO_11 = 11;
    public static final int GPIO_6 = 6;

    public static final int GPIO_8_15_IEN_ADDRESS = 0xBF800911;
    public static final int GPIO_8_15_IN_ADDRESS = 0xBF800931;
    public static final int GPIO_8_15_OEN_ADDRESS = 0xBF800901;
    public static final int GPIO_8_15_OUT_ADDRESS = 0xBF800921;

    public static final int PORT_DIS_BUS = 0xBF80300B;
    public static final int PORT_DIS_SELF = 0xBF80300A;

    private static final int USB_CMD_I2C_WRITE = 0x71;

    private static final int USB_CMD_I2C_READ = 0x72;

    private static final int OTP_READ_MAX_SIZE = 1024;

    private static final int I2C_CONTROL_FLAG_STOP_BIT = 0x01;

    private static final int I2C_CONTROL_FLAG_START_BIT = 0x0002;

    private static final int I2C_CONTROL_FLAG_NACK_BIT = 0x0004;

    private static final int I2C_READ_BIT = 0x01;

    private static final int MAX_I2C_ADDRESS = 0x7F;

    /**
     * The manager and device are fixed at construction, and every connection is opened from them.
     */
    private final UsbDevice device;
    private final UsbManager manager;

    /**
     * This stays null until initUsb succeeds and is reset to null by close. readUart checks it to
     * report "Connection closed".
     */
    private UsbDeviceConnection connection = null;
    private UsbInterface controlInterface = null;
    private UsbEndpoint controlEndpoint = null;
    private UsbInterface dataInterface = null;
    /**
     * Both bulk endpoints are chosen in initUart and stay null if the data interface has no bulk
     * endpoint in that direction.
     */
    private UsbEndpoint readEndpoint = null;
    private UsbEndpoint writeEndpoint = null;

    private String manufacturerInfo = "";
    private String productInfo = "";


    /**
     * Only looks up the UsbManager; the device is not opened until initUsb.
     */
    public UsbHub4715(Context context, UsbDevice device) {
        manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.device = device;
    }

    @Override
    public void close()
    {
        // Releases only the interfaces initUart recorded. It then clears connection, so a repeated
        // close does nothing.
        if (connection != null)
        {
            if (controlInterface != null) connection.releaseInterface(controlInterface);
            if (dataInterface != null) connection.releaseInterface(dataInterface);

            Log.d(LOG_TAG,"Closing connection");
            connection.close();
            connection = null;
        }
    }

    @Override
    public void initUsb() throws IOException {
        String LOG_TAG1 = LOG_TAG;
        Log.d(LOG_TAG1, "[init] Opening device...");
        // openDevice returns null when the device cannot be opened, for example without USB
        // permission.
        connection = manager.openDevice(device);
        if (connection == null) throw new IOException("Failed to open device");

        Log.d(LOG_TAG1, "[init] Claiming USB interface...");

        // force=true lets Android detach a kernel driver bound to the interface.
        if (connection.claimInterface(device.getInterface(0),true) == false)
        {
            connection.close();
            throw new IOException("[init] Failed to claim interface");
        }

        // Runs in order after interface 0 is claimed. If initUart throws, readHubInfo is skipped
        // and both names keep their empty defaults.
        initI2c();
        initUart();
        readHubInfo();
    }

    public void initUart() throws IOException
    {
        // Interface 1 must be CDC communication class with an interrupt IN endpoint at index 0,
        // and interface 2 must be CDC data class. Otherwise initialisation stops with an
        // IOException.
        controlInterface = device.getInterface(1);
        if (controlInterface == null || controlInterface.getInterfaceClass() != UsbConstants.USB_CLASS_COMM)
        {
            throw new IOException("[init] No control interface found");
        }
        if (connection.claimInterface(controlInterface,true) == false)
        {
            throw new IOException("[init] Failed to claim control interface");
        }

        controlEndpoint = controlInterface.getEndpoint(0);
        if (controlEndpoint == null
                || controlEndpoint.getDirection() != UsbConstants.USB_DIR_IN
                || controlEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT)
        {
            throw new IOException("[init] Invalid control endpoint");
        }

        dataInterface = device.getInterface(2);
        if (dataInterface == null || dataInterface.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA)
        {
            throw new IOException("[init] No data interface found");
        }
        if (connection.claimInterface(dataInterface,true) == false)
        {
            throw new IOException("[init] Failed to claim data interface");
        }

        // If several bulk endpoints share a direction, the last one found wins.
        for (int i = 0; i < dataInterface.getEndpointCount(); i++)
        {
            UsbEndpoint ep = dataInterface.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_IN && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
            {
                readEndpoint = ep;
            }
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
            {
                writeEndpoint = ep;
            }
        }

        int baudRate = BAUDRATE;
        // This is the 7-byte CDC line coding: the rate as a little-endian 32-bit value, then stop
        // bits, parity and data bits. 2400 = 0x0960 gives 0x60, 0x09, 0x00, 0x00, 0x00, 0x00,
        // 0x08.
        byte[] msg = {
                (byte) (baudRate & 0xff),
                (byte)((baudRate >> 8) & 0xff),
                (byte)((baudRate >> 16) & 0xff),
                (byte)((baudRate >> 24) & 0xff),
                (byte) STOPBITS_1,
                (byte) PARITY_NONE,
                (byte) DATABITS_8};

        // wIndex 1 targets the control interface. The request times out after 5000 ms.
        int result = connection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, 1, msg, msg.length, 5000);
        if (result < 0)
        {
            throw new IOException("Parameters setting failed");
        }
    }

    /**
     * Returns the byte count from a 10 ms bulk read, or bulkTransfer's negative value on timeout
     * or error. It shares this object's lock with controlTransfer.
     */
    public synchronized int readUart(byte[] readBuffer) throws IOException
    {
        if (connection!=null)
        {
            int result = connection.bulkTransfer(readEndpoint, readBuffer, readBuffer.length, 10);
            return result;
        }
        throw new IOException("Connection closed");
    }

    /**
     * Android may return null for either string when the device does not report it.
     */
    private void readHubInfo() {
        manufacturerInfo = device.getManufacturerName();
        productInfo = device.getProductName();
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
        return "";
    }


    /**
     * controlTransfer throws on a negative result, so a failure surfaces as an IOException and a
     * normal return yields true.
     */
    public boolean flexToPort1() throws IOException {
        int result = controlTransfer(
                UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT | USB_RECIP_INTERFACE,
                0x90, 0x731,
                0, null, 0, 500);
        return result >= 0;
    }

    public void programOtp (InputStream homeFirmwareStream) throws IOException {
        int address = 2;
        int otpDataSize = 0;
        byte[] fileContent = null;
        int firstHeaderAddress;


        // readOtp fetches the full 8192 bytes in 1024-byte chunks before the header slots are
        // scanned.
        byte readFromOTP[] = readOtp(0, OTP_MEMORY_SIZE);
        //Reading OTP to retrieve memory pointers and sizes
        for (firstHeaderAddress = (OTP_MEMORY_SIZE - OTP_HEADER_SIZE);
             ('I' == readFromOTP[firstHeaderAddress] && 'D' == readFromOTP[firstHeaderAddress + 1]
                     && 'X' == readFromOTP[firstHeaderAddress + 2]);
             firstHeaderAddress -= OTP_HEADER_SIZE) {

            // Each slot that starts with "IDX" holds a big-endian data address in bytes 4–5 and a
            // size in bytes 6–7. The masks stop Java's signed bytes from sign-extending. The scan
            // ends at the first slot without the marker, which becomes the new header slot.
            // Example: one header at 8184 with address 2 and size 0x0100 leaves address 258 and
            // firstHeaderAddress 8176. With no headers, address stays 2 and the slot is 8184.
            address = ((readFromOTP[firstHeaderAddress + 4] << 8) & 0xFF00) | (readFromOTP[firstHeaderAddress + 5] & 0xFF);
            otpDataSize = ((readFromOTP[firstHeaderAddress + 6] << 8) & 0xFF00) | (readFromOTP[firstHeaderAddress + 7] & 0xFF);
            if (address > OTP_MEMORY_SIZE || otpDataSize > OTP_MEMORY_SIZE)
            {
                throw new IOException("Error : invalid OTP header");
            }
            address += otpDataSize;

        }
        fileContent = readOtpFirmware(homeFirmwareStream);

        if (fileContent == null)
        {
            throw new IOException("Fimware file is empty");
        }

        //Checking if data could actually be written on the remaining free OTP space
        // available
        Integer availableDataOtpSize = (Integer) ((firstHeaderAddress - address));
        // The free gap runs from the end of the last data block to the new header slot, and the
        // firmware must be strictly smaller. In the example above, 8176 − 258 = 7918 bytes are
        // free.
        if (availableDataOtpSize <= fileContent.length)
        {
            throw new IOException("Error : No more free space available for programming OTP");
        }
        byte[] otpHeaderData = new byte[OTP_HEADER_SIZE];

        otpHeaderData[0] = 'I';
        otpHeaderData[1] = 'D';
        otpHeaderData[2] = 'X';
        for (int byteToWriteIdx = 0 ; byteToWriteIdx < fileContent.length; byteToWriteIdx++)
        {
            // Byte 3 is the XOR of every firmware byte; data {0x12, 0x34} gives 0x26.
            otpHeaderData[3] ^= fileContent[byteToWriteIdx];
        }

        // The space check keeps both values below 8184, so two big-endian bytes hold them without
        // loss.
        otpHeaderData[4] = (byte) ((address & 0xff00) >> 8);
        otpHeaderData[5] = (byte) (address & 0x00ff);
        otpHeaderData[6] = (byte) ((fileContent.length & 0xff00) >> 8);
        otpHeaderData[7] = (byte) (fileContent.length & 0x00ff);
        // The data is written before the header. If the data write throws, no header pointing at
        // it is created.
        writeOtp(address, fileContent,false);
        writeOtp(firstHeaderAddress,otpHeaderData,false);
        SystemClock.sleep(2000);
    }


    /**
     * Reads the bytes reported by available() as UTF-8 text and strips every character that is not
     * a hex digit. For example, "12 ab\n" becomes "12ab" and decodes to {0x12, 0xAB}. The stream
     * is closed here only on the odd-length error path.
     */
    private byte[] readOtpFirmware (InputStream homeFirmwareStream) throws IOException
    {
        byte[] fileContent = null;
        String fileString = null;


        if (homeFirmwareStream == null || homeFirmwareStream.available() == 0)
        {
            throw new IOException("Firmware file is empty");
        }
        fileContent = new byte[homeFirmwareStream.available()];
        homeFirmwareStream.read(fileContent);

        fileString = new String(fileContent, "UTF-8");
        fileString = fileString.replaceAll("[^a-fA-F0-9]", "");

        if ((fileString.length() % 2) != 0)
        {
            if (homeFirmwareStream != null)
                try {
                    homeFirmwareStream.close();
                } catch (IOException e) {
                    //Nothing to do
                }
            throw new IOException("Firmware file has wrong format (odd number of characters).");
        }
        return hexStringToByteArray(fileString);
    }

    private static byte[] hexStringToByteArray(String string)
    {
        int length = string.length();
        byte[] bytes = new byte[length / 2];
        // The caller guarantees an even length; otherwise charAt(i + 1) would go past the end.
        for (int i = 0; i < length; i += 2) {
            // The first character of each pair is the high nibble: "A5" gives (10 << 4) + 5 = 165,
            // stored as the byte −91.
            bytes[i / 2] = (byte) (
                    (Character.digit(string.charAt(i), 16) << 4)
                            + Character.digit(string.charAt(i + 1), 16));
        }

        return bytes;
    }

    /**
     * Sends the whole buffer in one vendor request 0x00, with the OTP address as wValue. Dry run
     * only logs the address and length.
     */
    public void writeOtp(int otpMemoryAddress, byte[] otpWriteBuffer, boolean dryRun) throws IOException {
        if (!dryRun)
        {
            controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT | USB_RECIP_INTERFACE, 0x00, otpMemoryAddress, 0, otpWriteBuffer, otpWriteBuffer.length, 500);
        }
        else
        {
            Log.i(LOG_TAG,"Dry Run: Write OTP at address " + otpMemoryAddress + "; number of bytes=" + otpWriteBuffer.length);
        }
    }

    /**
     * Reads in chunks of at most 1024 bytes, each requested at the start address plus the bytes
     * already read. For example, 1500 bytes are read as 1024 and then 476. A failed chunk throws
     * from controlTransfer.
     */
    public byte[] readOtp(int otpMemoryAddress, int byteToReadNumber) throws IOException{
        byte[] otpArray = new byte[byteToReadNumber];

        for (int bytesReadFromOtp = 0 ; bytesReadFromOtp < byteToReadNumber; )
        {
            int bytesLeft = byteToReadNumber - bytesReadFromOtp;
            int alreadyReadBytesLimit = Math.min(OTP_READ_MAX_SIZE, bytesLeft);

            byte[] localArray = new byte[alreadyReadBytesLimit];

            controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN | USB_RECIP_INTERFACE, 0x01, otpMemoryAddress + bytesReadFromOtp, 0, localArray, alreadyReadBytesLimit, 0);
            for (int j = 0; j < alreadyReadBytesLimit; j++)
            {
                otpArray[bytesReadFromOtp + j] = localArray[j];
            }
            bytesReadFromOtp += alreadyReadBytesLimit;
        }
        return otpArray;
    }


    /**
     * One vendor OUT request with fixed value 0x3131 and no data stage. initUsb sends it before
     * any UART setup.
     */
    public void initI2c() throws IOException {

        controlTransfer(
                UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT | USB_RECIP_INTERFACE,
                0x70,
                0x3131,
                0, null, 0, 500);

    }

    /**
     * wValue packs the flags into the high byte (stop 0x01, start 0x02, NACK 0x04) and the 7-bit
     * address shifted left with the read bit into the low byte. For example, address 0x50, read,
     * with start and stop gives 0x03A1. It returns the byte count, and buffers over 512 bytes or
     * addresses above 0x7F are rejected before any transfer.
     */
    public int i2cTransfer (byte[] i2cTransferBuffer, boolean isReadMode, int i2cSlaveAddress, boolean startConditionActivate, boolean stopConditionActivate, boolean nackConditionActivate) throws IOException {
        int result = 0;
        int requestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT | USB_RECIP_INTERFACE;
        int request = USB_CMD_I2C_WRITE;
        int i2cSlaveAddressWithReadWriteBit = (i2cSlaveAddress << 1);
        int chip_value = (stopConditionActivate ? I2C_CONTROL_FLAG_STOP_BIT : 0) | (startConditionActivate ? I2C_CONTROL_FLAG_START_BIT : 0) | (nackConditionActivate ? I2C_CONTROL_FLAG_NACK_BIT : 0);
        int index = ((chip_value << 8) | (isReadMode ? i2cSlaveAddressWithReadWriteBit | I2C_READ_BIT : i2cSlaveAddressWithReadWriteBit));

        if (i2cTransferBuffer.length > 512)
        {
            throw new IOException("I2C Error: Invalid Data Length");
        }
        if (i2cSlaveAddress > MAX_I2C_ADDRESS)
        {
            throw new IOException("I2C Error: Invalid I2C Slave Address");
        }

        if (isReadMode)
        {
            requestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN | USB_RECIP_INTERFACE;
            request = USB_CMD_I2C_READ;
        }

        result = controlTransfer(requestType, request, index, 0, i2cTransferBuffer, i2cTransferBuffer.length, 500);

        return result;
    }





    /**
     * wValue is the low 16 bits of the address and wIndex the high 16, with the device as
     * recipient. Example: 0xBF800921 gives value 0x0921 and index 0xBF80; the mask removes the
     * sign bits that >> copies in.
     */
    @Override
    public boolean usbRegisterWrite(int address, byte[] data) throws IOException
    {
        int requestType = UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR;  // 0x40
        int request = 0x3; //hw_usbw
        int index = (address >> 16) & 0xffff;
        int value = address & 0xffff;
        int result = controlTransfer(requestType, request, value, index,
                data, data.length, 500);

        return result >= 0;
    }

    /**
     * Uses the same address split as usbRegisterWrite but in the IN direction, so the device fills
     * data.
     */
    @Override
    public boolean usbRegisterRead(int address, byte[] data) throws IOException
    {
        int requestType = UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR;  // 0xc0
        int request = 0x4; //hw_usbr
        int index = (address >> 16) & 0xffff;
        int value = address & 0xffff;
        int result = controlTransfer(requestType, request, value, index,
                data, data.length, 500);

        return result >= 0;
    }

    /**
     * Synchronized with readUart on this instance, so control and bulk transfers never run at the
     * same time. Returns the byte count and turns any negative result into an IOException.
     */
    @Override
    public synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) throws IOException {
        int result = connection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        if (result < 0) throw new IOException("Error in control transaction");
        return result;
    }
}
