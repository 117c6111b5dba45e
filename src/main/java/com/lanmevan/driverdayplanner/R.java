package com.lanmevan.driverdayplanner;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f030004;
        public static int status_critical = 0x7f030007;
        public static int status_safe = 0x7f030008;
        public static int status_warning = 0x7f030009;
        public static int widget_background = 0x7f03000c;
        public static int widget_text_primary = 0x7f03000d;
        public static int widget_text_secondary = 0x7f03000e;

        private color() {}
    }

    public static final class drawable {
        public static int driver_tryourapp_updated = 0x7f050001;
        public static int ic_launcher_foreground = 0x7f050008;
        public static int ic_launcher_foreground_logo = 0x7f050009;
        public static int ic_launcher_monochrome = 0x7f05000a;
        public static int logo = 0x7f05000b;
        public static int shengendays_hero_updated = 0x7f050019;
        public static int widget_background = 0x7f05001a;
        public static int widget_progress = 0x7f05001b;

        private drawable() {}
    }

    public static final class id {
        public static int widget_container = 0x7f06005a;
        public static int widget_days_label = 0x7f06005b;
        public static int widget_days_remaining = 0x7f06005c;
        public static int widget_driver_name = 0x7f06005d;
        public static int widget_progress = 0x7f06005e;

        private id() {}
    }

    public static final class layout {
        public static int widget_schengen_days = 0x7f080009;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
        public static int ic_launcher_round = 0x7f090002;

        private mipmap() {}
    }

    public static final class string {
        public static int about = 0x7f0b0000;
        public static int account_tab = 0x7f0b0001;
        public static int add_by_id = 0x7f0b0002;
        public static int add_by_qr = 0x7f0b0003;
        public static int add_driver = 0x7f0b0004;
        public static int add_driver_desc = 0x7f0b0005;
        public static int add_first_driver = 0x7f0b0006;
        public static int add_new_driver = 0x7f0b0007;
        public static int allow_edits = 0x7f0b0008;
        public static int already_have_account = 0x7f0b0009;
        public static int app_description = 0x7f0b000b;
        public static int app_name = 0x7f0b000c;
        public static int app_version = 0x7f0b000d;
        public static int apps_section = 0x7f0b000e;
        public static int apps_section_helper = 0x7f0b000f;
        public static int back_btn = 0x7f0b0010;
        public static int cancel = 0x7f0b0018;
        public static int channel_critical_desc = 0x7f0b0019;
        public static int channel_critical_name = 0x7f0b001a;
        public static int channel_daily_desc = 0x7f0b001b;
        public static int channel_daily_name = 0x7f0b001c;
        public static int channel_entry_desc = 0x7f0b001d;
        public static int channel_entry_name = 0x7f0b001e;
        public static int channel_warning_desc = 0x7f0b001f;
        public static int channel_warning_name = 0x7f0b0020;
        public static int choose_language_btn = 0x7f0b0021;
        public static int choose_language_title = 0x7f0b0022;
        public static int clear = 0x7f0b0023;
        public static int clear_data_and_exit = 0x7f0b0024;
        public static int clear_upcoming = 0x7f0b0025;
        public static int coming_soon = 0x7f0b0028;
        public static int confirm_clear_message = 0x7f0b0029;
        public static int confirm_clear_title = 0x7f0b002a;
        public static int confirm_delete_driver_message = 0x7f0b002b;
        public static int confirm_delete_driver_title = 0x7f0b002c;
        public static int continue_guest = 0x7f0b002d;
        public static int copied = 0x7f0b002e;
        public static int copyId = 0x7f0b002f;
        public static int create_account_tab = 0x7f0b0030;
        public static int data_transfer = 0x7f0b0031;
        public static int data_transfer_helper = 0x7f0b0032;
        public static int days_left = 0x7f0b0033;
        public static int days_used = 0x7f0b0034;
        public static int delete = 0x7f0b0038;
        public static int developed_by = 0x7f0b0039;
        public static int device_linked = 0x7f0b003a;
        public static int device_linked_desc = 0x7f0b003b;
        public static int disclaimer_text = 0x7f0b003c;
        public static int disclaimer_title = 0x7f0b003d;
        public static int downloadAPK = 0x7f0b003e;
        public static int driver_added = 0x7f0b003f;
        public static int driver_already_added = 0x7f0b0040;
        public static int driver_code = 0x7f0b0041;
        public static int driver_data = 0x7f0b0042;
        public static int driver_login_tab = 0x7f0b0043;
        public static int driver_name = 0x7f0b0044;
        public static int driver_name_hint = 0x7f0b0045;
        public static int driver_not_found = 0x7f0b0046;
        public static int driver_pin = 0x7f0b0047;
        public static int drivers_tab = 0x7f0b0048;
        public static int enable_notifications = 0x7f0b004a;
        public static int enter_driver_code_pin = 0x7f0b004b;
        public static int enter_driver_id = 0x7f0b004c;
        public static int error_add_driver_failed = 0x7f0b004d;
        public static int error_open_link = 0x7f0b004e;
        public static int export_data = 0x7f0b004f;
        public static int export_data_desc = 0x7f0b0050;
        public static int export_failed = 0x7f0b0051;
        public static int export_success = 0x7f0b0052;
        public static int from_date = 0x7f0b0053;
        public static int future = 0x7f0b0054;
        public static int future_planning = 0x7f0b0055;
        public static int get_app = 0x7f0b0056;
        public static int guest_mode = 0x7f0b0057;
        public static int guest_mode_desc = 0x7f0b0058;
        public static int home = 0x7f0b0059;
        public static int how_it_works = 0x7f0b005a;
        public static int i_am_driver = 0x7f0b005b;
        public static int i_manage_drivers = 0x7f0b005c;
        public static int import_data = 0x7f0b005d;
        public static int import_data_desc = 0x7f0b005e;
        public static int import_failed = 0x7f0b005f;
        public static int import_success = 0x7f0b0060;
        public static int independent_app_notice = 0x7f0b0062;
        public static int invalid_pin = 0x7f0b0064;
        public static int language = 0x7f0b0065;
        public static int language_onboard_msg = 0x7f0b0066;
        public static int local_drivers_count = 0x7f0b0070;
        public static int logged_in = 0x7f0b0071;
        public static int login = 0x7f0b0072;
        public static int login_as_driver = 0x7f0b0073;
        public static int login_to_sync = 0x7f0b0074;
        public static int logout = 0x7f0b0075;
        public static int looking_back_180 = 0x7f0b0076;
        public static int max = 0x7f0b00b0;
        public static int my_company = 0x7f0b00b1;
        public static int my_company_desc = 0x7f0b00b2;
        public static int new_driver = 0x7f0b00b4;
        public static int no_drivers_yet = 0x7f0b00b5;
        public static int notif_critical_text = 0x7f0b00b7;
        public static int notif_critical_title = 0x7f0b00b8;
        public static int notif_daily_text_critical = 0x7f0b00b9;
        public static int notif_daily_text_safe = 0x7f0b00ba;
        public static int notif_daily_text_warning = 0x7f0b00bb;
        public static int notif_daily_title = 0x7f0b00bc;
        public static int notif_entry_text = 0x7f0b00bd;
        public static int notif_entry_title = 0x7f0b00be;
        public static int notif_warning_text = 0x7f0b00bf;
        public static int notif_warning_title = 0x7f0b00c0;
        public static int notif_why_desc = 0x7f0b00c1;
        public static int notif_why_title = 0x7f0b00c2;
        public static int notification_desc = 0x7f0b00c3;
        public static int notifications = 0x7f0b00c4;
        public static int notify_critical = 0x7f0b00c5;
        public static int notify_critical_desc = 0x7f0b00c6;
        public static int notify_daily = 0x7f0b00c7;
        public static int notify_daily_desc = 0x7f0b00c8;
        public static int notify_entry_desc = 0x7f0b00c9;
        public static int notify_entry_reminder = 0x7f0b00ca;
        public static int notify_on_edit = 0x7f0b00cb;
        public static int notify_warning = 0x7f0b00cc;
        public static int notify_warning_desc = 0x7f0b00cd;
        public static int official_source = 0x7f0b00ce;
        public static int official_source_label = 0x7f0b00cf;
        public static int official_source_url = 0x7f0b00d0;
        public static int or = 0x7f0b00d1;
        public static int past = 0x7f0b00d2;
        public static int powered_by = 0x7f0b00d3;
        public static int qrCode = 0x7f0b00d4;
        public static int qr_login = 0x7f0b00d5;
        public static int range_applied_add = 0x7f0b00d6;
        public static int range_applied_remove = 0x7f0b00d7;
        public static int range_mode_hint = 0x7f0b00d9;
        public static int range_selected_start = 0x7f0b00da;
        public static int reset_login_modes = 0x7f0b00db;
        public static int role_admin = 0x7f0b00dc;
        public static int role_admin_desc = 0x7f0b00dd;
        public static int role_driver = 0x7f0b00de;
        public static int role_driver_desc = 0x7f0b00df;
        public static int scan_driver_qr = 0x7f0b00e0;
        public static int scan_prompt = 0x7f0b00e1;
        public static int scan_qr_driver = 0x7f0b00e2;
        public static int schengen_days = 0x7f0b00e3;
        public static int select_language = 0x7f0b00e4;
        public static int settings = 0x7f0b00e6;
        public static int settings_about_helper = 0x7f0b00e7;
        public static int settings_intro_text = 0x7f0b00e8;
        public static int settings_intro_title = 0x7f0b00e9;
        public static int settings_language_helper = 0x7f0b00ea;
        public static int settings_notifications_helper = 0x7f0b00eb;
        public static int share_driver = 0x7f0b00ec;
        public static int share_driver_desc = 0x7f0b00ed;
        public static int share_driver_guest = 0x7f0b00ee;
        public static int share_driver_login = 0x7f0b00ef;
        public static int share_settings = 0x7f0b00f0;
        public static int show_qr_to_admin = 0x7f0b00f1;
        public static int sign_in_tab = 0x7f0b00f2;
        public static int stats_drivers = 0x7f0b00f6;
        public static int stats_risk = 0x7f0b00f7;
        public static int stats_safe = 0x7f0b00f8;
        public static int syncData = 0x7f0b00fb;
        public static int sync_data = 0x7f0b00fc;
        public static int sync_failed = 0x7f0b00fd;
        public static int sync_now = 0x7f0b00fe;
        public static int synced = 0x7f0b00ff;
        public static int syncing = 0x7f0b0100;
        public static int tap_dates = 0x7f0b0102;
        public static int time_to_reset = 0x7f0b0104;
        public static int time_to_reset_desc = 0x7f0b0105;
        public static int time_to_reset_none = 0x7f0b0106;
        public static int tips_content = 0x7f0b0107;
        public static int today = 0x7f0b0108;
        public static int tracker_subtitle = 0x7f0b010b;
        public static int tutorial = 0x7f0b010c;
        public static int use_my_location = 0x7f0b010d;
        public static int used = 0x7f0b010e;
        public static int version = 0x7f0b010f;
        public static int warning_schengen_limit = 0x7f0b0110;

        private string() {}
    }

    public static final class style {
        public static int Theme_DriverDayPlanner = 0x7f0c000a;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int widget_info = 0x7f0e0002;

        private xml() {}
    }
}
