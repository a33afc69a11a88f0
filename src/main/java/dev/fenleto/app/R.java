package dev.fenleto.app;

public final class R {
    public static final class xml {
        public static final int network_security_config = 0x7f030000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_foreground = 0x7f020001;
    }
    public static final class color {
        public static final int ic_launcher_background = 0x7f040000;
    }
}
