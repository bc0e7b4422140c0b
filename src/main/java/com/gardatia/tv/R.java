package com.gardatia.tv;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f05002d;
        public static int colorPrimary = 0x7f05002e;
        public static int colorPrimaryDark = 0x7f05002f;
        public static int ic_launcher_background = 0x7f050060;
        private color() {}
    }

    public static final class drawable {
        public static int ic_banner = 0x7f070087;
        public static int ic_notification = 0x7f070092;
        public static int ico = 0x7f070094;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {}
    }

    public static final class id {
        public static int webview = 0x7f0801e5;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f10000b;
        public static int FullScreenTheme = 0x7f100123;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        private xml() {}
    }
}
