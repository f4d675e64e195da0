package dev.obrenia.vpn;

public final class R {
    private R() {}

    /** Resource ids for compiled colors. */
    public static final class color {
        private color() {}
        public static int screen = 0x7f020013;
        public static int surface = 0x7f020015;
        public static int ink = 0x7f02000d;
        public static int muted = 0x7f02000f;
        public static int line = 0x7f02000e;
        public static int action = 0x7f020001;
        public static int on_action = 0x7f020012;
        public static int accent = 0x7f020000;
        public static int selected = 0x7f020014;
        public static int icon_background = 0x7f02000c;
        public static int hero = 0x7f020009;
        public static int hero_ink = 0x7f02000a;
        public static int hero_muted = 0x7f02000b;
        public static int check_ok = 0x7f020007;
        public static int check_slow = 0x7f020008;
        public static int check_error = 0x7f020006;
    }

    /** Resource ids for compiled drawables. */
    public static final class drawable {
        private drawable() {}
        public static int mascot_launcher = 0x7f04000c;
        public static int mascot_idle = 0x7f04000b;
        public static int mascot_connected = 0x7f04000a;
        public static int ic_key = 0x7f040008;
        public static int ic_apps = 0x7f040000;
        public static int ic_chevron = 0x7f040007;
        public static int ic_status = 0x7f040009;
    }

    /** Resource ids for compiled mipmaps. */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    /** Resource ids for compiled strings. */
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int protocol_label = 0x7f0a0017;
        public static int protocol_help_title = 0x7f0a0016;
        public static int protocol_help_accessibility = 0x7f0a0014;
        public static int protocol_help_text = 0x7f0a0015;
    }

    /** Resource ids for compiled styles. */
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0b0000;
    }

}
