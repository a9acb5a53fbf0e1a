package com.peltelin.aliyun_realtime;

public final class R {
  private R() {}
}
