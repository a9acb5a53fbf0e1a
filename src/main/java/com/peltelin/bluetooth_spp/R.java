package com.peltelin.bluetooth_spp;

public final class R {
  private R() {}
}
