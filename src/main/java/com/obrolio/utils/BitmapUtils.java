package com.obrolio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talrovik.ag.storage.couch.util.Transcoder;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.StorageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.commons.codec.binary.Base32;

/**
 * Provides some declarative bitmap utilities.
 * 
 */
public class BitmapUtils {

    /**
     * Deside if image is bigger than screen size and only bigger images are needed to resize.
     * 
     * @param path
     *            Image path.
     * 
     * @return Bitmap
     */
    public static Bitmap loadScreenSizedBitmap(String path) {
        if (path == null) {
            return null;
        }

        File f = new File(path);
        boolean exists = f.exists();

        if (exists) {
            try {
                // Decodes with inSampleSize chosen for the display size. On OutOfMemoryError it
                // falls back to decoding at half the screen size.
                Bitmap resizedBitmap = decodeSampledFile(path, StorageManager.getInstance().getContext().getResources()
                        .getDisplayMetrics().widthPixels, StorageManager.getInstance().getContext().getResources()
                        .getDisplayMetrics().heightPixels);
                return resizedBitmap;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return loadHalfSizedBitmap(2, path);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    /**
     * Each further OutOfMemoryError adds 2 to the divisor, so the target shrinks to 1/2, 1/4, 1/6
     * of the screen, and so on. There is no depth limit. Other exceptions propagate to the caller.
     */
    private static Bitmap loadHalfSizedBitmap(Integer sampleSize, String path) {
        try {
            return decodeSampledFile(path,
                    StorageManager.getInstance().getContext().getResources().getDisplayMetrics().widthPixels
                            / sampleSize,
                    StorageManager.getInstance().getContext().getResources().getDisplayMetrics().heightPixels
                            / sampleSize);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            sampleSize += 2;
            return loadHalfSizedBitmap(sampleSize, path);
        }
    }

    public static Drawable loadDrawable(String imagePath) {
        if (imagePath == null) {
            return null;
        }
        // Get resize bitmap.
        Bitmap bmp = loadScreenSizedBitmap(imagePath);
        // When decoding failed, bmp is null and this drawable is empty.
        Drawable drawable = new BitmapDrawable(StorageManager.getInstance().getContext().getResources(), bmp);

        return drawable;
    }

    /**
     * Scale drawable by specified resize factor.
     * <p>
     * Scale bitmaps taken from image using camera or gallery.
     * </p>
     * 
     * @param resizeFactor
     *            Resize factor, e.g. 0.5 for half size.
     * @param bd
     *            Image.
     * @param image
     *            not used.
     * 
     */
    public static BitmapDrawable scaleDrawable(float resizeFactor, BitmapDrawable bd, String image) {
        BitmapDrawable result_drawable = null;
        Bitmap result_bitmap = null;
        try {

            // Sizes are rounded. For example, a 1001 px width at 0.5 becomes 501.
            int newWidth = Math.round(bd.getBitmap().getWidth() * resizeFactor);
            int newHeight = Math.round(bd.getBitmap().getHeight() * resizeFactor);

            result_bitmap = Bitmap.createScaledBitmap(bd.getBitmap(), newWidth, newHeight, false);
            result_drawable = new BitmapDrawable(StorageManager.getInstance().getContext().getResources(),
                    result_bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result_drawable;
    }

    /**
     * Generate jpg image by scale factor.
     * <p>
     * Scale bitmaps taken from image using camera or gallery.
     * </p>
     * 
     * @param resizeFactor
     *            the bitmap is scaled by 1 / resizeFactor.
     * @param bitmap
     *            Image.
     * @param imagePath
     *            not used.
     * @return the jpg bytes
     */
    public static byte[] scaleAndCompressBitmap(float resizeFactor, Bitmap bitmap, String imagePath) {
        Bitmap result_bitmap = null;
        try {

            int orig_Width = bitmap.getWidth();
            int orig_Height = bitmap.getHeight();

            // calculate the scale -
            float scale_ = 1 / resizeFactor;
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scale_, scale_);

            result_bitmap = Bitmap.createBitmap(bitmap, 0, 0, orig_Width, orig_Height, matrix, true);

        } catch (Exception e) {
            e.printStackTrace();
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // If createBitmap failed above, result_bitmap is still null and this throws.
        result_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        byte[] res = baos.toByteArray();
        try {
            baos.reset();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Tries to create an NinePatchDrawable.
     * 
     * @param bitmap
     *            as base
     * @return ninePatchDrawable or null if bitmap wasn't a ninepatch-bitmap
     */
    public static NinePatchDrawable toNinePatchDrawable(Bitmap bitmap) {
        NinePatchDrawable ninePatchDrawable = null;
        if (bitmap != null) {
            byte[] YeahImNinenapthImage = bitmap.getNinePatchChunk();
            if (NinePatch.isNinePatchChunk(YeahImNinenapthImage)) {
                NinePatchChunk chunk = NinePatchChunk.deserialize(YeahImNinenapthImage);
                ninePatchDrawable = new NinePatchDrawable(StorageManager.getInstance().getContext().getResources(),
                        bitmap, YeahImNinenapthImage, chunk.padding, null);
            }
        }
        return ninePatchDrawable;
    }

    /**
     * Reads an image from an input stream and reduces it until it fits the size limit.
     * 
     * @param input
     *            the input stream
     * @param maxSizeKB
     *            the size limit in KB
     * @param initialImageQuality
     *            the image quality to start recompression with
     * @return a {@link CachedBitmap} with the last image quality and the bitmap
     */
    public static CachedBitmap decodeToSizeLimit(InputStream input, int maxSizeKB, int initialImageQuality) {

        byte[] inputByte = readStreamToBytes(input);

        Bitmap outputBitmap;

        // check if the given byte array exceeds the size limit
        int sizeInKb = inputByte.length / 1024;
        if (sizeInKb > maxSizeKB) {
            ByteArrayInputStream bais = new ByteArrayInputStream(inputByte);

            // get factor for bitmap scaling
            double factor = calculateScaleFactor(maxSizeKB, bais);

            // create bitmap, scale it and compress it (for recompression)
            Bitmap tempBitmap = BitmapFactory.decodeByteArray(inputByte, 0, inputByte.length);
            byte[] compressedByte = scaleAndCompressBitmap((float) factor, tempBitmap, "");
            sizeInKb = compressedByte.length / 1024;

            int newSizeKb = sizeInKb;
            int diff = 0;

            // check if compressed byte array exceeds the size limit
            while (sizeInKb > maxSizeKB && initialImageQuality >= 0) {
                compressedByte = recompressBytes(Arrays.copyOf(compressedByte, compressedByte.length),
                        Bitmap.CompressFormat.JPEG, initialImageQuality);

                // recheck size
                newSizeKb = compressedByte.length / 1024;
                diff = maxSizeKB - newSizeKb;

                // the factor for the compression needs to be decreased in steps
                if (diff <= 10 && diff > 0) {
                    initialImageQuality -= 10;
                }

                sizeInKb = newSizeKb;
                if (sizeInKb <= maxSizeKB) {
                    break;
                } else {
                    initialImageQuality -= 10;
                }
            }
            outputBitmap = BitmapFactory.decodeByteArray(compressedByte, 0, compressedByte.length);
        } else {
            outputBitmap = BitmapFactory.decodeByteArray(inputByte, 0, inputByte.length);
        }

        // Returns the quality reached after the last step, which may already be reduced, so
        // callers can continue from it.
        CachedBitmap result = new CachedBitmap(initialImageQuality, outputBitmap);
        return result;
    }

    /**
     * Recompress a byte array with given format and quality.
     * 
     * @param byteArrayToCompress
     *            the byte array that should be compressed
     * @param compressFormat
     *            the image format
     * @param compressionRate
     *            the compression rate
     * @return the compressed byte array
     */
    private static byte[] recompressBytes(byte[] byteArrayToCompress, Bitmap.CompressFormat compressFormat,
            int compressionRate) {
        byte[] compressedByte;

        Bitmap tempBitmap = BitmapFactory.decodeByteArray(byteArrayToCompress, 0, byteArrayToCompress.length);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        tempBitmap.compress(compressFormat, compressionRate, baos);
        compressedByte = baos.toByteArray();
        try {
            baos.reset();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return compressedByte;
    }

    /**
     * Calculate the scale factor for a image
     * 
     * @param tarKB
     *            the wanted size
     * @param is
     *            the input stream
     * @return the scale factor
     */
    public static double calculateScaleFactor(int tarKB, InputStream is) {
        // Target pixel count, treating 1 KB as 1024 pixels.
        int n = tarKB * 1024;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);

        try {
            is.reset();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        double k = 1;
        // The int product can overflow for very large images before it is converted to double.
        double m = options.outWidth * options.outHeight;

        // Grows k by 0.05 until width*height/k² fits n. For example, 4,000,000 px against
        // 1,024,000 stops near k = 2.0. After subtracting 2.50, the factor is kept at no less than
        // 1, so the image is never enlarged or mirrored.
        while (m * (1.00 / Math.pow(k, 2)) > n) {
            k = k + 0.05;
        }
        double factor = Math.max(k - 2.50, 1);

        return factor;
    }

    public static Bitmap decodeSampledFile(String pathName, int requestedWidth, int requestedHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode that fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(pathName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, requestedWidth, requestedHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    /** Loads a bitmap file sampled down to the screen size. */

    public static Bitmap loadBitmapFromFile(String imagePath) {

        Bitmap bm = null;
        // A null imagePath throws here, unlike loadScreenSizedBitmap.
        File f = new File(imagePath);
        boolean exists = f.exists();

        if (exists) {
            try {
                bm = decodeSampledFile(f.getAbsolutePath(),
                        StorageManager.getInstance().getContext().getResources().getDisplayMetrics().widthPixels,
                        StorageManager.getInstance().getContext().getResources().getDisplayMetrics().heightPixels);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return loadHalfSizedBitmap(2, imagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bm;

    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Keeps inSampleSize a power of two. For example, 4000x3000 against 1080x1920 gives halves
        // of 2000x1500. At 1 both halves exceed the request, so the value doubles to 2. At 2 the
        // height is 750 < 1920, so the loop stops and the result is 2.
        if (height > requestedHeight || width > requestedWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize while both halved dimensions stay larger than the
            // requested height and width.
            while (halfHeight / inSampleSize > requestedHeight && halfWidth / inSampleSize > requestedWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /** Converts a drawable to a bitmap. */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        // A BitmapDrawable returns its own bitmap, not a copy.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // The null check comes after the instanceof test, which is false for null, so the order is
        // harmless.
        if (drawable == null || drawable.getIntrinsicWidth() < 0 || drawable.getIntrinsicHeight() < 0) {
            return null;
        }

        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bmp;

    }

    /**
     * releaseViewBackgrounds <br>
     * Call this method to release all used bitmaps and drawables ...<br>
     * 
     * @param parent
     */
    public static void releaseViewBackgrounds(ViewGroup parent) {
        if (parent == null) {
            return;
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v instanceof ViewGroup) {
                // Clears the background at every level, recursing into nested groups. Image
                // bitmaps are cleared only on leaf ImageViews.
                v.setBackgroundDrawable(null);
                releaseViewBackgrounds((ViewGroup) v);

            } else {
                v.setBackgroundDrawable(null);
                if (v instanceof ImageView) {
                    ((ImageView) v).setImageBitmap(null);
                }
            }
        }
        return;
    }

    /**
     * Creates an image transcoder that limits images to the given maximum width and height.
     * 
     * @return an image transcoder.
     */
    public static Transcoder createImageResizer() {
        return new Transcoder() {

            @Override
            public InputStream transcode(InputStream in, String type, int maxWidth, int maxHeight) {
                Bitmap result = BitmapFactory.decodeStream(in);
                result = Bitmap.createScaledBitmap(result, scaledWidth(result.getWidth(), result.getHeight(), maxWidth,
                        maxHeight), scaledHeight(result.getWidth(), result.getHeight(), maxWidth, maxHeight), false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (type.equals("png")) {
                    result.compress(Bitmap.CompressFormat.PNG, 100, baos);
                } else {
                    result.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                }
                // result is dereferenced above, so it is never null here.
                if (result != null) {
                    result.recycle();
                }
                return new ByteArrayInputStream(baos.toByteArray());
            }

            private int scaledWidth(int width, int height, int maxWidth, int maxHeight) {
                if (!needsScaling(width, height, maxWidth, maxHeight)) {
                    return width;
                }
                return (int) (width * scaleRatio(width, height, maxWidth, maxHeight));
            }

            private int scaledHeight(int width, int height, int maxWidth, int maxHeight) {
                if (!needsScaling(width, height, maxWidth, maxHeight)) {
                    return height;
                }
                return (int) (height * scaleRatio(width, height, maxWidth, maxHeight));
            }

            private double scaleRatio(double width, double height, double maxWidth, double maxHeight) {
                // The smaller ratio keeps the aspect ratio and fits both limits. For example,
                // 2000x1000 into 1000x1000 gives 0.5 and a result of 1000x500.
                return Math.min(maxHeight / height, maxWidth / width);
            }

            private boolean needsScaling(int width, int height, int maxWidth, int maxHeight) {
                return width > maxWidth || height > maxHeight;
            }
        };
    }

    public static String encodeBase32(String i) {
        try {
            String result = new Base32().encodeAsString(i.getBytes("UTF-8"));
            // Base32 '=' padding is replaced by '0'.
            return result.replaceAll("=", "0");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rotate bitmap by angle.
     * 
     * @param bitmap
     *            Bitmap.
     * 
     * @param angle
     *            Angle.
     * 
     * @return Bitmap
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        if (angle != 0.0f) {
            try {
                Matrix mat = new Matrix();
                mat.setRotate(angle);
                Bitmap old = bitmap;
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
                // Recycles the input once the rotated copy exists, so callers must not use the
                // bitmap they passed in. If rotation throws, the original is returned unchanged.
                old.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * Draw the current date and the gps position to a copy of the given bitmap.
     * 
     * @param bitmap
     *            source bitmap
     * @param latitude
     *            latitude of the photo.
     * @param longitude
     *            longitude of the photo.
     * @param fontSize
     *            initial font size, reduced until the text fits the bitmap width.
     * @return watermarked copy of the bitmap.
     */
    public static Bitmap addGeoWatermark(Bitmap bitmap, double latitude, double longitude, float fontSize) {

        SimpleDateFormat mSDF = new SimpleDateFormat(ResourceManager.getInstance().getStringForDefaultApp(
                "@string/$photoServiceTimestampFormat"));
        String dateText = mSDF.format(Calendar.getInstance().getTime());
        DecimalFormat precision = new DecimalFormat("#.######");
        String gpsText;

        // A position of exactly 0,0 is treated as unread and prints no GPS line.
        if (latitude == 0 && longitude == 0) {
            // marks gps could not be read
            gpsText = "";
        } else {
            // Forces '.' as the decimal separator whatever the locale.
            gpsText = precision.format(latitude).replace(",", ".") + ", " + precision.format(longitude).replace(",",
                    ".");
        }

        // mutable copy to draw on
        Bitmap workingBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas g = new Canvas(workingBitmap);

        Paint textPaint = new Paint();
        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xFF000000);
        textPaint.setStyle(Paint.Style.FILL);

        g.drawBitmap(workingBitmap, 0, 0, null);

        Rect bounds = new Rect();
        Rect boundsgps = new Rect();
        float x = 0;
        float y_google = 0;
        float y = 0;

        // get optimal length for gps
        textPaint.getTextBounds(gpsText, 0, gpsText.length(), boundsgps);
        // get the optimal length for date
        textPaint.getTextBounds(dateText, 0, dateText.length(), bounds);
        // get max length of the two strings
        while (fontSize > 0) {
            if (textPaint.measureText(gpsText) > textPaint.measureText(dateText)) {
                x = textPaint.measureText(gpsText);
            } else {
                x = textPaint.measureText(dateText);
            }

            if (x > workingBitmap.getWidth() - 10) {
                textPaint.setTextSize(fontSize);
                textPaint.getTextBounds(gpsText, 0, gpsText.length(), boundsgps);
                textPaint.getTextBounds(dateText, 0, dateText.length(), bounds);
                fontSize -= 1.0f;
            } else {
                break;
            }
        }

        // height of both text lines
        y_google = y_google + (bounds.height() + boundsgps.height());

        Paint grayPaint = new Paint();
        grayPaint.setColor(0xFFFFFFFF);

        // margin from left (x)
        float margin_left = (float) 5;
        // border right
        float border_right = x + 5;
        // border down, +(height * 0.3) == 30% space to next line
        float border_down = (float) (y_google * 0.3) + (y_google + 5);
        // border top
        float border_top = (float) 5;
        // draw white box
        g.drawRect(margin_left, border_top, border_right, border_down, grayPaint);

        // position of dateText (Y), 0.1 for 10% space to above
        y = y + bounds.height() + (float) (bounds.height() * 0.1) + border_top;
        // text position is always bottom of the text,
        float textPositionDateTextY = y;

        g.drawText(dateText, margin_left, textPositionDateTextY, textPaint);

        // text position is always bottom of the text,
        float textPositionGpsY = border_down - (float) (border_down * 0.1);

        g.drawText(gpsText, margin_left, textPositionGpsY, textPaint);

        return workingBitmap;
    }

    private static byte[] readStreamToBytes(InputStream input) {
        int alreadyReadBytes = 0;
        // Reads 8000-byte chunks until EOF. On an IOException it returns whatever bytes were read
        // so far.
        byte[] buffer = new byte[8000];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // read the bytes from input stream and adapt the expanded array size
        try {
            while ((alreadyReadBytes = input.read(buffer)) != -1) {
                // Write the bytes read to ByteArrayOutputStream
                baos.write(buffer, 0, alreadyReadBytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] inputByte = baos.toByteArray();

        try {
            baos.reset();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputByte;
    }
}
