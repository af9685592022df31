package fr.brateria.uartreceiver.usb4715;

import fr.brateria.uartreceiver.LedsManager;

import java.io.IOException;

/**
 * LEDs on the 4715 hub's GPIOs 6, 8 and 10 (GPIO 11 is the jack detect input).
 */
class LedsManagerHub4715 implements LedsManager {

    private final UsbHub4715 hub;

    LedsManagerHub4715(UsbHub4715 hub) {
        this.hub = hub;
    }

    /**
     * Makes the LED GPIOs outputs.
     */
    @Override
    public void initLed() throws IOException {
        // A set bit in an OEN register makes that GPIO an output; GPIO 6 sits in the 0–7 register,
        // 8 and 10 in the 8–15 one.
        hub.setBitInRegister(UsbHub4715.GPIO_0_7_OEN_ADDRESS, UsbHub4715.GPIO_6_BIT_INDEX);
        hub.setBitInRegister(UsbHub4715.GPIO_8_15_OEN_ADDRESS, UsbHub4715.GPIO_8_BIT_INDEX);
        hub.setBitInRegister(UsbHub4715.GPIO_8_15_OEN_ADDRESS, UsbHub4715.GPIO_10_BIT_INDEX);
    }
}
