/*
 * Provides a form widget that lets the user capture or pick media (photo, video, audio recording,
 * gallery image, document or signature) and keeps the resulting addresses as a DtMedia list with a
 * "#n" counter. The layout engine drives it in a fixed order: the constructor builds the type-name
 * map, onSetTagComplete inflates a custom or built-in layout and binds the counter and buttons,
 * invokeObrolioMethod applies each tag attribute (gn:s_actionType creates the matching capture
 * service), onAllMethodsInvoked pushes GPS settings into the photo service, and setupWidget
 * finishes validation and button styling. Capture services report back through processFinish or
 * recordingStopped, which append to storedPaths and may schedule a configured follow-up action.
 * getData and setData move the list in and out as a GnValue whose datatype follows the action
 * type.
 */
package com.obrolio.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.actions.Action2;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.activities.CaptureSignature;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage2.AppFiles;
import com.obrolio.files.StorageFile;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.MediaType;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.services.AudioRecorderController;
import com.obrolio.services.DocumentPicker;
import com.obrolio.services.PhotoService;
import com.obrolio.services.VideoCapture;
import com.obrolio.services.async.BundleCallback;
import com.obrolio.storage.ValueConverter;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.NumberUtils2;
import com.obrolio.utils.PermissionUtils;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.validation.ViewValidator;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Many settings are read from the view tag with StringUtils2.getMapValue rather than stored, so
 * the tag must be set before onSetTagComplete and the later lifecycle calls run.
 */
public class GnMediaAction extends LinearLayout implements BundleCallback, AudioRecorderController.RecordingStoppedListener, GnWidgetValidation, GnWidgetLifeCycle, GnWidgetDataChanges, GnWidgetUIChanges, GnLanguageChange {

    /**
     * Used as the log tag for every Logger2 call in this class.
     */
    private static String TAG = "com.obrolio.widgets.GnMediaAction";

    /**
     * Tag key whose value is run as an action by onGalleryPhotoDeleted.
     */
    public static final String ACTION_SET_AFTER_GALLERYPHOTO_DELETED = "gn:act_setAfterGalleryPhotoDeleted";
    private static String SOURCE_TYPE_PHOTO = "photo";
    private static String SOURCE_TYPE_VIDEO = "video";
    private static String SOURCE_TYPE_AUDIO = "audio";
    private static String SOURCE_TYPE_GALLERY = "gallery";
    private static String SOURCE_TYPE_PHOTO_OR_GALLERY = "photogallery";
    private static String SOURCE_TYPE_DOCUMENT = "document";
    /**
     * Numeric action types; layoutConfiguration maps the tag names onto these, and every branch on
     * actionType compares against them.
     */
    public static final Integer SOURCE_VAL_PHOTO = 0;
    public static final Integer SOURCE_VAL_VIDEO = 1;
    public static final Integer SOURCE_VAL_AUDIO = 2;
    public static final Integer SOURCE_VAL_GALLERY = 3;
    public static final Integer SOURCE_VAL_PHOTO_OR_GALLERY = 4;
    public static final Integer SOURCE_VAL_DOCUMENT = 5;
    public static final Integer SOURCE_VAL_SIGNATURE = 6;
    /**
     * Kept so capture, picker and signature code can start activities; several paths cast it to
     * LayoutActivity or Activity, so it must be one.
     */
    private Context context;
    public static final String LAYOUT_SIGNATURE_VARIABLE_ID = "LAYOUT_SIGNATURE_VARIABLE_ID";


    /**
     * Id names looked up in custom layout files to find the counter and the two buttons; they
     * match the ids of the built-in layout.
     */
    public static String TEXT_COUNTER = "enMediaActionTextView";
    public static String BUTTON_ONE = "enMediaActionButton";
    public static String BUTTON_TWO = "enMediaActionButton2";
    /**
     * Tag key whose value is run as an action 500 ms after each processFinish call.
     */
    public static String ACTION_SET_AFTER_MEDIA_TAKEN = "gn:act_setAfterMediaTaken";
    /**
     * Tag key whose value is run as an action at the start of every first-button click, before any
     * maximum or permission check.
     */
    public static String ACTION_SET_ON_MEDIA_ACTION_CLICK = "gn:act_onMediaActionClick";
    /**
     * Passed on to every capture service; only the second constructor sets it, so views built from
     * XML attributes keep 0.
     */
    private int orientation;
    /**
     * One of the SOURCE_VAL_* values once sets_actionType has run; until then it is 0, which
     * equals SOURCE_VAL_PHOTO.
     */
    private int actionType;
    /**
     * Not read or written anywhere else in this class.
     */
    boolean isRequired = false;
    /**
     * True means single-value mode: addTakenMedia replaces the list instead of appending.
     */
    boolean mode = false;
    boolean forceGpsReception;
    /**
     * Set from gn:photoGPSandTimestampShow; the photo service itself is enabled only in
     * onAllMethodsInvoked.
     */
    boolean isPhotoGPSAndTimestampEmbedded;
    /**
     * A value above zero makes a photo click demand GPS, just as forceGpsReception does.
     */
    long gpsMaximumWaitingTime;
    float photoGPSAndTimestampFontSize;
    //Protects against accidental rapid clicking of buttons
    private long lastClickTime = 0;


    /**
     * Non-null once gn:buttonText is applied, which stops configureAction from replacing the
     * signature button text with the default.
     */
    String buttonText;
    /**
     * When true, setupWidget blanks the first button and the audio start/stop text changes are
     * skipped.
     */
    private boolean hidePhotoText;
    /**
     * Both backgrounds are combined into a StateListDrawable by setupWidget and then cleared.
     */
    private Drawable backgroundPhoto;
    private Drawable backgroundPhotoPressed;
    private DataType dataType;
    private ActionResolver glEvHandler;
    /**
     * Null until the first media is added or setStoredPaths runs; getStoredPaths hides this by
     * returning an empty DtMedia.
     */
    private DtMedia storedPaths;
    private AudioRecorderController audioService;
    private VideoCapture videoService;
    private PhotoService photoService;
    private DocumentPicker documentService;


