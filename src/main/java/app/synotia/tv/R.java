package app.synotia.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int background_dark = 0x7f05001e;
        public static int brand_green = 0x7f050025;
        public static int brand_gold = 0x7f050023;
        public static int brand_green_light = 0x7f050026;
        public static int brand_gold_light = 0x7f050024;
        public static int text_primary = 0x7f05034a;
        public static int text_secondary = 0x7f05034b;
        public static int accent = 0x7f050019;
        public static int error = 0x7f05006a;
        public static int success = 0x7f050343;
        public static int icon_background = 0x7f050071;
    }

    public static final class drawable {
        private drawable() {}

        public static int logo_synotia = 0x7f0700e0;
        public static int ic_launcher_foreground = 0x7f0700a5;
        public static int tv_banner = 0x7f07012c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
    }

    public static final class xml {
        private xml() {}

        public static int device_admin = 0x7f150000;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
        public static int fragment_pairing = 0x7f0c002e;
        public static int fragment_display = 0x7f0c002d;
        public static int fragment_permissions = 0x7f0c002f;
    }

    public static final class id {
        private id() {}

        public static int fragment_container = 0x7f0900f2;
        public static int launcher_status = 0x7f090133;
        public static int notification_status = 0x7f0901ba;
        public static int offline_overlay = 0x7f0901bc;
        public static int pairing_code = 0x7f0901d2;
        public static int pairing_error = 0x7f0901d3;
        public static int pairing_instruction = 0x7f0901d4;
        public static int pairing_loading = 0x7f0901d5;
        public static int pairing_logo = 0x7f0901d6;
        public static int pairing_subtitle = 0x7f0901d7;
        public static int btn_continue = 0x7f090076;
        public static int btn_open_settings = 0x7f090077;
        public static int permissions_title = 0x7f0901e4;
        public static int permissions_list = 0x7f0901e3;
        public static int webview_container = 0x7f09027f;
        public static int btn_request_notifications = 0x7f090078;
        public static int mosque_name = 0x7f090191;
    }

    public static final class string {
        private string() {}

        public static int permissions_grant = 0x7f1100eb;
        public static int offline_title = 0x7f1100dc;
        public static int permissions_autostart = 0x7f1100e6;
        public static int offline_message = 0x7f1100db;
        public static int permissions_default_launcher = 0x7f1100e9;
        public static int permissions_open_settings = 0x7f1100ef;
        public static int pairing_title = 0x7f1100e0;
        public static int permissions_title = 0x7f1100f0;
        public static int pairing_instruction = 0x7f1100de;
        public static int permissions_notifications = 0x7f1100ee;
        public static int gcm_defaultSenderId = 0x7f110047;
        public static int default_web_client_id = 0x7f110041;
        public static int google_api_key = 0x7f110048;
        public static int google_app_id = 0x7f110049;
        public static int google_storage_bucket = 0x7f11004b;
        public static int heartbeat_notification_text = 0x7f11004c;
        public static int google_crash_reporting_api_key = 0x7f11004a;
        public static int heartbeat_notification_title = 0x7f11004d;
        public static int project_id = 0x7f1100f1;
        public static int permissions_draw_overlays = 0x7f1100ea;
        public static int permissions_granted = 0x7f1100ec;
        public static int app_name = 0x7f11001c;
        public static int permissions_battery_optimization = 0x7f1100e7;
        public static int permissions_continue = 0x7f1100e8;
        public static int pairing_subtitle = 0x7f1100df;
        public static int permissions_not_granted = 0x7f1100ed;
    }

    public static final class style {
        private style() {}

        public static int Theme_SynotiaTV = 0x7f120244;
    }
}
