package app.priterel.nativebridge;

public final class R {
  private R() {}
}
