package com.cyravik.cast;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int logo_onehub = 0x7f07005e;
        public static int ic_launcher_foreground = 0x7f07005d;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class color {
        public static int iconBg = 0x7f050035;

        private color() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {
        }
    }
}
