// Stand-in for com.google.mlkit.vision.barcode.BarcodeScanning of ML Kit (not served on Maven
// Central): gives the barcode scanner, which decodes with ZXing's core.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