    /**
     * Kept as a string because it may be a literal integer or a target expression resolved at read
     * time; "-1" is the default.
     */
    String minRequiredItems = "-1";
    /**
     * Percent-style size passed to PhotoService.setQuality when gn:maxFileSize is a valid integer.
     */
    private int maxFileSize = 100;
    /**
     * Literal integer or target expression; "1" allows one item, and 0 disables the maximum check.
     */
    String maxMediaTaken = "1";

    /**
     * Map from type names such as "photo" to SOURCE_VAL_* values, built once in createView.
     */
    Map layoutConfigurationMap;

    /**
     * Set from gn:fileNameColumn, though getData reads that setting again from the tag.
     */
    String fileNameColumn = null;
    List<ValidationDefinition> validationDefinitions = null;

    /**
     * Holds the audio recording in progress so its duration and creation time can be set when recording stops.
     */
    MediaAddress singleAudioRecoringHolder = null;

    /**
     * Bound either by findViewById on the built-in layout or by id-name matching in
     * checkCustomLayout; all are null before onSetTagComplete.
     */
    TextView textView;
    Button button;
    Button button2;
    /**
     * Resource references kept so onLanguageChange can re-resolve the button texts; null means the
     * text is not re-translated.
     */
    String buttonStringReferenceId;
    String button2StringReferenceId;

