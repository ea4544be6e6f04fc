package com.ixtaren.android.nativeoauth;

public final class R {
  private R() {}

  public static final class id {
    public static final int frame = 0x7f090090;

    public static final int webview = 0x7f09015a;

    private id() {}
  }

  public static final class layout {
    public static final int fragment_webview_oauth = 0x7f0c0038;

    public static final int loading = 0x7f0c003e;

    private layout() {}
  }

  public static final class string {
    public static final int invalid_connect_request = 0x7f0f0048;

    public static final int loading = 0x7f0f004a;

    public static final int unsupported_version = 0x7f0f00b2;

    private string() {}
  }
}
