/*
 * Feeds byte streams through UartConnection.checkFrameForCommands and checks what reaches a
 * UartReceiver callback. setUp starts a receiver whose callback records each play, stop or sync as
 * a string, builds a connection with its device-side methods stubbed, and fills a 28-byte buffer.
 * frame() builds a checksummed 10-byte frame. receive() writes bytes into the buffer, parses it
 * and idles the main looper so the resulting broadcasts reach the callback before the events are
 * checked.
 */
package fr.brateria.uartreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * UART frames parsed by UartConnection reach UartReceiver's callback. A frame: any byte, header
 * 0xB6, command, 6 payload bytes (the last one the group), CRC-8 (polynomial 0x97) of bytes 1-8.
 */
@RunWith(RobolectricTestRunner.class)
public class UartConnectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private UartConnection connection;
    /**
     * Fixed at 28 bytes by setUp; receive writes with set, so length plus the number of bytes fed
     * must stay within 28.
     */
    private final ArrayList<Byte> buffer = new ArrayList<>();

    @Before
    public void setUp() {
        new UartReceiver(app, new UartReceiver.DefaultUartCallback() {
            @Override
            public void onPlay(int group, int trackNumber) {
                events.add("play " + group + " " + trackNumber);
            }

            @Override
            public void onStop(int group, int trackNumber) {
                events.add("stop " + group + " " + trackNumber);
            }

            @Override
            public void onSync(int group, int trackNumber, long timeCode, long timestamp) {
                events.add("sync " + group + " " + trackNumber + " " + timeCode);
            }
        }, false).start();
        // The device side is not used by the parsing.
        connection = new UartConnection(app) {
            public long getPowerDeliveryVersion() { return 0; }
            public void flexUsbHub() {}
            public boolean installPowerDeliveryFirmware(InputStream inputStream, long fileSize) { return false; }
            public boolean installUsbHubFirmware(InputStream inputStream) { return false; }
            public void resetPowerDelivery() {}
            public void enableCodec() {}
            public void disableCodec() {}
            public UsbHub getHub() { return null; }
            public LedsManager getLedsManager() { return null; }
        };
        for (int i = 0; i < 28; i++) {
            buffer.add((byte) 0);
        }
    }

    /**
     * Bytes 0 and 9 start as 0; byte 0 lies outside the checksum, which covers the header through
     * the group.
     */
    private static byte[] frame(int command, int b3, int b4, int b5, int b6, int b7, int group) {
        byte[] f = {0, (byte) 0xB6, (byte) command, (byte) b3, (byte) b4, (byte) b5, (byte) b6, (byte) b7, (byte) group, 0};
        int crc = 0;
        // MSB-first CRC-8 with initial value 0: each byte is XORed into the register, then shifted
        // eight times, XORing 0x97 whenever the top bit was set before the shift.
        for (int i = 1; i <= 8; i++) {
            crc ^= f[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x97) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        f[9] = (byte) crc;
        return f;
    }

    /** Appends bytes after the first length buffered ones, parses, and delivers the broadcasts. */
    private int receive(int length, byte... bytes) {
        for (byte b : bytes) {
            buffer.set(length++, b);
        }
        // The returned count is how many unparsed bytes were kept at the front of the buffer for
        // the next read.
        int left = connection.checkFrameForCommands(buffer, length);
        // Without idling, the broadcasts sent by the connection would stay queued and events would
        // still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return left;
    }

    @Test
    public void aPlayFrameAmongOtherBytesReachesTheCallback() {
        byte[] play = frame(RemoteCommand.PLAY.getNumVal(), 0, 0, 0, 0x01, 0x02, 3);
        // A stray 0x55 before the frame, and 0x00, 0xB6 after it: what looks like the start of a
        // next frame.
        byte[] bytes = new byte[13];
        bytes[0] = 0x55;
        System.arraycopy(play, 0, bytes, 1, 10);
        bytes[11] = 0x00;
        bytes[12] = (byte) 0xB6;

        // The two bytes after the frame stay at the front for the next read.
        assertEquals(2, receive(0, bytes));
        // Track 258 is bytes 6 and 7 read big-endian: 0x01 * 256 + 0x02 = 258; group 3 comes from
        // byte 8.
        assertEquals(List.of("play 3 258"), events);
        assertEquals((byte) 0xB6, (byte) buffer.get(1));
    }

    @Test
    public void aFrameSplitOverTwoReadsIsParsedOnceComplete() {
        byte[] stop = frame(RemoteCommand.STOP.getNumVal(), 0, 0, 0, 0, 9, 1);
        // Six bytes are fewer than a frame, so all six stay buffered; the count returned is passed
        // back as length, and the last four bytes are appended after them.
        int left = receive(0, java.util.Arrays.copyOfRange(stop, 0, 6));
        assertEquals(6, left);
        assertTrue(events.isEmpty());
        assertEquals(0, receive(left, java.util.Arrays.copyOfRange(stop, 6, 10)));
        assertEquals(List.of("stop 1 9"), events);
    }

    @Test
    public void anSmptePalFrameGivesTrackAndTimeCodeInMilliseconds() {
        // Track 7, 250 frames at 25 per second.
        receive(0, frame(RemoteCommand.SMPTE_PAL_SECAM.getNumVal(), 0, 7, 0, 0, 0xFA, 1));
        // Byte 4 gives track 7 and byte 7 gives 250 frames: 250 / 25 * 1000 = 10000 ms.
        assertEquals(List.of("sync 1 7 10000"), events);
    }

    @Test
    public void aBadCrcOrASynchroFrameIsNoCommand() {
        byte[] bad = frame(RemoteCommand.PLAY.getNumVal(), 0, 0, 0, 0, 1, 1);
        // Only the CRC byte changes, so without the check the rest would parse as a play.
        bad[9]++;
        receive(0, bad);
        // Command 0x80 with a valid CRC; each receive starts at length 0 and overwrites the bad
        // frame.
        receive(0, frame(0x80, 0, 0, 0, 0, 1, 1));
        assertTrue(events.isEmpty());
        // Checking the broadcasts as well as the events shows the frames were dropped before any
        // broadcast, not only ignored by the callback.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertTrue(intent.getAction(), !UartConnection.ACTION_REMOTE_COMMAND_RECEIVED.equals(intent.getAction()));
        }
    }
}
