// Stand-in for com.google.mlkit.vision.barcode.common.Barcode of ML Kit barcode scanning (not served
// on Maven Central): a detected barcode's value and its box on the image.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

/**
 * Has no format or value type, unlike ML Kit's Barcode.
 */
public class Barcode {
    private final String rawValue;
    private final Rect boundingBox;

    public Barcode(String rawValue, Rect boundingBox) {
        this.rawValue = rawValue;
        this.boundingBox = boundingBox;
    }

    public String getRawValue() {
        return rawValue;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
