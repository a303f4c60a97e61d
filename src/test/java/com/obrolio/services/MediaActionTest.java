package com.obrolio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.actions.Action2;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.GnMediaAction;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The photo action of the test configuration set "devices" (src/test/resources/issue19/devices),
 * with a camera app that answers the test's picture.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaActionTest {

    @Test
    public void aPhotoFromTheCameraIsStoredAndACancelledOneIsNot() throws Exception {
        File source = new File(MediaActionTest.class.getResource("/issue19/devices").toURI());
        FileUtils.copyDirectory(source, new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps/devices"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        Intent intent = new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION");
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        intent.putExtra(Intent.EXTRA_TEXT, "devices");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        LayoutActivity activity = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        activity.viewPager.getCurrentView().findViewById(activity.idTable.get("toMedia")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        GnMediaAction photo = activity.viewPager.getCurrentView().findViewById(activity.idTable.get("photo"));

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        photo.findViewById(R.id.enMediaActionButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // the camera app writes there
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(output, new FileInputStream(picture));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());

        DtMedia stored = (DtMedia) ValueConverter.toGnValue(Action2.findTarget(photo, "@+id/photo")).getValue();
        assertEquals(1, stored.getMediaAddress().size());
        Bitmap kept = BitmapFactory.decodeFile(stored.getMediaAddress().get(0).getMediaAddress());
        assertNotNull(kept);
        assertEquals(40, kept.getWidth());

        // a capture cancelled in the camera app stores nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        photo.findViewById(R.id.enMediaActionButton).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, ((DtMedia) ValueConverter.toGnValue(photo).getValue()).getMediaAddress().size());
    }
}
