package com.tordaro.widgets;

public final class R {
    public static final class xml {
        public static final int preferences = 2131034112;
    }

    public static final class style {
        public static final int MainTheme = 2131296256;
        public static final int MainTheme_NoBackground = 2131296257;
        public static final int Theme_NoBackground_Fullscreen = 2131296258;
    }

    public static final class string {
        public static final int about_title = 2131165197;
        public static final int about_version = 2131165198;
        public static final int app_name = 2131165184;
        public static final int button_buy = 2131165209;
        public static final int button_buy_instrument = 2131165208;
        public static final int button_cancel = 2131165211;
        public static final int button_yes = 2131165210;
        public static final int confirm_delete_recording = 2131165213;
        public static final int confirm_delete_recording_title = 2131165212;
        public static final int error_free_space = 2131165206;
        public static final int error_loading_instruments = 2131165205;
        public static final int error_purchasing = 2131165207;
        public static final int menu_about = 2131165190;
        public static final int menu_instruments = 2131165188;
        public static final int menu_open = 2131165187;
        public static final int menu_record = 2131165185;
        public static final int menu_settings = 2131165189;
        public static final int menu_stop = 2131165186;
        public static final int no_recordings = 2131165201;
        public static final int prefs_num_keys_on_screen = 2131165191;
        public static final int prefs_release_type = 2131165194;
        public static final int prefs_scroll_mode = 2131165196;
        public static final int prefs_show_labels = 2131165193;
        public static final int prefs_two_rows = 2131165192;
        public static final int prefs_vibrate = 2131165195;
        public static final int recordings_long_tap_hint = 2131165200;
        public static final int recordings_title = 2131165199;
        public static final int rename_title = 2131165202;
        public static final int share_features_not_available = 2131165215;
        public static final int share_features_not_available_title = 2131165214;
        public static final int toast_check_scroll_modes = 2131165204;
        public static final int toast_stop_recording = 2131165203;
    }

    public static final class raw {
        public static final int a2 = 2131099648;
        public static final int a_sharp_4 = 2131099649;
        public static final int c4 = 2131099650;
        public static final int c_sharp_6 = 2131099651;
        public static final int c_sharp_8 = 2131099652;
        public static final int d3 = 2131099653;
        public static final int d_sharp_5 = 2131099654;
        public static final int e2 = 2131099655;
        public static final int e7 = 2131099656;
        public static final int f4 = 2131099657;
        public static final int g3 = 2131099658;
        public static final int g_sharp_5 = 2131099659;
        public static final int g_sharp_6 = 2131099660;
        public static final int key_00 = 2131099661;
        public static final int key_00_down = 2131099662;
        public static final int key_01 = 2131099663;
        public static final int key_01_down = 2131099664;
        public static final int key_02 = 2131099665;
        public static final int key_02_down = 2131099666;
        public static final int key_03 = 2131099667;
        public static final int key_03_down = 2131099668;
        public static final int key_04 = 2131099669;
        public static final int key_04_down = 2131099670;
        public static final int key_05 = 2131099671;
        public static final int key_05_down = 2131099672;
        public static final int key_06 = 2131099673;
        public static final int key_06_down = 2131099674;
        public static final int key_07 = 2131099675;
        public static final int key_07_down = 2131099676;
        public static final int key_08 = 2131099677;
        public static final int key_08_down = 2131099678;
        public static final int key_09 = 2131099679;
        public static final int key_09_down = 2131099680;
        public static final int key_10 = 2131099681;
        public static final int key_10_down = 2131099682;
        public static final int key_11 = 2131099683;
        public static final int key_11_down = 2131099684;
        public static final int key_first = 2131099685;
        public static final int key_first_down = 2131099686;
        public static final int key_last = 2131099687;
        public static final int key_last_down = 2131099688;
        public static final int note_00 = 2131099689;
        public static final int note_01 = 2131099690;
        public static final int note_02 = 2131099691;
        public static final int note_03 = 2131099692;
        public static final int note_04 = 2131099693;
        public static final int note_05 = 2131099694;
        public static final int note_06 = 2131099695;
        public static final int note_07 = 2131099696;
        public static final int note_08 = 2131099697;
        public static final int note_09 = 2131099698;
        public static final int note_10 = 2131099699;
        public static final int note_11 = 2131099700;
        public static final int octave_0 = 2131099701;
        public static final int octave_1 = 2131099702;
        public static final int octave_2 = 2131099703;
        public static final int octave_3 = 2131099704;
        public static final int octave_4 = 2131099705;
        public static final int octave_5 = 2131099706;
        public static final int octave_6 = 2131099707;
        public static final int octave_7 = 2131099708;
        public static final int octave_8 = 2131099709;
        public static final int octave_9 = 2131099710;
        public static final int scrollbar = 2131099711;
    }

