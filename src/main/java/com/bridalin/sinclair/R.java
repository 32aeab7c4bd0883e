package com.bridalin.sinclair;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int banner = 2130903040;
        public static int satplay_logo = 2130903044;
        public static int splash_blank = 2130903045;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131165184;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131230720;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131296256;
        public static int AppTheme_Starting = 2131296257;
    }
}
