package com.privotor.shisanshui;

public final class R {
    public static final class color {
        public static final int brand_cream = 0x7f010000;
        public static final int brand_jade = 0x7f010001;
    }
    public static final class drawable {
        public static final int launcher_kk_mark = 0x7f020000;
        public static final int launcher_kk_mark_safe = 0x7f020001;
        public static final int splash_kk_mark = 0x7f020002;
        public static final int splash_screen = 0x7f020003;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int connection_error = 0x7f040001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
    public static final class xml {
        public static final int data_extraction_rules = 0x7f060000;
        public static final int network_security_config = 0x7f060001;
    }
}