    /**
     * XML-inflation constructor; only builds the type map, since the child views are not created
     * until onSetTagComplete.
     */
    public GnMediaAction(Context context,AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    /**
     * Programmatic constructor that also records the orientation for the capture services.
     */
    public GnMediaAction(Context context,int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
        createView();
    }

    /**
     * Looks up the type name in layoutConfigurationMap, so "video" becomes 1; an unknown name
     * returns null and the int cast throws NullPointerException. The lookup and configureAction
     * both need the map and the bound views, so this must run after createView and
     * onSetTagComplete.
     */
    public void sets_actionType(SpannableStringBuilder targetAction) {
        //Type is taken from layout configuration map
        actionType = (int) layoutConfigurationMap.get(targetAction.toString());
        // Creates the service for the new type and sets the button texts.
        configureAction();
    }

    /**
     * Affects only media added later; entries already stored are kept.
     */
    public void setsingleValueMode(boolean mode) {
        //Setting mode for storage type (single or multiple)
        this.mode = mode;

    }

    public void setMaxFileSize(int size) {
        this.maxFileSize = size;
    }

    public void setFileNameColumn(String column) {
        this.fileNameColumn = column;
    }

    /**
     * Returns the configured minimum, or -1 when it cannot be found, is null or is not a NUMBER.
     */
    public int getMinRequiredItems() {
        // A literal such as "2" is returned straight away without target resolution.
        if (NumberUtils2.isInteger(minRequiredItems)) {
            return Integer.valueOf(minRequiredItems);
        }

        // Any other string is treated as a reference to another widget or variable and turned into
        // a GnValue.
        Object target = Action2.resolveTarget(this, minRequiredItems);
        GnValue targetValue = null;

        if (target != null) {
            targetValue = ValueConverter.toGnValue(target);
        }
        String msg;
        if (targetValue == null) {
            msg = "minRequiredItems target is not found. Returning -1.";
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, msg);
            return -1;
        }
        if (targetValue.getValue() == null) {
            msg = "minRequiredItems value in target is null. Returning -1.";
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, msg);
            return -1;
        }
        if (targetValue.getDatatype() != DataType.NUMBER) {
            msg = "Invalid target provided, target must be of type NUMBER. Returning -1.";
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, msg);
            return -1;
        }

        // The NUMBER value is rounded to the nearest integer, so 2.6 gives 3 and 2.4 gives 2.
        return (int) Math.round(targetValue.getValue(DtNumber.class).getNumber());
    }

    /**
     * Runs the primary capture or pick for the current actionType; each branch checks the maximum
     * first and returns early if it is reached.
     */
    private void buttonOneActions(){

        // The click action runs even when the maximum check or permission request below then stops
        // the capture.
        if (StringUtils2.hasMapKey(ACTION_SET_ON_MEDIA_ACTION_CLICK, this.getTag())) {
            WidgetDataNode action = new WidgetDataNode(ACTION_SET_ON_MEDIA_ACTION_CLICK, StringUtils2.getMapValue(ACTION_SET_ON_MEDIA_ACTION_CLICK, this.getTag()));
            glEvHandler.runAction(action, this);
        }//if

        // Permission request codes differ per kind (102 camera, 105 camera plus microphone, 104
        // microphone) and capture runs only when requestPermissions returns true.
        if (actionType == SOURCE_VAL_PHOTO) {
            if (isMaximumMediaReached("@string/$msgBoxMaxPhotosTaken")) {
                return;
            }
            if (PermissionUtils.requestPermissions(102, new String[]{Manifest.permission.CAMERA})) {
                // With GPS required (forced, or a wait time above zero) but switched off, the GPS
                // dialog is shown instead of the camera.
                if (!Action2.isGpsEnabled(null, null) && (this.forceGpsReception || this.gpsMaximumWaitingTime > 0)) {
                    DialogHelper.showGpsModuleDialog();
                } else {
                    photoService.takePhoto();
                }

            }
        } else if (actionType == SOURCE_VAL_VIDEO) {
            if (isMaximumMediaReached("@string/$msgBoxMaxVideosTaken")) {
                return;
            }
            if (PermissionUtils.requestPermissions(105, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}))
                videoService.startCapture();
        } else if (actionType == SOURCE_VAL_AUDIO) {
            // A click while recording is in progress does nothing here; a new recording only
            // starts from the idle state.
            if (this.audioService != null && !this.audioService.isRecording()) {
                if (isMaximumMediaReached("@string/$msgBoxMaxAudiosTaken")) {
                    return;
                }
                if (PermissionUtils.requestPermissions(104, new String[]{Manifest.permission.RECORD_AUDIO})) {
                    // The recording flag is set before start so that recordAudio sees isRecording
                    // as true and registers the output file at once.
                    audioService.setRecording(true);
                    this.audioService.start();
                    recordAudio();
                }
            }
        } else if (actionType == SOURCE_VAL_GALLERY) {
            // The gallery type hides the first button in configureAction, so this branch is
            // reached only when a custom layout shows it.
            if (!isMaximumMediaReached("@string/$msgBoxMaxGalleryTaken"))
                photoService.pickFromGallery();
        } else if (actionType == SOURCE_VAL_PHOTO_OR_GALLERY) {
            if (isMaximumMediaReached("@string/$msgBoxMaxPhotosTaken")) {
                return;
            }
            if (PermissionUtils.requestPermissions(102, new String[]{Manifest.permission.CAMERA}))
                photoService.takePhoto();
        } else if (actionType == SOURCE_VAL_DOCUMENT) {
            if (isMaximumMediaReached("@string/msgBoxMaxDocumentsTaken")) {
                return;
            }
            documentService.openPicker();
        } else if (actionType == SOURCE_VAL_SIGNATURE) {
            // A signature is taken either in a layout named by gn:layoutSignature, opened through
            // a gn:act_toLayoutClick action, or in the CaptureSignature activity.
            if (!isMaximumMediaReached("@string/$msgBoxMaxSignaturesTaken")) {
                //Check if we defined signature as layout file
                if (StringUtils2.hasMapKey("gn:layoutSignature", this.getTag())) {
                    // The navigation action is built by hand, so the named layout does the capture
                    // and this widget is not registered for a result here.
                    WidgetDataNode signatureNavigationAction = new WidgetDataNode();
                    signatureNavigationAction.setName("gn:act_toLayoutClick");
                    signatureNavigationAction.setValue(StringUtils2.getMapValue("gn:layoutSignature", this.getTag()));
                    glEvHandler.runAction(signatureNavigationAction, this);

                } else {
                    ((LayoutActivity) this.context).setSignatureWidget(this);
                    // The widget is registered on the LayoutActivity first, then CaptureSignature
                    // is started with request code 6; SINGLE_TOP reuses an instance already on
                    // top.
                    Intent signIntent = new Intent(this.context, CaptureSignature.class);
                    signIntent = signIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ((Activity) this.context).startActivityForResult(signIntent, 6);
                }

            }
        }



    }

    /**
     * Second button opens the gallery for both the gallery-only and the photo-or-gallery types;
     * other types hide this button.
     */
    private void buttonTwoActions(){

        if ( actionType == SOURCE_VAL_GALLERY){
            if (!isMaximumMediaReached("@string/$msgBoxMaxGalleryTaken"))
                photoService.pickFromGallery();

        }else if ( actionType == SOURCE_VAL_PHOTO_OR_GALLERY){
            if (!isMaximumMediaReached("@string/$msgBoxMaxGalleryTaken"))
                photoService.pickFromGallery();

        }
    }

    /**
     * Verifies that a maximum number of MediaAddress objects was reached.
     */
    private boolean isMaximumMediaReached(String key) {
        // With no list yet nothing is stored, so the maximum cannot be reached.
        if (storedPaths != null) {
            // Example: maxMediaTaken "3" and three stored items gives 3 >= 3, so the message under
            // key is shown and true is returned; a maximum of 0 never blocks.
            if (storedPaths.getMediaAddress().size() >= getMaxMediaTaken() && getMaxMediaTaken() != 0) {
                DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp(key));
                return true;
            }
        }
        return false;
    }

    /**
     * Same resolution as getMinRequiredItems, but every failure falls back to 1, which allows a
     * single item.
     */
    public int getMaxMediaTaken() {
        if (NumberUtils2.isInteger(maxMediaTaken)) {
            return Integer.valueOf(maxMediaTaken);
        }

        // A non-integer string such as a variable reference is resolved on each call, so the
        // maximum follows later changes to that target.
        Object target = Action2.resolveTarget(this, maxMediaTaken);
        GnValue targetValue = null;

        if (target != null) {
            targetValue = ValueConverter.toGnValue(target);
        }

        String msg;
        if (targetValue == null) {
            msg = "maxMediaTaken target is not found. Returning 1.";
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, msg);
            return 1;
        }
        if (targetValue.getValue() == null) {
            msg = "maxMediaTaken value in target is null. Returning 1.";
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, msg);
            return 1;
        }
        if (targetValue.getDatatype() != DataType.NUMBER) {
            msg = "Invalid target provided, target must be of type NUMBER. Returning 1.";
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, msg);
            return 1;
        }
        // A NUMBER target of 4.5 is rounded to 5.
        return (int) Math.round(targetValue.getValue(DtNumber.class).getNumber());

    }

    /**
     * Resets the counter to "#0", sets the button texts from resource references and creates only
     * the service this type uses; services from a previous type are not cleared.
     */
    private void configureAction() {
        if (actionType == SOURCE_VAL_PHOTO) {
            textView.setText("#0");
            buttonStringReferenceId = "@string/$gnMediaActionTakePhoto";
            button.setText(ResourceManager.getInstance().getStringForDefaultApp(buttonStringReferenceId));
            button2.setVisibility(GONE);
            // PhotoService receives this widget as its callback, so results come back through
            // processFinish.
            photoService = new PhotoService(this.context, this, orientation);

        } else if (actionType == SOURCE_VAL_SIGNATURE) {
            ((LayoutActivity) this.context).setSignatureWidget(this);
            // The signature type creates no service; the result comes back through the
            // LayoutActivity that holds this widget.
            textView.setText("#0");
            // Default text is used only when neither the layout nor gn:buttonText has already
            // given the button a label.
            if (button.getText().length() == 0 && buttonText == null) {
                buttonStringReferenceId = "@string/$gnMediaActionTakeSignature";
                button.setText(ResourceManager.getInstance().getStringForDefaultApp(buttonStringReferenceId));
            }
            button2.setVisibility(GONE);

        } else if (actionType == SOURCE_VAL_VIDEO) {
            textView.setText("#0");
            buttonStringReferenceId = "@string/$gnMediaActionTakeVideo";
            button.setText(ResourceManager.getInstance().getStringForDefaultApp(buttonStringReferenceId));
            button2.setVisibility(GONE);
            videoService = new VideoCapture(this.context, this, this.getId(), orientation);

        } else if (actionType == SOURCE_VAL_AUDIO) {
            this.audioService = new AudioRecorderController(this.context, this, orientation);
            textView.setText("#0");
            buttonStringReferenceId = "@string/$gnMediaActionTakeAudio";
            button.setText(ResourceManager.getInstance().getStringForDefaultApp(buttonStringReferenceId));
            button2.setVisibility(GONE);

        } else if (actionType == SOURCE_VAL_GALLERY) {
            textView.setText("#0");
            // Gallery-only uses the second button, so buttonStringReferenceId stays null and
            // onLanguageChange leaves the first button alone.
            button.setVisibility(GONE);
            button2StringReferenceId = "@string/$gnMediaActionPickPhoto";
            button2.setText(ResourceManager.getInstance().getStringForDefaultApp(button2StringReferenceId));
            photoService = new PhotoService(this.context, this, orientation);

        } else if (actionType == SOURCE_VAL_PHOTO_OR_GALLERY) {
            textView.setText("#0");
            buttonStringReferenceId = "@string/$gnMediaActionTakePhoto";
            button.setText(ResourceManager.getInstance().getStringForDefaultApp(buttonStringReferenceId));
            button2StringReferenceId = "@string/$gnMediaActionPickPhoto";
            button2.setText(ResourceManager.getInstance().getStringForDefaultApp(button2StringReferenceId));
            photoService = new PhotoService(this.context, this, orientation);

        } else if (actionType == SOURCE_VAL_DOCUMENT) {
            textView.setText("#0");
            buttonStringReferenceId = "@string/$gnMediaActionPickDocument";
            button.setText(ResourceManager.getInstance().getStringForDefaultApp(buttonStringReferenceId));
            button2.setVisibility(GONE);
            documentService = new DocumentPicker(this.context, this, orientation);
        }
        // A photoService exists only for the photo, gallery and photo-or-gallery types, so
        // maxFileSize reaches the quality setting only for those.
        if (photoService != null) {
            // Read from the tag instead of the field, so a value set only through setMaxFileSize
            // is not applied as quality here.
            String maxSize = StringUtils2.getMapValue("gn:maxFileSize", this.getTag());
            if (maxSize != null && NumberUtils2.isInteger(maxSize)) {
                this.maxFileSize = Integer.valueOf(maxSize);
                photoService.setQuality(this.maxFileSize);
            }
        }

    }


    //region view initialization

    private void createView() {
        // The map must exist before sets_actionType or checkCustomLayout run, so it is built in
        // the constructor.
        layoutConfigurationMap = layoutConfiguration();
    }

    //endregion

    private View checkCustomLayout() {

        //The action type determines the default layout file
        Integer actionType = (Integer) layoutConfigurationMap.get(StringUtils2.getMapValue("gn:s_actionType", this.getTag()));
        //GET Layout file
        StorageFile layoutFiles = AppFiles.INSTANCE.getLayoutFolder();

        // An explicit gn:controlLayout wins; otherwise the file name follows the tag's
        // gn:s_actionType, and an unknown type leaves it null so no custom layout is used.
        String layoutFileTarget = null;
        if (StringUtils2.getMapValue("gn:controlLayout", this.getTag()) != null){
            layoutFileTarget = StringUtils2.getMapValue("gn:controlLayout", this.getTag());
        }else if (actionType == SOURCE_VAL_PHOTO) {
            layoutFileTarget = "widget_en_mediaaction_photo.xml";
        } else if (actionType == SOURCE_VAL_VIDEO) {
            layoutFileTarget = "widget_en_mediaaction_video.xml";
        } else if (actionType == SOURCE_VAL_AUDIO) {
            layoutFileTarget = "widget_en_mediaaction_audio.xml";
        } else if (actionType == SOURCE_VAL_GALLERY) {
            layoutFileTarget = "widget_en_mediaaction_gallery.xml";
        } else if (actionType == SOURCE_VAL_PHOTO_OR_GALLERY) {
            layoutFileTarget = "widget_en_mediaaction_photo_or_gallery.xml";
        } else if (actionType == SOURCE_VAL_DOCUMENT) {
            layoutFileTarget = "widget_en_mediaaction_document.xml";
        } else if (actionType == SOURCE_VAL_SIGNATURE) {
            layoutFileTarget = "widget_en_mediaaction_signature.xml";
        }
        // The file must exist in the current app's layout folder or in the "$defaultApp" one; any
        // failure returns null and the built-in layout is used.
        if( layoutFileTarget != null && layoutFiles.exists()){
            if (layoutFiles.child(layoutFileTarget).exists() || AppFiles.INSTANCE.getLayoutFolder(new ObrolioApp("$defaultApp")).child(layoutFileTarget).exists()){
                ResourceManager.getInstance();
                // Style resources in the layout content are applied before it is inflated.
                String controlLayoutContent = ResourceManager.getInstance().loadControlLayout(layoutFileTarget);
                if (controlLayoutContent != null){
                    ViewUtils2.applyStyleResources(controlLayoutContent);
                    // XmlLayoutInflater gives views generated ids and keeps a name-to-id table in
                    // getLocalIds, which is used below to find the bound views.
                    XmlLayoutInflater inflater = new XmlLayoutInflater(this.getLayoutActivity());
                    View view = inflater.inflateHierarchy(layoutFileTarget, controlLayoutContent);
                    //Child views are matched to the counter and buttons by the android:id kept in their tags
                    if (view != null){
                            // Each descendant with an android:id tag is looked up by name; only
                            // the three names for the counter and the two buttons are bound.
                            Hashtable<String,Integer> local_ids = inflater.getLocalIds();
                            ArrayList<View> allViews = new ArrayList<>();
                            // collectAllViews fills the list with every descendant of the inflated
                            // root.
                            allViews = (ArrayList<View>) (ArrayList) ViewUtils2.collectAllViews((ViewGroup) view, allViews);
                            for (View fetchedView: allViews){
                                if (fetchedView.getTag() != null && StringUtils2.hasMapKey("android:id",fetchedView.getTag())){
                                    //Id string: @+id/...
                                    String viewObjectId = StringUtils2.getMapValue("android:id",fetchedView.getTag()).replace("@+id/","");
                                    // Names not known to this inflater are skipped, so a tag id
                                    // without a generated id binds nothing.
                                    if (local_ids.containsKey(viewObjectId)){
                                        View objectToAttach = view.findViewById(local_ids.get(viewObjectId));
                                        if (objectToAttach != null ){
                                            if (viewObjectId.equals(BUTTON_ONE)){
                                                this.button = (Button) objectToAttach;
                                            }else if (viewObjectId.equals(BUTTON_TWO)){
                                                this.button2 = (Button) objectToAttach;
                                            }else if (viewObjectId.equals(TEXT_COUNTER)){
                                                this.textView = (TextView) objectToAttach;
                                            }

                                        }
                                    }
                                }
                            }


                        // The root is returned even when some of the three views were not found;
                        // later calls on a missing button would then fail.
                        return view;
                    }
                }
            }
        }

        // Null tells onSetTagComplete to inflate R.layout.widget_en_mediaaction.
        return null;

    }


    /**
     * Only hides the counter; passing false leaves the visibility unchanged.
     */
    public void sethideCounter(boolean targetAction) {
        //If variable is present
        if (targetAction) {
            //Hide
            textView.setVisibility(GONE);

        }

    }

    /**
     * Only ever sets the flag to true, so a later false value does not clear it.
     */
    public void sethidePhotoText(boolean targetAction) {
        //If variable is present
        if (targetAction) {
            //Hide
            this.hidePhotoText = targetAction;
        }
    }

    /**
     * Type names used in tags and their action values; "photogallery" maps to 4 and "signature" to
     * 6.
     */
    @Override
    public Map layoutConfiguration() {
        Map<String, Integer> mediaActions = new HashMap();
        mediaActions.put(SOURCE_TYPE_PHOTO, SOURCE_VAL_PHOTO);
        mediaActions.put(SOURCE_TYPE_VIDEO, SOURCE_VAL_VIDEO);
        mediaActions.put(SOURCE_TYPE_AUDIO, SOURCE_VAL_AUDIO);
        mediaActions.put(SOURCE_TYPE_GALLERY, SOURCE_VAL_GALLERY);
        mediaActions.put(SOURCE_TYPE_PHOTO_OR_GALLERY, SOURCE_VAL_PHOTO_OR_GALLERY);
        mediaActions.put(SOURCE_TYPE_DOCUMENT, SOURCE_VAL_DOCUMENT);
        mediaActions.put("signature", SOURCE_VAL_SIGNATURE);

        return mediaActions;
    }

    /**
     * Applied to the button at once, so the button must already be bound.
     */
    public void setbackgroundPhoto(Drawable targetAction) {
        //If non null
        if (targetAction != null) {
            //Set
            backgroundPhoto = targetAction;
            // Used alone until setupWidget wraps it together with the pressed background.
            this.button.setBackground(backgroundPhoto);
        }
    }

    /**
     * Only stored; it takes effect in setupWidget, and only if a normal background is also set.
     */
    public void setbackgroundPhotoPressed(Drawable targetAction) {
        //If non null
        if (targetAction != null) {
            //Set
            backgroundPhotoPressed = targetAction;
        }
    }

    /**
     * Results from the capture services arrive as a Bundle with one of the keys below; an empty
     * Bundle, as sent by recordingStopped and setData, adds nothing and only triggers the
     * follow-up action.
     */
    @Override
    public void processFinish(Bundle bundle) {
        // A null bundle skips both the add and the follow-up action.
        if(bundle != null){
            // Keys are checked in order, so only the first key present is used even if several are
            // set.
            if (bundle.getString("STRING_DATA") != null ) {
                addTakenMedia(new MediaAddress(bundle.getString("STRING_DATA")));
            } else if (bundle.getString("VIDEO_URI") != null) {
                // The retriever reads the video's metadata to find its length.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(this.context, Uri.parse(bundle.getString("VIDEO_URI")));

                // Duration comes back as milliseconds in a string; parseLong throws if the
                // metadata is missing.
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long timeInMillisec = Long.parseLong(duration);
                MediaAddress videoRecorded = new MediaAddress(bundle.getString("VIDEO_URI"));
                videoRecorded.setMediaType(MediaType.VIDEO);
                // Integer division truncates, so 4700 ms becomes 4 seconds.
                videoRecorded.setDuration(timeInMillisec / 1000);
                videoRecorded.setTimeOfCreation(new Date().getTime());

                addTakenMedia(videoRecorded);
            } else if (bundle.getString("DOCUMENT_DATA") != null) {
                addTakenMedia(new MediaAddress(bundle.getString("DOCUMENT_DATA")));
            } else if (bundle.getString("SIGNATURE_DATA") != null) {
                addTakenMedia(new MediaAddress(bundle.getString("SIGNATURE_DATA")));
            }
            // The action is posted to the main looper with a 500 ms delay rather than run at once.
            if (StringUtils2.hasMapKey(GnMediaAction.ACTION_SET_AFTER_MEDIA_TAKEN, this.getTag())) {
                WidgetDataNode action = new WidgetDataNode(GnMediaAction.ACTION_SET_AFTER_MEDIA_TAKEN,
                        StringUtils2.getMapValue(GnMediaAction.ACTION_SET_AFTER_MEDIA_TAKEN, this.getTag()));
                // The Handler uses the main looper, so the action runs on the UI thread whatever
                // thread called processFinish.
                Handler delay = new Handler(Looper.getMainLooper());
                delay.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        glEvHandler.runAction(action, GnMediaAction.this);
                    }
                }, 500);
            }
        }
    }

    /**
     * Creates the list on first use, adds the item and refreshes the counter.
     */
    private void addTakenMedia(MediaAddress media) {

        // Lazy creation keeps storedPaths null until the first item arrives.
        if (storedPaths == null)
            storedPaths = new DtMedia();
        // In single mode the list is cleared first, so after any number of captures the counter
        // shows "#1".
        if (mode) {
            //Single mode will only keep a single item
            storedPaths.getMediaAddress().clear();
            storedPaths.getMediaAddress().add(media);
        } else {
            storedPaths.getMediaAddress().add(media);
        }

        Logger2.logGroup(Logger2.LogGroup.OTHER, TAG, "MODE : " + mode + " , PATHS : " + storedPaths.toString());
        // The counter always shows the list size with a leading "#", for example "#3".
        this.textView.setText("#" + storedPaths.getMediaAddress().size());
    }

    /**
     * Refreshes the counter after other code changes the list in place; nothing happens when no
     * list exists.
     */
    public void updateCountOfStoredPaths() {
        if (storedPaths != null && storedPaths.getMediaAddress() != null)
            this.textView.setText("#" + storedPaths.getMediaAddress().size());
    }

    /**
     * Registers the recording file as soon as recording starts and switches the button to its stop
     * text.
     */
    private void recordAudio() {
        // buttonOneActions sets the recording flag before calling this, so the check is true on
        // that path.
        if(this.audioService.isRecording() ) {
            // The output file is registered only if it already exists; otherwise no entry is added
            // and singleAudioRecoringHolder keeps its old value.
            StorageFile recording = new StorageFile(audioService.getOutputPath());
            if (recording.exists()) {
                // The same MediaAddress object is kept so recordingStopped can fill in its
                // duration and time once the service stops.
                singleAudioRecoringHolder = new MediaAddress(recording.getAbsolutePath());
                singleAudioRecoringHolder.setMediaType(MediaType.AUDIO);
                addTakenMedia(singleAudioRecoringHolder);
            }
            // The button text flips to the stop text unless texts are hidden.
            if (!this.hidePhotoText) {
                buttonStringReferenceId = "@string/$gnMediaActionStopAudio";
                button.setText(ResourceManager.getInstance().getStringForDefaultApp(buttonStringReferenceId));
            }
        }
    }

    /**
     * Called by AudioRecorderController when recording ends; restores the start text and completes
     * the entry added in recordAudio.
     */
    @Override
    public void recordingStopped() {

        if (!this.hidePhotoText) {
            buttonStringReferenceId = "@string/$gnMediaActionTakeAudio";
            button.setText(ResourceManager.getInstance().getStringForDefaultApp(buttonStringReferenceId));

        }
        // Duration and creation time come from the service and are written into the entry already
        // in storedPaths.
        singleAudioRecoringHolder.setDuration(audioService.getDurationSeconds());
        singleAudioRecoringHolder.setTimeOfCreation(audioService.getStopTimeMillis());
        // The empty Bundle adds no second entry; it only schedules the after-media-taken action.
        processFinish(new Bundle());


    }

    /**
     * Never returns null: with no list or an empty one a new empty DtMedia is returned, which is
     * not stored.
     */
    public DtMedia getStoredPaths() {
        if (storedPaths != null && storedPaths.getMediaAddress().size() > 0)
            return storedPaths;
        else
            return new DtMedia();
    }

    /**
     * Replaces the whole list with the caller's object and updates the counter; targetValue must
     * not be null, since its size is read.
     */
    public void setStoredPaths(DtMedia targetValue) {
        if (storedPaths == null)
            this.storedPaths = new DtMedia();
        this.storedPaths = targetValue;
        //Update GUI
        this.textView.setText("#" + storedPaths.getMediaAddress().size());
    }

    /**
     * Used by getData to choose the stored datatype.
     */
    public int getActionType() {
        return actionType;
    }


    /**
     * Runs after configuration: parses validation rules from the tag text, blanks the button if
     * texts are hidden and builds the pressed-state background.
     */
    @Override
    public void setupWidget() {
        // The whole tag is converted to a string, so a null tag would throw here.
        setValidationDefinitions((ArrayList) ViewValidator.parseDefinitions(getTag().toString()));
        // Clearing the reference id as well keeps onLanguageChange from writing the text back.
        if (this.hidePhotoText) {

            buttonStringReferenceId = null;
            button.setText("");
        }

        // Both backgrounds are needed; with only the normal one the button keeps the background
        // set in setbackgroundPhoto.
        if( backgroundPhoto != null && backgroundPhotoPressed != null ){
            // An existing StateListDrawable on the button is left in place.
            if( !( button.getBackground() instanceof StateListDrawable) ) {
                StateListDrawable states = new StateListDrawable();
                // The pressed state is added first because WILD_CARD matches every state and would
                // hide any later entry.
                states.addState(new int[]{android.R.attr.state_pressed}, backgroundPhotoPressed);
                states.addState(StateSet.WILD_CARD, backgroundPhoto);
                button.setBackground(states);
                // The fields are cleared so a later setupWidget call does not rebuild the
                // drawable.
                backgroundPhoto = null;
                backgroundPhotoPressed = null;
            }
        }
    }

    /**
     * Throws ClassCastException if the context is not a LayoutActivity.
     */
    private LayoutActivity getLayoutActivity() {
        return (LayoutActivity) this.context;
    }

    /**
     * Returns null for types that do not create a PhotoService.
     */
    public PhotoService getPhotoService() {
        return photoService;
    }

    /**
     * Every action run by this widget goes through this resolver, so it must be set before any
     * click or processFinish call.
     */
    @Override
    public void setGlobalEventHandlerReference(ActionResolver reference) {
        this.glEvHandler = reference;
    }

    /**
     * Inflates the child views once the tag is known, because the custom layout choice and type
     * come from the tag.
     */
    @Override
    public void onSetTagComplete(Object arguments) {
        // Tries a custom layout first; null means no usable file.
        View customLayout = checkCustomLayout();
        // The built-in layout is inflated into this view and bound by its R.id values.
        if (customLayout == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_en_mediaaction, this, true);
            textView = (TextView) findViewById(R.id.enMediaActionTextView);
            button = (Button) findViewById(R.id.enMediaActionButton);
            button2 = (Button) findViewById(R.id.enMediaActionButton2);
        }else{
            this.addView(customLayout);
        }
        // The listener is told which layout is in use, since custom layouts are told apart by
        // tagged id names and the built-in one by R.id.
        button.setOnClickListener(new DefaultOnClickListener(customLayout != null));
        button2.setOnClickListener(new DefaultOnClickListener(customLayout != null));

    }

    /**
     * Runs after all tag methods, when configureAction has created any photo service, and pushes
     * GPS and timestamp settings into it.
     */
    @Override
    public void onAllMethodsInvoked(View contextView ){
        // Only a true value enables the stamp; false leaves the photo service as it was.
        String gpsShow = StringUtils2.getMapValue("gn:photoGPSandTimestampShow", this.getTag());
        if (gpsShow != null && Boolean.parseBoolean(gpsShow)){
            isPhotoGPSAndTimestampEmbedded = true;
            if (this.photoService != null)this.photoService.setEnabled(true);
        }
        // The font size is applied only when the service is enabled, so it has no effect without
        // gn:photoGPSandTimestampShow set to true.
        String gpsTimeFontSize = StringUtils2.getMapValue("gn:photoGPSandTimestampFontSize", this.getTag());
        // parseFloat throws NumberFormatException on a non-numeric size.
        if ( gpsTimeFontSize != null && this.photoService != null && this.photoService.getEnabled()){
            photoGPSAndTimestampFontSize = Float.parseFloat(gpsTimeFontSize);
            this.photoService.setRadius(photoGPSAndTimestampFontSize);
        }

        // The GPS requirement is pushed to the service only when a photo service exists; the field
        // is also set for buttonOneActions.
        String forceGPS = StringUtils2.getMapValue("gn:forceGpsReception", this.getTag());
        if ( forceGPS != null && this.photoService != null){
            this.forceGpsReception = Boolean.parseBoolean(forceGPS);
            this.photoService.setUseGps(this.forceGpsReception);
        }



        // Non-numeric text makes parseLong throw; the value in milliseconds becomes the service's
        // GPS wait.
        String gpsMaxWaitTime = StringUtils2.getMapValue("gn:gpsMaximumWaitingTime", this.getTag());
        if ( gpsMaxWaitTime != null && this.photoService != null){
            gpsMaximumWaitingTime = Long.parseLong(gpsMaxWaitTime);
            this.photoService.setDelayMs(gpsMaximumWaitingTime);
        }



    }

    /**
     * Applies one tag attribute; true means it was handled, false lets the caller treat it as
     * unknown.
     */
    @Override
    public boolean invokeObrolioMethod(String methodType, View contextView, String invokee, String data, XmlLayoutInflater inflater) {
        // Several keys only set a field here and are pushed into the services later in
        // onAllMethodsInvoked.
        switch (invokee){
            case "gn:s_actionType":
                // Wrapped in a SpannableStringBuilder because sets_actionType takes one and reads
                // it back with toString.
                sets_actionType(new SpannableStringBuilder( data ));
                return true;
            case "gn:maxFileSize":
                setMaxFileSize(Integer.parseInt(data));
                return true;
            // This case has no return and falls through to the next case, which returns true.
            case "gn:singleValueMode":
                setsingleValueMode(Boolean.parseBoolean(data));
            // This key and gn:controlLayout and gn:act_setAfterGalleryPhotoDeleted are only
            // accepted here; their values are read from the tag where they are used.
            case "gn:layoutSignature":
                return true;
            case "gn:fileNameColumn":
                setFileNameColumn(data);
                return true;
            case "gn:hidePhotoText":
                sethidePhotoText( Boolean.parseBoolean(data));
                return true;
            case "gn:hideCounter":
                sethideCounter(Boolean.parseBoolean(data));
                return true;
            // Only the field is set here; the service gets the value in onAllMethodsInvoked.
            case "gn:forceGpsReception":
                this.forceGpsReception = Boolean.parseBoolean(data);
                return true;
            case "gn:photoGPSandTimestampShow":
                isPhotoGPSAndTimestampEmbedded = Boolean.parseBoolean(data);
                return true;
            // Stored raw, so a target expression is resolved on each getMaxMediaTaken call.
            case "gn:maxMediaTaken":
                this.maxMediaTaken = data;
                return true;
            case "gn:gpsMaximumWaitingTime":
                gpsMaximumWaitingTime = Long.parseLong(data);
                return true;
            // Accepted without work; onGalleryPhotoDeleted reads the value from the tag.
            case "gn:act_setAfterGalleryPhotoDeleted":
                return true;
            case "gn:controlLayout":
                return true;
            case "gn:minRequiredItems":
                minRequiredItems = data;
                return true;
            // The reference id is kept for onLanguageChange, and buttonText becoming non-null
            // stops the signature type from overwriting this text.
            case "gn:buttonText":
                buttonStringReferenceId = data;
                this.buttonText = ResourceManager.getInstance().getStringForDefaultApp(buttonStringReferenceId);
                button.setText(this.buttonText);
                return true;
            case "gn:photoGPSandTimestampFontSize":
                photoGPSAndTimestampFontSize = Float.parseFloat(data);
                return true;
        }

        return false;
    }

    /**
     * Shared by both buttons; sends each click to buttonOneActions or buttonTwoActions.
     */
    class DefaultOnClickListener implements OnClickListener {

        /**
         * True when the views come from a custom layout, whose buttons carry generated ids instead
         * of the R.id constants.
         */
        private boolean isCustomLayout = false;

        public DefaultOnClickListener(boolean isCustomLayout){
            this.isCustomLayout = isCustomLayout;
        }

        @Override
        public void onClick(View v) {
            //Protects against accidental rapid clicking of photo button
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            // lastClickTime belongs to the widget, so a click on either button blocks both for one
            // second.
            lastClickTime = SystemClock.elapsedRealtime();
            // Custom layout buttons are recognised by the id name kept in their tag.
            if (isCustomLayout){

                // A click on any other view is ignored.
                if ( ViewUtils2.hasViewId(BUTTON_ONE, v) ){
                    buttonOneActions();

                }else if (ViewUtils2.hasViewId(BUTTON_TWO, v)){
                    buttonTwoActions();
                }

            }else{
                // Built-in layout buttons are recognised by their resource ids.
                switch (v.getId()) {
                    case R.id.enMediaActionButton:
                        buttonOneActions();
                        break;

                    case R.id.enMediaActionButton2:
                        buttonTwoActions();
                        break;

                    default:
                        break;
                }//switch

            }//if

        }
    }

    /**
     * Filled by setupWidget from the tag.
     */
    @Override
    public void setValidationDefinitions(ArrayList<ValidationDefinition> definitions) {
        this.validationDefinitions = definitions;
    }

    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        return this.validationDefinitions;
    }

    /**
     * Enables the counter and both buttons together, including a hidden one.
     */
    @Override
    public void enableWidget() {

        ViewUtils.Companion.enableWidget(textView);
        ViewUtils.Companion.enableWidget(button);
        ViewUtils.Companion.enableWidget(button2);
    }

    /**
     * Disables the same three views; the views must already be bound.
     */
    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(textView);
        ViewUtils.Companion.disableWidget(button);
        ViewUtils.Companion.disableWidget(button2);
    }

    /**
     * Replaces the stored list from a GnValue and always returns true.
     */
    @Override
    public boolean setData(GnValue targetValue) {
        if (targetValue == null) {
            Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", this.getTag()) + ", type: NULL): NULL");
        } else {
            Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", this.getTag()) + ", type: "
                    + targetValue.getDatatype() + "): " + targetValue.valueToString());
        }

        // A String value becomes a one-item list; a DtMedia value is copied item by item into a
        // new DtMedia; null or any other type leaves the list empty.
        String fallbackValue = null;
        DtMedia newMedia = new DtMedia();
        // The copy means later changes to the caller's DtMedia list do not change this widget's
        // list.
        if (targetValue != null) {
            if (targetValue.getValue() instanceof String) {
                fallbackValue = (String) targetValue.getValue();
            } else if (targetValue.getValue() instanceof DtMedia) {
                for(MediaAddress media: ((DtMedia)targetValue.getValue()).getMediaAddress() ){
                    newMedia.getMediaAddress().add(media);
                }
            }
        }
        // Example: a value of "path/img.jpg" gives storedPaths with one entry and a counter of
        // "#1".
        if (fallbackValue != null) {
            DtMedia dt = new DtMedia();
            dt.getMediaAddress().add(new MediaAddress(fallbackValue));
            setStoredPaths(dt);
            // The empty Bundle adds nothing; it only schedules the after-media-taken action when
            // one is configured.
            processFinish(new Bundle());
            return true;
        } else if (fallbackValue == null) {
            setStoredPaths(newMedia);
            processFinish(new Bundle());
            return true;
        } else {
            return false;
        }


    }

    /**
     * Builds a GnValue whose datatype follows the action type; an empty list gives a value with
     * only the datatype set.
     */
    @Override
    public GnValue getData() {
        GnValue gnValue = new GnValue();

        // Photo, gallery and photo-or-gallery all map to PICTURES, so the stored type does not say
        // which source was used.
        if (this.getActionType() == SOURCE_VAL_VIDEO) {
            gnValue.setDatatype(DataType.VIDEO);
        }else if (this.getActionType() == SOURCE_VAL_AUDIO) {
            gnValue.setDatatype(DataType.AUDIO);
        }else if (this.getActionType() == SOURCE_VAL_DOCUMENT) {
            gnValue.setDatatype(DataType.DOCUMENTS);
        }else if (this.getActionType() == SOURCE_VAL_PHOTO || this.getActionType() == SOURCE_VAL_GALLERY || this.getActionType() == SOURCE_VAL_PHOTO_OR_GALLERY) {
            gnValue.setDatatype(DataType.PICTURES);
        }else if (this.getActionType() == SOURCE_VAL_SIGNATURE) {
            gnValue.setDatatype(DataType.SIGNATURES);
        }

        // getStoredPaths never returns null, so an empty or missing list both take this branch.
        if (getStoredPaths().getMediaAddress().size() == 0) {
            Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", this.getTag()) + ", type: " + gnValue.getDatatype() + "): " + gnValue.getValue());
            return gnValue;
        } else {
            // gn:maxFileSize is copied into the value's XML settings only when it is numeric.
            String maxFileSize = StringUtils2.getMapValue("gn:maxFileSize", this.getTag());
            if (maxFileSize != null && NumberUtils2.isNumeric(maxFileSize))
                gnValue.addXmlSetting("gn:maxFileSize", maxFileSize);
            String fileNameColumn = StringUtils2.getMapValue("gn:fileNameColumn", this.getTag());
            if (fileNameColumn != null) {
                gnValue.addXmlSetting("gn:fileNameColumn", fileNameColumn);

            }
            // The stored DtMedia itself is set as the value, not a copy.
            gnValue.setValue(getStoredPaths());
            Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", this.getTag()) + ", type: " + gnValue.getDatatype() + "): " + gnValue.getValue());
            return gnValue;
        }//if
    }

    /**
     * Runs the tag's after-gallery-photo-deleted action when present; nothing happens otherwise.
     */
    public void onGalleryPhotoDeleted() {
        if (StringUtils2.hasMapKey(ACTION_SET_AFTER_GALLERYPHOTO_DELETED, this.getTag())) {
            WidgetDataNode action = new WidgetDataNode(ACTION_SET_AFTER_GALLERYPHOTO_DELETED,
                    StringUtils2.getMapValue(ACTION_SET_AFTER_GALLERYPHOTO_DELETED, this.getTag()));
            glEvHandler.runAction(action, this);
        }//if
    }


    /**
     * No work for this lifecycle step.
     */
    @Override
    public void backLoad() {

    }

    /**
     * Always returns false.
     */
    @Override
    public boolean addData(GnValue targetValue) {
        return false;
    }

    /**
     * Re-resolves the button texts from their stored references so they follow the new language; a
     * null reference, such as after hidePhotoText, leaves the text as it is.
     */
    @Override
    public void onLanguageChange() {
        // The button null check covers a language change before onSetTagComplete has bound the
        // views.
        if( this.button != null && this.buttonStringReferenceId != null ){
            this.button.setText(ResourceManager.getInstance().getStringForDefaultApp(this.buttonStringReferenceId));
        }
        if( this.button2 != null && this.button2StringReferenceId != null ){
            this.button2.setText(ResourceManager.getInstance().getStringForDefaultApp(this.button2StringReferenceId));
        }
    }

    /**
     * No work for this lifecycle step.
     */
    @Override
    public void removeWidget() {

    }

    /**
     * The whole widget is the view that validation marks.
     */
    @Override
    public View getValidatedView() {
        return this;
    }

    /**
     * Returns null; no storage settings are given here.
     */
    @Override
    public Map storageConfiguration() {
        return null;
    }

}
