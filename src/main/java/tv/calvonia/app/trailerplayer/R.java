package tv.calvonia.app.trailerplayer;

public final class R {
  private R() {}
}
