/*
 * Holds a plain drawable and a nine-patch drawable side by side. Either or both can be set through
 * the three constructors, or later through the setters. getDrawableVal then picks the one to draw.
 */
package com.obrolio.entities;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

public class GnDrawable {
    private Drawable drawable;
    private NinePatchDrawable ninePatchDrawable;

    public GnDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public GnDrawable(NinePatchDrawable ninePatchDrawable) {
        this.ninePatchDrawable = ninePatchDrawable;
    }

    public GnDrawable(Drawable drawable, NinePatchDrawable ninePatchDrawable) {
        this.drawable = drawable;
        this.ninePatchDrawable = ninePatchDrawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public NinePatchDrawable getNinePatchDrawable() {
        return ninePatchDrawable;
    }

    public void setNinePatchDrawable(NinePatchDrawable ninePatchDrawable) {
        this.ninePatchDrawable = ninePatchDrawable;
    }

    public Drawable getDrawableVal() {
        // The nine-patch wins whenever it is set, even if a plain drawable is also present; with
        // neither set the result is null.
        return ninePatchDrawable == null ? drawable : ninePatchDrawable;
    }
}
