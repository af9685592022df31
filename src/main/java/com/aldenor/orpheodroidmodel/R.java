package com.aldenor.orpheodroidmodel;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131755008;
    }

    public static final class raw {
        private raw() {}

        public static int tour = 2131886088;

        public static int tourset = 2131886089;
    }
}
