package dev.obrenia.vpn;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int accent = 2130837504;
        public static int action = 2130837505;
        public static int hero = 2130837510;
        public static int hero_ink = 2130837511;
        public static int hero_muted = 2130837512;
        public static int icon_background = 2130837513;
        public static int ink = 2130837514;
        public static int line = 2130837515;
        public static int muted = 2130837516;
        public static int on_action = 2130837519;
        public static int screen = 2130837520;
        public static int selected = 2130837521;
        public static int surface = 2130837522;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_apps = 2130968576;
        public static int ic_chevron = 2130968583;
        public static int ic_key = 2130968584;
        public static int ic_status = 2130968585;
        public static int mascot_connected = 2130968586;
        public static int mascot_idle = 2130968587;
        public static int mascot_launcher = 2130968588;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131427328;
    }
}
