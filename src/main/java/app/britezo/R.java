package app.britezo;

public final class R {
    private R() {}
    public static final class drawable { public static int compact = 2131165290; private drawable() {} }
    public static final class raw {
        public static int count_tick = 2131492866;
        public static int replay_complete = 2131492867;
        public static int shutter_click = 2131492868;
        private raw() {}
    }
    public static final class string {
        public static int play_license_key = 2131558446;
        public static int privacy_policy_url = 2131558447;
        public static int support_email = 2131558450;
        private string() {}
    }
}
