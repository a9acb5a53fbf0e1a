package com.peltelin.doubao_speech;

public final class R {
  private R() {}
}
