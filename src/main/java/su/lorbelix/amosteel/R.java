package su.lorbelix.amosteel;

public final class R {
  private R() {}

  /** String resources. */
  public static final class string {
    private string() {}

    public static int app_name = 2131755036;
    public static int app_name_brand = 2131755037;
    public static int retry = 2131755199;
    public static int offline_title = 2131755180;
    public static int offline_message = 2131755179;
    public static int still_offline = 2131755209;
    public static int cannot_open_link = 2131755056;
    public static int nav_home = 2131755171;
    public static int nav_monitor = 2131755173;
    public static int nav_plan = 2131755175;
    public static int nav_incidents = 2131755172;
    public static int nav_profile = 2131755176;
    public static int battery_prompt_later = 2131755039;
    public static int battery_prompt_message = 2131755040;
    public static int battery_prompt_ok = 2131755041;
    public static int battery_prompt_title = 2131755042;
    public static int download_failed = 2131755061;
    public static int download_started = 2131755062;
    public static int nav_ops = 2131755174;
    public static int nav_qc = 2131755177;
    public static int nav_setup = 2131755178;
    public static int perm_alarm_message = 2131755186;
    public static int perm_alarm_title = 2131755187;
    public static int perm_allow = 2131755188;
    public static int perm_notify_message = 2131755189;
    public static int perm_notify_settings_message = 2131755190;
    public static int perm_notify_title = 2131755191;
    public static int perm_open_settings = 2131755192;
    public static int push_channel_desc = 2131755193;
    public static int push_channel_name = 2131755194;
    public static int push_service_channel = 2131755195;
    public static int push_service_channel_desc = 2131755196;
    public static int push_service_text = 2131755197;
    public static int push_service_title = 2131755198;
    public static int splash_footer = 2131755206;
    public static int splash_tagline = 2131755207;
    public static int submenu_title = 2131755210;
    public static int update_apk_missing = 2131755211;
    public static int update_available_msg = 2131755212;
    public static int update_available_title = 2131755213;
    public static int update_check = 2131755214;
    public static int update_check_failed = 2131755215;
    public static int update_checking = 2131755216;
    public static int update_download = 2131755217;
    public static int update_download_desc = 2131755218;
    public static int update_download_started = 2131755219;
    public static int update_download_title = 2131755220;
    public static int update_install_failed = 2131755221;
    public static int update_later = 2131755222;
    public static int update_latest = 2131755223;
  }

  /** Layout resources. */
  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
    public static int activity_splash = 2131427357;
    public static int item_sheet_link = 2131427376;
    public static int sheet_submenu = 2131427437;
  }

  /** Style resources. */
  public static final class style {
    private style() {}

    public static int Theme_AMOSteelPRO = 2131821070;
    public static int Theme_AMOSteelPRO_Splash = 2131821071;
    public static int ShapeAppearance_AMO_Sheet = 2131820885;
    public static int TextAppearance_AMO_NavActive = 2131820948;
    public static int TextAppearance_AMO_NavInactive = 2131820949;
    public static int ThemeOverlay_AMO_BottomSheet = 2131821177;
    public static int Widget_AMO_BottomSheet = 2131821292;
  }

  /** Color resources. */
  public static final class color {
    private color() {}

    public static int accent = 2131034137;
    public static int accent_soft = 2131034141;
    public static int accent_pressed = 2131034140;
    public static int background = 2131034144;
    public static int black = 2131034149;
    public static int divider = 2131034206;
    public static int header_bg = 2131034211;
    public static int header_muted = 2131034212;
    public static int ic_launcher_background = 2131034215;
    public static int nav_inactive = 2131034870;
    public static int nav_item_color = 2131034871;
    public static int splash_bg = 2131034888;
    public static int splash_muted = 2131034889;
    public static int steel = 2131034890;
    public static int steel_deep = 2131034891;
    public static int surface = 2131034892;
    public static int text_muted = 2131034899;
    public static int text_primary = 2131034900;
    public static int white = 2131034903;
  }

  /** Drawable resources. */
  public static final class drawable {
    private drawable() {}

    public static int bg_bottom_nav = 2131165305;
    public static int bg_bottom_nav_modern = 2131165306;
    public static int bg_brand_mark = 2131165307;
    public static int bg_brand_mark_glow = 2131165308;
    public static int bg_header_gradient = 2131165309;
    public static int bg_sheet_handle = 2131165310;
    public static int bg_sheet_item = 2131165311;
    public static int bg_sheet_surface = 2131165312;
    public static int bg_splash = 2131165313;
    public static int bg_splash_accent_bar = 2131165314;
    public static int bg_splash_orb = 2131165315;
    public static int bg_update_btn = 2131165316;
    public static int bg_update_dot = 2131165317;
    public static int bg_version_chip = 2131165318;
    public static int ic_gear = 2131165341;
    public static int ic_launcher_foreground = 2131165343;
    public static int ic_nav_alert = 2131165351;
    public static int ic_nav_home = 2131165352;
    public static int ic_nav_messages = 2131165353;
    public static int ic_nav_monitor = 2131165354;
    public static int ic_nav_ops = 2131165355;
    public static int ic_nav_plan = 2131165356;
    public static int ic_nav_profile = 2131165357;
    public static int ic_nav_qc = 2131165358;
    public static int ic_nav_setup = 2131165359;
    public static int ic_refresh = 2131165360;
    public static int ic_update = 2131165362;
    public static int progress_horizontal = 2131165436;
  }

  /** View id resources. */
  public static final class id {
    private id() {}

    public static int appHeader = 2131230801;
    public static int bottomNav = 2131230818;
    public static int btnRetry = 2131230823;
    public static int headerRole = 2131230934;
    public static int headerTitle = 2131230935;
    public static int headerUpdateBtn = 2131230936;
    public static int headerUpdateDot = 2131230937;
    public static int headerUpdateWrap = 2131230938;
    public static int nav_home = 2131231033;
    public static int nav_incidents = 2131231034;
    public static int nav_monitor = 2131231035;
    public static int nav_plan = 2131231036;
    public static int nav_profile = 2131231037;
    public static int offlinePanel = 2131231057;
    public static int progress = 2131231092;
    public static int root = 2131231104;
    public static int sheetList = 2131231132;
    public static int sheetTitle = 2131231133;
    public static int swipeRefresh = 2131231170;
    public static int webView = 2131231235;
  }

  /** Menu resources. */
  public static final class menu {
    private menu() {}

    public static int bottom_nav = 2131558400;
  }

  /** Mipmap resources. */
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;
  }

  /** XML resources. */
  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;
    public static int data_extraction_rules = 2131951617;
    public static int file_paths = 2131951618;
    public static int network_security_config = 2131951619;
  }
}
