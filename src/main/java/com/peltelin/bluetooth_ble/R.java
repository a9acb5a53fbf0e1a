package com.peltelin.bluetooth_ble;

public final class R {
  private R() {}
}
