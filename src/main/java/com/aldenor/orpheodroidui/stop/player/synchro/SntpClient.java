/*
 * Gets the time from an NTP server in one UDP exchange and keeps it for later reads. requestTime
 * builds a 48-byte client packet stamped with the local send time, sends it, and reads the reply
 * into the same buffer. The server's three timestamps then give an offset, which is added to the
 * local receive time and kept for getNtpTime. readTimestamp and writeTimestamp convert between
 * milliseconds since 1970 and the 64-bit big-endian NTP format.
 */
package com.aldenor.orpheodroidui.stop.player.synchro;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple NTP client (RFC 5905, client mode over UDP port 123): one request gives the server's
 * clock, corrected by half the round trip.
 */
public class SntpClient {

    private static final String TAG = "SntpClient";

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    // seconds between 1 January 1900 (NTP era 0) and 1 January 1970
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    /**
     * Zero until a request succeeds; a failed request leaves the previous value.
     */
    private long ntpTime;

    /**
     * Asks host for the time.
     *
     * @return true when the server answered within timeoutMs; getNtpTime then holds its clock
     */
    public boolean requestTime(String host, int timeoutMs) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // The version goes in bits 3 to 5 and the mode in bits 0 to 2: 3 << 3 | 3 gives 27.
            buffer[0] = (byte) (NTP_VERSION << 3 | NTP_MODE_CLIENT);
            long requestTime = System.currentTimeMillis();
            // The server copies this transmit stamp into the originate field of its reply, which
            // is read back at offset 24.
            writeTimestamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            // The reply overwrites the request in the same 48-byte buffer.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();

            long originateTime = readTimestamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimestamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimestamp(buffer, TRANSMIT_TIME_OFFSET);

            // offset = ((receive - originate) + (transmit - response)) / 2
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            // Example: originate 1000, receive 1100, transmit 1100 and local response 1020 give
            // (100 + 80) / 2 = 90, so ntpTime is 1110.
            ntpTime = responseTime + clockOffset;
            return true;
        } catch (Exception e) {
            // Any failure lands here, such as an unknown host or no answer within the timeout.
            Log.d(TAG, "request failed: " + e);
            return false;
        }
    }

    /**
     * @return the server's time, in ms since 1970, when the last answer arrived
     */
    public long getNtpTime() {
        return ntpTime;
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // The 32-bit fraction counts units of 1/2^32 s, so 0x80000000 becomes 500 ms.
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        // Masking with 0xFFL stops negative bytes from sign-extending into the upper bits.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    private static void writeTimestamp(byte[] buffer, int offset, long timeMs) {
        long seconds = timeMs / 1000L + SECONDS_1900_TO_1970;
        // Example: 1500 ms gives seconds 1 + 2208988800 and fraction 500 * 2^32 / 1000 =
        // 0x80000000. The loop stores both big-endian, with the lowest byte at offset + 3.
        long fraction = (timeMs % 1000L) * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) (seconds & 0xFF);
            buffer[offset + 4 + i] = (byte) (fraction & 0xFF);
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
