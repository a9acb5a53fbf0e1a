package com.peltelin.native_system_audio;

public final class R {
  private R() {}
}
