package com.velriria.multimodal_dialog_sdk;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f060021;

    public static int purple_200 = 0x7f06031e;

    public static int purple_500 = 0x7f06031f;

    public static int purple_700 = 0x7f060320;

    public static int teal_200 = 0x7f06032d;

    public static int teal_700 = 0x7f06032e;

    public static int white = 0x7f060331;

    private color() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f120021;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_VideoChatAndroid = 0x7f1302be;

    private style() {
    }
  }
}
