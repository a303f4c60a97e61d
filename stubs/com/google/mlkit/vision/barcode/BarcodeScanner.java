// Stand-in for com.google.mlkit.vision.barcode.BarcodeScanner of ML Kit (not served on Maven
// Central): hands each frame's luminance (the Y plane of NV21) to ZXing's MultiFormatReader and
// answers the code found, with the box around its result points on the image.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Has no close(), unlike ML Kit's scanner.
 */
public class BarcodeScanner {
    private final MultiFormatReader reader = new MultiFormatReader();

    public Task<List<Barcode>> process(InputImage image) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getByteArray(), image.getWidth(),
                image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // At most one barcode per frame here, where ML Kit can report several in one image,
            // and the task is complete before process returns rather than later.
            return new Task<>(Collections.singletonList(new Barcode(result.getText(), box(result.getResultPoints()))));
        } catch (NotFoundException e) {
            return new Task<>(new ArrayList<>());
        } finally {
            reader.reset();
        }
    }

    private static Rect box(ResultPoint[] points) {
        Rect box = null;
        for (ResultPoint point : points) {
            int x = Math.round(point.getX());
            int y = Math.round(point.getY());
            if (box == null) {
                box = new Rect(x, y, x, y);
            } else {
                box.union(x, y);
            }
        }
        return box;
    }
}
