package com.peltelin.bluetooth_unified;

public final class R {
  private R() {}
}
