package com.dorlavan.app;

public final class R {

    private R() {}

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;

        public static int ic_launcher_round = 0x7f0a0001;
    }
}
