package com.peltelin.aliyun_speech;

public final class R {
  private R() {}
}
