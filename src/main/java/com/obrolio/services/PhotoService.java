/*
 * Runs a photo request from launch to saved file. takePhoto or pickFromGallery stores this
 * instance in the static pending slot and starts the camera or gallery activity; deliverResult,
 * called by the host activity, decodes the chosen image. When stamping is on, the time, plus a
 * position from the last known fix or from a fresh fix waited for up to delayMs, is drawn before
 * store writes the JPEG and calls the listener.
 */
package com.obrolio.services;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.obrolio.android.gps.listeners.LocationChangeListener;
import com.obrolio.android.gps.tracking.GpsManager;
import com.obrolio.files.StorageFile;
import com.obrolio.resources.ResourceManager;
import com.obrolio.services.async.BundleCallback;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.DateUtils2;
import com.obrolio.utils.DialogHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a photo with the camera app (MediaStore.ACTION_IMAGE_CAPTURE) or picks one from the
 * gallery, saves it as JPEG in the photo folder and hands its path to the listener as
 * "STRING_DATA". The host activity passes the result to deliverResult.
 */
public class PhotoService {
    /**
     * Only the most recent launch is remembered; starting another one replaces it.
     */
    private static PhotoService pending = null;

    private Context context;
    private BundleCallback listener;
    private int requestId;
    /**
     * Set only for a camera capture. deliverResult uses it both to choose the image source and to
     * decide whether to delete the MediaStore entry.
     */
    private Uri cameraUri = null;
    private int quality = 100;
    private boolean enabled = false;
    /**
     * Used as the text size and also as the text's inset from the left and bottom edges, in
     * pixels.
     */
    private float radius = 24f;
    private boolean useGps = false;
    /**
     * With 0, the timeout runs at the next main-loop turn, so a fresh fix is used only if it
     * arrives before that.
     */
    private long delayMs = 0;

    public PhotoService(Context context, BundleCallback listener, int requestId) {
        this.context = context;
        this.listener = listener;
        this.requestId = requestId;
    }

    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxPhotoErrorNoCamera"));
            return;
        }
        // The camera app writes into a MediaStore entry, which is copied and removed afterwards.
        cameraUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        launch(intent);
    }

    public void pickFromGallery() {
        cameraUri = null;
        // Clearing cameraUri makes deliverResult read the picked image from the result intent's
        // data.
        launch(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    private void launch(Intent intent) {
        pending = this;
        ((Activity) context).startActivityForResult(intent, requestId);
    }

    /**
     * @return false when the result is not for the photo that was asked for last
     */
    public static boolean deliverResult(int requestCode, int resultCode, Intent data) {
        PhotoService service = pending;
        if (service == null || requestCode != service.requestId) {
            return false;
        }
        pending = null;
        if (resultCode == Activity.RESULT_OK) {
            Uri source = service.cameraUri != null ? service.cameraUri : (data != null ? data.getData() : null);
            if (source != null) {
                service.save(source);
            }
        }
        // The MediaStore entry is deleted even on cancel, so an aborted capture leaves no empty
        // image. save has already decoded the bitmap by then, even when it goes on to wait for a
        // fix.
        if (service.cameraUri != null) {
            service.context.getContentResolver().delete(service.cameraUri, null, null);
        }
        return true;
    }

    private void save(Uri source) {
        Bitmap photo;
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            photo = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (photo == null) {
            return;
        }
        // Decoded bitmaps can be immutable, and Canvas draws only on mutable ones, hence the
        // ARGB_8888 copy.
        final Bitmap bitmap = photo.copy(Bitmap.Config.ARGB_8888, true);
        if (!enabled) {
            store(bitmap, null);
        } else if (!useGps) {
            Location last = null;
            try {
                // A missing location permission throws SecurityException, and a device with no
                // last fix returns null. Either way the stamp shows only the time.
                last = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            store(bitmap, last);
        } else {
            // Waits up to delayMs for a fix; without one the photo carries the timestamp only.
            final GpsManager gps = new GpsManager(context);
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    gps.stopTracking();
                    store(bitmap, null);
                }
            };
            gps.setChangeListener(new LocationChangeListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Whichever comes first, the fix or the timeout, ends the wait: the listener
                    // removes the timeout, and the timeout stops tracking.
                    handler.removeCallbacks(timeout);
                    gps.stopTracking();
                    store(bitmap, location);
                }
            });
            gps.setSingleUpdate(true);
            gps.startTracking();
            handler.postDelayed(timeout, delayMs);
        }
    }

    private void store(Bitmap bitmap, Location location) {
        if (enabled) {
            String text = DateUtils2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", null, null);
            if (location != null) {
                // The stamp is the save time; for example, latitude 48.1 and longitude 11.5 add "
                // 48.1, 11.5" after it.
                text += "  " + location.getLatitude() + ", " + location.getLongitude();
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.YELLOW);
            paint.setTextSize(radius);
            paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
            // drawText's y is the text baseline, so with radius 24 on a photo 1000 pixels tall the
            // text starts at x 24 with its baseline at y 976.
            new Canvas(bitmap).drawText(text, radius, bitmap.getHeight() - radius, paint);
        }
        StorageFile file = AppFiles.INSTANCE.getPhotosFolder().createFile("photo_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            // When writing fails, the listener is not called and the file created above remains.
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("STRING_DATA", file.getAbsolutePath());
        listener.processFinish(bundle);
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Stamps the time and the GPS position onto the photo.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Text size of the stamp.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * Waits for a fresh GPS fix instead of taking the last known position.
     */
    public void setUseGps(boolean useGps) {
        this.useGps = useGps;
    }

    public void setDelayMs(long delayMs) {
        this.delayMs = delayMs;
    }
}
