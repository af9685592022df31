package jp.go.selrivia.iha;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int gps = 2131034128;
        public static int gps_display_circle_accuracy = 2131034129;
        public static int languages_hide_flags = 2131034135;
        public static int languages_save_selection = 2131034136;
        public static int player_always_show_mediacontroller = 2131034153;
        public static int player_quite_when_media_finished = 2131034156;
        public static int title_display_keycode_before_title = 2131034165;
        public static int trigger_display_popup = 2131034179;
        public static int trigger_even_if_a_poi_is_playing = 2131034180;
        public static int trigger_even_in_background = 2131034182;

        private bool() {
        }
    }

    public static final class color {
        public static int default_color = 2131099715;
        public static int default_color2 = 2131099716;
        public static int icon_background = 2131099773;

        private color() {
        }
    }

    public static final class drawable {
        public static int background_loading = 2131230844;
        public static int bubble = 2131230854;
        public static int bubble_selected = 2131230857;
        public static int download = 2131230888;
        public static int navbar_info = 2131231149;
        public static int title_help = 2131231219;
        public static int title_help_pressed = 2131231220;

        private drawable() {
        }
    }

    public static final class id {
        public static int download = 2131362019;
        public static int download_downloading = 2131362020;
        public static int download_image = 2131362021;
        public static int home_image = 2131362165;
        public static int home_start = 2131362167;
        public static int home_text = 2131362168;
        public static int stop_html_background_imageview = 2131362572;
        public static int stop_html_layout = 2131362576;
        public static int stop_html_url = 2131362579;
        public static int stop_html_url2 = 2131362580;
        public static int stop_html_webview = 2131362582;
        public static int tour_description = 2131362760;
        public static int tour_reserver = 2131362785;
        public static int tour_start = 2131362787;
        public static int tours_image = 2131362792;
        public static int tours_list = 2131362794;
        public static int tours_subtext = 2131362796;
        public static int tours_text = 2131362797;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_download = 2131558430;
        public static int home = 2131558478;
        public static int html = 2131558480;
        public static int tour = 2131558616;
        public static int tours = 2131558618;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int icon = 2131755009;
        public static int icon_foreground = 2131755010;
        public static int icon_round = 2131755011;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int gps = 2131886085;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name_title_bar = 2131951694;
        public static int app_name_under_icon = 2131951695;
        public static int application_id = 2131951697;
        public static int class_navigation_actionbar = 2131951721;
        public static int download_downloading = 2131951758;
        public static int download_internet_problem = 2131951759;
        public static int error = 2131951760;
        public static int home_button = 2131951829;
        public static int home_text = 2131951830;
        public static int intent_languages_next_activity = 2131951837;
        public static int locale = 2131951852;
        public static int tour_button_reservation = 2131952058;
        public static int tour_button_start = 2131952059;
        public static int tours_subtext = 2131952071;
        public static int tours_text = 2131952072;

        private string() {
        }
    }
}
