package com.obrolio.android.blelocationservice;

public final class R {
    private R() {}

    public static final class string {

        private string() {}
        public static final int app_name=2131623965;

    }
}
