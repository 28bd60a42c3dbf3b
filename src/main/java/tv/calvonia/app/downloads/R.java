package tv.calvonia.app.downloads;

public final class R {
  private R() {}
}
