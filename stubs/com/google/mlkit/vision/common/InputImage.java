// Stand-in for com.google.mlkit.vision.common.InputImage of ML Kit (not served on Maven Central): a
// camera frame as NV21 bytes with its size, as the barcode scanner stand-in reads it.
package com.google.mlkit.vision.common;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;

    private final byte[] data;
    private final int width;
    private final int height;

    private InputImage(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /** Only NV21 frames at rotation 0 are taken, as the camera preview gives them. */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        // ML Kit also takes YV12 frames and rotations of 90, 180 and 270.
        if (format != IMAGE_FORMAT_NV21 || rotationDegrees != 0) {
            throw new IllegalArgumentException("Only NV21 frames at rotation 0");
        }
        return new InputImage(data, width, height);
    }

    public byte[] getByteArray() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
