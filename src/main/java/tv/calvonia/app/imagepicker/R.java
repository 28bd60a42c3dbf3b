package tv.calvonia.app.imagepicker;

public final class R {
  private R() {}
}
