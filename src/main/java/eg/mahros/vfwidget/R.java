package eg.mahros.vfwidget;

public final class R {

	public static final class xml {
		public static final int vf_widget_info = 2131165184;
	}

	public static final class string {
		public static final int about_body = 2131099648;
		public static final int about_debug = 2131099649;
		public static final int about_debug_prev = 2131099650;
		public static final int about_link = 2131099651;
		public static final int about_privacy = 2131099652;
		public static final int about_source = 2131099653;
		public static final int about_title = 2131099654;
		public static final int app_name = 2131099655;
		public static final int brand_tag = 2131099656;
		public static final int btn_clear = 2131099657;
		public static final int btn_loading = 2131099658;
		public static final int btn_login = 2131099659;
		public static final int btn_refresh = 2131099660;
		public static final int carrier_or = 2131099661;
		public static final int carrier_vf = 2131099662;
		public static final int close = 2131099663;
		public static final int copyright = 2131099664;
		public static final int disclaimer = 2131099665;
		public static final int err_credentials = 2131099666;
		public static final int err_generic = 2131099667;
		public static final int err_network = 2131099668;
		public static final int err_number = 2131099669;
		public static final int err_orange_auth = 2131099670;
		public static final int err_orange_blocked = 2131099671;
		public static final int err_orange_buckets = 2131099672;
		public static final int err_orange_line = 2131099673;
		public static final int err_orange_number = 2131099674;
		public static final int err_orange_otp = 2131099675;
		public static final int err_orange_parse = 2131099676;
		public static final int err_orange_tryagain = 2131099677;
		public static final int err_orange_waf = 2131099678;
		public static final int err_password = 2131099679;
		public static final int h1 = 2131099680;
		public static final int hint_number = 2131099681;
		public static final int hint_password = 2131099682;
		public static final int hint_password_saved = 2131099683;
		public static final int label_number = 2131099684;
		public static final int label_password = 2131099685;
		public static final int note_privacy = 2131099686;
		public static final int ok_login = 2131099687;
		public static final int ok_login_nobucket = 2131099688;
		public static final int prefix_20 = 2131099689;
		public static final int sub = 2131099690;
		public static final int tile_off = 2131099691;
		public static final int tile_on = 2131099692;
		public static final int version_line = 2131099693;
		public static final int w_badge = 2131099694;
		public static final int w_egp = 2131099695;
		public static final int w_error_footer = 2131099696;
		public static final int w_loading = 2131099697;
		public static final int w_login_hero = 2131099698;
		public static final int w_login_hint = 2131099699;
		public static final int w_login_sub = 2131099700;
		public static final int w_no_bucket = 2131099701;
		public static final int w_of = 2131099702;
		public static final int w_off = 2131099703;
		public static final int w_renew = 2131099704;
		public static final int w_renew_on = 2131099705;
		public static final int w_unit = 2131099706;
		public static final int w_unit_gb = 2131099707;
		public static final int w_unit_mb = 2131099708;
		public static final int w_updated = 2131099709;
		public static final int widget_name = 2131099710;
	}

	public static final class mipmap {
		public static final int ic_launcher = 2131034112;
	}

	public static final class layout {
		public static final int activity_about = 2130968576;
		public static final int activity_login = 2130968577;
		public static final int widget = 2130968578;
		public static final int widget_card = 2130968579;
	}

	public static final class id {
		public static final int about_link = 2130903040;
		public static final int about_source = 2130903041;
		public static final int banner = 2130903042;
		public static final int banner_dot = 2130903043;
		public static final int banner_text = 2130903044;
		public static final int btn_clear = 2130903045;
		public static final int btn_label = 2130903046;
		public static final int btn_login = 2130903047;
		public static final int btn_refresh = 2130903048;
		public static final int card_badge = 2130903049;
		public static final int card_bar_or = 2130903050;
		public static final int card_bar_vf = 2130903051;
		public static final int card_foot = 2130903052;
		public static final int card_hero = 2130903053;
		public static final int card_logo = 2130903054;
		public static final int card_name = 2130903055;
		public static final int card_of = 2130903056;
		public static final int card_root = 2130903057;
		public static final int card_unit = 2130903058;
		public static final int close = 2130903059;
		public static final int eye = 2130903060;
		public static final int lines = 2130903061;
		public static final int num = 2130903062;
		public static final int pw = 2130903063;
		public static final int spin = 2130903064;
		public static final int tile_or = 2130903065;
		public static final int tile_or_state = 2130903066;
		public static final int tile_vf = 2130903067;
		public static final int tile_vf_state = 2130903068;
		public static final int w_root = 2130903069;
	}

	public static final class drawable {
		public static final int bar_or = 2130837504;
		public static final int bar_vf = 2130837505;
		public static final int bg_badge = 2130837506;
		public static final int bg_banner = 2130837507;
		public static final int bg_banner_ok = 2130837508;
		public static final int bg_btn = 2130837509;
		public static final int bg_btn_ghost = 2130837510;
		public static final int bg_card = 2130837511;
		public static final int bg_dot = 2130837512;
		public static final int bg_dot_ok = 2130837513;
		public static final int bg_field = 2130837514;
		public static final int bg_tile = 2130837515;
		public static final int bg_tile_on = 2130837516;
		public static final int bg_tile_on_or = 2130837517;
		public static final int ic_eye = 2130837518;
		public static final int ic_eye_off = 2130837519;
		public static final int ic_launcher = 2130837520;
		public static final int ic_launcher_fg = 2130837521;
		public static final int ic_lock = 2130837522;
		public static final int logo_orange = 2130837523;
		public static final int logo_vf = 2130837524;
		public static final int mark = 2130837525;
		public static final int widget_bar = 2130837526;
		public static final int widget_bg = 2130837527;
	}

	public static final class color {
		public static final int badge_bg = 2130771968;
		public static final int badge_text = 2130771969;
		public static final int bg = 2130771970;
		public static final int card = 2130771971;
		public static final int card_line = 2130771972;
		public static final int field = 2130771973;
		public static final int field_line = 2130771974;
		public static final int gray = 2130771975;
		public static final int green_line = 2130771976;
		public static final int green_soft = 2130771977;
		public static final int green_text = 2130771978;
		public static final int hint = 2130771979;
		public static final int ic_bg = 2130771980;
		public static final int ink = 2130771981;
		public static final int muted = 2130771982;
		public static final int orange = 2130771983;
		public static final int orange_tint = 2130771984;
		public static final int red = 2130771985;
		public static final int red_disabled = 2130771986;
		public static final int red_press = 2130771987;
		public static final int red_soft = 2130771988;
		public static final int red_soft_line = 2130771989;
		public static final int red_text = 2130771990;
		public static final int tile_border = 2130771991;
		public static final int widget_bg = 2130771992;
		public static final int widget_name = 2130771993;
		public static final int widget_renew = 2130771994;
		public static final int widget_time = 2130771995;
		public static final int widget_total = 2130771996;
		public static final int widget_track = 2130771997;
		public static final int widget_unit = 2130771998;
	}
}
