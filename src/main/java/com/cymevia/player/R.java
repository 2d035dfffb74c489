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

    public static final class string {
        private string() { }
        public static int authentication_required = 0x7f0d0000;
        public static int account_pending_message = 0x7f0d0001;
        public static int account_rejected_message = 0x7f0d0002;
        public static int online_subtitles_quota_exceeded = 0x7f0d0003;
        public static int online_subtitles_unavailable = 0x7f0d0004;
        public static int online_subtitles_rate_limited = 0x7f0d0005;
        public static int online_subtitles_query_too_short = 0x7f0d0006;
        public static int world4k_error = 0x7f0d0007;
    }

    public static final class xml {
        private xml() { }
        public static int update_paths = 0x7f0f0000;
    }
}
