package com.obrolio.android.service;

public final class R {
    private R() {
    }
}
