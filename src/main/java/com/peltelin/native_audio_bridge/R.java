package com.peltelin.native_audio_bridge;

public final class R {
  private R() {}
}
