package tv.calvonia.app.devicecontrols;

public final class R {
  private R() {}
}
