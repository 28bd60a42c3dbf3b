package tv.calvonia.app.googlecast;

public final class R {
  private R() {}
}
