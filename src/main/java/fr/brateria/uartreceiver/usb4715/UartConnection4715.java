/*
 * Runs as a thread that watches a UsbHub4715: it opens the hub, sets up the jack-detect GPIO and
 * the power-delivery helper, then polls the hub's UART, the jack-detect pin and the barrel-jack
 * state every WAIT_TIME milliseconds. The LED manager and power-delivery helper built in the
 * constructor share the same hub object, so all of them reach the device through its one
 * connection. State changes go to the rest of the app as broadcast intents, and UART bytes collect
 * in a fixed-size buffer until FRAME_SIZE bytes are present, then go to checkFrameForCommands.
 * Firmware install, codec switching and power-delivery reset requests are forwarded to the hub or
 * the power-delivery helper.
 */
package fr.brateria.uartreceiver.usb4715;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.BatteryManager;
import android.util.Log;

import fr.brateria.uartreceiver.LedsManager;
import fr.brateria.uartreceiver.UartConnection;
import fr.brateria.uartreceiver.UsbHub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class UartConnection4715 extends UartConnection {
    private static final String LOG_TAG = UartConnection4715.class.getSimpleName();

    /**
     * Jack detect is bit 3 of the registers below, mask 1 << 3 = 0x08.
     */
    private static final int JACK_DETECT_GPIO_BIT_INDEX = 3;
    /**
     * These addresses are above Integer.MAX_VALUE, so Java stores the hex literals as negative
     * ints with the same 32-bit pattern.
     */
    private static final int JACK_DETECT_GPIO_DEBOUNCE_ENABLE = 0xBF8009E1;
    private static final int JACK_DETECT_GPIO_INPUT_ADDRESS = 0xBF800931;
    private static final int JACK_DETECT_GPIO_INPUT_ENABLE_ADDRESS = 0xBF800911;
    /**
     * initGpio writes this same 50 ms as the literal 0x32.
     */
    private static final int JACK_DETECT_DEBOUNCE_TIME = 50;  //ms
    private static final int JACK_DETECT_DEBOUNCE_TIME_ADDRESS = 0xBF8009F0;
    private static final int WAIT_TIME = 25; //ms
    /**
     * Counts passes of the poll loop, not milliseconds: each pass decrements it once and sleeps at
     * least 25 ms, so a partial message is dropped after 40000 passes, over 1000 seconds.
     */
    private static final int PERIOD_PER_S = 1000 * 40;
    private static final int UART_READ_BUFFER = 16;
    /**
     * One 16-byte UART read plus 12 spare bytes, 28 in all; the receive list in run is pre-filled
     * to this size.
     */
    private static final int BUFFER_SIZE = UART_READ_BUFFER + 12;

    private final UsbHub4715 hub;
    private final PowerDelivery powerDelivery;
    private final LedsManagerHub4715 ledsManager;

    /**
     * All three helpers get the same hub object, so they share the connection that run opens
     * through hub.initUsb.
     */
    public UartConnection4715(Context context, UsbDevice usbDevice) {
        super(context);
        hub = new UsbHub4715(context, usbDevice);
        ledsManager = new LedsManagerHub4715(hub);
        powerDelivery = new PowerDelivery(hub);
    }

    @Override
    public UsbHub getHub() {
        return hub;
    }

    @Override
    public LedsManager getLedsManager() {
        return ledsManager;
    }

    @Override
    public boolean installPowerDeliveryFirmware(InputStream inputStream, long size) throws IOException {
        if(powerDelivery == null) {
            throw new IOException("Power Delivery is null");
        }

        powerDelivery.flashFullFirmware(inputStream, size);
        return true;
    }

    @Override
    public long getPowerDeliveryVersion() throws IOException {
        if(powerDelivery == null) {
            throw new IOException("Power Delivery is null");
        }

        return powerDelivery.getVersion();
    }

    @Override
    public boolean installUsbHubFirmware(InputStream inputStream) throws IOException {
        if(hub == null) {
            throw new IOException("Hub is null");
        }

        hub.programOtp(inputStream);
        return true;
    }

    @Override
    public void resetPowerDelivery() throws IOException {
        if(powerDelivery != null) {
            powerDelivery.reset();
        }
    }

    @Override
    public void flexUsbHub() throws IOException {
        hub.flexToPort1();
    }

    @Override
    public void enableCodec() throws IOException {
        // Clears bit 2 (port 2, UsbHub4715.PORT2_BIT_INDEX) in both registers; disableCodec sets it again.
        hub.clearBitInRegister(0xBF80300A, 0x02);
        hub.clearBitInRegister(0xBF80300B, 0x02);
    }

    @Override
    public void disableCodec() throws IOException {
        hub.setBitInRegister(0xBF80300A, 0x02);
        hub.setBitInRegister(0xBF80300B, 0x02);
    }

    @Override
    public void run() {
        Log.d(LOG_TAG, "Thread started");

        try {
            int timeToPollMs = PERIOD_PER_S;

            Log.d(LOG_TAG, "Init hub");
            hub.initUsb();

            Log.d(LOG_TAG, "Init GPIO");
            initGpio();

            Log.d(LOG_TAG, "Init power delivery");
            powerDelivery.init();

            // The initial jack state is broadcast once so listeners know it before any change is
            // seen in the loop.
            boolean isJackConnected = isJackDetectConnected();
            Log.d(LOG_TAG, "Jack conntected ? " + isJackConnected);
            if (isJackConnected) {
                context.sendBroadcast(new Intent("fr.brateria.uartreceiver.JackConnected"));
            } else {
                context.sendBroadcast(new Intent("fr.brateria.uartreceiver.JackDisconnected"));
            }

            boolean isBarrelJackConnected = powerDelivery.isBarrelJackConnected();
            Log.d(LOG_TAG, "Barrel jack conntected ? " + isBarrelJackConnected);
            if (isBarrelJackConnected) {
                context.sendBroadcast(new Intent("fr.brateria.uartreceiver.BarrelJackConnected"));

                // An interrupt during this first wait returns at once, skipping the final
                // isConnected reset and Disconnected broadcast at the end of run.
                try {
                    checkPower();
                } catch (InterruptedException e) {
                    return;
                }

            } else {
                context.sendBroadcast(new Intent("fr.brateria.uartreceiver.BarrelJackDisconnected"));
            }

            isConnected = true;
            context.sendBroadcast(new Intent("fr.brateria.uartreceiver.Connected"));

            // ArrayList.set only replaces existing slots, so the list is filled with 28 zeros
            // first; readUartFromUsbHub then writes by index without growing it.
            ArrayList<Byte> buffer = new ArrayList<>(BUFFER_SIZE);
            for (byte b = 0; b < BUFFER_SIZE; b++) {
                buffer.add((byte) 0);
            }

            int msgLength = 0;

            while (!stop) {
                // Each pass checks both jacks, sleeps, then appends one UART read; it ends when
                // FRAME_SIZE bytes are collected or stop is set.
                while (msgLength < FRAME_SIZE && !stop) {

                    // Check if jack is connected
                    boolean isJackConnectedNow = isJackDetectConnected();
                    if (isJackConnectedNow != isJackConnected) {
                        Log.d(LOG_TAG, "Jack state changed => " + isJackConnectedNow);
                        isJackConnected = isJackConnectedNow;
                        // Notify change as a broadcast
                        if (isJackConnected) {
                            context.sendBroadcast(new Intent("fr.brateria.uartreceiver.JackConnected"));
                        } else {
                            context.sendBroadcast(new Intent("fr.brateria.uartreceiver.JackDisconnected"));
                        }
                    }

                    // Check if Barrel Jack is connected
                    boolean isBarrelJackConnectedNow = powerDelivery.isBarrelJackConnected();
                    if (isBarrelJackConnectedNow != isBarrelJackConnected) {
                        Log.d(LOG_TAG, "Barrel jack state changed => " + isBarrelJackConnectedNow);
                        isBarrelJackConnected = isBarrelJackConnectedNow;
                        // Notify change as a broadcast
                        if (isBarrelJackConnected) {
                            context.sendBroadcast(new Intent("fr.brateria.uartreceiver.BarrelJackConnected"));

                            try {
                                checkPower();
                            } catch (InterruptedException e) {
                                // break leaves only the inner loop; unless stop is set, the
                                // partial buffer then goes through the range check and
                                // checkFrameForCommands.
                                break;
                            }
                        } else {
                            context.sendBroadcast(new Intent("fr.brateria.uartreceiver.BarrelJackDisconnected"));
                        }
                    }

                    try {
                        Thread.sleep(WAIT_TIME);
                        // Tested before the decrement, so the counter reaches 0 after 40000 passes
                        // and the reset happens on the next pass, dropping the collected bytes.
                        if (timeToPollMs == 0) {
                            msgLength = 0;
                            timeToPollMs = PERIOD_PER_S;
                        }
                    } catch (InterruptedException ignore) {
                        break;
                    }
                    timeToPollMs--;

                    // Check for a new command
                    int readSize = readUartFromUsbHub(buffer, msgLength);
                    if (readSize < 0) {
                        msgLength = 0;
                        timeToPollMs = PERIOD_PER_S;
                        continue;
                    }

                    msgLength += readSize;
                }

                if(stop) {
                    break;
                }

                // Out of range length: restart with an empty buffer
                if (msgLength < 0 || msgLength > BUFFER_SIZE) {
                    msgLength = 0;
                    timeToPollMs = PERIOD_PER_S;
                    continue;
                }
                // Its return value becomes the fill level for the next round of reads.
                msgLength = checkFrameForCommands(buffer, msgLength);
            }

            Log.d(LOG_TAG, "Thread finished");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Thread failure", e);
            context.sendBroadcast(new Intent("fr.brateria.uartreceiver.Error"));
            stop = true;
        }

        isConnected = false;
        context.sendBroadcast(new Intent("fr.brateria.uartreceiver.Disconnected"));
    }

    /**
     * Empty or failed reads count as 0 bytes; otherwise up to 16 bytes are copied into buffer
     * starting at index msgLength.
     */
    private int readUartFromUsbHub(ArrayList<Byte> buffer, int msgLength) throws IOException {
        byte[] buf = new byte[UART_READ_BUFFER];
        int readSize = hub.readUart(buf);
        if (readSize <= 0) {
            return 0;
        }

        // Copy buffer
        int limit = Math.min(readSize, UartConnection4715.BUFFER_SIZE - msgLength);
        for (int j = 0; j < limit; j++) {
            buffer.set(msgLength + j, buf[j]);
        }

        return readSize;
    }

    /**
     * Sets the debounce time, then enables debouncing and input on jack-detect bit 3, all before
     * run starts polling that pin.
     */
    private void initGpio() throws IOException {
        byte[] debounceTime = new byte[1];
        debounceTime[0] = 0x32;
        hub.usbRegisterWrite(JACK_DETECT_DEBOUNCE_TIME_ADDRESS, debounceTime);

        hub.setBitInRegister(JACK_DETECT_GPIO_DEBOUNCE_ENABLE, JACK_DETECT_GPIO_BIT_INDEX);

        hub.setBitInRegister(JACK_DETECT_GPIO_INPUT_ENABLE_ADDRESS, JACK_DETECT_GPIO_BIT_INDEX);
    }

    private boolean isJackDetectConnected() throws IOException {
        byte[] value = new byte[1];
        hub.usbRegisterRead(JACK_DETECT_GPIO_INPUT_ADDRESS, value);
        // The pin is active low: a register value of 0x08 means no jack, 0x00 means connected.
        return (value[0] & (1 << JACK_DETECT_GPIO_BIT_INDEX)) != (1 << JACK_DETECT_GPIO_BIT_INDEX);
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits for each of the first bytesSize bytes and ends with a
     * newline, e.g. {0x0A, 0xFF} gives "0AFF\n".
     */
    private static String bytesToHex(byte[] bytes, int bytesSize) {
        char[] hexChars = new char[bytesSize * 2];
        for (int j = 0; j < bytesSize; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        String result = new String(hexChars);
        result = result.concat("\n");

        return result;
    }

    /**
     * The InterruptedException from the one-second sleep is passed on so run can stop instead of
     * resetting power delivery.
     */
    private void checkPower() throws InterruptedException, IOException {
        Log.d(LOG_TAG, "Barrel jack connected => wait for power");
        Thread.sleep(1000);

        // If power is still off after a second, try to reset power delivery
        if (!isPowerConnected()) {
            Log.w(LOG_TAG, "No power after barrel jack detection => reset power delivery");
            resetPowerDelivery();
        }
    }

    /**
     * Check whether power is connected or not
     *
     * @return true if power is connected, false otherwise
     */
    private boolean isPowerConnected() {
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
        // intent without keeping a receiver registered.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            int plugged;
            try {
                // A missing extra gives -1, which matches none of the plug types and so counts as
                // no power.
                plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            } catch (Exception e) {
                return false;
            }
            return plugged == BatteryManager.BATTERY_PLUGGED_AC
                    || plugged == BatteryManager.BATTERY_PLUGGED_USB
                    || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }

        return false;
    }

}
