package net.zenrinor.portal;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int notification_accent = 2130837517;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2130968597;
        public static int ic_launcher_foreground = 2130968598;
        public static int ic_menu_ban = 2130968599;
        public static int ic_menu_inbox = 2130968600;
        public static int ic_menu_invoice = 2130968601;
        public static int ic_menu_key = 2130968602;
        public static int ic_menu_logout = 2130968603;
        public static int ic_menu_password = 2130968604;
        public static int ic_menu_support = 2130968605;
        public static int ic_nav_home = 2130968606;
        public static int ic_nav_plans = 2130968607;
        public static int ic_nav_profile = 2130968608;
        public static int ic_nav_qris = 2130968609;
        public static int ic_nav_store = 2130968610;
        public static int ic_nav_wifi = 2130968611;
        public static int ic_notification = 2130968612;
        public static int ic_store_bolt = 2130968613;
        public static int ic_store_card = 2130968614;
        public static int ic_store_data = 2130968615;
        public static int ic_store_esim = 2130968616;
        public static int ic_store_flight = 2130968617;
        public static int ic_store_game = 2130968618;
        public static int ic_store_gift = 2130968619;
        public static int ic_store_phone = 2130968620;
        public static int ic_store_play = 2130968621;
        public static int ic_store_schedule = 2130968622;
        public static int ic_store_services = 2130968623;
        public static int ic_store_sim = 2130968624;
        public static int ic_store_tv = 2130968625;
        public static int ic_store_wallet = 2130968626;
        public static int launcher_zenrinor = 2130968627;
        public static int portal_logo = 2130968640;
        public static int profile_zenrinor_transparent = 2130968641;
    }

    public static final class id {
        private id() {
        }

        public static int connection_status = 2131034156;
        public static int login_code = 2131034168;
        public static int login_password = 2131034169;
        public static int login_submit = 2131034170;
        public static int page_content = 2131034176;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131361792;
        public static int gcm_defaultSenderId = 2131361812;
        public static int google_api_key = 2131361813;
        public static int google_app_id = 2131361814;
        public static int google_crash_reporting_api_key = 2131361815;
        public static int google_storage_bucket = 2131361816;
        public static int notification_channel_billing = 2131361817;
        public static int notification_channel_general = 2131361818;
        public static int notification_channel_service = 2131361819;
        public static int notification_channel_support = 2131361820;
        public static int project_id = 2131361821;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131427328;
        public static int AppThemeBase = 2131427329;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131558400;
    }
}
