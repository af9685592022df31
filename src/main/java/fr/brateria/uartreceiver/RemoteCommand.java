package fr.brateria.uartreceiver;

/**
 * The command byte (frame byte 2) of a remote UART frame. Codes 0x80 to 0x84 are synchro frames,
 * handled apart by UartConnection.
 */
public enum RemoteCommand {
    PLAY(0x01),
    STOP(0x02),
    FORCE_ROUTE(0x03),
    ALARM_START(0x04),
    ALARM_STOP(0x05),
    BEEP(0x06),
    TURN_OFF(0x07),
    SMPTE_PAL_SECAM(0x08),
    SMPTE_DEFAULT(0x09),
    SMPTE_NTSC(0x0A),
    SMPTE_CINEMA(0x0B),
    USB_MODE(0x0C),
    TEST_BENCH(0x0D),
    MASTER(0x0E),
    /**
     * NO_COMMAND is listed last, so ordinal() does not match the code; compare with getNumVal().
     */
    NO_COMMAND(0x00);

    /**
     * Kept as a (signed) byte so that it compares equal to the frame's byte.
     */
    private final byte numVal;

    RemoteCommand(int numVal) {
        this.numVal = (byte) numVal;
    }

    public byte getNumVal() {
        return numVal;
    }
}
