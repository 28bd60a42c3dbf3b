package tv.calvonia.app.appupdate;

public final class R {
  private R() {}

  public static final class xml {
    public static int app_update_paths = 2132082688;

    private xml() {}
  }
}
