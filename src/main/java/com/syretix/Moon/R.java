package com.syretix.Moon;

public final class R {

    public static final class color {
        // aapt resource value: 0x7f020002
        public static int background_splash_color = 0x7f020002;
        // aapt resource value: 0x7f020003
        public static int black = 0x7f020003;
        // aapt resource value: 0x7f020006
        public static int ic_launcher_background = 0x7f020006;
        // aapt resource value: 0x7f020009
        public static int purple_200 = 0x7f020009;
        // aapt resource value: 0x7f02000a
        public static int purple_500 = 0x7f02000a;
        // aapt resource value: 0x7f02000b
        public static int purple_700 = 0x7f02000b;
        // aapt resource value: 0x7f02000c
        public static int teal_200 = 0x7f02000c;
        // aapt resource value: 0x7f02000d
        public static int teal_700 = 0x7f02000d;
        // aapt resource value: 0x7f020010
        public static int white = 0x7f020010;

        private color() {}
    }

    public static final class drawable {
        // aapt resource value: 0x7f040009
        public static int ic_launcher_background = 0x7f040009;
        // aapt resource value: 0x7f04000a
        public static int ic_launcher_foreground = 0x7f04000a;

        private drawable() {}
    }

    public static final class mipmap {
        // aapt resource value: 0x7f080000
        public static int ic_launcher = 0x7f080000;
        // aapt resource value: 0x7f080001
        public static int ic_launcher_foreground = 0x7f080001;
        // aapt resource value: 0x7f080002
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {}
    }

    public static final class string {
        // aapt resource value: 0x7f090001
        public static int app_name = 0x7f090001;
        // aapt resource value: 0x7f090002
        public static int base_url = 0x7f090002;
        // aapt resource value: 0x7f090011
        public static int isFullScreen = 0x7f090011;

        private string() {}
    }

    public static final class style {
        // aapt resource value: 0x7f0a0011
        public static int Theme_MySplashScreen = 0x7f0a0011;
        // aapt resource value: 0x7f0a0015
        public static int Theme_XXXBaseApp = 0x7f0a0015;

        private style() {}
    }

    public static final class xml {
        // aapt resource value: 0x7f0c0000
        public static int backup_rules = 0x7f0c0000;
        // aapt resource value: 0x7f0c0001
        public static int data_extraction_rules = 0x7f0c0001;
        // aapt resource value: 0x7f0c0002
        public static int file_paths = 0x7f0c0002;

        private xml() {}
    }

    private R() {}
}
