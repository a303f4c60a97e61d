package com.obrolio.android.wifilocationservice;

public final class R {
    private R() {}
}
