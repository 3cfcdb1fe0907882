package au.com.valtetec.iqkradio;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int is_tablet = 2131034119;

        private bool() {
        }
    }

    public static final class drawable {
        public static int app_icon_welcome = 2131230800;
        public static int bg_mic = 2131230801;
        public static int girih = 2131230910;
        public static int ic_device_wifi = 2131230953;
        public static int ic_prayer_asr = 2131230954;
        public static int ic_prayer_dhuhr = 2131230955;
        public static int ic_prayer_fajr = 2131230956;
        public static int ic_prayer_isha = 2131230957;
        public static int ic_prayer_maghrib = 2131230958;
        public static int ic_prayer_sunrise = 2131230959;
        public static int icon_white = 2131230960;
        public static int kaaba_real = 2131230961;
        public static int logo = 2131230962;
        public static int logo_plain = 2131230963;
        public static int masjid = 2131230964;
        public static int now_art = 2131231054;
        public static int play_button = 2131231055;
        public static int scrub_hand = 2131231057;
        public static int stop_button = 2131231058;
        public static int white_moon = 2131231062;

        private drawable() {
        }
    }

    public static final class font {
        public static int lalezar = 2131296256;

        private font() {
        }
    }

    public static final class id {
        public static int dot = 2131361978;
        public static int dots = 2131361979;
        public static int headline = 2131362054;
        public static int logo = 2131362077;
        public static int name = 2131362084;
        public static int nc_chrono = 2131362085;
        public static int nc_time = 2131362086;
        public static int nc_title = 2131362087;
        public static int root = 2131362114;
        public static int rows = 2131362117;
        public static int subtitle = 2131362156;
        public static int tick = 2131362181;
        public static int time = 2131362182;
        public static int times = 2131362183;

        private id() {
        }
    }

    public static final class layout {
        public static int notif_countdown = 2131559043;
        public static int notif_dot = 2131559044;
        public static int notif_prayer_big = 2131559045;
        public static int notif_prayer_check = 2131559046;
        public static int notif_prayer_row = 2131559047;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int adhan = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int allow_btn = 2131820571;
        public static int ar_qibla = 2131820573;
        public static int ar_view = 2131820574;
        public static int asr = 2131820575;
        public static int asr_hint_hanafi = 2131820576;
        public static int asr_hint_server = 2131820577;
        public static int asr_method = 2131820578;
        public static int calc_method = 2131820579;
        public static int calibrate = 2131820580;
        public static int calibrating = 2131820581;
        public static int camera_needed = 2131820589;
        public static int coming_soon = 2131820592;
        public static int connecting = 2131820611;
        public static int continue_btn = 2131820612;
        public static int date = 2131820614;
        public static int default_badge = 2131820615;
        public static int dhuhr = 2131820619;
        public static int dont_show_again = 2131820620;
        public static int enable_location = 2131820622;
        public static int facing_qibla = 2131820693;
        public static int fajr = 2131820694;
        public static int fine_tune = 2131820696;
        public static int fine_tune_note = 2131820697;
        public static int from_north = 2131820698;
        public static int gcm_defaultSenderId = 2131820699;
        public static int get_started = 2131820700;
        public static int go_live = 2131820704;
        public static int google_api_key = 2131820705;
        public static int google_app_id = 2131820706;
        public static int google_crash_reporting_api_key = 2131820707;
        public static int google_storage_bucket = 2131820708;
        public static int hanafi = 2131820709;
        public static int isha = 2131820712;
        public static int kaaba = 2131820713;
        public static int listen_live = 2131820714;
        public static int live_tag = 2131820715;
        public static int loading = 2131820716;
        public static int loading_times = 2131820717;
        public static int location = 2131820718;
        public static int m_egyptian = 2131820776;
        public static int m_isna = 2131820777;
        public static int m_karachi = 2131820778;
        public static int m_moonsighting = 2131820779;
        public static int m_mwl = 2131820780;
        public static int m_valtetec = 2131820781;
        public static int m_ummalqura = 2131820782;
        public static int maghrib = 2131820783;
        public static int mark_done_note = 2131820784;
        public static int maybe_later = 2131820785;
        public static int mute_athan = 2131820792;
        public static int next_adhan = 2131820794;
        public static int next_label = 2131820795;
        public static int next_prayer_in = 2131820796;
        public static int now = 2131820799;
        public static int on_air = 2131820800;
        public static int on_delay = 2131820801;
        public static int onboard_sub = 2131820802;
        public static int onboard_tap_hint = 2131820803;
        public static int onboard_title = 2131820804;
        public static int open_settings = 2131820805;
        public static int pan_centre = 2131820806;
        public static int perm_camera = 2131820807;
        public static int perm_camera_desc = 2131820808;
        public static int perm_location_desc = 2131820809;
        public static int perm_mic = 2131820810;
        public static int perm_mic_desc = 2131820811;
        public static int perm_notif = 2131820812;
        public static int perm_notif_desc = 2131820813;
        public static int perms_granted_label = 2131820814;
        public static int prayer_times = 2131820815;
        public static int press_to_play = 2131820817;
        public static int press_to_stop = 2131820818;
        public static int preview_unavailable = 2131820816;
        public static int project_id = 2131820819;
        public static int qibla = 2131820820;
        public static int qibla_direction = 2131820821;
        public static int rotate_phone = 2131820824;
        public static int save = 2131820825;
        public static int save_loc_note = 2131820826;
        public static int search_city = 2131820827;
        public static int search_date = 2131820828;
        public static int standard = 2131820831;
        public static int status_listen_live = 2131820836;
        public static int status_live_on_air = 2131820837;
        public static int status_press_play = 2131820838;
        public static int status_press_stop = 2131820839;
        public static int sunrise = 2131820841;
        public static int swipe_to_rewind = 2131820842;
        public static int tab_about = 2131820845;
        public static int tab_live = 2131820846;
        public static int tab_prayer = 2131820847;
        public static int tab_quran = 2131820848;
        public static int tab_radio = 2131820849;
        public static int tagline = 2131820850;
        public static int tap_save_to_set = 2131820851;
        public static int today_preview = 2131820852;
        public static int todays_times = 2131820853;
        public static int track_chip = 2131820856;
        public static int turn_left = 2131820857;
        public static int turn_right = 2131820858;
        public static int turn_until_up = 2131820859;
        public static int until_adhan = 2131820860;
        public static int use_my_location = 2131820861;
        public static int white_days_body = 2131820864;
        public static int white_days_channel = 2131820865;
        public static int white_days_channel_desc = 2131820866;
        public static int white_days_fasting = 2131820867;
        public static int white_days_hadith = 2131820868;
        public static int white_days_remind = 2131820869;
        public static int white_days_settings_desc = 2131820870;
        public static int white_days_title = 2131820871;
        public static int widget_square_desc = 2131820872;
        public static int widget_wide_desc = 2131820873;
        public static int yearly_prayer_times = 2131820874;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ValteTec = 2131886452;

        private style() {
        }
    }

    public static final class xml {
        public static int automotive_app_desc = 2132017152;
        public static int qk_widget_square_info = 2132017153;
        public static int qk_widget_wide_info = 2132017154;

        private xml() {
        }
    }
}
