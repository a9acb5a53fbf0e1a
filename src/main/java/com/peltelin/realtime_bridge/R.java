package com.peltelin.realtime_bridge;

public final class R {
  private R() {}
}
