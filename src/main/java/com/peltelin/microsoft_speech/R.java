package com.peltelin.microsoft_speech;

public final class R {
  private R() {}
}
