package com.android.vending.billing;

/** Aggregates all resource IDs in a nested set of classes representing resource types. */
public final class R {
    public static final class xml {
        public final static int logger_preferences = 0x7f040000;
    }
    public static final class style {
        public final static int AppBaseTheme = 0x7f080000;
        public final static int AppTheme = 0x7f080001;
        public final static int UnityThemeSelector = 0x7f080003;
        public final static int VrActivityTheme = 0x7f080002;
    }
    public static final class string {
        public final static int action_settings = 0x7f070000;
        public final static int alert_app_out_of_date = 0x7f070006;
        public final static int alert_excessive_conn_failures = 0x7f070007;
        public final static int ambient_five = 0x7f070008;
        public final static int ambient_four = 0x7f070009;
        public final static int ambient_one = 0x7f07000a;
        public final static int ambient_three = 0x7f07000b;
        public final static int ambient_two = 0x7f07000c;
        public final static int app_name = 0x7f070001;
        public final static int app_out_of_date = 0x7f07000d;
        public final static int app_smart_connect = 0x7f07000e;
        public final static int app_smart_connect_running = 0x7f07000f;
        public final static int bluetooth_not_functioning = 0x7f070010;
        public final static int bt_reset_request = 0x7f070011;
        public final static int bt_turned_off = 0x7f070012;
        public final static int cancel_firmware = 0x7f070013;
        public final static int captivate_song_1 = 0x7f070014;
        public final static int captivate_song_2 = 0x7f070015;
        public final static int captivate_song_3 = 0x7f070016;
        public final static int captivate_song_4 = 0x7f070017;
        public final static int captivate_song_5 = 0x7f070018;
        public final static int classical_five = 0x7f070019;
        public final static int classical_four = 0x7f07001a;
        public final static int classical_one = 0x7f07001b;
        public final static int classical_three = 0x7f07001c;
        public final static int classical_two = 0x7f07001d;
        public final static int clear_last_crash_string = 0x7f070002;
        public final static int clear_logs_string = 0x7f070003;
        public final static int connected = 0x7f07001e;
        public final static int connecting = 0x7f07001f;
        public final static int current_firmware_bank = 0x7f070020;
        public final static int device_support = 0x7f070021;
        public final static int disconnected_by_pairing = 0x7f070022;
        public final static int disconnecting = 0x7f070023;
        public final static int done_sending_firmware = 0x7f070024;
        public final static int eight_hours = 0x7f070025;
        public final static int email_logs_string = 0x7f070004;
        public final static int file_transfer_complete = 0x7f070026;
        public final static int file_transfer_current_firmware_version = 0x7f070027;
        public final static int file_transfer_estimated_time_remaining = 0x7f070028;
        public final static int file_transfer_estimated_time_remaining_default = 0x7f070029;
        public final static int file_transfer_new_firmware_version = 0x7f07002a;
        public final static int file_transfer_processing = 0x7f07002b;
        public final static int file_transfer_sending_percent = 0x7f07002c;
        public final static int file_transfer_sending_percent_default = 0x7f07002d;
        public final static int finding_swing = 0x7f07002e;
        public final static int firetv_not_supported = 0x7f07002f;
        public final static int firmware_completion_status_failure = 0x7f070030;
        public final static int firmware_completion_status_success = 0x7f070031;
        public final static int firmware_update = 0x7f070032;
        public final static int five_hours = 0x7f070033;
        public final static int four_hours = 0x7f070034;
        public final static int library_init_error = 0x7f070035;
        public final static int logger = 0x7f070036;
        public final static int logger_preferences_string = 0x7f070005;
        public final static int low_battery_lockout = 0x7f070037;
        public final static int lullaby_five = 0x7f070038;
        public final static int lullaby_four = 0x7f070039;
        public final static int lullaby_one = 0x7f07003a;
        public final static int lullaby_three = 0x7f07003b;
        public final static int lullaby_two = 0x7f07003c;
        public final static int model_unknown = 0x7f07003d;
        public final static int not_connected = 0x7f07003e;
        public final static int notification_animal_projection_expiring = 0x7f07003f;
        public final static int notification_going_to_sleep = 0x7f070040;
        public final static int notification_low_battery_level = 0x7f070041;
        public final static int notification_low_battery_lockout = 0x7f070042;
        public final static int notification_mobile_expiring = 0x7f070043;
        public final static int notification_mobile_motion_expiring = 0x7f070044;
        public final static int notification_music_expiring = 0x7f070045;
        public final static int notification_night_light_expiring = 0x7f070046;
        public final static int notification_noise_detected = 0x7f070047;
        public final static int notification_noise_detected_continuously = 0x7f070048;
        public final static int notification_projector_expiring = 0x7f070049;
        public final static int notification_sfx_expiring = 0x7f07004a;
        public final static int notification_speed_expiring = 0x7f07004b;
        public final static int notification_star_projection_expiring = 0x7f07004c;
        public final static int notification_vibration_expiring = 0x7f07004d;
        public final static int notification_white_noise_expiring = 0x7f07004e;
        public final static int one_hour = 0x7f07004f;
        public final static int one_min = 0x7f070050;
        public final static int other_master_connected = 0x7f070051;
        public final static int other_master_upgrading_firmware = 0x7f070052;
        public final static int out_of_range_for_connecting = 0x7f070053;
        public final static int out_of_range_for_pairing = 0x7f070054;
        public final static int peripheral_not_in_pairing_mode = 0x7f070055;
        public final static int ready_to_connect = 0x7f070056;
        public final static int reset = 0x7f070057;
        public final static int sc_cycle = 0x7f070058;
        public final static int sc_deluxe_sleeper = 0x7f070059;
        public final static int sc_lamp_soother = 0x7f07005a;
        public final static int sc_mobile = 0x7f07005b;
        public final static int sc_mobile_audio = 0x7f07005c;
        public final static int sc_mobile_baby = 0x7f07005d;
        public final static int sc_mobile_seahorse = 0x7f07005e;
        public final static int sc_seahorse = 0x7f07005f;
        public final static int sc_sleeper = 0x7f070060;
        public final static int sc_soother = 0x7f070061;
        public final static int sc_swing = 0x7f070062;
        public final static int sc_swing_baby = 0x7f070063;
        public final static int six_hours = 0x7f070064;
        public final static int soother_song_1 = 0x7f070065;
        public final static int soother_song_2 = 0x7f070066;
        public final static int soother_song_3 = 0x7f070067;
        public final static int soother_song_4 = 0x7f070068;
        public final static int soother_song_5 = 0x7f070069;
        public final static int start_update_firmware = 0x7f07006a;
        public final static int ten_min = 0x7f07006b;
        public final static int thirteen_hours = 0x7f07006c;
        public final static int thirty_min = 0x7f07006d;
        public final static int timer_off = 0x7f07006e;
        public final static int total_transfer_time = 0x7f07006f;
        public final static int transfer_minutes = 0x7f070070;
        public final static int transfer_rate = 0x7f070071;
        public final static int transfer_seconds = 0x7f070072;
        public final static int turned_off = 0x7f070073;
        public final static int turned_off_or_asleep = 0x7f070074;
        public final static int twenty_five_hours = 0x7f070075;
        public final static int twenty_min = 0x7f070076;
        public final static int two_hours = 0x7f070077;
        public final static int update_firmware = 0x7f070078;
        public final static int utils_connected = 0x7f070079;
        public final static int utils_connecting = 0x7f07007a;
        public final static int utils_disconnected = 0x7f07007b;
        public final static int utils_disconnecting = 0x7f07007c;
        public final static int utils_unknown = 0x7f07007d;
    }
    public static final class menu {
        public final static int logger_action_bar = 0x7f090000;
        public final static int logger_menu = 0x7f090001;
    }
    public static final class layout {
        public final static int logger = 0x7f030000;
        public final static int logger_email_popup = 0x7f030001;
    }
    public static final class id {
        public final static int buttons = 0x7f0a0000;
        public final static int clear_last_crash = 0x7f0a000b;
        public final static int clear_log = 0x7f0a000a;
        public final static int email_logs = 0x7f0a0009;
        public final static int email_text_field = 0x7f0a0006;
        public final static int layout_root = 0x7f0a0005;
        public final static int logger_down_btn = 0x7f0a0001;
        public final static int logger_scroll_layout = 0x7f0a0003;
        public final static int logger_up_btn = 0x7f0a0002;
        public final static int logging_textview = 0x7f0a0004;
        public final static int menu_settings = 0x7f0a0008;
        public final static int subject_text_field = 0x7f0a0007;
    }
    public static final class drawable {
        public final static int alerticon = 0x7f020000;
        public final static int app_banner = 0x7f020001;
        public final static int app_icon = 0x7f020002;
        public final static int unity_static_splash = 0x7f020003;
        public final static int volume_level_0 = 0x7f020004;
        public final static int volume_level_1 = 0x7f020005;
        public final static int volume_level_2 = 0x7f020006;
        public final static int volume_level_3 = 0x7f020007;
        public final static int volume_level_4 = 0x7f020008;
        public final static int volume_level_5 = 0x7f020009;
        public final static int volume_level_6 = 0x7f02000a;
        public final static int volume_level_7 = 0x7f02000b;
        public final static int warningicon = 0x7f02000c;
    }
    public static final class dimen {
        public final static int activity_horizontal_margin = 0x7f060000;
        public final static int activity_vertical_margin = 0x7f060001;
    }
    public static final class attr {
    }
    public static final class array {
        public final static int log_level_array = 0x7f050000;
        public final static int log_level_values = 0x7f050001;
        public final static int log_size_array = 0x7f050002;
        public final static int log_size_values = 0x7f050003;
        public final static int update_timer_array = 0x7f050004;
        public final static int update_timer_values = 0x7f050005;
    }
}
