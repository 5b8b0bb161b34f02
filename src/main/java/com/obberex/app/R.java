package com.obberex.app;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int background = 0x7f020001;
        public static int surface = 0x7f02000b;
        public static int primary = 0x7f020005;
        public static int primary_dark = 0x7f020006;
        public static int accent = 0x7f020000;
        public static int text = 0x7f02000c;
    }

    public static final class drawable {
        private drawable() { }

        public static int assistente_icon = 0x7f040000;
        public static int assistente_logo = 0x7f040001;
        public static int assistente_logo_full = 0x7f040002;
        public static int ic_launcher = 0x7f040003;
    }

    public static final class raw {
        private raw() { }

        public static int intro_agente_rotina = 0x7f080000;
    }

    public static final class style {
        private style() { }

        public static int AppTheme = 0x7f0a0001;
        public static int AlarmTheme = 0x7f0a0000;
        public static int SplashTheme = 0x7f0a0002;
    }
}
