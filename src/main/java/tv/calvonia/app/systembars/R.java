package tv.calvonia.app.systembars;

public final class R {
  private R() {}
}
