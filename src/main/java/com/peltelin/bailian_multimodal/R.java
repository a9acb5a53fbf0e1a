package com.peltelin.bailian_multimodal;

public final class R {
  private R() {}

  public static final class raw {
    public static int hangup = 0x7f110003;

    public static int start = 0x7f110007;

    private raw() {
    }
  }
}
