package tv.calvonia.app.playerchrome;

public final class R {
  private R() {}
}
