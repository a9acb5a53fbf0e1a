package com.peltelin.speech_bridge;

public final class R {
  private R() {}
}
