package cn.norvevik.zxing_scaner;

public final class R {
    public static final class xml {
        public static final int preferences = 2131034112;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131427328;
        public static final int AppTheme = 2131427416;
        public static final int YLDialog = 2131427517;
        public static final int common_list = 2131427518;
    }

    public static final class string {
        public static final int add_contact = 2131165219;
        public static final int address = 2131165222;
        public static final int app_name = 2131165226;
        public static final int birthday_label = 2131165236;
        public static final int button_ok = 2131165241;
        public static final int capture_hint = 2131165248;
        public static final int clear_history_tips = 2131165267;
        public static final int copy_text = 2131165317;
        public static final int copy_text_tips = 2131165318;
        public static final int dialog_cancel = 2131165333;
        public static final int dialog_ok = 2131165335;
        public static final int email = 2131165348;
        public static final int goto_shot = 2131165434;
        public static final int mecard = 2131165502;
        public static final int msg_camera_framework_bug = 2131165510;
        public static final int msg_intent_failed = 2131165516;
        public static final int name = 2131165529;
        public static final int nickname = 2131165539;
        public static final int no_decode_histoty = 2131165540;
        public static final int note = 2131165550;
        public static final int open_web = 2131165562;
        public static final int org = 2131165564;
        public static final int phone = 2131165586;
        public static final int qrcode_decode = 2131165608;
        public static final int qrcode_history = 2131165609;
        public static final int text = 2131165690;
        public static final int text_title = 2131165691;
        public static final int title = 2131165699;
        public static final int url = 2131165777;
        public static final int web = 2131165790;
    }

    public static final class raw {
        public static final int beep = 2131099648;
    }

    public static final class layout {
        public static final int activity_capture = 2130903064;
        public static final int activity_decode = 2130903069;
        public static final int activity_qrcode_history = 2130903107;
        public static final int adapter_qrcode_history = 2130903165;
        public static final int fragment_mecard = 2130903206;
        public static final int fragment_text = 2130903216;
        public static final int fragment_url = 2130903217;
        public static final int mecard_item = 2130903240;
        public static final int yl_dialog = 2130903348;
    }

    public static final class id {
        public static final int add_contact = 2131624309;
        public static final int all = 2131623983;
        public static final int back = 2131623984;
        public static final int barcode_image_view = 2131624092;
        public static final int body = 2131624308;
        public static final int box = 2131623986;
        public static final int button = 2131623987;
        public static final int camera = 2131623988;
        public static final int card_item_content = 2131624349;
        public static final int card_item_title = 2131624348;
        public static final int city = 2131623991;
        public static final int clear = 2131623992;
        public static final int close = 2131623993;
        public static final int code_text = 2131624314;
        public static final int container = 2131624112;
        public static final int content = 2131624217;
        public static final int copy_text = 2131624316;
        public static final int count = 2131623995;
        public static final int cover = 2131623996;
        public static final int date = 2131623997;
        public static final int decode = 2131623998;
        public static final int decode_failed = 2131623999;
        public static final int decode_picture = 2131624000;
        public static final int decode_picture_failed = 2131624001;
        public static final int decode_picture_succeeded = 2131624002;
        public static final int decode_succeeded = 2131624003;
        public static final int display = 2131624005;
        public static final int divider = 2131624134;
        public static final int elapsed_time = 2131624006;
        public static final int empty = 2131624007;
        public static final int footer = 2131624305;
        public static final int header = 2131624307;
        public static final int history = 2131624014;
        public static final int image = 2131624016;
        public static final int input_box = 2131624017;
        public static final int label = 2131624315;
        public static final int launch_product_query = 2131624018;
        public static final int list = 2131624019;
        public static final int llLayout = 2131624564;
        public static final int login = 2131624020;
        public static final int mic = 2131624022;
        public static final int name = 2131624023;
        public static final int negativeButton = 2131624567;
        public static final int next = 2131624024;
        public static final int open_url = 2131624318;
        public static final int phone = 2131624025;
        public static final int portrait = 2131624027;
        public static final int positiveButton = 2131624565;
        public static final int preview_view = 2131624088;
        public static final int profile = 2131624028;
        public static final int quit = 2131624029;
        public static final int restart_preview = 2131624030;
        public static final int result_view = 2131624091;
        public static final int return_scan_result = 2131624031;
        public static final int scaner_history = 2131624090;
        public static final int send = 2131624037;
        public static final int text = 2131624038;
        public static final int time = 2131624039;
        public static final int title = 2131624040;
        public static final int topbar = 2131624041;
        public static final int tvHorizontalDiliver = 2131624563;
        public static final int tvVerticalDiliver = 2131624566;
        public static final int type = 2131624042;
        public static final int url = 2131624317;
        public static final int viewfinder_view = 2131624089;
        public static final int voice = 2131624045;
        public static final int wrapper = 2131624047;
        public static final int xlist = 2131624048;
    }

