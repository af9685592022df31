package com.aldenor.orpheodroidcontroller;

public final class R {

    public static final class string {
        public static int custom_download_process = 2131951741;

        private string() {
        }
    }
    private R() {
    }
}
