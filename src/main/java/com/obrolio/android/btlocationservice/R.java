package com.obrolio.android.btlocationservice;

public final class R {
    private R() {}
}