    public static final class drawable {
        public static final int bg_006ac1_corners_rect = 2130837617;
        public static final int bg_d_bottom_corners_rect = 2130837618;
        public static final int bg_d_corners_rect = 2130837619;
        public static final int bg_d_top_corners_rect = 2130837620;
        public static final int bg_dialog_corner = 2130837621;
        public static final int ic_launcher = 2130837758;
        public static final int ic_qrcode_back = 2130837760;
        public static final int ic_qrcode_history = 2130837761;
        public static final int icon_code_default = 2130837886;
        public static final int lin_scan_x = 2130838033;
        public static final int lin_scan_y = 2130838034;
        public static final int recycle = 2130838103;
        public static final int recycle_click = 2130838104;
        public static final int selector_recycle = 2130838130;
        public static final int yun_icon = 2130838301;
    }

    public static final class dimen {
        public static final int actionbar_dimen = 2131230741;
        public static final int activity_horizontal_margin = 2131230729;
        public static final int album_cover = 2131230742;
        public static final int button_text_size = 2131230753;
        public static final int default_button_height = 2131230760;
        public static final int default_list_item_divider_height = 2131230761;
        public static final int divider_line_height = 2131230762;
        public static final int emoticon_lib_banner_height = 2131230765;
        public static final int emoticon_lib_list_item_height = 2131230766;
        public static final int half_padding = 2131230798;
        public static final int large_padding = 2131230805;
        public static final int large_text_size = 2131230806;
        public static final int login_reg_hint = 2131230835;
        public static final int normal_text_size = 2131230836;
        public static final int operation_bar_height = 2131230837;
        public static final int photo_thumbnail = 2131230840;
        public static final int photo_thumbnail_small = 2131230841;
        public static final int quarter_padding = 2131230845;
        public static final int shadow_width = 2131230846;
        public static final int slidingmenu_offset = 2131230847;
        public static final int small_padding = 2131230848;
        public static final int small_text_size = 2131230849;
        public static final int standard_padding = 2131230850;
        public static final int standard_touch_dimen = 2131230851;
        public static final int tiny_line = 2131230853;
        public static final int title_text_size = 2131230854;
        public static final int top_bar_height = 2131230855;
        public static final int vertical_padding = 2131230858;
        public static final int xlarge_padding = 2131230860;
        public static final int xlarge_text_size = 2131230861;
        public static final int xxlarge_text_size = 2131230862;
    }

    public static final class color {
        public static final int black = 2131558408;
        public static final int blue = 2131558409;
        public static final int capture_hint = 2131558412;
        public static final int color_666666 = 2131558413;
        public static final int color_cccccc = 2131558414;
        public static final int color_cccdc8 = 2131558415;
        public static final int gray = 2131558420;
        public static final int grid = 2131558422;
        public static final int half_transparent = 2131558423;
        public static final int rect = 2131558460;
        public static final int red = 2131558461;
        public static final int result_points = 2131558462;
        public static final int result_view = 2131558463;
        public static final int viewfinder_mask = 2131558489;
        public static final int white = 2131558490;
    }
}
