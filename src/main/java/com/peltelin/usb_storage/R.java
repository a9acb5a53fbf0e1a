package com.peltelin.usb_storage;

public final class R {
  private R() {}
}
