package com.peltelin.audio_enhance;

public final class R {
  private R() {}
}
