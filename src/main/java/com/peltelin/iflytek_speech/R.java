package com.peltelin.iflytek_speech;

public final class R {
  private R() {}
}
