package org.syrenor.aisr;

public final class R {
    private R() {}
    public static final class id {
        public static int server = 2131230865;
        public static int port = 2131230842;
        public static int callsign = 2131230786;
        public static int channel = 2131230788;
        public static int ptt = 2131230845;
        public static int spk = 2131230872;
        public static int codecBtn = 2131230792;
        public static int menueBtn = 2131230826;
        public static int zurueck = 2131230915;
        public static int connect = 2131230794;
        public static int disconnect = 2131230803;
        public static int status = 2131230877;
        public static int kanalHinweis = 2131230821;
        public static int info = 2131230819;
        public static int piep = 2131230839;
        public static int piepLaut = 2131230841;
        public static int piepHz = 2131230840;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 2131427357;
        public static int activity_einstellungen = 2131427356;
        private layout() {}
    }
    public static final class string {
        public static int app_name = 2131492892;
        private string() {}
    }
}
