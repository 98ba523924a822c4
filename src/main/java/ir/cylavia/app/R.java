package ir.cylavia.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_cylavia = 0x7f040015;
        public static int ic_kelno = 0x7f040016;
        public static int ic_notification = 0x7f040017;

        private drawable() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f090013;
        public static int google_api_key = 0x7f090014;
        public static int google_app_id = 0x7f090015;
        public static int project_id = 0x7f090016;

        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {}
    }
}
