/*
 * Holds an integer id together with a Bitmap; both are set by the constructor and read back
 * through getters.
 */
package com.obrolio.utils;

import android.graphics.Bitmap;

public class CachedBitmap {

    int id;
    Bitmap bitmap;

    public CachedBitmap(int id, Bitmap bitmap) {
        this.id = id;
        this.bitmap = bitmap;
    }

    public int getId() {
        return id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