    public static final class menu {
        public static final int main_menu = 2131361792;
    }

    public static final class layout {
        public static final int about = 2130903040;
        public static final int instrument_details = 2130903041;
        public static final int instrument_view = 2130903042;
        public static final int instruments = 2130903043;
        public static final int main = 2130903044;
        public static final int recordings = 2130903045;
        public static final int recordings_list_item = 2130903046;
        public static final int rename_dialog = 2130903047;
        public static final int splash = 2130903048;
    }

    public static final class id {
        public static final int about_title = 2131427332;
        public static final int about_version = 2131427333;
        public static final int cover_image_view = 2131427350;
        public static final int get_pro_version_button = 2131427331;
        public static final int help_scroll = 2131427346;
        public static final int image_view = 2131427338;
        public static final int instrument_buy_button = 2131427335;
        public static final int instrument_description_text_view = 2131427337;
        public static final int instrument_image_view = 2131427336;
        public static final int instrument_title_text_view = 2131427334;
        public static final int keyboard_view = 2131427345;
        public static final int market_button = 2131427329;
        public static final int market_button_container = 2131427328;
        public static final int menu_about = 2131427361;
        public static final int menu_instruments = 2131427359;
        public static final int menu_open = 2131427358;
        public static final int menu_record = 2131427356;
        public static final int menu_settings = 2131427360;
        public static final int menu_stop = 2131427357;
        public static final int playing_image = 2131427348;
        public static final int progress_bar = 2131427339;
        public static final int progress_bar_itself = 2131427342;
        public static final int recording_image = 2131427347;
        public static final int recording_length = 2131427354;
        public static final int recording_title = 2131427353;
        public static final int recordings_empty_text = 2131427351;
        public static final int recordings_list_view = 2131427352;
        public static final int rename_edit = 2131427355;
        public static final int scroll_bar = 2131427349;
        public static final int scroll_bar_space = 2131427344;
        public static final int send_feedback_button = 2131427330;
        public static final int size = 2131427341;
        public static final int title = 2131427340;
        public static final int viewScroll = 2131427343;
    }

    public static final class drawable {
        public static final int about_logo = 2130837504;
        public static final int buy_button_background = 2130837505;
        public static final int buy_button_background_normal = 2130837506;
        public static final int buy_button_background_selected = 2130837507;
        public static final int help_scroll = 2130837508;
        public static final int ic_menu_about = 2130837509;
        public static final int ic_menu_instruments = 2130837510;
        public static final int ic_menu_open = 2130837511;
        public static final int ic_menu_record = 2130837512;
        public static final int ic_menu_settings = 2130837513;
        public static final int ic_menu_stop = 2130837514;
        public static final int icon = 2130837515;
        public static final int instrument_details_header = 2130837516;
        public static final int instrument_loading = 2130837517;
        public static final int notification_icon = 2130837518;
        public static final int playing = 2130837519;
        public static final int recording = 2130837520;
    }

    public static final class attr {
    }

    public static final class array {
        public static final int num_keys_on_screen = 2131230720;
        public static final int recordings_context_menu = 2131230725;
        public static final int release_type = 2131230721;
        public static final int release_type_values = 2131230722;
        public static final int scroll_mode = 2131230723;
        public static final int scroll_mode_values = 2131230724;
    }

    public static final class anim {
        public static final int blink = 2130968576;
        public static final int blink_interpolator = 2130968577;
        public static final int fade_in = 2130968578;
        public static final int fade_out = 2130968579;
        public static final int mainfadein = 2130968580;
        public static final int splashfadeout = 2130968581;
    }
}
