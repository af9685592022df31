package fr.brateria.uartreceiver;

import java.io.IOException;

/**
 * A USB hub of the receiver, reached through vendor control transfers: its strings and its
 * registers.
 */
public abstract class UsbHub {

    public abstract void close();

    public abstract void initUsb() throws IOException;

    public abstract String getManufacturerInfo();

    public abstract String getProductInfo();

    public abstract String getSerialInfo();

    public abstract boolean usbRegisterWrite(int address, byte[] data) throws IOException;

    public abstract boolean usbRegisterRead(int address, byte[] data) throws IOException;

    public abstract int controlTransfer(int requestType, int request, int value, int index, byte[] data, int length, int timeout) throws IOException;

    /**
     * Sets bit number bitIndex (0 to 7) of the one-byte register, leaving its other bits.
     */
    public void setBitInRegister(int address, int bitIndex) throws IOException {
        byte[] value = new byte[1];
        // A failed read writes nothing, so the register is never written with unknown bits.
        if (!usbRegisterRead(address, value)) {
            return;
        }
        // Example: register 0x12 with bitIndex 3 becomes 0x1A.
        value[0] = (byte) (value[0] | (1 << bitIndex));
        usbRegisterWrite(address, value);
    }

    /**
     * Clears bit bitIndex the same way. Example: 0x1A with bitIndex 3 becomes 0x12.
     */
    public void clearBitInRegister(int address, int bitIndex) throws IOException {
        byte[] value = new byte[1];
        if (!usbRegisterRead(address, value)) {
            return;
        }
        value[0] = (byte) (value[0] & ~(1 << bitIndex));
        usbRegisterWrite(address, value);
    }
}
