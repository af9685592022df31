package fr.brateria.uartreceiver;

import java.io.IOException;

/**
 * The LEDs of the receiver, driven through its hub.
 */
public interface LedsManager {

    /**
     * Prepares the LED lines; UartReceiver calls it before handing the manager out.
     */
    void initLed() throws IOException;
}
