package fr.brateria.uartreceiver;

public final class R {

    private R() {
    }

    public static final class string {
        public static int app_name = 2131951693;

        private string() {
        }
    }

    public static final class xml {
        public static int usb_device_filter = 2132148228;

        private xml() {
        }
    }
}
