package com.obrolio.android.cellidlocationservice;

public final class R {

    private R() {
    }
}
