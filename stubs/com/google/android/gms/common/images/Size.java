// Stand-in for com.google.android.gms.common.images.Size of Play services (not served on Maven
// Central): parsing "WIDTHxHEIGHT" text, over Android's own android.util.Size.
package com.google.android.gms.common.images;

/**
 * Unlike Play services' Size, equals here compares identity, not dimensions.
 */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Size parseSize(String string) {
        android.util.Size size = android.util.Size.parseSize(string);
        return new Size(size.getWidth(), size.getHeight());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
