/*
 * Base for a background thread that owns a UART link to the device: subclasses supply the hardware
 * operations (hub, power delivery, codec, LEDs, firmware installs), and this class turns received
 * bytes into broadcasts. checkFrameForCommands takes a receive buffer and finds a 10-byte frame in
 * it. It checks the frame's CRC-8, then either logs it as a sync frame or broadcasts a remote
 * command intent limited to the app's own package. The stop flag is shared between interrupt,
 * which sets it, and isRunning, which reads it; isConnected is a flag left for subclasses to set.
 */
package fr.brateria.uartreceiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class UartConnection extends Thread {

    private static final String LOG_TAG = UartConnection.class.getSimpleName();

    /**
     * Broadcast actions sent only to the app's own package; UartReceiver registers for each of
     * them except ACTION_ERROR.
     */
    protected static final String ACTION_CONNECTED = "fr.brateria.uartreceiver.Connected";
    protected static final String ACTION_DISCONNECTED = "fr.brateria.uartreceiver.Disconnected";
    protected static final String ACTION_JACK_CONNECTED = "fr.brateria.uartreceiver.JackConnected";
    protected static final String ACTION_JACK_DISCONNECTED = "fr.brateria.uartreceiver.JackDisconnected";
    protected static final String ACTION_BARREL_JACK_CONNECTED = "fr.brateria.uartreceiver.BarrelJackConnected";
    protected static final String ACTION_BARREL_JACK_DISCONNECTED = "fr.brateria.uartreceiver.BarrelJackDisconnected";
    protected static final String ACTION_REMOTE_COMMAND_RECEIVED = "fr.brateria.uartreceiver.RemoteCommandReceived";
    protected static final String ACTION_ERROR = "fr.brateria.uartreceiver.Error";

    /**
     * Extra keys of an ACTION_REMOTE_COMMAND_RECEIVED intent; UartReceiver reads them back under
     * the same names, so both sides must change together.
     */
    static final String REMOTE_COMMAND_EXTRA_COMMAND= "command";
    static final String REMOTE_COMMAND_EXTRA_TRACK_NUMBER= "trackNumber";
    static final String REMOTE_COMMAND_EXTRA_ROUTE_ID = "routeId";
    static final String REMOTE_COMMAND_EXTRA_TIME_CODE = "timeCode";
    static final String REMOTE_COMMAND_EXTRA_TIMESTAMP = "timestamp";
    static final String REMOTE_COMMAND_EXTRA_GROUP = "group";

    protected final Context context;
    /**
     * Set by interrupt; nothing in this class clears it.
     */
    protected boolean stop = false;
    protected boolean isConnected = false;

    /**
     * Found at index 1 of a frame, after one leading byte, not at index 0.
     */
    private static final byte REMOTE_HEADER_UART = (byte) 0xB6;

    /**
     * Frame layout as read below: [1] header, [2] command, [3..4] sync track number, [5..7] sync
     * frame count, [6..7] track number or route id, [8] group, [9] CRC-8 over bytes 1 to 8.
     */
    protected static final int FRAME_SIZE = 10;

    //parameters for crc 8
    private static final byte POLYNOMIAL = (byte) 0x97;
    /**
     * With WIDTH 8 the shift in crc8 is zero and TOPBIT is 0x80, the sign bit of a byte.
     */
    private static final byte WIDTH = (byte) (8 * 1);
    private static final byte TOPBIT = (byte) (1 << (WIDTH - 1));

    public UartConnection(Context context) {
        this.context = context;
    }

    boolean isRunning() {
        return !stop;
    }

    boolean isConnected() {
        return isConnected;
    }

    public abstract long getPowerDeliveryVersion() throws IOException ;

    public abstract void flexUsbHub() throws IOException;
    
    public abstract boolean installPowerDeliveryFirmware(InputStream inputStream, long fileSize) throws IOException;

    public abstract boolean installUsbHubFirmware(InputStream inputStream) throws IOException;

    public abstract void resetPowerDelivery() throws IOException;

    public abstract void enableCodec() throws IOException;

    public abstract void disableCodec() throws IOException;

    public abstract UsbHub getHub();

    public abstract LedsManager getLedsManager();

    @Override
    public void interrupt() {
        // The flag is set before interrupting, so a thread woken from a blocking call already sees
        // isRunning as false.
        stop = true;
        super.interrupt();
    }

    /**
     * Scans the first dataLength bytes of mData for one complete frame, moves the bytes that are
     * kept to the front of mData in place, and returns their count; entries past that count are
     * left as they were. It works on a copy and drops one leading byte per pass until the header
     * sits at index 1. Example: 12 bytes x, y, 0xB6, ... with a good CRC: pass one drops x, pass
     * two finds the header with 11 bytes left, broadcasts, moves the single byte after the frame
     * to mData[0] and returns 1.
     */
    protected int checkFrameForCommands(ArrayList<Byte> mData, int dataLength) {
        int newDataLength = dataLength;
        boolean endOfCommandSearch = false;
        int index = 0;
        ArrayList<Byte> localData = new ArrayList<>(mData);
        // A zero or negative length is returned unchanged and mData is not touched.
        if(dataLength <= 0)
            return dataLength;
        while(!endOfCommandSearch) {
            if (dataLength >= 3) {
                if (localData.get(1) == REMOTE_HEADER_UART) {
                    // found uart header now check for the end of frame
                    if (dataLength < FRAME_SIZE) {
                        // A header with fewer than 10 bytes is an incomplete frame: the bytes
                        // dropped so far are removed by copying the rest to the front, and the
                        // frame waits for more data.
                        for (index = 0; index < dataLength; index++) {
                            mData.set(index, localData.get(index));
                        }
                        return dataLength;
                    } else {
                        // first check crc 8
                        if (crc8(new ArrayList<Byte>(localData.subList(1, localData.size())), 8)
                                != localData.get(9)) {
                            // A frame that fails the CRC is not removed whole; only its first byte
                            // is dropped below, so a header byte inside it can still start a
                            // frame.
                            Log.d(LOG_TAG, "Bad crc 8");
                        } else {
                            // we have a good header let's check if it is a sync command
                            if ((localData.get(2) & 0xFF) >= 0x80 && (localData.get(2) & 0xFF) <= 0x84) {
                                // Command codes 0x80 to 0x84 are sync frames; sendSynchroIntent
                                // only logs, so no broadcast goes out for them.
                                sendSynchroIntent(localData, FRAME_SIZE);
                                Log.d(LOG_TAG, "Remote Ir Uart Synchro");
                                for (index = 0; index < dataLength - FRAME_SIZE; index++) {
                                    mData.set(index, localData.get(index + FRAME_SIZE));
                                }
                                newDataLength = dataLength - FRAME_SIZE;
                            } else {
                                // send command intent
                                sendRemoteCommandIntent(localData);
                                for (index = 0; index < dataLength - FRAME_SIZE; index++) {
                                    mData.set(index, localData.get(index + FRAME_SIZE));
                                }
                                newDataLength = dataLength - FRAME_SIZE;
                            }
                            // Only one frame is handled per call; the drop below still runs, but
                            // its result is not returned because newDataLength is already set.
                            endOfCommandSearch = true;
                        }
                    }
                }
                // drop the first byte and search again
                dataLength--;
                localData.remove(0);
            } else {
                // Under 3 bytes there is no room for the header at index 1 plus a command byte, so
                // the tail is kept for the next call.
                for (index = 0; index < dataLength; index++) {
                    mData.set(index, localData.get(index));
                }
                return dataLength;
            }
        }
        return newDataLength;
    }

    /**
     * Maps the command byte at index 2 to a RemoteCommand extra plus its parameters, then adds the
     * decode time and the group byte. Unknown codes are sent as NO_COMMAND, not dropped.
     */
    private void sendRemoteCommandIntent(ArrayList<Byte> data) {
        Intent intent = new Intent(ACTION_REMOTE_COMMAND_RECEIVED);
        Byte command = data.get(2);
        Log.d(LOG_TAG, "sendRemoteCommandIntent: command=" + String.format("0x%04X", command));
        if (command == RemoteCommand.PLAY.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.PLAY);
            // The track number is the unsigned big-endian pair at indexes 6 and 7.
            intent.putExtra(REMOTE_COMMAND_EXTRA_TRACK_NUMBER, bytesToInt(data.get(6), data.get(7)));
        } else if (command == RemoteCommand.STOP.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.STOP);
            intent.putExtra(REMOTE_COMMAND_EXTRA_TRACK_NUMBER, bytesToInt(data.get(6), data.get(7)));
        } else if (command == RemoteCommand.FORCE_ROUTE.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.FORCE_ROUTE);
            intent.putExtra(REMOTE_COMMAND_EXTRA_ROUTE_ID, bytesToInt(data.get(6), data.get(7)));
        } else if (command == RemoteCommand.ALARM_START.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.ALARM_START);
        } else if (command == RemoteCommand.ALARM_STOP.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.ALARM_STOP);
        } else if (command == RemoteCommand.BEEP.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.BEEP);
        } else if (command == RemoteCommand.TURN_OFF.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.TURN_OFF);
        } else if (command == RemoteCommand.SMPTE_PAL_SECAM.getNumVal() ||
                command == RemoteCommand.SMPTE_DEFAULT.getNumVal()) {
            // SMPTE_DEFAULT is also reported as SMPTE_PAL_SECAM and decoded at 25 frames per
            // second.
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.SMPTE_PAL_SECAM);
            decodeSync(data, intent, 25);
        } else if (command == RemoteCommand.SMPTE_NTSC.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.SMPTE_NTSC);
            decodeSync(data, intent, 29.97);
        } else if (command == RemoteCommand.SMPTE_CINEMA.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.SMPTE_CINEMA);
            decodeSync(data, intent, 24);
        } else if (command == RemoteCommand.USB_MODE.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.USB_MODE);
        } else if (command == RemoteCommand.TEST_BENCH.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.TEST_BENCH);
        } else if (command == RemoteCommand.MASTER.getNumVal()) {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.MASTER);
        } else {
            intent.putExtra(REMOTE_COMMAND_EXTRA_COMMAND, RemoteCommand.NO_COMMAND);
        }
        // Wall-clock time of decoding, passed on to onSync together with the time code.
        intent.putExtra(REMOTE_COMMAND_EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(REMOTE_COMMAND_EXTRA_GROUP, data.get(8));
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }


    /**
     * Reads the track number from bytes 3 and 4, and a 24-bit unsigned frame count from bytes 5 to
     * 7 that is converted to milliseconds at frameRate.
     */
    private void decodeSync(List<Byte> data, Intent intent, double frameRate) {
        intent.putExtra(REMOTE_COMMAND_EXTRA_TRACK_NUMBER, bytesToInt(data.get(3), data.get(4)));
        long timeCode = ByteBuffer.wrap(
                new byte[] {0, 0, 0, 0, 0, data.get(5), data.get(6), data.get(7)}
        ).getLong();
        // The long product is divided by a double and the cast truncates: 50 frames at 25 give
        // 2000 ms, and 30 frames at 29.97 give 1001.0…, so 1001 ms.
        timeCode = (long)(timeCode * 1000 / frameRate);
        intent.putExtra(REMOTE_COMMAND_EXTRA_TIME_CODE, timeCode);
    }


    /**
     * Zeros in the top two bytes make the result unsigned, from 0 to 65535; for example, 0x01 and
     * 0x2C give 300.
     */
    private int bytesToInt(byte high, byte low) {
        return ByteBuffer.wrap(new byte[] {0, 0, high, low}).getInt();
    }

    /**
     * Only logs; data and nbBytes are not read.
     */
    private void sendSynchroIntent(ArrayList<Byte> data, int nbBytes) {
        Log.i(LOG_TAG, "Synchro command received");
    }

    /**
     * MSB-first CRC-8 over the first length bytes of data, starting from zero with no final XOR;
     * each compound assignment narrows the result back to a byte.
     */
    private byte crc8(ArrayList<Byte> data, int length) {
        byte remainder=0x00;
        for(byte byte1 = 0; byte1 < length; byte1++) {
            remainder ^= data.get(byte1) << (WIDTH - 8);
            for(byte byte2=8; byte2 > 0; byte2--) {
                // Both operands are sign-extended to int, so the test is nonzero exactly when bit
                // 7 of remainder is set.
                if((remainder & TOPBIT) != 0)
                    remainder = (byte) ((remainder<<1)^POLYNOMIAL);
                else
                    remainder = (byte) (remainder<<1);
            }
        }
        return remainder;
    }

}
