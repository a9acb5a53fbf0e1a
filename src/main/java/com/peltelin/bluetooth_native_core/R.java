package com.peltelin.bluetooth_native_core;

public final class R {
  private R() {}
}
