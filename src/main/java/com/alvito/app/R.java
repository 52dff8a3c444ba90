package com.alvito.app;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0e001c;
    public static int title_activity_main = 0x7f0e0042;
    public static int package_name = 0x7f0e003e;
    public static int custom_url_scheme = 0x7f0e0036;
    public static int project_id = 0x7f0e003f;
    public static int google_storage_bucket = 0x7f0e003c;
    public static int google_app_id = 0x7f0e003a;
    public static int google_api_key = 0x7f0e0039;
    public static int google_crash_reporting_api_key = 0x7f0e003b;
    public static int gcm_defaultSenderId = 0x7f0e0038;
  }

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f050043;
    public static int mk_bg = 0x7f050050;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0f0005;
    public static int AppTheme_NoActionBar = 0x7f0f0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
  }

  public static final class drawable {
    private drawable() {}
    public static int mk_icon_fg = 0x7f070075;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f0b001c;
  }

  public static final class raw {
    private raw() {}
    public static int mk_alert = 0x7f0d0001;
    public static int mk_cleaning = 0x7f0d0002;
    public static int mk_courier = 0x7f0d0003;
    public static int mk_package = 0x7f0d0004;
    public static int mk_remind = 0x7f0d0005;
    public static int mk_waiter = 0x7f0d0006;
  }

  public static final class xml {
    private xml() {}
    public static int config = 0x7f110000;
    public static int file_paths = 0x7f110001;
  }
}
