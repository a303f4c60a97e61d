package com.obrolio.android.logging;

public final class R {
  private R(){}

}
