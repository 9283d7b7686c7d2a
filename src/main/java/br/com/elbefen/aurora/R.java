package br.com.elbefen.aurora;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 0x7f030002;
    public static int ic_launcher_background = 0x7f03000d;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_stadium = 0x7f050001;
    public static int ic_brand_logo = 0x7f050051;
    public static int ic_brand_word = 0x7f050052;
    public static int ic_btn_arrow = 0x7f050053;
    public static int ic_btn_bookmark = 0x7f050054;
    public static int ic_btn_bookmark_on = 0x7f050055;
    public static int ic_btn_check = 0x7f050056;
    public static int ic_btn_check_box_on = 0x7f050057;
    public static int ic_btn_dislike = 0x7f050058;
    public static int ic_btn_like = 0x7f050059;
    public static int ic_btn_next = 0x7f05005a;
    public static int ic_btn_play = 0x7f05005b;
    public static int ic_btn_plus = 0x7f05005c;
    public static int ic_btn_prev = 0x7f05005d;
    public static int ic_btn_replay = 0x7f05005e;
    public static int ic_btn_speed = 0x7f05005f;
    public static int ic_btn_swap = 0x7f050060;
    public static int ic_nav_assistant = 0x7f050067;
    public static int ic_nav_bell = 0x7f050068;
    public static int ic_nav_calendar = 0x7f050069;
    public static int ic_nav_chevron_left = 0x7f05006a;
    public static int ic_nav_clear = 0x7f05006b;
    public static int ic_nav_filter = 0x7f05006c;
    public static int ic_nav_games = 0x7f05006d;
    public static int ic_nav_history = 0x7f05006e;
    public static int ic_nav_kids = 0x7f05006f;
    public static int ic_nav_list = 0x7f050070;
    public static int ic_nav_mail = 0x7f050071;
    public static int ic_nav_mail_open = 0x7f050072;
    public static int ic_nav_mic = 0x7f050073;
    public static int ic_nav_movie = 0x7f050074;
    public static int ic_nav_search = 0x7f050075;
    public static int ic_nav_series = 0x7f050076;
    public static int ic_nav_settings = 0x7f050077;
    public static int ic_nav_support = 0x7f050078;
    public static int ic_nav_trash = 0x7f050079;
    public static int ic_nav_trophy = 0x7f05007a;
    public static int ic_nav_tv = 0x7f05007b;
    public static int ic_nav_vod = 0x7f05007c;
    public static int ic_pin_back = 0x7f05007d;
    public static int ic_set_clock = 0x7f05007e;
    public static int ic_set_copy = 0x7f05007f;
    public static int ic_set_data = 0x7f050080;
    public static int ic_set_edit = 0x7f050081;
    public static int ic_set_eye = 0x7f050082;
    public static int ic_set_hide = 0x7f050083;
    public static int ic_set_info = 0x7f050084;
    public static int ic_set_link = 0x7f050085;
    public static int ic_set_person = 0x7f050086;
    public static int ic_set_refresh = 0x7f050087;
    public static int ic_set_remote = 0x7f050088;
    public static int ic_set_star = 0x7f050089;
    public static int ic_sup_chat = 0x7f05008a;
    public static int ic_sup_mail = 0x7f05008b;
    public static int ic_sup_phone = 0x7f05008c;
    public static int ic_sup_send = 0x7f05008d;
    public static int ic_tv_aspect = 0x7f05008e;
    public static int ic_tv_back = 0x7f05008f;
    public static int ic_tv_bell = 0x7f050090;
    public static int ic_tv_heart = 0x7f050091;
    public static int ic_tv_heart_on = 0x7f050092;
    public static int ic_tv_lock = 0x7f050093;
    public static int ic_tv_quality = 0x7f050094;
    public static int ic_tv_schedule = 0x7f050095;
    public static int ic_tv_volume = 0x7f050096;
    public static int ic_tv_volume_off = 0x7f050097;
    public static int tv_banner = 0x7f0500a5;
  }

  public static final class id {
    private id() {}

    public static int tag_logo_url = 0x7f070086;
    public static int tag_pin = 0x7f07008a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_foreground = 0x7f0a0001;
    public static int ic_launcher_monochrome = 0x7f0a0002;
    public static int ic_launcher_round = 0x7f0a0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0d0000;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0f0000;
    public static int network_security_config = 0x7f0f0001;
  }
}
