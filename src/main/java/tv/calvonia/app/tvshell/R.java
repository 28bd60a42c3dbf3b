package tv.calvonia.app.tvshell;

public final class R {
  private R() {}
}
