package com.aldenor.blesdk;

public final class R {

    public static final class string {
        public static int app_name = 2131951693;

        private string() {
        }
    }

    private R() {
    }
}
