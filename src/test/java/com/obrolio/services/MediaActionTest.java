/*
 * Drives the media screen of the devices set under Robolectric. openMediaScreen deploys the set,
 * grants permissions, registers a camera activity and signs in. Each test then clicks a media
 * widget's button, takes the activity request it starts, and answers it as a camera, recorder or
 * picker would. The result is read back through ValueConverter.toGnValue as a DtMedia, whose
 * addresses are checked for count, folder, content, type and duration. The visit tests add the
 * table visit, then save, load and update entries with the screen's buttons, comparing file bytes
 * with the file storage by entry id.
 */
package com.obrolio.services;

import static com.obrolio.activities.StartActivityTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.actions.Action2;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.MediaType;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.resources.ResourceManager;
import com.obrolio.server.SignIn;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.DateUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListOfMedia;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnMediaGallery;
import com.obrolio.widgets.WidgetJobsTest;
import com.talrovik.ag.storage.api.forms.QueryType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The media actions of the test configuration set "devices" (src/test/resources/devices/devices):
 * photo and video from a camera app that answers the test's file, audio from the microphone, a
 * document from the picker; the gallery and the list of media of the screen show what was taken,
 * and the screen's save button stores the media with a note as one entry (its update button
 * writes over it).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaActionTest {

    /**
     * The JSON user and password given to the rule are the credentials openMediaScreen passes to
     * signIn.as.
     */
    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    @Test
    public void aPhotoFromTheCameraIsStoredAndACancelledOneIsNot() throws Exception {
        LayoutActivity activity = openMediaScreen();
        GnMediaAction photo = view(activity, "photo");
        takePhoto(activity, photo, Color.BLUE);

        // Action2.findTarget resolves the widget's target @+id/photo to the view that receives the
        // photo, so the value is read where the action put it.
        DtMedia stored = (DtMedia) ValueConverter.toGnValue(Action2.findTarget(photo, "@+id/photo")).getValue();
        assertEquals(1, stored.getMediaAddress().size());
        // The stored path must decode as an image; its width of 40 matches the 40x30 bitmap
        // takePhoto wrote, so the kept file is the picture itself.
        Bitmap kept = BitmapFactory.decodeFile(stored.getMediaAddress().get(0).getMediaAddress());
        assertNotNull(kept);
        assertEquals(40, kept.getWidth());

        // the gallery of the screen shows it (gn:act_setAfterMediaTaken copies the photos there)
        GnMediaGallery gallery = view(activity, "gallery");
        // Each shown image is tagged with its path, so the gallery holds exactly the one stored
        // path and a view tagged with it.
        assertEquals(Arrays.asList(stored.getMediaAddress().get(0).getMediaAddress()), gallery.getStoredPaths());
        assertNotNull(gallery.findViewWithTag(stored.getMediaAddress().get(0).getMediaAddress()));

        // a capture cancelled in the camera app stores nothing
        cancelledRequestStoresNothing(activity, photo, MediaStore.ACTION_IMAGE_CAPTURE);
    }

    @Test
    public void aVideoFromTheCameraIsStoredWithItsDurationAndACancelledOneIsNot() throws Exception {
        LayoutActivity activity = openMediaScreen();
        GnMediaAction video = view(activity, "video");

        // The camera app's clip: the answer below carries this file's URI, and the text check of
        // the kept file shows the widget copied its content.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        FileUtils.writeStringToFile(clip, "a clip", StandardCharsets.UTF_8);
        ShadowActivity.IntentForResult request = request(activity, video, MediaStore.ACTION_VIDEO_CAPTURE);
        // the device's metadata of the copy, named by the widget and the second it is taken in
        long now = System.currentTimeMillis();
        // The copy's file name carries the second it is made in, which the test cannot know
        // exactly, so duration metadata is registered for the five names from now to now plus 4 s.
        for (long second = 0; second < 5; second++) {
            // Any one of these names matches if the copy is made within that window.
            ShadowMediaMetadataRetriever.addMetadata(new File(AppFiles.INSTANCE.getVideoFolder(), "widget" + video.getId() + "_video__"
                    + DateUtils2.formatDate(now + second * 1000, "yyyyMMdd_HHmmss", null, null) + ".mp4").getAbsolutePath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        }
        // RESULT_OK with the clip's file URI as data, as a camera app answers a video capture.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));

        DtMedia stored = (DtMedia) ValueConverter.toGnValue(video).getValue();
        assertEquals(1, stored.getMediaAddress().size());
        MediaAddress kept = stored.getMediaAddress().get(0);
        assertEquals("a clip", FileUtils.readFileToString(new File(kept.getMediaAddress()), StandardCharsets.UTF_8));
        assertEquals(MediaType.VIDEO, kept.getMediaType());
        // The metadata's 4000 ms, the unit of METADATA_KEY_DURATION, is kept as 4 whole seconds.
        assertEquals(Long.valueOf(4), kept.getDuration());

        // a recording cancelled in the camera app stores nothing
        cancelledRequestStoresNothing(activity, video, MediaStore.ACTION_VIDEO_CAPTURE);
    }

    @Test
    @Config(instrumentedPackages = "com.obrolio.services.AudioRecorderController") // the recorder's clock is the test's
    public void anAudioRecordingIsStoredWhenStoppedAndListedWithItsDuration() throws Exception {
        LayoutActivity activity = openMediaScreen();
        GnMediaAction audio = view(activity, "audio");

        // The first click starts recording and turns the button text into the stop text, compared
        // with the default app's string resource.
        audio.findViewById(R.id.enMediaActionButton).performClick();
        assertEquals(ResourceManager.getInstance().getStringForDefaultApp("@string/$gnMediaActionStopAudio"),
                ((TextView) audio.findViewById(R.id.enMediaActionButton)).getText().toString());
        // Advances the main looper's clock by 3 s, the span the duration assertion below measures.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The positive button of the latest alert dialog is pressed to end the recording.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the stored value and the list of media catch up after the dialog closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        DtMedia stored = (DtMedia) ValueConverter.toGnValue(audio).getValue();
        assertEquals(1, stored.getMediaAddress().size());
        MediaAddress recording = stored.getMediaAddress().get(0);
        assertEquals(MediaType.AUDIO, recording.getMediaType());
        // The recording file lies directly in the app's audio folder.
        assertEquals(AppFiles.INSTANCE.getAudioFolder(), new File(recording.getMediaAddress()).getParentFile());
        assertNotNull(recording.getTimeOfCreation());
        assertEquals(Long.valueOf(3), recording.getDuration()); // recorded from the click to the stop 3 s later

        // the list of media of the screen shows it with its duration
        GnListOfMedia recordings = view(activity, "recordings");
        assertEquals(1, recordings.getChildCount());
        // Views of the row are looked up by the id name listOfMediaDuration; its text is the whole
        // seconds followed by the seconds suffix, here 3 plus that suffix.
        TextView duration = (TextView) ViewUtils2.getViewsByIds((ViewGroup) recordings.getChildAt(0),
                Collections.singleton("listOfMediaDuration")).get("listOfMediaDuration");
        assertEquals("3" + ResourceManager.getInstance().getStringForDefaultApp("@string/$gnListOfMediaDurationSeconds"),
                duration.getText().toString());
    }

    @Test
    public void aPickedDocumentIsStoredAndACancelledPickStoresNothing() throws Exception {
        LayoutActivity activity = openMediaScreen();
        GnMediaAction document = view(activity, "document");

        // The picker answers with a content URI rather than a file path.
        ShadowActivity.IntentForResult request = request(activity, document, Intent.ACTION_OPEN_DOCUMENT);
        Uri picked = Uri.parse("content://com.example.documents/document/7");
        // The content resolver serves these bytes for the picked URI, so the widget's copy in the
        // attachments folder can be checked by content.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream("Palette 42".getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));

        DtMedia stored = (DtMedia) ValueConverter.toGnValue(document).getValue();
        assertEquals(1, stored.getMediaAddress().size());
        File kept = new File(stored.getMediaAddress().get(0).getMediaAddress());
        assertEquals(AppFiles.INSTANCE.getAttachmentsFolder(), kept.getParentFile());
        assertEquals("Palette 42", FileUtils.readFileToString(kept, StandardCharsets.UTF_8));

        cancelledRequestStoresNothing(activity, document, Intent.ACTION_OPEN_DOCUMENT);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a file that is not there decodes to no picture, as on a device
    public void aNoteTwoPhotosAndASignatureAreSavedAsOneEntryAndUpdatedWithTheirFilesKept() throws Exception {
        LayoutActivity activity = openVisitScreen();
        GnMediaAction photo = view(activity, "photo");
        // Two photos in different colours, so their files differ and the in-order comparison in
        // assertSameFiles can tell them apart.
        takePhoto(activity, photo, Color.BLUE);
        takePhoto(activity, photo, Color.RED);
        // WidgetJobsTest.sign draws on the signature widget so that it also holds a medium to
        // save.
        WidgetJobsTest.sign(activity, "signature");
        StartActivityTest.type(activity, "note", "Gate mended");
        StartActivityTest.click(activity, "save");

        // visit asserts exactly one row, so the save made one entry holding all the fields.
        Map<String, GnValue> visit = visit();
        assertEquals("Gate mended", visit.get("note").valueToString());
        // The entry id is needed to fetch each attached file from the file storage.
        String entryId = visit.get("_id").valueToString();
        GnValue photos = ValueConverter.toGnValue(photo);
        assertSameFiles(entryId, photos, visit.get("photo"));
        assertSameFiles(entryId, ValueConverter.toGnValue(view(activity, "signature")), visit.get("signature"));

        // loaded back into the screen (the photos as the stored files) and written over
        StartActivityTest.click(activity, "load");
        StartActivityTest.type(activity, "note", "Gate painted");
        StartActivityTest.click(activity, "update");
        visit = visit();
        assertEquals("Gate painted", visit.get("note").valueToString());
        // After the update the attachments still match the files taken before, in the same order.
        assertSameFiles(entryId, photos, visit.get("photo"));

        // one stored photo deleted in the gallery: the other stays shown
        GnMediaGallery gallery = view(activity, "gallery");
        // Copied so that the paths from before the deletion stay available for the checks.
        List<String> shown = new ArrayList<>(gallery.getStoredPaths());
        // A long click on the first shown photo asks for its deletion in a dialog, which is
        // confirmed with its positive button.
        gallery.findViewWithTag(shown.get(0)).performLongClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Of the two paths shown before, only the second remains, which is subList(1, 2) of the
        // copy.
        assertEquals(shown.subList(1, 2), gallery.getStoredPaths());
        // Under native graphics a file that is gone yields no bitmap, so a non-null one shows that
        // the other stored file is still in place.
        assertNotNull(((BitmapDrawable) ((ImageView) gallery.findViewWithTag(shown.get(1))).getDrawable()).getBitmap());
        StorageManager.getInstance().getDatabaseManager().getDatabase("devices").delete(); // it lives on between tests
    }

    @Test
    public void aNoteSavedWithoutMediaIsLoadedBackWithTheMediaFieldsLeftEmpty() throws Exception {
        LayoutActivity activity = openVisitScreen();
        StartActivityTest.type(activity, "note", "Gate checked");
        StartActivityTest.click(activity, "save");
        // The note is cleared and a photo is taken after the save, so the load has to overwrite
        // both.
        StartActivityTest.type(activity, "note", "");
        takePhoto(activity, view(activity, "photo"), Color.BLUE); // shown in the gallery, not saved

        StartActivityTest.click(activity, "load"); // the entry has no photo column
        assertEquals("Gate checked", ValueConverter.toGnValue(view(activity, "note")).valueToString());
        // Loading an entry without the photo column leaves the widget with no media addresses
        // instead of the unsaved photo.
        assertEquals(0, ((GnMediaAction) view(activity, "photo")).getStoredPaths().getMediaAddress().size());
        // The gallery is emptied along with the photo widget.
        assertEquals(0, ((GnMediaGallery) view(activity, "gallery")).getStoredPaths().size());
        StorageManager.getInstance().getDatabaseManager().getDatabase("devices").delete(); // it lives on between tests
    }

    @Test
    public void aCheckedBoxADateAndANumberAreSavedWithTheNoteAndLoadedBack() throws Exception {
        LayoutActivity activity = openVisitScreen();
        StartActivityTest.type(activity, "note", "Gate locked");
        // The first click checks the box; the second click after the save unchecks it before the
        // load.
        StartActivityTest.click(activity, "done");
        ((DatePicker) view(activity, "day")).updateDate(2026, Calendar.DECEMBER, 24);
        StartActivityTest.type(activity, "count", "7");
        StartActivityTest.click(activity, "save");

        // The unchecked box, the other date and the emptied count give the screen different
        // values, so the assertions below pass only if the load restores the saved ones.
        StartActivityTest.click(activity, "done");
        ((DatePicker) view(activity, "day")).updateDate(2020, Calendar.JANUARY, 1);
        StartActivityTest.type(activity, "count", "");
        StartActivityTest.click(activity, "load");
        assertEquals("Gate locked", ValueConverter.toGnValue(view(activity, "note")).valueToString());
        assertTrue(((CheckBox) view(activity, "done")).isChecked());
        DatePicker day = view(activity, "day");
        // DatePicker months count from 0, as Calendar.DECEMBER does.
        assertEquals(Arrays.asList(2026, Calendar.DECEMBER, 24), Arrays.asList(day.getYear(), day.getMonth(), day.getDayOfMonth()));
        // The count is read as the text of the inner edit field of the GnEditText.
        assertEquals("7", ((GnEditText) view(activity, "count")).getEditText().getText().toString());
        StorageManager.getInstance().getDatabaseManager().getDatabase("devices").delete(); // it lives on between tests
    }

    /**
     * The media screen with the app's table visit, whose entries the screen saves and loads.
     */
    private LayoutActivity openVisitScreen() throws Exception {
        LayoutActivity activity = openMediaScreen();
        // Puts the table description from the test resource into the devices database as the
        // document visit, after the set has been deployed.
        StorageManager.getInstance().getDatabaseManager().getDatabase("devices").getDocument("visit").putProperties(
                ObrolioLauncherApplication.config.readValue(MediaActionTest.class.getResource("/devices/visit-table.json"), Map.class));
        return activity;
    }

    /**
     * The one visit the app's query "visits" gives.
     */
    private static Map<String, GnValue> visit() {
        // Runs the app's query visits over the table visit with no keys; each row maps column
        // names to values.
        List<Map<String, GnValue>> visits = StorageManager.getInstance().executeQuery(new ArrayList<Object>(Arrays.asList("visit")), null,
                "visits", null, QueryType.REGULAR, null).getRows();
        assertEquals(1, visits.size());
        return visits.get(0);
    }

    /**
     * The files of the media taken are those the entry holds, in their order.
     */
    private static void assertSameFiles(String entryId, GnValue taken, GnValue stored) throws Exception {
        // taken holds the widget's local files, and stored holds the entry's file records with
        // their file ids.
        List<MediaAddress> files = ((DtMedia) taken.getValue()).getMediaAddress();
        List<MediaAddress> entryFiles = ((DtMedia) stored.getValue()).getMediaAddress();
        // Equal counts first, so the loop cannot run past either list.
        assertEquals(files.size(), entryFiles.size());
        for (int i = 0; i < files.size(); i++) {
            // Each local file's bytes must equal what the file storage returns for the entry id
            // and the matching record's file id.
            assertArrayEquals(FileUtils.readFileToByteArray(new File(files.get(i).getMediaAddress())), IOUtils.toByteArray(
                    StorageManager.getInstance().getFileStorage("devices").getFileById(entryId, entryFiles.get(i).getFileInfo().getId())));
        }
    }

    /**
     * A photo of the colour from the camera app: the widget's button asks for it, the camera app writes it and answers.
     */
    private static void takePhoto(LayoutActivity activity, GnMediaAction photo, int color) throws Exception {
        // Every call writes the picture to the same cache file, overwriting the last one.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        // 40x30 pixels filled with one colour; the first test checks the width of 40.
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shot.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity.IntentForResult request = request(activity, photo, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // the camera app writes there
        // Registering the picture's stream for the output URI gives the widget the bytes to read
        // as if the camera had written them there.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(output, new FileInputStream(picture));
        // RESULT_OK with an empty intent, since the picture is at the output URI rather than in
        // the result data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // gn:act_setAfterMediaTaken runs; the button takes clicks again
    }

    /**
     * Clicks the media widget's button; returns the request it starts, for an answer of the app that takes the medium.
     */
    private static ShadowActivity.IntentForResult request(LayoutActivity activity, GnMediaAction widget, String action) {
        widget.findViewById(R.id.enMediaActionButton).performClick();
        // Takes the next request started for a result; the action check shows the widget asked for
        // the right kind of app.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        return request;
    }

    /**
     * A second request of the widget that holds one medium, cancelled in the app, leaves that one.
     */
    private static void cancelledRequestStoresNothing(LayoutActivity activity, GnMediaAction widget, String action) {
        // Idles the same 2 s as takePhoto so the button accepts this second click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // RESULT_CANCELED with no data, as the app returns it on cancel.
        shadowOf(activity).receiveResult(request(activity, widget, action).intent, Activity.RESULT_CANCELED, null);
        // The count stays at the one medium taken before.
        assertEquals(1, ((DtMedia) ValueConverter.toGnValue(widget).getValue()).getMediaAddress().size());
    }

    /**
     * The media screen of the test configuration set, opened from the start screen after the sign-in,
     * with a camera app and the permissions granted.
     */
    private LayoutActivity openMediaScreen() throws Exception {
        // Both the devices set and the signin set are deployed into the app devices.
        StartActivityTest.deploy("/devices/devices", "devices");
        StartActivityTest.deploy("/devices/signin", "devices");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A resolvable activity for both capture actions, so the package manager reports a camera
        // app.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);

        LayoutActivity activity = StartActivityTest.start(StartActivityTest.launchIntent("devices"));
        signIn.as(activity, "ada", "pw"); // entries are stored for the signed-in user
        // toMedia switches to the media screen, and idling 2 s lets the switch finish before
        // widgets are looked up.
        StartActivityTest.click(activity, "toMedia");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }
}
