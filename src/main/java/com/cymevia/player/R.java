package com.cymevia.player;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int world4k_launcher_bg = 0x7f030012;
    }

    public static final class drawable {
        private drawable() { }
        public static int world4k_gold_backdrop = 0x7f050065;
        public static int world4k_official_logo = 0x7f050066;
        public static int world4k_tv_banner = 0x7f050067;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_round = 0x7f0a0002;
    }

    public static final class xml {
        private xml() { }
        public static int update_paths = 0x7f0f0000;
    }
}
