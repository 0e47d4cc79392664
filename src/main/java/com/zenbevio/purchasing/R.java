package com.zenbevio.purchasing;

/**
   * R.java is a collection of all of the layouts, drawables,
   * resource strings and styles that you might want to use programmatically.
   *
   */
public final class R {
	public static final class attr {
	}
	public static final class array {
		public static final int log_level_array=0x7f050000; 
		public static final int log_level_values=0x7f050001; 
		public static final int log_size_array=0x7f050002; 
		public static final int log_size_values=0x7f050003; 
		public static final int update_timer_array=0x7f050004; 
		public static final int update_timer_values=0x7f050005; 
	}
	public static final class dimen {
		public static final int activity_horizontal_margin=0x7f060000; 
		public static final int activity_vertical_margin=0x7f060001; 
	}
	public static final class drawable {
		public static final int alerticon=0x7f020000; 
		public static final int app_banner=0x7f020001; 
		public static final int app_icon=0x7f020002; 
		public static final int unity_static_splash=0x7f020003; 
		public static final int volume_level_0=0x7f020004; 
		public static final int volume_level_1=0x7f020005; 
		public static final int volume_level_2=0x7f020006; 
		public static final int volume_level_3=0x7f020007; 
		public static final int volume_level_4=0x7f020008; 
		public static final int volume_level_5=0x7f020009; 
		public static final int volume_level_6=0x7f02000a; 
		public static final int volume_level_7=0x7f02000b; 
		public static final int warningicon=0x7f02000c; 
	}
	public static final class id {
		public static final int buttons=0x7f0a0000; 
		public static final int clear_last_crash=0x7f0a000b; 
		public static final int clear_log=0x7f0a000a; 
		public static final int email_logs=0x7f0a0009; 
		public static final int email_text_field=0x7f0a0006; 
		public static final int layout_root=0x7f0a0005; 
		public static final int logger_down_btn=0x7f0a0001; 
		public static final int logger_scroll_layout=0x7f0a0003; 
		public static final int logger_up_btn=0x7f0a0002; 
		public static final int logging_textview=0x7f0a0004; 
		public static final int menu_settings=0x7f0a0008; 	
		public static final int subject_text_field=0x7f0a0007; 
	}
	public static final class layout {
		public static final int logger=0x7f030000; 
		public static final int logger_email_popup=0x7f030001; 
	}
	public static final class menu {
		public static final int logger_action_bar=0x7f090000; 
		public static final int logger_menu=0x7f090001; 
	}
	public static final class string {
		public static final int action_settings=0x7f070000; 
		public static final int alert_app_out_of_date=0x7f070006; 
		public static final int alert_excessive_conn_failures=0x7f070007; 
		public static final int ambient_five=0x7f070008; 
		public static final int ambient_four=0x7f070009; 
		public static final int ambient_one=0x7f07000a; 
		public static final int ambient_three=0x7f07000b; 
		public static final int ambient_two=0x7f07000c; 
		public static final int app_name=0x7f070001; 
		public static final int app_out_of_date=0x7f07000d; 
		public static final int app_smart_connect=0x7f07000e; 
		public static final int app_smart_connect_running=0x7f07000f; 
		public static final int bluetooth_not_functioning=0x7f070010; 
		public static final int bt_reset_request=0x7f070011; 
		public static final int bt_turned_off=0x7f070012; 
		public static final int cancel_firmware=0x7f070013; 
		public static final int captivate_song_1=0x7f070014; 
		public static final int captivate_song_2=0x7f070015; 
		public static final int captivate_song_3=0x7f070016; 
		public static final int captivate_song_4=0x7f070017; 
		public static final int captivate_song_5=0x7f070018; 
		public static final int classical_five=0x7f070019; 
		public static final int classical_four=0x7f07001a; 
		public static final int classical_one=0x7f07001b; 
		public static final int classical_three=0x7f07001c; 
		public static final int classical_two=0x7f07001d; 
		public static final int clear_last_crash_string=0x7f070002; 
		public static final int clear_logs_string=0x7f070003; 
		public static final int connected=0x7f07001e; 
		public static final int connecting=0x7f07001f; 
		public static final int current_firmware_bank=0x7f070020; 
		public static final int device_support=0x7f070021; 
		public static final int disconnected_by_pairing=0x7f070022; 
		public static final int disconnecting=0x7f070023; 
		public static final int done_sending_firmware=0x7f070024; 
		public static final int eight_hours=0x7f070025; 
		public static final int email_logs_string=0x7f070004; 
		public static final int file_transfer_complete=0x7f070026; 
		public static final int file_transfer_current_firmware_version=0x7f070027; 
		public static final int file_transfer_estimated_time_remaining=0x7f070028; 
		public static final int file_transfer_estimated_time_remaining_default=0x7f070029; 
		public static final int file_transfer_new_firmware_version=0x7f07002a; 
		public static final int file_transfer_processing=0x7f07002b; 
		public static final int file_transfer_sending_percent=0x7f07002c; 
		public static final int file_transfer_sending_percent_default=0x7f07002d; 
		public static final int finding_swing=0x7f07002e; 
		public static final int firetv_not_supported=0x7f07002f; 
		public static final int firmware_completion_status_failure=0x7f070030; 
		public static final int firmware_completion_status_success=0x7f070031; 
		public static final int firmware_update=0x7f070032; 
		public static final int five_hours=0x7f070033; 
		public static final int four_hours=0x7f070034; 
		public static final int library_init_error=0x7f070035; 
		public static final int logger=0x7f070036; 
		public static final int logger_preferences_string=0x7f070005; 
		public static final int low_battery_lockout=0x7f070037; 
		public static final int lullaby_five=0x7f070038; 
		public static final int lullaby_four=0x7f070039; 
		public static final int lullaby_one=0x7f07003a; 
		public static final int lullaby_three=0x7f07003b; 
		public static final int lullaby_two=0x7f07003c; 
		public static final int model_unknown=0x7f07003d; 
		public static final int not_connected=0x7f07003e; 
		public static final int notification_animal_projection_expiring=0x7f07003f; 
		public static final int notification_going_to_sleep=0x7f070040; 
		public static final int notification_low_battery_level=0x7f070041; 
		public static final int notification_low_battery_lockout=0x7f070042; 
		public static final int notification_mobile_expiring=0x7f070043; 
		public static final int notification_mobile_motion_expiring=0x7f070044; 
		public static final int notification_music_expiring=0x7f070045; 
		public static final int notification_night_light_expiring=0x7f070046; 
		public static final int notification_noise_detected=0x7f070047; 
		public static final int notification_noise_detected_continuously=0x7f070048; 
		public static final int notification_projector_expiring=0x7f070049; 
		public static final int notification_sfx_expiring=0x7f07004a; 
		public static final int notification_speed_expiring=0x7f07004b; 
		public static final int notification_star_projection_expiring=0x7f07004c; 
		public static final int notification_vibration_expiring=0x7f07004d; 
		public static final int notification_white_noise_expiring=0x7f07004e; 
		public static final int one_hour=0x7f07004f; 
		public static final int one_min=0x7f070050; 
		public static final int other_master_connected=0x7f070051; 
		public static final int other_master_upgrading_firmware=0x7f070052; 
		public static final int out_of_range_for_connecting=0x7f070053; 
		public static final int out_of_range_for_pairing=0x7f070054; 
		public static final int peripheral_not_in_pairing_mode=0x7f070055; 
		public static final int ready_to_connect=0x7f070056; 
		public static final int reset=0x7f070057; 
		public static final int sc_cycle=0x7f070058; 
		public static final int sc_deluxe_sleeper=0x7f070059; 
		public static final int sc_lamp_soother=0x7f07005a; 
		public static final int sc_mobile=0x7f07005b; 
		public static final int sc_mobile_audio=0x7f07005c; 
		public static final int sc_mobile_baby=0x7f07005d; 
		public static final int sc_mobile_seahorse=0x7f07005e; 
		public static final int sc_seahorse=0x7f07005f; 
		public static final int sc_sleeper=0x7f070060; 
		public static final int sc_soother=0x7f070061; 
		public static final int sc_swing=0x7f070062; 
		public static final int sc_swing_baby=0x7f070063; 
		public static final int six_hours=0x7f070064; 
		public static final int soother_song_1=0x7f070065; 
		public static final int soother_song_2=0x7f070066; 
		public static final int soother_song_3=0x7f070067; 
		public static final int soother_song_4=0x7f070068; 
		public static final int soother_song_5=0x7f070069; 
		public static final int start_update_firmware=0x7f07006a; 
		public static final int ten_min=0x7f07006b; 
		public static final int thirteen_hours=0x7f07006c; 
		public static final int thirty_min=0x7f07006d; 
		public static final int timer_off=0x7f07006e; 
		public static final int total_transfer_time=0x7f07006f; 
		public static final int transfer_minutes=0x7f070070; 
		public static final int transfer_rate=0x7f070071; 
		public static final int transfer_seconds=0x7f070072; 
		public static final int turned_off=0x7f070073; 
		public static final int turned_off_or_asleep=0x7f070074; 
		public static final int twenty_five_hours=0x7f070075; 
		public static final int twenty_min=0x7f070076; 
		public static final int two_hours=0x7f070077; 
		public static final int update_firmware=0x7f070078; 
		public static final int utils_connected=0x7f070079; 
		public static final int utils_connecting=0x7f07007a; 
		public static final int utils_disconnected=0x7f07007b; 
		public static final int utils_disconnecting=0x7f07007c; 
		public static final int utils_unknown=0x7f07007d; 
	}
	public static final class style {
		
		public static final int AppBaseTheme=0x7f080000; 
		public static final int AppTheme=0x7f080001; 
		public static final int UnityThemeSelector=0x7f080003; 
		public static final int VrActivityTheme=0x7f080002; 
	}
	public static final class xml {
		public static final int logger_preferences=0x7f040000; 
	}
}
