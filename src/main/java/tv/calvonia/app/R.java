package tv.calvonia.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 2131099675;

    public static int colorPrimary = 2131099720;

    public static int iconBackground = 2131099787;

    public static int splashGround = 2131100647;

    public static int splashscreen_background = 2131100648;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_eyeclosed = 2131230839;

    public static int assets_eyeopen = 2131230840;

    public static int assets_icon = 2131230841;

    public static int assets_kindfilm = 2131230842;

    public static int assets_kindtv = 2131230843;

    public static int assets_lockupdark = 2131230844;

    public static int assets_splash_frame0 = 2131230845;

    public static int assets_splash_frame1 = 2131230846;

    public static int assets_splash_frame2 = 2131230847;

    public static int assets_splash_frame3 = 2131230848;

    public static int assets_splash_frame4 = 2131230849;

    public static int assets_tmdb = 2131230850;

    public static int ic_launcher_background = 2131231076;

    public static int launch_screen = 2131231234;

    public static int rn_edit_text_material = 2131231459;

    public static int splashscreen_logo = 2131231466;

    public static int tv_banner = 2131231470;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427406;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_background = 2131689473;

    public static int ic_launcher_foreground = 2131689474;

    public static int ic_launcher_monochrome = 2131689475;

    public static int ic_launcher_round = 2131689476;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131820544;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886109;

    public static int react_native_dev_server_ip = 2131886481;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;

    public static int Theme_App_SplashScreen = 2131952275;
  }
}
