package com.peltelin.location_service;

public final class R {
  private R() {}
}
