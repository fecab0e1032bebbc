package com.ixsara.relight;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f080061;
        public static int ic_launcher_foreground = 0x7f080062;
        public static int ic_stat_relight = 0x7f080063;
        public static int splash = 0x7f080072;
        public static int widget_accent_dawn = 0x7f080076;
        public static int widget_bg_evergreen = 0x7f080077;
        public static int widget_bg_evergreen_pill = 0x7f080078;
        public static int widget_bg_mist_pill = 0x7f080079;
        public static int widget_bg_paper = 0x7f08007a;
        public static int widget_bg_white_card = 0x7f08007b;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f060039;

        private color() {}
    }

    public static final class id {
        public static int widget_days = 0x7f0900c7;
        public static int widget_days_label = 0x7f0900c8;
        public static int widget_goal_title = 0x7f0900c9;
        public static int widget_hours = 0x7f0900ca;
        public static int widget_minutes = 0x7f0900cb;
        public static int widget_quote = 0x7f0900cc;
        public static int widget_root = 0x7f0900cd;
        public static int widget_sun = 0x7f0900ce;
        public static int widget_weeks = 0x7f0900cf;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int widget_relight_1x1 = 0x7f0c002e;
        public static int widget_relight_1x2 = 0x7f0c002f;
        public static int widget_relight_2x1 = 0x7f0c0030;
        public static int widget_relight_2x2 = 0x7f0c0031;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0025;
        public static int package_name = 0x7f0e0032;
        public static int title_activity_main = 0x7f0e0035;
        public static int widget_1x1_desc = 0x7f0e0036;
        public static int widget_1x1_label = 0x7f0e0037;
        public static int widget_1x2_desc = 0x7f0e0038;
        public static int widget_1x2_label = 0x7f0e0039;
        public static int widget_2x1_desc = 0x7f0e003a;
        public static int widget_2x1_label = 0x7f0e003b;
        public static int widget_2x2_desc = 0x7f0e003c;
        public static int widget_2x2_label = 0x7f0e003d;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;

        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int relight_widget_1x1_info = 0x7f110002;
        public static int relight_widget_1x2_info = 0x7f110003;
        public static int relight_widget_2x1_info = 0x7f110004;
        public static int relight_widget_2x2_info = 0x7f110005;

        private xml() {}
    }
}
