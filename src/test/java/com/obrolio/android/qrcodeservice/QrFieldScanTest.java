/*
 * Drives the QR field of the "devices" configuration set through a real scan, with no camera
 * hardware. The test clicks the field's button, builds the scanner from the intent it started,
 * feeds its camera NV21 frames drawn from QRCodeWriter output, and hands the scanner's result back
 * to the field's activity by hand. A code too small for the size check must leave the scanner open
 * and the field empty. A large enough one must finish the scanner and put the code's text into the
 * field.
 */
package com.obrolio.android.qrcodeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.android.qrcodeservice.kotlin.LiveBarcodeScanningActivity;
import com.obrolio.widgets.GnEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/**
 * The QR field of the test configuration set "devices" (src/test/resources/devices/devices), with
 * Robolectric's camera as the device: the scanner's camera gets frames holding codes the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class QrFieldScanTest {

    /**
     * The preview size written into the scanner's preferences below, so each frame's length
     * matches what the camera delivers.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    /** An NV21 preview frame, white, with a QR code of the given side at its top left corner. */
    private static byte[] frame(String text, int side) throws Exception {
        // Margin 0 puts the first dark module at pixel (0,0), and side is the code's width and
        // height in pixels.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                Collections.singletonMap(EncodeHintType.MARGIN, 0));
        // NV21 is a full luma plane of WIDTH*HEIGHT bytes followed by an interleaved chroma plane
        // half that size: 320*240 = 76800, plus 38400, gives 115200 bytes.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Chroma 128 is neutral, so the frame reads as grey-scale, with luma 255 as white.
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Only luma is written, row-major with stride WIDTH; side must stay within 240
                    // rows here, or rows spill past the luma plane.
                    frame[y * WIDTH + x] = 0;
                }
            }
        }
        return frame;
    }

    private static ActivityController<LiveBarcodeScanningActivity> scan(LayoutActivity activity, GnEditText field) {
        // The click starts the scanner for a result; Robolectric records that request instead of
        // launching it.
        field.findViewById(com.obrolio.R.id.enEditTextButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // setup() takes the scanner through create, start and resume, so its camera is open before
        // frames are fed.
        return Robolectric.buildActivity(LiveBarcodeScanningActivity.class, request.intent).setup();
    }

    private static Camera camera(ActivityController<LiveBarcodeScanningActivity> scanner) {
        // Reads the scanner's private field named "camera" by reflection, so renaming that field
        // breaks this test.
        return ReflectionHelpers.getField(scanner.get(), "camera");
    }

    @Test
    public void aScannedCodeEndsTheScanWithItsTextInTheField() throws Exception {
        StartActivityTest.deploy("/devices/devices", "devices");
        // The camera permission is granted before any scanner is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the scanner's settings: the preview size and the size check
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_rear_camera_preview_size", WIDTH + "x" + HEIGHT)
                .putString("pref_key_rear_camera_picture_size", WIDTH + "x" + HEIGHT)
                .putBoolean("pref_key_enable_barcode_size_check", true)
                .commit();

        LayoutActivity activity = StartActivityTest.start(StartActivityTest.launchIntent("devices"));
        StartActivityTest.click(activity, "toQr");
        GnEditText field = StartActivityTest.view(activity, "code");

        ActivityController<LiveBarcodeScanningActivity> scanner = scan(activity, field);
        assertEquals("Scan code", scanner.get().getTitle().toString());
        // 60 pixels of a 240-pixel-high frame; the scanner must keep running and not finish.
        shadowOf(camera(scanner)).invokePreviewCallback(frame("Palette 42", 60)); // too small for the size check
        assertFalse(scanner.get().isFinishing());
        // Leaving by back press sets the scanner's result with no text; receiveResult passes it to
        // the field's activity, which Robolectric doesn't do on its own.
        scanner.get().getOnBackPressedDispatcher().onBackPressed();
        shadowOf(activity).receiveResult(scanner.getIntent(), shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        assertEquals("", field.getEditText().getText().toString());
        // The first scanner is torn down before the second is built from a fresh click.
        scanner.pause().stop().destroy();

        scanner = scan(activity, field);
        // 230 pixels fits in the 240 rows and passes the size check, so this frame ends the scan.
        shadowOf(camera(scanner)).invokePreviewCallback(frame("Palette 42", 230));
        assertTrue(scanner.get().isFinishing());
        shadowOf(activity).receiveResult(scanner.getIntent(), shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        assertEquals("Palette 42", field.getEditText().getText().toString());
    }
}
