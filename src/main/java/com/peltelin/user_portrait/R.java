package com.peltelin.user_portrait;

public final class R {
  private R() {}
}
