package com.obrolio.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovik.ag.storage.api.builder.ColumnCatalog;
import com.talrovik.ag.storage.api.definition.DataTypeDefinition;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.obrolio.R;
import com.obrolio.actions.Action2;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.android.blelocationservice.DeviceEntry;
import com.obrolio.android.blelocationservice.DeviceList;
import com.obrolio.android.blelocationservice.BleLocationService;
import com.obrolio.android.btlocationservice.BtLocationService;
import com.obrolio.android.cellidlocationservice.CellEntry;
import com.obrolio.android.cellidlocationservice.CellInfoList;
import com.obrolio.android.cellidlocationservice.OcidLocationService;
import com.obrolio.android.nfcservice.NfcForegroundService;
import com.obrolio.android.nfcservice.NfcTagInfo;
import com.obrolio.android.nfcservice.feedback.FeedbackType;
import com.obrolio.android.service.base.ServiceResult;
import com.obrolio.android.service.base.ServiceResultListener;
import com.obrolio.android.service.base.ServiceResumeListener;
import com.obrolio.android.wifilocationservice.AccessPoint;
import com.obrolio.android.wifilocationservice.ScanResultList;
import com.obrolio.android.wifilocationservice.WiFiLocationService;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.InstanceUtils;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage2.AppFiles;
import com.obrolio.files.StorageFile;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.ToastManager;
import com.obrolio.resources.ResourceManager;
import com.obrolio.services.LocationService;
import com.obrolio.services.NfcService;
import com.obrolio.services.NumberVariableUpdater;
import com.obrolio.services.QrCodeService;
import com.obrolio.services.SerialNumberManager;
import com.obrolio.services.async.BundleCallback;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.AppLauncher;
import com.obrolio.utils.DeviceUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.NumberUtils2;
import com.obrolio.utils.PermissionUtils;
import com.obrolio.utils.RowValueUtils;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.utils.XmlUtils;
import com.obrolio.validation.ViewValidator;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the lifecycle, data, language, UI and validation hooks of the layout system;
 * getValidatedView hands the whole widget, not only the inner field, to validation.
 */
public class GnEditText extends LinearLayout  implements
        LayoutActivity.LifecycleListener,
        BundleCallback,
        GnLanguageChange,
        GnWidgetDataChanges,
        GnWidgetLifeCycle,
        GnWidgetUIChanges,
        GnWidgetValidation {

    private static String TAG = GnEditText.class.getName();

    /**
     * Names accepted by setImeOptions; setupImeOptionsMap maps each one to the matching EditorInfo
     * action constant.
     */
    private static final String IME_GO = "actionGo";
    private static final String IME_SEND = "actionSend";
    private static final String IME_NEXT = "actionNext";
    private static final String IME_DONE = "actionDone";

    /**
     * Values of gn:s_sourceType; layoutConfiguration maps each to one of the SOURCE_VAL_ codes
     * below. NUMBER is not a source but the gn:dataType value that getData compares, upper-cased,
     * to choose DataType.NUMBER when no valid data type was resolved.
     */
    public static String INPUT = "input";
    public static String NFC = "nfc";
    /**
     * gn:s_nfcContentType value that makes an accepted NFC scan write the tag's content instead of
     * its id.
     */
    private static String NFC_CONTENT_EMBEDDED = "embedded";
    public static String QR = "qr";
    public static String GPS = "gps";
    private static String SERIAL = "serial";
    public static String BT = "bt";
    public static String BLE = "ble";
    public static String WIFI = "wifi";
    public static String TIMESTAMP = "time";
    public static String AG_VERSION = "agversion";
    public static String AG_USER = "aguser";
    public static String GSM = "gsm";
    public static String NUMBER = "NUMBER";


    /**
     * Codes stored in sourceType and branched on by configureSource, reloadAutoFilledServices and
     * onLanguageChange. They are boxed Integers, but comparing them with == against the int field
     * unboxes them, so the comparison is by value.
     */
    private static Integer SOURCE_VAL_INPUT = 0;
    public static Integer SOURCE_VAL_NFC = 1;
    private static Integer SOURCE_VAL_QR = 2;
    public static Integer SOURCE_VAL_GPS = 3;
    private static Integer SOURCE_VAL_SERIAL = 4;
    public static Integer SOURCE_VAL_TIMESTAMP = 5;
    public static Integer SOURCE_VAL_AGVERSION = 6;
    public static Integer SOURCE_VAL_AGUSER = 7;
    public static Integer SOURCE_VAL_WIFI = 8;
    public static Integer SOURCE_VAL_BT = 9;
    public static Integer SOURCE_VAL_GSM = 10;
    public static Integer SOURCE_VAL_BLE = 11;

    /**
     * Tag key naming a control layout file; when it is present, onSetTagComplete builds the widget
     * from that file instead of the bundled layout. EDITTEXT and EDITTEXT_BUTTON are the ids the
     * inner field and the button must carry in such a file to be found by checkCustomLayout.
     */
    public static final String CUSTOM_XML_LAYOUT = "gn:s_customLayoutXml";
    public static final String EDITTEXT = "enEditText";
    public static final String EDITTEXT_BUTTON = "enEditTextButton";
    /**
     * Length cap installed as an InputFilter on every inner EditText, which limits typing and
     * setText alike; setData separately cuts values to customMaxLength, which starts at this same
     * value.
     */
    final static int MAX_LENGTH = 100000;

    EditText editText;
    /**
     * Invisible 1x1 EditText added by setupWidget when gn:actionSetOnFocusLost is on; clearFocus
     * moves focus onto it so the inner field really loses focus and the focus-lost action can
     * fire.
     */
    EditText editTextForLooseFocus;
    Button button;
    int buttonHeight;
    private Context context;
    private String customXmlLayout;
    public String dbRowId;
    public DtPhoneNumbers dbPhoneNumbers;
    public DtEmail dbEmails;
    public DtPointer dbPointer;
    String nfcContentType;
    public int customMaxLength = MAX_LENGTH;
    int orientation;
    /**
     * -1 until sets_sourceType stores a SOURCE_VAL_ code, so a widget without gn:s_sourceType
     * matches none of the source branches.
     */
    int sourceType = -1;
    /**
     * Id given to the inner EditText and the key under which the NFC service is registered with
     * the activity. It is random for the bundled layout and copied from the custom layout's field
     * otherwise.
     */
    int classID;
    boolean focusable = true;
    int nfcIntSequence;
    /**
     * -10 marks that no text style was set, so setTypeFace uses the one-argument form and keeps
     * the typeface's own style.
     */
    int textStyle = -10;
    boolean isVisible = true;
    boolean isDisplayedOnScreen = false;
    boolean isRequired = false;
    boolean showAddress = false;
    boolean isNoServiceOnUpdate = false;
    String nfcAlertType = null;
    /**
     * Passed to the NFC service as its read interval in seconds by setupWidget.
     */
    int nfcReadingsTime = 5;
    boolean isReadingIntervalForSameNfcContent = true;
    boolean isNfcReadingAdditionalInfo = false;
    String nfcSoundPathAssets = null;
    /**
     * Local id table of a custom control layout, used by DefaultOnClickListener to recognise that
     * layout's button; it stays null for the bundled layout.
     */
    Hashtable<String, Integer> allIds;

    Map layoutConfigurationMap;
    ActionResolver globalEvent;
    boolean nfcActionLostFocus = false;
    boolean actionSetOnFocusLost = false;
    boolean isCleanAction = false;
    boolean isMasked = false;
    /**
     * Visibility of the button and the field as recorded by savelastVisibilitySettings and
     * replayed by setLastVisibilitySettings when the widget is shown again.
     */
    boolean visibilityButton = false;
    boolean visibilityEditText = false;
    String decimalFormat = "#.###############";
    /**
     * Extra padding from the gn:padding* attributes, indexed left, top, right, bottom in the order
     * setPadding takes them. Entries stay null until set, and setupEditTextPadding adds them once
     * to the field's padding.
     */
    private Integer editTextPadding[];
    boolean isPaddingSet = false;
    private boolean isDisableFocusTrigger = false;
    /**
     * -1 means no fixed value; any other value makes reloadAutoFilledServices write it instead of
     * the current time.
     */
    long timestampValue = -1;
    private boolean isQrTorchEnabled = false;
    private boolean isGetPointerValue = false;
    private boolean isButtonTextVisible = true;
    public boolean isAutoCapitalize = false;
    private int numberOfDecimalDigits = -1;
    /**
     * Handed to LocationService when configureSource creates it, so gn:disableMinDistanceCheck
     * only has an effect if processed before gn:s_sourceType.
     */
    private boolean disableMinDistanceCheck = true;
    View inflatedHierarchy = null;

    private boolean isAutoloadTimestamp = true;
    private boolean isAutoLoadLocation = true;

    /**
     * Milliseconds of pause in typing after which gn:act_setOnTypingEnd runs; null means
     * checkTypingTimeAction installs no text watcher at all.
     */
    private Long typingTimeInterval = null;
    private String onTypingEndAction = null;
    private boolean triggerOnTypingEndEmptyItem = true;

    private boolean gpsPrecision = true;
    private boolean isContinuousLocationService = false;
    private boolean isInteger = false;

    private String onTypingStartAction = null;
    /**
     * Set when the typing-start action runs and cleared when the typing-end action fires, so the
     * start action runs once per burst of typing.
     */
    private boolean typingStartActionExecuted = false;

    /**
     * Padding of the inner field as recorded by savePaddings; restorePaddings writes these four
     * values back.
     */
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;

    List<ValidationDefinition> validationDefinitions = null;

    Spinner multipleAddressSpinner;
    String[] splitAddresses = null;

    private String nfcNextTarget = null;
    private boolean isNfcStart = false;
    public boolean nfcScanDone = false;
    private boolean isNfcStartScreen = false;
    /**
     * -1 until the IME "next" handler stores a focus direction through setImeActionNext.
     */
    private int imeActionNext = -1;
    Map imeOptionsMap;

    private boolean autoAdjustHeight = false;

    /**
     * Stores the orientation in a field only; createView always lays the children out vertically.
     * The inner field and button do not exist until onSetTagComplete inflates them.
     */
    public GnEditText(Context context, int orientation){
        super(context);
        this.context = context;
        this.orientation = orientation;
        createView();
    }

    public GnEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }


    /**
     * Builds the source-name map once per widget, so sets_sourceType can look names up without
     * rebuilding it.
     */
    private void createView(){
        layoutConfigurationMap = layoutConfiguration();

        setOrientation(LinearLayout.VERTICAL);
    }

    public String getDbRowId() {
        return dbRowId;
    }

    public void setDbRowId(String dbRowId) {
        this.dbRowId = dbRowId;
    }

    /**
     * Builds the child views once the tag map is attached. With gn:s_customLayoutXml the named
     * control layout is inflated and the widget adopts that layout's field id as classID;
     * otherwise the bundled layout is inflated and the field gets a random id from 0 to 999999998.
     * Both paths attach the click and focus listeners here, because the views they act on only
     * exist from this point.
     */
    @Override
    public void onSetTagComplete(Object object) {

        // These tag entries are read here rather than in invokeObrolioMethod, whose cases for them
        // do nothing. A value that fails to parse leaves the remaining entries unread.
        if(object!=null){
            try{
                String itemVal = StringUtils2.getMapValue("gn:autoloadTimestamp", getTag());
                if (itemVal != null) {
                    this.isAutoloadTimestamp = Boolean.parseBoolean(itemVal);
                }

                String typingTimeInterval = StringUtils2.getMapValue("gn:typingTimeInterval", getTag());
                if (typingTimeInterval != null) {
                    this.typingTimeInterval = Long.parseLong(typingTimeInterval);
                }

                String triggerOnTypingEndEmptyItemVal = StringUtils2.getMapValue("gn:triggerOnTypingEndEmptyItem", getTag());
                if (triggerOnTypingEndEmptyItemVal != null) {
                    this.triggerOnTypingEndEmptyItem = Boolean.parseBoolean(triggerOnTypingEndEmptyItemVal);
                }

                this.onTypingStartAction = StringUtils2.getMapValue("gn:act_setOnTypingStart", getTag());
                this.onTypingEndAction = StringUtils2.getMapValue("gn:act_setOnTypingEnd", getTag());

                String gpsPrecisionVal = StringUtils2.getMapValue("gn:gpsPrecision", getTag());
                if (gpsPrecisionVal != null) {
                    this.gpsPrecision = Boolean.parseBoolean(gpsPrecisionVal);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }


        if(object != null && StringUtils2.hasMapKey(CUSTOM_XML_LAYOUT, getTag())){
            String controlName = StringUtils2.getMapValue(CUSTOM_XML_LAYOUT, getTag());
            View controlView = checkCustomLayout(controlName);
            if(controlView != null){
                // The custom layout keeps its own id for the field, and that id then serves as the
                // NFC registration key as well.
                classID = editText.getId();
                addView(controlView);
                if(button != null){
                    button.setOnClickListener(new DefaultOnClickListener());
                }
                editText.setOnFocusChangeListener(new DefaultOnFocusListener());
            }
            else{
                DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorNoControlXml") + controlName);
            }
        }
        else{
            // add the edittext
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true the inflated views are added to this layout and the call
            // returns this widget, so the findViewById calls below search its children.
            inflatedHierarchy = inflater.inflate(R.layout.widget_en_edittext, this, true);
            classID = (int) (Math.random()*999999999);

            editText = (EditText) inflatedHierarchy.findViewById(R.id.enEditText);
            // Replaces any filters from the layout XML with the length cap alone.
            this.editText.setFilters( new InputFilter[  ] {new InputFilter.LengthFilter( MAX_LENGTH ) } );
            // Records the padding the layout XML gave the field, so onAllMethodsInvoked can
            // restore it after the attributes have run.
            savePaddings();

            button = (Button) inflatedHierarchy.findViewById(R.id.enEditTextButton);
            editText.setId(classID);

            if(button != null){
                button.setOnClickListener(new DefaultOnClickListener());
            }
            editText.setOnFocusChangeListener(new DefaultOnFocusListener());
        }

        // Right-aligns the text when the app language is Arabic.
        if (ResourceManager.getInstance().isArabic()) {
            this.editText.setGravity(Gravity.RIGHT);
        }
        // Must follow the tag reads above, because the typing watcher is only installed when
        // typingTimeInterval was found there.
        checkTypingTimeAction();
    }

    /**
     * Puts back the paddings recorded by savePaddings once every attribute method has run; the
     * gn:padding* extras are added separately by setupEditTextPadding.
     */
    @Override
    public void onAllMethodsInvoked(View controlWidget) {
        restorePaddings();
    }

    /**
     * With the mock-location preference on, the service is first paused and switched to mock data.
     * It is then paused and unregistered from the activity only when notifyResume returns true;
     * startLocationService is the matching call that registers it again.
     */
    public void stopLocationService(){
        if(AgPreferences.getBoolean("PREF_KEY_GPS_MOCK", false)){
            if(gpsServiceLauncher != null){
                gpsServiceLauncher.firePauseCallbacks();
                gpsServiceLauncher.setUseMockLocation(true);
            }
        }

        if(gpsServiceLauncher != null && gpsServiceLauncher.notifyResume()){
            gpsServiceLauncher.firePauseCallbacks();
            ((LayoutActivity) context).unregisterLocationService(gpsServiceLauncher);
        }
    }

    public boolean isGPSWidget(){
        return sourceType == SOURCE_VAL_GPS;
    }

    /**
     * Counterpart of stopLocationService: the GPS service follows the activity again.
     */
    public void startLocationService(){
        if(gpsServiceLauncher != null){
            ((LayoutActivity) context).registerLocationService(gpsServiceLauncher);
        }
    }

    /**
     * Looks the name up in layoutConfigurationMap, e.g. "gps" gives SOURCE_VAL_GPS, and then
     * configures the matching service. An unknown name only shows an error dialog and leaves
     * sourceType as it was.
     */
    public void sets_sourceType(SpannableStringBuilder value){
        String s = value.toString();
        if(layoutConfigurationMap.containsKey(s)){
            this.sourceType = (Integer) layoutConfigurationMap.get(s);
            configureSource();
        }
        else{
            DialogHelper.showErrorDialogInContext(context, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGnEditTextErrorInvalidValueAtt"), true);
        }
    }

    public int gets_sourceType(){
        return this.sourceType;
    }

    public void sets_DecimalFormat(SpannableStringBuilder value){
        if(value != null){
            this.decimalFormat = value.toString();
        }
    }

    public void setqrAutoEnableTorch(boolean val){
        this.isQrTorchEnabled = val;
    }

    public String getNfcSoundPathAssets(){
        return this.nfcSoundPathAssets;
    }
    /**
     * Resets to null first, so passing null clears a sound path set earlier.
     */
    public void setNfcSoundPathAssets(SpannableStringBuilder value){
        this.nfcSoundPathAssets = null;

        if(value != null){
            this.nfcSoundPathAssets = value.toString();
        }
    }

    public int getNumberOfDecimalDigits() {
        return numberOfDecimalDigits;
    }

    /**
     * -1 : default value: don't use specific number of decimal digits
     *
     * @param numberOfDecimalDigits specific number of decimal digits to show
     */
    public void setNumberOfDecimalDigits(int numberOfDecimalDigits) {
        this.numberOfDecimalDigits = numberOfDecimalDigits;
    }

    public String getDecimalFormat() {
        return decimalFormat;
    }

    /**
     * Treats the value as HTML. Newlines become <br/> because HTML parsing collapses plain line
     * breaks, so "a\nb" still shows as two lines. A null value clears the field.
     */
    public void sets_Text(SpannableStringBuilder value){
        Spanned result = new SpannableString("");
        if(value != null){
            String limitedValue = value.toString().replace("\n", "<br/>");
            result = Html.fromHtml(limitedValue);
        }
        editText.setText(result);
    }

    public void setnfcActionLostFocus(boolean val){
        this.nfcActionLostFocus = val;
    }

    public boolean isActionSetOnFocusLost() {
        return actionSetOnFocusLost;
    }

    public void setActionSetOnFocusLost(boolean actionSetOnFocusLost) {
        this.actionSetOnFocusLost = actionSetOnFocusLost;
    }

    /**
     * Keeps only the plain text of the parsed HTML in the hint field, so any styling in the
     * resource is dropped; onLanguageChange calls this again with the hint in the new language.
     */
    public void sets_Hint(SpannableStringBuilder value){
        hint = Html.fromHtml(value.toString()).toString();
        editText.setHint(hint);
    }

    public void setDisplayedOnScreen(boolean val){
        isDisplayedOnScreen = val;
    }

    /**
     * Hides the QR button when a camera is required and the device has none; false changes
     * nothing.
     */
    public void setQrCameraRequired(boolean val){
        if(val && !AppLauncher.hasCamera()){
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Can only switch masking on; passing false leaves an earlier true in place. setupWidget
     * applies the password transformation itself.
     */
    public void setisMasked(boolean val){
        if(val){
            isMasked = val;
        }
    }

    public void setGetPointerValue(boolean val){
        this.isGetPointerValue = val;
    }

    public boolean isGetPointerValue() {
        return isGetPointerValue;
    }

    public int getNfcIntSequence() {
        return nfcIntSequence;
    }

    public void setNfcIntSequence(int nfcIntSequence) {
        this.nfcIntSequence = nfcIntSequence;
    }

    public void setBackground(int background){
        editText.setBackgroundColor(background);

    }

    /**
     * setBackground exists from API 16; older devices use the deprecated setBackgroundDrawable. A
     * null drawable leaves the current background untouched.
     */
    @SuppressWarnings("deprecation")
    public void setImgBackground(Drawable background){
        if(background != null){
            if(AppLauncher.isApiAtLeast(16)){
                editText.setBackground(background);
            }
            else{
                editText.setBackgroundDrawable(background);
            }

        }
    }

    /**
     * The four padding setters create editTextPadding lazily and each fill one slot;
     * setupEditTextPadding reads them later.
     */
    public void setPaddingLeft(int padding) {
        if(editTextPadding == null) {
            editTextPadding = new Integer[4];
        }
        editTextPadding[0] = padding;
    }

    public void setPaddingRight(int padding) {
        if(editTextPadding == null) {
            editTextPadding = new Integer[4];
        }
        editTextPadding[2] = padding;
    }

    public void setPaddingTop(int padding) {
        if(editTextPadding == null) {
            editTextPadding = new Integer[4];
        }
        editTextPadding[1] = padding;
    }

    public void setPaddingBottom(int padding) {
        if(editTextPadding == null) {
            editTextPadding = new Integer[4];
        }
        editTextPadding[3] = padding;
    }

    public void setTextSize(float fontSize){
        editText.setTextSize(fontSize);
    }

    public void setTrimDecimalPlaces(boolean trim){
        this.trimDecimalPlaces = trim;
    }

    /**
     * Hiding records the current child visibility first, then hides the widget and both children.
     * Showing records only when the widget is already visible, so a hidden widget gets back the
     * state saved before it was hidden rather than its all-GONE children. Example: field shown and
     * button gone, hide then show: the saved pair (button false, field true) is restored.
     */
    public void setVisible(boolean visible){
        isVisible = visible;

        if(visible){
            if(this.getVisibility() == View.VISIBLE){
                savelastVisibilitySettings();
            }
            setLastVisibilitySettings();
            this.setVisibility(View.VISIBLE);
        }

        else{
            if(this.getVisibility() == View.VISIBLE){
                savelastVisibilitySettings();
            }
            this.setVisibility(this.GONE);
            editText.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        }
    }

    /**
     * With the inputs-automation preference on, false is passed instead of val.
     */
    public void setNfcRequired(boolean val){
        if(AgPreferences.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false)){
            NfcForegroundService.isNfcReady(context, false);
        }
        else{
            NfcForegroundService.isNfcReady(context, val);
        }

    }

    /**
     * textStyle -10 means no style was set; otherwise the style from gn:textStyle is passed along
     * so a later typeface does not drop bold or italic.
     */
    public void setTypeFace(Typeface typeFace){
        if(textStyle == -10){
            editText.setTypeface(typeFace);
        } else{
            editText.setTypeface(typeFace, textStyle);
        }
    }

    public void setTextStyle(int textStyle){
        this.textStyle = textStyle;
        editText.setTypeface(null, textStyle);

    }

    public void setTextColor(int color){
        editText.setTextColor(color);
    }

    public void setTextColorHint(int color){
        editText.setHintTextColor(color);
    }

    public void setMinLines(int minLines){
        editText.setMinLines(minLines);
    }

    public void setMaxLines(int maxLines){
        editText.setMaxLines(maxLines);
    }

    public void setLines(int val){
        editText.setLines(val);
    }

    /**
     * Only the two exact values shown are recognised; any other value leaves the gravity
     * unchanged.
     */
    public void sets_Gravity(SpannableStringBuilder value){
        String gravity = value.toString();
        if(gravity.equals("CENTER_HORIZONTAL")){
            editText.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        else if(gravity.equals("top|left")){
            editText.setGravity(Gravity.TOP | Gravity.LEFT);
        }
    }

    public void setNfcReadingsInterval(int time){
        this.nfcReadingsTime = time;
    }

    public void setNfcReadingIntervalForSameContent(boolean val){
        this.isReadingIntervalForSameNfcContent = val;
    }

    public void setNfcReadingGetAdditionalInfo(boolean val){
        this.isNfcReadingAdditionalInfo = val;
    }

    /**
     * A null value stores "", which matches no content type, so scans then write the tag id.
     */
    public void sets_NfcContentType(SpannableStringBuilder value){
        if(value != null){
            this.nfcContentType = value.toString();
        }
        else{
            this.nfcContentType = "";
        }

    }

    public void sets_NfcAlertType(SpannableStringBuilder alertType){
        this.nfcAlertType = alertType.toString();
    }

    public void setNoServiceOnUpdate(boolean val){
        this.isNoServiceOnUpdate = val;
    }

    /**
     * The decimal flag on its own gets the number class added and a key listener accepting digits,
     * '.' and ','. The exact class-number, decimal and signed combination only gets a listener
     * that also accepts '-', keeping the input type set earlier. Line counts are read first and
     * restored last because setSingleLine(false) and input-type changes can reset line limits.
     */
    public void setInputType(int type) {
        int minLines = editText.getMinLines();
        int maxLines = editText.getMaxLines();

        // decimal input only accepts digits and decimal separators
        if(type == InputType.TYPE_NUMBER_FLAG_DECIMAL) {
            editText.setInputType(type | InputType.TYPE_CLASS_NUMBER);
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        }else if(type == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED)) {
            editText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        }else {
            editText.setInputType(type);
        }

        editText.setSingleLine(false);
        editText.setMinLines(minLines);
        editText.setMaxLines(maxLines);
    }

    private void setSingleLine(boolean singleLine) {
        editText.setSingleLine(singleLine);
    }

    private void setEllipsize(TextUtils.TruncateAt where) {
        editText.setEllipsize(where);
    }

    public boolean isFocusableWidget(){
        return this.focusable;
    }

    /**
     * Focusability, touch focus and cursor follow one flag, so a non-focusable field also shows no
     * cursor.
     */
    public void setFocusableWidget(boolean val){
        this.focusable = val;
        editText.setFocusableInTouchMode(val);
        editText.setFocusable(val);
        editText.setCursorVisible(val);
    }

    public void setShowAddress(boolean val){
        this.showAddress = val;
    }

    public boolean getShowAddress(){
        return showAddress;
    }
    QrCodeService qrServiceLauncher;
    LocationService gpsServiceLauncher;
    public BtLocationService btLocationService;
    public WiFiLocationService wifiLocationService;
    public BleLocationService bleLocationService;
    public OcidLocationService gsmLocationService;

    NumberVariableUpdater nfcService;
    /**
     * Runs when gn:s_sourceType is processed, so the values it reads, such as showAddress,
     * gpsPrecision and disableMinDistanceCheck, only count if already set. Services are only
     * created here; setupWidget registers and starts them. visibilityEditText is set first so that
     * the setVisible call at the end shows the field.
     */
    private void configureSource(){
        visibilityEditText = true;
        if(sourceType == SOURCE_VAL_INPUT){
            button.setVisibility(GONE);
        }
        else if(sourceType == SOURCE_VAL_NFC){
            // The NFC service reports to NfcScanListener; setupWidget registers it under classID
            // and starts it.
            nfcService = new NumberVariableUpdater(context);
            nfcService.addResultListener(new NfcScanListener());
            NfcService.applyNfcStrings(nfcService);

            button.setVisibility(GONE);

        }
        else if(sourceType == SOURCE_VAL_QR){
            // The QR service is registered with the activity now and again on each click;
            // processFinish reads its result from the "QR" entry of the bundle.
            qrServiceLauncher = new QrCodeService(context, "qrcode", 1, this);

            // Reading the tag here makes the setting count even when gn:isButtonTextVisible is
            // processed after gn:s_sourceType.
            if(StringUtils2.hasMapKey("gn:isButtonTextVisible", getTag())){
                isButtonTextVisible = Boolean.valueOf(StringUtils2.getMapValue("gn:isButtonTextVisible", getTag()));
            }

            if(isButtonTextVisible){
                button.setText(ResourceManager.getInstance().getStringForDefaultApp("@string/$editTextTakeQR"));
            }
            ((LayoutActivity) context).registerQrService(qrServiceLauncher);
        }

        else if(sourceType == SOURCE_VAL_GPS){

            button.setVisibility(GONE);

            // Only the GPS provider is passed, and showAddress, gpsPrecision and
            // disableMinDistanceCheck are used as they stand at this moment; later changes need a
            // new service.
            gpsServiceLauncher = new LocationService(
                    context,
                    showAddress,
                    this,
                    gpsPrecision,
                    AgPreferences.getBoolean("PREF_KEY_GPS_MOCK", false),
                    new String[]{LocationManager.GPS_PROVIDER},
                    null,
                    null,
                    null,
                    disableMinDistanceCheck
            );
        }

        else if(sourceType == SOURCE_VAL_TIMESTAMP){
            button.setVisibility(GONE);
            // With autoload off the field stays empty; returning here also skips the setVisible
            // call at the end.
            if(!isAutoloadTimestamp){
                return;
            }
            Calendar c = Calendar.getInstance();
            editText.setText(String.valueOf(c.getTimeInMillis()));
        }
        else if(sourceType == SOURCE_VAL_SERIAL){
            // Fills the serial at once; when it comes back empty, reloadAutoFilledServices
            // requests it and processFinish writes the result.
            serialImeiService = new SerialNumberManager(this);
            editText.setText(SerialNumberManager.getSerialNumber());
            button.setVisibility(GONE);
        }
        else if(sourceType == SOURCE_VAL_AGVERSION){
            button.setVisibility(GONE);
            String versionName = DeviceUtils.getAppVersionName();
            editText.setText(versionName);
        }
        else if(sourceType == SOURCE_VAL_AGUSER){
            button.setVisibility(GONE);
            String userName = ((LayoutActivity) context).getCurrentUser().getUserName();
            editText.setText(userName);
        }
        else if(sourceType == SOURCE_VAL_WIFI){
            button.setVisibility(GONE);
            // The Wi-Fi, BLE, Bluetooth and cell services all run in continuous mode and report
            // through their listener classes, which only write while the widget is displayed.
            wifiLocationService = new WiFiLocationService(context, "obrolioLauncher");
            wifiLocationService.setContinuousMode(true);
            wifiLocationService.addResultListener(new WiFiLocationListener());
        }
        else if(sourceType == SOURCE_VAL_BLE){
            button.setVisibility(GONE);
            bleLocationService = new BleLocationService(context, "obrolioLauncher");
            bleLocationService.setContinuousMode(true);
            // BLE scanning gets a scan interval of 1 and a scan duration of 3000.
            bleLocationService.setScanInterval(1L);
            bleLocationService.setScanDuration(3000L);
            bleLocationService.addResultListener(new BLELocationListener());
        }
        else if(sourceType == SOURCE_VAL_BT){
            button.setVisibility(GONE);
            btLocationService = new BtLocationService(context, "obrolioLauncher");
            btLocationService.setContinuousMode(true);
            btLocationService.addResultListener(new BTLocationListener());
        }
        else if(sourceType == SOURCE_VAL_GSM){
            button.setVisibility(GONE);
            gsmLocationService = new OcidLocationService(context, "obrolioLauncher");
            gsmLocationService.setContinuousMode(true);
            gsmLocationService.addResultListener(new GSMLocationListener());
        }

        // Reapplies visibility with the button states just chosen for the source.
        setVisible(isVisible);
    }


    public void savelastVisibilitySettings(){
        if(button.getVisibility() == View.VISIBLE){visibilityButton = true;}
        else{visibilityButton = false;}

        if(editText.getVisibility() == View.VISIBLE){visibilityEditText = true;}
        else{visibilityEditText = false;}
    }

    /**
     * Before any save, visibilityButton is false, so showing hides the button until
     * savelastVisibilitySettings records it as visible.
     */
    public void setLastVisibilitySettings(){
        if(visibilityButton){
            button.setVisibility(View.VISIBLE);
        }else{
            button.setVisibility(View.GONE);
        }

        if(visibilityEditText){
            editText.setVisibility(View.VISIBLE);
        }else{
            editText.setVisibility(View.GONE);
        }
    }

    /**
     * Field and button are enabled and disabled together.
     */
    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(editText);
        ViewUtils.Companion.enableWidget(button);
    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(editText);
        ViewUtils.Companion.disableWidget(button);
    }

    /**
     * Stops GPS and each scan service, calling reset after stop for each. The NFC service stays
     * registered; removeWidget is where it is unregistered.
     */
    @Override
    public void onDestroy() {
        stopLocationService();
        if(wifiLocationService != null){
            wifiLocationService.stop();
            wifiLocationService.reset();
        }

        if(btLocationService != null){
            btLocationService.stop();
            btLocationService.reset();
        }

        if(bleLocationService != null){
            bleLocationService.stop();
            bleLocationService.reset();
        }

        if(gsmLocationService != null){
            gsmLocationService.stop();
            gsmLocationService.reset();
        }
    }

    SerialNumberManager serialImeiService;

    public NumberVariableUpdater getNfcService() {
        return nfcService;
    }

    /**
     * Keys are the lower-case source names, with "time" for the timestamp source; NUMBER is not
     * among them.
     */
    @Override
    public Map layoutConfiguration() {
        Map configurationMap = new HashMap();
        configurationMap.put(INPUT, SOURCE_VAL_INPUT);
        configurationMap.put(NFC, SOURCE_VAL_NFC);
        configurationMap.put(QR, SOURCE_VAL_QR);
        configurationMap.put(GPS, SOURCE_VAL_GPS);
        configurationMap.put(SERIAL, SOURCE_VAL_SERIAL);
        configurationMap.put(TIMESTAMP, SOURCE_VAL_TIMESTAMP);
        configurationMap.put(AG_USER, SOURCE_VAL_AGUSER);
        configurationMap.put(AG_VERSION, SOURCE_VAL_AGVERSION);
        configurationMap.put(WIFI, SOURCE_VAL_WIFI);
        configurationMap.put(BT, SOURCE_VAL_BT);
        configurationMap.put(GSM, SOURCE_VAL_GSM);
        configurationMap.put(BLE, SOURCE_VAL_BLE);
        
        return configurationMap;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    private String hint;
    private boolean trimDecimalPlaces;

    /**
     * Handles bundles from the QR, location and serial services and from the mock path in
     * reloadAutoFilledServices. Each recognised entry is handled in turn, so one bundle can update
     * the field from several sources. When isNoServiceOnUpdate is true, the existing text is kept
     * and only a non-continuous location service is stopped.
     */
    @Override
    public void processFinish(final Bundle output) {
        if(output != null){
            // QR result
            if (output.get("QR") != null) {
                editText.setText(output.getString("QR"));
                if (globalEvent != null && StringUtils2.hasMapKey("gn:act_setOnQr", getTag())) {
                    WidgetDataNode action = new WidgetDataNode("gn:act_setOnQr", StringUtils2.getMapValue("gn:act_setOnQr", getTag()));
                    globalEvent.runAction(action, this);
                }
            }

            if(!isNoServiceOnUpdate()){
                // address result, possibly as multiple results
                if ((output.get("ASYNC_ADDRESS") != null && getShowAddress()) || (output.get("ASYNC_ADDRESS_LEGACY") != null)) {

                    // Prefers the current address entry over the legacy one when both are present.
                    String address = output.getString("ASYNC_ADDRESS") != null
                            ? output.getString("ASYNC_ADDRESS") : output.getString("ASYNC_ADDRESS_LEGACY");
                    // logic for multiple address with Spinner
                    if (address.contains("|||")) {
                        showMultipleAddressResult(address);
                    } else {
                        // A single address needs no chooser, so the button is hidden.
                        button.setVisibility(GONE);
                        editText.setText(address);
                    }

                    // a continuous location service keeps running
                    if(!isContinuousLocationService){
                        stopLocationService();
                    }
                }
                // address resolution has failed
                else if(output.get("ASYNC_ADDRESS_ERROR") != null){
                    // a continuous location service keeps running
                    if(!isContinuousLocationService){
                        stopLocationService();
                    }
                }
                // normal GPS result
                else if (output.get("ASYNC_LATITUDE") != null && !getShowAddress()) {
                    // Latitude and longitude are written as "lat,\nlon", the form getData parses
                    // back for DataType.GPS.
                    editText.setText(output.getString("ASYNC_LATITUDE")
                            + ",\n" + output.getString("ASYNC_LONGITUDE"));

                    // a continuous location service keeps running
                    if(!isContinuousLocationService){
                        stopLocationService();
                    }
                }

                // the GPS action runs for every location result
                if (globalEvent != null && StringUtils2.hasMapKey("gn:act_setOnGps", getTag())) {
                    WidgetDataNode action = new WidgetDataNode("gn:act_setOnGps", StringUtils2.getMapValue("gn:act_setOnGps", getTag()));
                    globalEvent.runAction(action, this);
                }
            }
            // non-continuous service must be stopped in this case
            else{
                if(!isContinuousLocationService){
                    stopLocationService();
                }
            }

            // serial number result
            if(serialImeiService != null && !isNoServiceOnUpdate()){
                // Posting to the main looper runs the text update on the UI thread whatever thread
                // delivered the bundle. With a serial service set, any bundle reaching here
                // updates the field, falling back to reading the serial directly when the bundle
                // has none.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(output.getString("ASYNC_SERIAL") != null){
                            editText.setText(output.getString("ASYNC_SERIAL"));
                        }
                        else{
                            String serial = SerialNumberManager.getSerialNumber();
                            editText.setText(serial);
                        }
                    }
                });
            }
        }
    }

    public Spinner getAddressSpinner() {
        return multipleAddressSpinner;
    }

    /**
     * Example: "A|||B" splits into ["A", "B"]. The spinner's tag holds the whole joined string, so
     * the same list arriving again only refills an empty field with its first entry instead of
     * building another spinner. A new list builds a zero-size invisible spinner whose dropdown the
     * button opens; picking an entry writes it into the field through OnGeoSpinnerChange.
     */
    private void showMultipleAddressResult(String locations) {
        splitAddresses = locations.split("\\|\\|\\|");

        if (multipleAddressSpinner != null && locations.equals(multipleAddressSpinner.getTag())) {
            if (editText.getText().length() == 0) {
                button.setVisibility(VISIBLE);
                multipleAddressSpinner.setSelection(0, false);
                editText.setText(splitAddresses[0]);
            }
            return;
        } else {
            // Button text and height are only set when the button is not yet visible, so a
            // repeated list keeps them as they are.
            if (button.getVisibility() != View.VISIBLE) {
                button.setText(ResourceManager.getInstance().getStringForDefaultApp("@string/$gnEditTextChooseLocation"));
                button.setVisibility(View.VISIBLE);


                // Converts 50 dp to pixels for the current screen density, e.g. 100 px at a
                // density of 2.
                int dimenPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                buttonHeight = dimenPx;
                button.setHeight(dimenPx);
            }

            multipleAddressSpinner = new Spinner(context);
            multipleAddressSpinner.setTag(locations);

            // hide the Spinner
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(0,0);
            // Zero-size layout params keep the spinner from taking any room; it only serves its
            // dropdown.
            addView(multipleAddressSpinner, spinnerParams);
            multipleAddressSpinner.setVisibility(INVISIBLE);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    R.layout.lst_item_choose_location,
                    android.R.id.text1,
                    splitAddresses);

            multipleAddressSpinner.setAdapter(adapter);
            multipleAddressSpinner.setOnItemSelectedListener(new OnGeoSpinnerChange());

            if (button != null) {
                // The button now opens the address list, replacing its earlier click handler.
                button.setOnClickListener(view -> {
                    multipleAddressSpinner.performClick();
                });
            }
        }
    }

    /**
     * Writes the chosen address into the field and resets this widget to full width and content
     * height, whatever layout holds it.
     */
    private class OnGeoSpinnerChange implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                                   int position, long arg3) {
            editText.setText((CharSequence) multipleAddressSpinner.getSelectedItem());
            // LayoutParams here resolves to LinearLayout.LayoutParams, inherited by this class;
            // the branches differ only in the cast they use.
            if (getLayoutParams() instanceof LayoutParams) {
                LayoutParams params = (LayoutParams) getLayoutParams();
                params.height = LayoutParams.WRAP_CONTENT;
                params.width = LayoutParams.MATCH_PARENT;
                setLayoutParams(params);
            }

            else if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                params.height = LayoutParams.WRAP_CONTENT;
                params.width = LayoutParams.MATCH_PARENT;
                setLayoutParams(params);
            }

            else {
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = LayoutParams.WRAP_CONTENT;
                params.width = LayoutParams.MATCH_PARENT;
                setLayoutParams(params);
            }
        }

        /**
         * Leaving nothing selected keeps the current text.
         */
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }

    /**
     * True only when gn:noServiceOnUpdate is on and the field already holds text; an empty field
     * still accepts results. processFinish and NfcScanListener check it, so a filled field then
     * keeps its text.
     */
    public boolean isNoServiceOnUpdate() {
        boolean result = false;
        if(!(!isNoServiceOnUpdate || editText.getText().length() <= 0)){
            result = true;
        }
        return result;
    }

    public LocationService getGpsServiceLauncher(){
        return gpsServiceLauncher;
    }

    public String getText(){
        return editText.getText().toString();
    }

    /**
     * Copies the widget's content description onto the inner field on every call, so the field
     * carries the same description as the widget.
     */
    public EditText getEditText(){
        if(getContentDescription() != null) {
            editText.setContentDescription(getContentDescription());
        }

        if(editText != null) {
            return editText;
        }else {
            return null;
        }
    }

    public Button getButton(){
        if(button != null) {
            return button;
        }else {
            return null;
        }

    }

    public void setAutoloadTimestamp(boolean autoload){
        this.isAutoloadTimestamp = autoload;
    }

    public void setAutoLoadLocation(boolean autoload){
        this.isAutoLoadLocation = autoload;
    }

    public void setContinuousLocationService(boolean continuousLocationService) {
        this.isContinuousLocationService = continuousLocationService;
    }

    public void setIsInteger(boolean isInteger) {
        this.isInteger = isInteger;
    }

    /**
     * Swaps in another inner field, giving it the same length cap and recording its padding as the
     * baseline for restorePaddings.
     */
    public void setEditText(EditText editText){
        this.editText = editText;
        this.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        savePaddings();
    }

    /**
     * Prepares the widget once it is on screen: it registers for activity lifecycle calls, parses
     * validation rules from the tag's string form, adds the focus sink, applies padding and
     * masking, then configures and starts the NFC, autofill and scan services. Services created by
     * configureSource stay idle until this runs.
     */
    @Override
    public void setupWidget() {
        if(context instanceof LayoutActivity){
            ((LayoutActivity) context).addLifecycleListener(this);
        }
        setValidationDefinitions((ArrayList<ValidationDefinition>)
                ViewValidator.parseDefinitions(getTag().toString()));

        if(AgPreferences.getBoolean("PREF_KEY_GPS_MOCK", false)){
            if(gpsServiceLauncher != null){
                gpsServiceLauncher.firePauseCallbacks();
                gpsServiceLauncher.setUseMockLocation(true);
            }
        }

        // Added only once; the null check stops a repeated setup from adding a second sink view.
        if(actionSetOnFocusLost && (editTextForLooseFocus == null)) {
            editTextForLooseFocus = new EditText(context);
            addView(editTextForLooseFocus, 1, 1);
        }

        setupEditTextPadding();

        // The scan listeners and NfcScanListener only write results while this is true;
        // removeWidget sets it back to false.
        this.isDisplayedOnScreen = true;

        if (isMasked) {
            editText.setTransformationMethod(new PasswordTransformationMethod());
        }

        // Each NFC widget registers its own service under its classID, so removeWidget can
        // unregister just this one.
        if(nfcService != null){
            nfcService.setVariableIndex(this.nfcIntSequence);
            button.setVisibility(View.GONE);
            // isNfcStartScreen, which the first accepted scan clears, is set again from isNfcStart
            // on each setup.
            isNfcStartScreen = isNfcStart;
            ((LayoutActivity) context).registerNfcService(classID, nfcService);
            if(!nfcService.isRunning()) {
                nfcService.start();
                // The resume listener is only added when the service was not running here, and it
                // restarts the service on resume if it has stopped since.
                nfcService.addResumeListener(new ServiceResumeListener() {
                    @Override
                    public void onServiceOnResume() {
                        if(!nfcService.isRunning()) {
                            nfcService.start();
                        }
                    }
                });
            }

            // The sound file name is resolved inside the app's assets folder.
            if(this.nfcSoundPathAssets != null){
                StorageFile file = AppFiles.INSTANCE.getAssetsFolder().child(this.nfcSoundPathAssets);
                nfcService.setSoundFile(file.getAbsolutePath());
            }

            nfcService.setReadIntervalSeconds(this.nfcReadingsTime);
            nfcService.setReading(this.isReadingIntervalForSameNfcContent);
            nfcService.setReadContent(this.isNfcReadingAdditionalInfo);
            // Values other than "sound", "vibrate" and "none" leave the service's feedback type as
            // it was.
            if(nfcAlertType != null) {
                if(nfcAlertType.equals("sound")){
                    nfcService.setFeedbackType(FeedbackType.SOUND);
                }

                if(nfcAlertType.equals("vibrate")) {
                    nfcService.setFeedbackType(FeedbackType.VIBRATE);
                }

                if(nfcAlertType.equals("none")){
                    nfcService.setFeedbackType(FeedbackType.NONE);
                }
            }
        }

        // false marks a static load, so gn:autoloadTimestamp false keeps a timestamp field empty
        // here.
        reloadAutoFilledServices(false);

        if(wifiLocationService != null){
            wifiLocationService.start();

            // A false result from the start callbacks shows a short hint toast, and only while the
            // activity is alive; a failure to show it is only printed. The Bluetooth, BLE and cell
            // blocks below follow the same pattern.
            if(!wifiLocationService.fireStartCallbacks()){
                try {
                    if(context != null && (context instanceof Activity && !((Activity) context).isDestroyed())) {
                        ToastManager.show(context, "()", ResourceManager.getInstance().getStringForDefaultApp("@string/$gnEditTextWifiNotActive"), Toast.LENGTH_SHORT);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }
        }

        if(btLocationService != null){
            btLocationService.start();

            if(!btLocationService.fireStartCallbacks()){
                try {
                    if(context != null && (context instanceof Activity && !((Activity) context).isDestroyed())) {
                        ToastManager.show(context, "()", ResourceManager.getInstance().getStringForDefaultApp("@string/$gnEditTextBluetoothNotActive"), Toast.LENGTH_SHORT);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }              }
        }

        if(bleLocationService != null){
            bleLocationService.start();

            if(!bleLocationService.fireStopCallbacks()){
                try {
                    if(context != null && (context instanceof Activity && !((Activity) context).isDestroyed())) {
                        ToastManager.show(context, "()", ResourceManager.getInstance().getStringForDefaultApp("@string/$gnEditTextBluetoothLENotActive"), Toast.LENGTH_SHORT);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }

        if(gsmLocationService != null){
            gsmLocationService.start();

            if(!gsmLocationService.fireStartCallbacks()){
                try {
                    if(context != null && (context instanceof Activity && !((Activity) context).isDestroyed())) {
                        ToastManager.show(context, "()", ResourceManager.getInstance().getStringForDefaultApp("@string/$gnEditTextGsmNotActive"), Toast.LENGTH_SHORT);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds the extras to the field's current padding once; isPaddingSet stops a later setup from
     * adding them again. Example: a left padding of 8 px and gn:paddingLeft of 4 px give 12 px,
     * and unset sides add 0.
     */
    private void setupEditTextPadding() {
        if(editTextPadding == null || isPaddingSet) {
            return;
        }

        for(int i=0; i < editTextPadding.length; i++) {
            if(editTextPadding[i] == null) {
                editTextPadding[i] = 0;
            }
        }

        this.editText.setPadding(
                this.editText.getPaddingLeft() + editTextPadding[0],
                this.editText.getPaddingTop() + editTextPadding[1],
                this.editText.getPaddingRight() + editTextPadding[2],
                this.editText.getPaddingBottom() + editTextPadding[3]);

        isPaddingSet = true;
    }

    /**
     * The no-argument form marks a dynamic reload, which fills an empty timestamp field even with
     * autoload off.
     */
    public void reloadAutoFilledServices(){
        reloadAutoFilledServices(true);
    }

    /**
     * Fills values the device can supply itself. Timestamp, version and user are only written into
     * an empty field, so loaded data survives; GPS and serial are handled whatever the field
     * holds.
     */
    public void reloadAutoFilledServices(boolean dynamic){

        if((gpsServiceLauncher != null) && isAutoLoadLocation){
            // With mock GPS, the activity's mock location is written and then fed through
            // processFinish as if the service had reported it, so the GPS action and the service
            // stop run as usual. The return skips the serial and timestamp handling below.
            if(AgPreferences.getBoolean("PREF_KEY_GPS_MOCK",false)){
                Bundle bundle = new Bundle();
                if (showAddress) {
                    String result = ((LayoutActivity) context).mockLocation.getLabel();

                    if (result.contains("|||")) {
                        showMultipleAddressResult(result);
                    } else {
                        editText.setText(result);
                    }
                    bundle.putString("ASYNC_ADDRESS", result);

                } else {

                    editText.setText(((LayoutActivity) context).mockLocation.getLatitude() +
                            ",\n" +
                            ((LayoutActivity) context).mockLocation.getLongitude());
                    bundle.putString("ASYNC_LATITUDE", Double.toString(((LayoutActivity) context).mockLocation.getLatitude()));
                    bundle.putString("ASYNC_LONGITUDE", Double.toString(((LayoutActivity) context).mockLocation.getLongitude()));
                }
                processFinish(bundle);
                return;
            }
            else{
                // Registers the service with the activity only when it is not already following
                // resume, setting address lookup to the current showAddress first.
                if(!gpsServiceLauncher.notifyResume()){
                    gpsServiceLauncher.setAddressLookup(showAddress);
                    gpsServiceLauncher.fireStopCallbacks();
                    ((LayoutActivity) context).registerLocationService(gpsServiceLauncher);
                }
            }

        }

        // Without gn:useEntry the serial is written at once, or requested asynchronously when it
        // comes back empty; with gn:useEntry, the button requests it on demand.
        if(serialImeiService != null && !StringUtils2.hasMapKey("gn:useEntry", getTag())){
            String serial = SerialNumberManager.getSerialNumber();

            if(!serial.equals("")){
                editText.setText(serial);
            }
            else{
                this.button.setVisibility(View.GONE);
                serialImeiService.requestSerial();
            }
        }
        else if(serialImeiService != null){
            this.button.setText("Get Serial");
            if(this.button != null){
                this.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        serialImeiService.requestSerial();
                    }
                });
            }
        }

        // Example: a static load with autoload off leaves the field empty, while a dynamic reload
        // writes the current epoch milliseconds, or timestampValue when that is not -1.
        if(sourceType == SOURCE_VAL_TIMESTAMP && editText.getText().length() == 0){
            if(!dynamic && !isAutoloadTimestamp){
                return;
            }
            Calendar c = Calendar.getInstance();
            editText.setText(String.valueOf(c.getTimeInMillis()));

            if(timestampValue != -1){
                editText.setText(String.valueOf(timestampValue));
            }
        }


        if(sourceType == SOURCE_VAL_AGVERSION && editText.getText().length() == 0){
            editText.setText(DeviceUtils.getAppVersionName());
        }

        if(sourceType == SOURCE_VAL_AGUSER && editText.getText().length() == 0){
            editText.setText(((LayoutActivity) context).getCurrentUser().getUserName());
        }

    }



    /**
     * Undoes setupWidget: it removes the lifecycle listener, clears any error and focus, resets
     * the activity's pending NFC target, unregisters this NFC service and stops GPS and every scan
     * service.
     */
    @Override
    public void removeWidget() {
        if(context instanceof LayoutActivity){
            ((LayoutActivity) context).removeLifecycleListener(this);
        }
        
        if(getEditText() != null) {
            if(getEditText().getError() != null) {
                getEditText().setError(null);
            }
        }

        // Action2.resetFocusState is only called when this widget held focus.
        if(hasFocus()) {
            clearFocus();
            Action2.resetFocusState();
        }
            
        ((LayoutActivity)context).nextNfcTarget = null;
        // Stops the listeners from writing further results into this widget.
        this.isDisplayedOnScreen = false;
        if(nfcService != null){
            ((LayoutActivity)context).unregisterNfcService(classID);
        }
        stopLocationService();

        if(wifiLocationService != null){
            wifiLocationService.stop();
            wifiLocationService.reset();
        }

        if(btLocationService != null){
            btLocationService.stop();
            btLocationService.reset();
        }

        if(bleLocationService != null){
            bleLocationService.stop();
            bleLocationService.reset();
        }

        if(gsmLocationService != null){
            gsmLocationService.stop();
            gsmLocationService.reset();
        }

    }

    /**
     * Creates a fresh QR service and registers it when the widget is loaded again, and reapplies
     * mock GPS as setupWidget does.
     */
    @Override
    public void backLoad() {
        if(AgPreferences.getBoolean("PREF_KEY_GPS_MOCK", false)){
            if(gpsServiceLauncher != null){
                gpsServiceLauncher.firePauseCallbacks();
                gpsServiceLauncher.setUseMockLocation(true);
            }
        }
        if(sourceType == SOURCE_VAL_QR){
            qrServiceLauncher = new QrCodeService(context, "qrcode", 1, this);
            if (isButtonTextVisible) {
                button.setText(ResourceManager.getInstance().getStringForDefaultApp("@string/$editTextTakeQR"));
            }
            ((LayoutActivity) context).registerQrService(qrServiceLauncher);
        }

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    // returns OnFocusLost if active
    public boolean isNfcActionLostFocus() {
        return nfcActionLostFocus;
    }

    public void setNfcActionLostFocus(boolean nfcActionLostFocus) {
        this.nfcActionLostFocus = nfcActionLostFocus;
    }

    public boolean isCleanAction() {
        return isCleanAction;
    }

    public void setCleanAction(boolean cleanAction) {
        isCleanAction = cleanAction;
    }



    /**
     * True when any NFC-sourced GnEditText under the activity's root ids has its inner field
     * focused; NfcScanListener uses this to let the focused widget alone take the scan.
     */
    public boolean chkIfAnyNfcWidgetHasFocus() {
        ArrayList<View> allLayoutViews = new ArrayList<View>();
        allLayoutViews = (ArrayList<View>) ViewUtils2.collectViewsFromAncestor(((LayoutActivity)context).rootIds, this);
        for (Iterator<View> it = allLayoutViews.iterator(); it.hasNext();) {
            View curView = it.next();
            if((curView instanceof GnEditText) && StringUtils2.getMapValue("gn:s_sourceType", curView.getTag()).equals("nfc")){
                if(((GnEditText) curView).getEditText().isFocused()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears focus on the first NFC-sourced widget found and stops searching there.
     */
    public void clearFocusOnNfcWidget() {
        ArrayList<View> allLayoutViews = new ArrayList<View>();
        allLayoutViews = (ArrayList<View>) ViewUtils2.collectViewsFromAncestor(((LayoutActivity)context).rootIds, this);
        for (Iterator<View> it = allLayoutViews.iterator(); it.hasNext();) {
            View curView = it.next();
            if((curView instanceof GnEditText) && StringUtils2.getMapValue("gn:s_sourceType", curView.getTag()).equals("nfc")){
                ((GnEditText) curView).getEditText().clearFocus();
                break;
            }
        }
    }

    /**
     * Passes the NFC sequence on: the first NFC widget flagged with nfcScanDone copies its next
     * target to the activity and has its flag cleared.
     */
    public void setNextNfcTargetWidget() {

        ArrayList<View> allLayoutViews = new ArrayList<View>();
        allLayoutViews = (ArrayList<View>) ViewUtils2.collectViewsFromAncestor(((LayoutActivity)context).rootIds, this);
        for (Iterator<View> it = allLayoutViews.iterator(); it.hasNext();) {
            View curView = it.next();
            if((curView instanceof GnEditText) && StringUtils2.getMapValue("gn:s_sourceType", curView.getTag()).equals("nfc")){
                if(((GnEditText) curView).nfcScanDone){
                            String nextNfcTarget =((GnEditText) curView).getNextNfcTarget();

                            ((LayoutActivity) context).nextNfcTarget = nextNfcTarget;
                            ((GnEditText) curView).nfcScanDone = false;

                    break;
                }
            }
        }
    }

    /**
     * Writes a scanned tag into this widget when it is the scan's target, runs gn:act_setOnNfc
     * and, in sequence mode, moves the activity on to the next target.
     */
    class NfcScanListener implements ServiceResultListener {
        @Override
            public void onServiceResult(ServiceResult result) {
                NfcTagInfo nfcTagInfo = (NfcTagInfo) result.getValue();

                String id = StringUtils2.getMapValue("android:id", getTag());
                // Ignores scans while the widget is off screen or must keep its existing text.
                if (!isNoServiceOnUpdate() && isDisplayedOnScreen) {
                    if (((LayoutActivity) context).nextNfcTarget != null) {
                        ViewUtils2.getIdAfterSlash(((LayoutActivity) context).nextNfcTarget, ((LayoutActivity) context).idTable);
                    }

                    int currentEdittexWidget = getId();

                    /*
                    *  only place the value on the widget that is the current NFC target
                    */
                    if (chkIfAnyNfcWidgetHasFocus() && !editText.isFocused()) {
                        return;
                    }

                    // Accepts the scan when any one of these holds: this widget has no sequence
                    // target; it is the start widget and the activity has no pending target; the
                    // activity's pending target id resolves to this widget; or its field is
                    // focused.
                    if (nfcNextTarget == null ||
                            (isNfcStartScreen && ((LayoutActivity) context).nextNfcTarget == null) ||
                            (((LayoutActivity) context).nextNfcTarget != null && ViewUtils2.getIdAfterSlash(((LayoutActivity) context).nextNfcTarget, ((LayoutActivity) context).idTable) == getId()) ||
                            (editText.isFocused())) {
                        // Read by setNextNfcTargetWidget to hand the sequence on from this widget.
                        nfcScanDone = true;
                        if (isNfcStartScreen) {
                            isNfcStartScreen = false;
                        }
                        // Embedded mode writes the tag content, or "" when the tag has none;
                        // otherwise the tag id is written.
                        if (nfcContentType != null && nfcContentType.equals(NFC_CONTENT_EMBEDDED)) {
                            if (nfcTagInfo.getContent() != null) {
                                editText.setText(nfcTagInfo.getContent());
                                if (StringUtils2.getMapValue("android:id", getTag()).contains("serial_number")) {
                                }
                            } else {
                                editText.setText("");
                            }
                        } else {
                            editText.setText(nfcTagInfo.getTagId());
                        }

                        if (globalEvent != null && StringUtils2.hasMapKey("gn:act_setOnNfc", getTag())) {
                            // The action value is the tag id even in embedded mode, where the
                            // field shows the content instead.
                            WidgetDataNode action = new WidgetDataNode("gn:act_setOnNfc", nfcTagInfo.getTagId());
                            ((LayoutActivity) context).onNfcAction();
                            globalEvent.runAction(action, GnEditText.this);
                        }
                        Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG , "NFC READ : " + nfcTagInfo.getTagId() + "WIDGET: " + getTag());
                    }
                    // In sequence mode, focus leaves the NFC field and the activity's next target
                    // advances after each scan.
                    if(((LayoutActivity) context).nfcSequenceEnabled) {
                        clearFocusOnNfcWidget();
                        setNextNfcTargetWidget();
                    }
                }
        }
    }

    public void setServerTableGenerator(Boolean simpleTableGn) {
    }

    public void sets_customLayoutXml(SpannableStringBuilder value) {
    }

    /**
     * Inflates a control layout from the app's control folder and picks out its enEditText field
     * and enEditTextButton button. A layout that mentions this class is refused, and null makes
     * onSetTagComplete show the missing-layout error.
     */
    private View checkCustomLayout(String value){
        // check if a xml layout file inside Obrolio folder structure was specified
        // the custom layout must not contain another GnEditText

        StorageFile customXmlLayout = AppFiles.INSTANCE.getControlFolder();
        // The app's control folder must exist, and the file must exist there or in the default
        // app's control folder.
        if(customXmlLayout.exists() && ((customXmlLayout.child(value).exists()) ||
                (AppFiles.INSTANCE.getControlFolder(new ObrolioApp("$defaultApp")).child(value)).exists())) {

            String xmlLayout = ResourceManager.getInstance().loadControlLayout(value);

            if(xmlLayout != null){
                ViewUtils2.applyStyleResources(xmlLayout);
                XmlLayoutInflater inflater = new XmlLayoutInflater((LayoutActivity) context);

                // make sure GN widgets do not define circular referenced
                if(xmlLayout.contains(GnEditText.class.getName())) {
                    Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG , "Layout : " + value + " can not contain widget: " + GnEditText.class.getName() +
                            " to avoid circular dependency.");
                    return null;
                }

                View inflatedView = inflater.inflateHierarchy(value, xmlLayout);

                if(inflatedView != null){
                    // Keeps the layout's id table so the click listener can recognise the custom
                    // button later.
                    allIds = inflater.getLocalIds();

                    // find the edit text and button of the inflated layout by their IDs
                    ArrayList<View> allViews = new ArrayList<View>();
                    allViews = (ArrayList<View>) ViewUtils2.collectAllViews((ViewGroup)inflatedView, allViews);

                    for (Iterator<View> it = allViews.iterator(); it.hasNext();) {
                        View curView = it.next();

                        if(curView.getTag() != null) {
                            if(StringUtils2.hasMapKey("android:id", curView.getTag())) {
                                // Tag ids look like "@+id/enEditText"; the prefix is stripped
                                // before the lookup in allIds.
                                String viewId = StringUtils2.getMapValue("android:id", curView.getTag()).replace("@+id/", "");
                                if(allIds.containsKey(viewId)) {
                                    View newView = inflatedView.findViewById((int) allIds.get(viewId));
                                    if (newView != null) {
                                        if (viewId.equals(EDITTEXT)){
                                            if (newView instanceof EditText) {
                                                editText = (EditText) newView;
                                                this.editText.setFilters( new InputFilter[  ] {new InputFilter.LengthFilter( MAX_LENGTH ) } );
                                            }
                                            savePaddings();
                                        }
                                        else if(viewId.equals(EDITTEXT_BUTTON)){
                                            button = (Button) newView;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return inflatedView;
                }
            }
        }
        return null;
    }

    /**
     * Moving focus to the sink first means the inner field loses focus to a sibling, so its focus
     * listener fires with hasFocus false.
     */
    @Override
    public void clearFocus() {
        if (editTextForLooseFocus != null) {
            editTextForLooseFocus.requestFocus();
        }
        super.clearFocus();
    }

    /**
     * Marks this widget as the first of an NFC sequence; targetWidgetId names the widget meant to
     * receive the next scan.
     */
    public void setNfcStartSequence(String targetWidgetId){
        this.nfcNextTarget = targetWidgetId;
        this.isNfcStart = true;
        this.isNfcStartScreen = true;
    }

    public void setNfcSequence(String targetWidgetId){
        this.nfcNextTarget = targetWidgetId;
    }

    public String getNextNfcTarget() {
        return nfcNextTarget;
    }

    /**
     * Unknown option names are ignored. A known one installs the editor-action listener and sets
     * the matching IME action on the field.
     */
    public void setImeOptions(String option){

        setupImeOptionsMap();
        if(imeOptionsMap.containsKey(option)){

            setupImeListener();
            // A multi-line text field uses Enter for new lines; switching to plain text lets the
            // keyboard offer the chosen action instead.
            if (editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE))
            {
                editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            }
            editText.setImeOptions((int)this.imeOptionsMap.get(option));
        }

    }

    private void setupImeOptionsMap(){

        if(imeOptionsMap == null){
            imeOptionsMap = new HashMap();
            imeOptionsMap.put(IME_GO, EditorInfo.IME_ACTION_GO);
            imeOptionsMap.put(IME_SEND, EditorInfo.IME_ACTION_SEND);
            imeOptionsMap.put(IME_NEXT, EditorInfo.IME_ACTION_NEXT);
            imeOptionsMap.put(IME_DONE, EditorInfo.IME_ACTION_DONE);
        }
    }

    private void setupImeListener(){

        // Installed only when the tag has gn:imeOptions and the field itself does not implement
        // the listener interface.
        if(StringUtils2.hasMapKey("gn:imeOptions", getTag()) && !(editText instanceof TextView.OnEditorActionListener)){
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        // An Enter key-down counts for a branch only when that branch's
                        // gn:imeAction* key exists, and the branches are tried in the order Go,
                        // Next, Send, Done.
                        if ((actionId == EditorInfo.IME_ACTION_GO) ||
                                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                        && event.getAction() == KeyEvent.ACTION_DOWN
                                        && StringUtils2.hasMapKey("gn:imeActionGo", getTag())
                                )) {
                            String broadcastValue = null;

                            if(StringUtils2.hasMapKey("gn:imeActionGo", getTag())){
                                broadcastValue = StringUtils2.getMapValue("gn:imeActionGo", getTag());
                            }

                            if(broadcastValue !=null) {
                                // Go runs gn:act_toLayoutClick with the configured value; Send and
                                // Done below run gn:act_setClick.
                                WidgetDataNode action = new WidgetDataNode("gn:act_toLayoutClick", broadcastValue);
                                globalEvent.runAction(action, GnEditText.this);
                            }
                        }
                        else if ((actionId == EditorInfo.IME_ACTION_NEXT) ||
                                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                        && event.getAction() == KeyEvent.ACTION_DOWN
                                        && StringUtils2.hasMapKey("gn:imeActionNext", getTag())
                                )) {

                            String imeActionNext = StringUtils2.getMapValue("gn:imeActionNext", getTag());

                           int imeActionNextId = 0;
                           // Each name maps to the direction value focusSearch expects; any other
                           // name leaves 0.
                           switch (imeActionNext){
                               case "FOCUS_UP": imeActionNextId = 33;break;
                               case "FOCUS_DOWN": imeActionNextId = 130;break;
                               case "FOCUS_LEFT": imeActionNextId = 17;break;
                               case "FOCUS_RIGHT": imeActionNextId = 66;break;
                               case "FOCUS_FORWARD": imeActionNextId = 2;break;
                               case "FOCUS_BACKWARD": imeActionNextId = 1;break;
                           }

                            setImeActionNext(imeActionNextId);

                            if (GnEditText.this.imeActionNext == -1) {
                                return false;
                            }

                            // Searches from this widget in the stored direction; the cast expects
                            // the view found to be a TextView.
                            TextView nextWidget = (TextView) focusSearch(GnEditText.this.imeActionNext);
                            if (nextWidget != null) {
                                nextWidget.requestFocus();
                                if (nextWidget instanceof EditText) {
                                    ((EditText) nextWidget).setCursorVisible(true);
                                }

                            }
                        }
                        else if ((actionId == EditorInfo.IME_ACTION_SEND) ||
                                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                        && event.getAction() == KeyEvent.ACTION_DOWN
                                        && StringUtils2.hasMapKey("gn:imeActionSend", getTag())
                                )) {
                            String broadcastValue = null;

                            if(StringUtils2.hasMapKey("gn:imeActionSend", getTag())){
                                broadcastValue = StringUtils2.getMapValue("gn:imeActionSend", getTag());
                            }

                            if(broadcastValue !=null) {
                                WidgetDataNode action = new WidgetDataNode("gn:act_setClick", broadcastValue);
                                globalEvent.runAction(action, GnEditText.this);
                            }
                        }
                        else if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                        && event.getAction() == KeyEvent.ACTION_DOWN
                                        && StringUtils2.hasMapKey("gn:imeActionDone", getTag())
                                )) {
                            String broadcastValue = null;

                            if(StringUtils2.hasMapKey("gn:imeActionDone", getTag())){
                                broadcastValue = StringUtils2.getMapValue("gn:imeActionDone", getTag());
                            }

                            if(broadcastValue !=null) {
                                WidgetDataNode action = new WidgetDataNode("gn:act_setClick", broadcastValue);
                                globalEvent.runAction(action, GnEditText.this);
                            }
                        }

                    // Returning true consumes every editor action, including ones no branch
                    // handled.
                    return  true;
                }
            });
        }
    }

    public void setImeActionNext(int id){
        this.imeActionNext = id;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver eventHandlerReference) {
        // reference assignment
        globalEvent = eventHandlerReference;
    }

    @Override
    public void setValidationDefinitions(ArrayList<ValidationDefinition> value) {
        this.validationDefinitions = value;
    }

    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        return validationDefinitions;
    }

    @Override
    public View getValidatedView() {
        return this;
    }

    public void setAutoAdjustHeight() {
        autoAdjustHeight = true;
    }

    public boolean isAutoAdjustHeight() {
        return autoAdjustHeight;
    }

    /**
     * Starts a QR scan when the bundled or custom button is clicked and a QR service exists.
     */
    class DefaultOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {

            if(v.getId() == R.id.enEditTextButton ||
                    (allIds != null && v.getId() == ViewUtils2.getIdAfterSlash("@+id/" + EDITTEXT_BUTTON, allIds))) {

                // The camera permission is requested with request code 1022; the scan starts only
                // when that call returns true, with the torch on if gn:qrAutoEnableTorch was set.
                if(qrServiceLauncher != null && PermissionUtils.requestPermissions(1022, new String[]{Manifest.permission.CAMERA})) {
                    ((LayoutActivity) context).registerQrService(qrServiceLauncher);
                    if(isQrTorchEnabled){
                        qrServiceLauncher.setTorchEnabled(true);
                    }
                    qrServiceLauncher.start();
                }
            }
        }
    }

    public boolean isDisableFocusTrigger() {
        return isDisableFocusTrigger;
    }

    public void setDisableFocusTrigger(boolean disable) {
        this.isDisableFocusTrigger = disable;
    }

    /**
     * Shows the cursor on focus and, on losing focus, clears the NFC placeholder or runs
     * gn:act_setOnFocusLost. Nothing happens while the activity's ignoreFocusChanges is set.
     */
    class DefaultOnFocusListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if((context instanceof LayoutActivity) && ((LayoutActivity) context).ignoreFocusChanges){
                return;
            }

            if(hasFocus){
                // Gaining focus clears a pending skip, so setDisableFocusTrigger only suppresses a
                // focus-lost action when it is set while the field holds focus.
                if(isDisableFocusTrigger){
                    setDisableFocusTrigger(false);
                }

                editText.setCursorVisible(true);
            }
            else{
                // the second branch never runs, as the first one already handles nfcActionLostFocus
                if (nfcActionLostFocus) {
                    // A lone "." placeholder is removed when focus leaves.
                    if(editText.getText().toString().equals(".")) {
                        editText.setText("");
                    }
                } else if(nfcActionLostFocus && !isCleanAction) {
                    if(editText.getText().length() == 0) {
                        editText.setText(".");
                    }
                    WidgetDataNode action = new WidgetDataNode("gn:act_setOnNfc", editText.getText().toString());
                    globalEvent.runAction(action, GnEditText.this);
                    if(isCleanAction) {
                        isCleanAction = false;
                    }
                } else if (actionSetOnFocusLost && !isCleanAction) {
                    // A set skip flag is used up by one focus loss instead of running the action.
                    if(isDisableFocusTrigger){
                        setDisableFocusTrigger(false);
                    }
                    else{
                        // isCursorVisible only exists from Jelly Bean on. Hiding the cursor here
                        // means a second focus loss without a focus gain in between does not run
                        // the action again, because gaining focus shows the cursor again.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                                || editText.isCursorVisible()) {
                            editText.setCursorVisible(false);
                            WidgetDataNode action = new WidgetDataNode("gn:act_setOnFocusLost",
                                    StringUtils2.getMapValue("gn:act_setOnFocusLost", getTag()));
                            if (action.getValue() != null) {
                                globalEvent.runAction(action, GnEditText.this);
                            }
                            if (isCleanAction) {
                                isCleanAction = false;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the flag before running the action, so text changes made by the action do not start it
     * a second time.
     */
    private void executeTypingStartAction() {
        typingStartActionExecuted = true;
        WidgetDataNode action = new WidgetDataNode();
        action.setName("gn:act_setOnTypingStart");
        action.setValue(onTypingStartAction);
        globalEvent.runAction(action, this);
    }


    /**
     * Captures the field's current padding as the baseline that restorePaddings brings back.
     */
    private void savePaddings() {
        this.paddingTop = editText.getPaddingTop();
        this.paddingLeft = editText.getPaddingLeft();
        this.paddingRight = editText.getPaddingRight();
        this.paddingBottom = editText.getPaddingBottom();
    }

    private void restorePaddings() {
        editText.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);
    }


    /**
     * Each cell becomes a line "cid;lac;signal" ending in a newline, so two cells give two lines.
     * An empty list writes "" and still runs gn:act_setOnGSM with it.
     */
    class GSMLocationListener implements ServiceResultListener{
        @Override
        public void onServiceResult(ServiceResult result) {
            if(!isDisplayedOnScreen){
                return;
            }
            CellInfoList cellList = (CellInfoList) result.getValue();
            if(cellList != null) {
                String infoList = "";
                for (CellEntry info : cellList) {
                    String newDetail = info.cid + ";" + info.lac + ";" + info.signal;
                    infoList += newDetail + "\n";
                }
                editText.setText(infoList);
                if (globalEvent != null && StringUtils2.hasMapKey("gn:act_setOnGSM", getTag())) {
                    WidgetDataNode action = new WidgetDataNode("gn:act_setOnGSM", infoList);
                    globalEvent.runAction(action, GnEditText.this);
                }
            }
        }
    }

    /**
     * Each device becomes a line "name;address;rssi;txPower"; the text and gn:act_setOnBLE get the
     * same string.
     */
    class BLELocationListener implements ServiceResultListener{
        @Override
        public void onServiceResult(ServiceResult result) {
            if(!isDisplayedOnScreen){
                return;
            }
            DeviceList result2 = (DeviceList) result.getValue();
            if(result2 != null) {
                String infoList = "";
                for (DeviceEntry info : result2) {
                    String newDetail = info.name + ";" + info.address + ";" + info.rssi + ";" + info.txPower;
                    infoList += newDetail + "\n";
                }
                editText.setText(infoList);

                if (globalEvent != null && StringUtils2.hasMapKey("gn:act_setOnBLE", getTag())) {
                    WidgetDataNode action = new WidgetDataNode("gn:act_setOnBLE", infoList);
                    globalEvent.runAction(action, GnEditText.this);
                }
            }
        }
    }

    /**
     * Each device becomes a line "name;address;rssi"; the text and gn:act_setOnBT get the same
     * string.
     */
    class BTLocationListener implements ServiceResultListener{
        @Override
        public void onServiceResult(ServiceResult result) {
            if(!isDisplayedOnScreen){
                return;
            }
            com.obrolio.android.btlocationservice.DeviceList result2 = (com.obrolio.android.btlocationservice.DeviceList) result.getValue();

            if(result2 != null) {
                String infoList = "";
                for (com.obrolio.android.btlocationservice.DeviceEntry info : result2) {
                    String newDetail = info.name + ";" + info.address + ";" + info.rssi;
                    infoList += newDetail + "\n";
                }

                editText.setText(infoList);

                if (globalEvent != null && StringUtils2.hasMapKey("gn:act_setOnBT", getTag())) {
                    WidgetDataNode action = new WidgetDataNode("gn:act_setOnBT", infoList);
                    globalEvent.runAction(action, GnEditText.this);
                }
            }
        }
    }

    /**
     * Each access point becomes a line "ssid;bssid;level"; the text and gn:act_setOnWiFi get the
     * same string.
     */
    class WiFiLocationListener implements ServiceResultListener{
        @Override
        public void onServiceResult(ServiceResult result) {
            if(!isDisplayedOnScreen){
                return;
            }
            ScanResultList result2 = (ScanResultList) result.getValue();

            if(result2 != null) {
                String infoList = "";
                for (AccessPoint info : result2) {
                    String newDetail = info.ssid + ";" + info.bssid + ";" + info.level;
                    infoList += newDetail + "\n";
                }

                editText.setText(infoList);

                if (globalEvent != null && StringUtils2.hasMapKey("gn:act_setOnWiFi", getTag())) {
                    WidgetDataNode action = new WidgetDataNode("gn:act_setOnWiFi", infoList);
                    globalEvent.runAction(action, GnEditText.this);
                }
            }
        }
    }


    /**
     * Debounces typing: sleep drops the pending message and posts a new one after the delay, so
     * only the last change fires. Example: interval 500 ms and keystrokes at 0, 200 and 400 ms run
     * the end action once, at 900 ms. If the pager shows another page by then, the action is
     * skipped.
     */
    class RefreshHandler extends Handler {
        int layoutAtStartOfSleep = -1;
        @Override
        public void handleMessage(Message msg) {
            if(getCurrentLayout() != this.layoutAtStartOfSleep){
                return;
            }
            else{
                WidgetDataNode action = new WidgetDataNode();
                action.setName("gn:act_setOnTypingEnd");
                action.setValue(onTypingEndAction);
                globalEvent.runAction(action, GnEditText.this);
                typingStartActionExecuted = false;
            }
        }

        public void sleep(long lDelayInMillis) {
            this.layoutAtStartOfSleep = getCurrentLayout();
            this.removeMessages(0);
            sendMessageDelayed(this.obtainMessage(0), lDelayInMillis);
        }
    }

    /**
     * Id of the view pager's current page, or -1 when it cannot be read.
     */
    private int getCurrentLayout(){
        try{
           return ((LayoutActivity) context).viewPager.getCurrentView().getId();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return -1;
    }

    RefreshHandler rhTypingEnd;
    /**
     * Sets up auto-capitalisation and, when a typing interval was configured, a text watcher that
     * runs the typing-start action and restarts the typing-end countdown.
     */
    private void checkTypingTimeAction(){

        if (!isAutoCapitalize) {
            // When not already on, auto-capitalisation follows the autoCapitalize entry of
            // common.xml in the settings folder.
            isAutoCapitalize = Boolean.parseBoolean(XmlUtils.getStringResource(AppFiles.INSTANCE.getSettingsFolder().child("common.xml"), "autoCapitalize"));
        }
        if(this.typingTimeInterval != null) {

            rhTypingEnd = new RefreshHandler();
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Changes made while the field is unfocused, such as service results, are
                    // ignored; with gn:triggerOnTypingEndEmptyItem false, clearing the field does
                    // not restart the countdown.
                    if (!editText.isFocused() || (!triggerOnTypingEndEmptyItem && s.toString().length() <= 0)) {
                        return;
                    }

                    if (!typingStartActionExecuted && (onTypingStartAction != null && !onTypingStartAction.equals(""))) {
                        executeTypingStartAction();
                    }

                    // Each change restarts the countdown from the full interval.
                    rhTypingEnd.sleep(typingTimeInterval);
                }
            });
        }
    }




    public DtEmail getDbEmails() {
        return dbEmails;
    }

    public void setDbEmails(DtEmail dbEmails) {
        this.dbEmails = dbEmails;
    }

    public DtPhoneNumbers getDbPhoneNumbers() {
        return dbPhoneNumbers;
    }

    public void setDbPhoneNumbers(DtPhoneNumbers dbPhoneNumbers) {
        this.dbPhoneNumbers = dbPhoneNumbers;
    }

    /**
     * Column definition named by gn:dataType, or null when the tag has no such entry.
     */
    public DataTypeDefinition getDataType() {
        if (StringUtils2.hasMapKey("gn:dataType", getTag()))
            return ColumnCatalog.getColumn(StringUtils2.getMapValue("gn:dataType", getTag()));

        return null;
    }

    public DtPointer getDbPointer() {
        return dbPointer;
    }

    public void setDbPointer(DtPointer dbPointer) {
        this.dbPointer = dbPointer;
    }

    /**
     * Applies one tag attribute to the widget. It returns false only for names it does not handle,
     * so the caller can apply those another way.
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    @Override
    public boolean invokeObrolioMethod(String app, View widget, String method, String value, XmlLayoutInflater inflater) {

        //customized for GnEditText

        boolean invoked = true;

        switch (method) {
            case "gn:s_text":
                // The value is first resolved as a string resource of the app; when that gives
                // null, the raw value is parsed as HTML instead.
                String text = ResourceManager.getInstance().loadString(new ObrolioApp(app), value);
                Spanned htmlText = null;
                if (text != null) {
                    htmlText = Html.fromHtml(text);
                }
                sets_Text(new SpannableStringBuilder(htmlText == null ? Html.fromHtml(value) : htmlText));
                break;
            case "gn:s_hint":
                String hint = ResourceManager.getInstance().loadString(new ObrolioApp(app), value);
                Spanned htmlHint = null;
                if (hint != null) {
                    htmlHint = Html.fromHtml(hint);
                }
                sets_Hint(new SpannableStringBuilder(htmlHint == null ? Html.fromHtml(value) : htmlHint));
                break;
            case "gn:textColor":
                setTextColor(Color.parseColor(value));
                break;
            case "gn:s_gravity":
                sets_Gravity(new SpannableStringBuilder(value));
                break;
            case "gn:s_decimalFormat":
                sets_DecimalFormat(new SpannableStringBuilder(value));
                break;
            case "gn:decimalFormat":
                sets_DecimalFormat(new SpannableStringBuilder(value));
                break;
            case "gn:s_sourceType":
                sets_sourceType(new SpannableStringBuilder(value));
                break;
            case "gn:s_nfcContentType":
                sets_NfcContentType(new SpannableStringBuilder(value));
                break;
            case "gn:showAddress":
                setShowAddress(Boolean.parseBoolean(value));
                break;
            case "gn:isMasked":
                setisMasked(Boolean.parseBoolean(value));
                break;
            // Switches pointer lookup on whatever the value is.
            case "gn:getPointerValue":
                setGetPointerValue(true);
                break;
            case "gn:isButtonTextVisible":
                isButtonTextVisible = Boolean.parseBoolean(value);
                break;
            case "gn:maxLines":
                setMaxLines((Integer) inflater.convertAttribute(widget, method, value, int.class));
                break;
            case "gn:minLines":
                setMinLines(Integer.parseInt(value));
                break;
            case "gn:noServiceOnUpdate":
                setNoServiceOnUpdate(Boolean.parseBoolean(value));
                break;
            case "gn:qrAutoEnableTorch":
                setqrAutoEnableTorch(Boolean.parseBoolean(value));
                break;
            case "gn:autoAdjustHeight":
                setAutoAdjustHeight();
                break;
            case "gn:visible":
            case "gn:Visible":
                setVisible(Boolean.parseBoolean(value));
                break;
            case "gn:paddingLeft":
                setPaddingLeft((Integer) inflater.parseDimension(value));
                break;
            case "gn:paddingRight":
                setPaddingRight((Integer) inflater.parseDimension(value));
                break;
            case "gn:paddingTop":
                setPaddingTop((Integer) inflater.parseDimension(value));
                break;
            case "gn:paddingBottom":
                setPaddingBottom((Integer) inflater.parseDimension(value));
                break;
            // Pipe-separated names are looked up one by one and OR-ed together.
            // "TYPE_CLASS_NUMBER|TYPE_NUMBER_FLAG_DECIMAL" therefore reaches setInputType as
            // combined flags and takes its plain branch, while "TYPE_NUMBER_FLAG_DECIMAL" alone
            // takes the digits-only branch.
            case "gn:inputType": {
                int type;

                Object constant = null;
                if (value.contains("|")) {
                    constant = value.split("\\|");
                }

                type = 0;
                if (constant != null) {
                    Object a[] = (Object[]) constant;

                    for (int i = 0; i < a.length; i++) {
                        type |= Integer.valueOf(inflater.getConstant(InputType.class, (String) a[i]) + "");
                    }
                }
                if (constant == null) {
                    type = (Integer) inflater.getConstant(InputType.class, value);
                }

                setInputType(type);
                break;
            }
            case "gn:ellipsize": {
                // Unknown values fall back to START.
                TextUtils.TruncateAt loc = TextUtils.TruncateAt.START;

                switch (value) {
                    case "start":
                        loc = TextUtils.TruncateAt.START;
                        break;
                    case "middle":
                        loc = TextUtils.TruncateAt.MIDDLE;
                        break;
                    case "marquee":
                        loc = TextUtils.TruncateAt.MARQUEE;
                        break;
                    case "end":
                        loc = TextUtils.TruncateAt.END;
                        break;
                }

                setEllipsize(loc);
                break;
            }
            case "gn:focusable":
                setFocusableWidget(Boolean.parseBoolean(value));
                break;
            case "gn:nfcReadingsInterval":
                setNfcReadingsInterval(Integer.parseInt(value));
                break;
            case "gn:nfcRequired":
                setNfcRequired(Boolean.parseBoolean(value));
                break;
            case "gn:nfcReadingGetAdditionalInfo":
                setNfcReadingGetAdditionalInfo(Boolean.parseBoolean(value));
                break;
            case "gn:nfcReadingIntervalForSameContent":
                setNfcReadingIntervalForSameContent(Boolean.parseBoolean(value));
                break;
            case "gn:nfcPlaySoundAssetsFileName":
                setNfcSoundPathAssets(new SpannableStringBuilder(value));
                break;
            case "gn:s_nfcAlertType":
                sets_NfcAlertType(new SpannableStringBuilder(value));
                break;
            case "gn:nfcIntSequence":
                setNfcIntSequence(Integer.parseInt(value));
                break;
            case "gn:maxNumberOfDecimals":
                this.numberOfDecimalDigits = Integer.parseInt(value);
                break;
            case "gn:autoCapitalize":
                isAutoCapitalize = Boolean.parseBoolean(value);
                checkTypingTimeAction();
                break;
            case "gn:autoloadTimestamp":
                setAutoloadTimestamp(Boolean.parseBoolean(value));
                break;
            case "gn:s_customLayoutXml":
                sets_customLayoutXml(new SpannableStringBuilder(value));
                break;
            case "gn:actionSetOnFocusLost":
                setActionSetOnFocusLost(Boolean.parseBoolean(value));
                break;
            // Returning invoked true for these keeps them from being treated as unknown names.
            case "gn:typingTimeInterval":
                break;
            case "gn:singleLine":
                setSingleLine(Boolean.parseBoolean(value));
                break;
            case "gn:imeOptions":
                setImeOptions(value);
                break;
            case "gn:autoLoadLocation":
                setAutoLoadLocation(Boolean.parseBoolean(value));
                break;
            case "gn:isInteger":
                setIsInteger(Boolean.parseBoolean(value));
                break;
            case "gn:triggerOnTypingEndEmptyItem":
                break;
            case "gn:continuousLocationService":
                setContinuousLocationService(Boolean.parseBoolean(value));
                break;
            case "gn:gpsPrecision":
                break;
            case "gn:disableMinDistanceCheck":
                disableMinDistanceCheck = Boolean.parseBoolean(value);
                break;
            case "gn:textStyle":
                // 0, 1 and 2 are the normal, bold and italic Typeface styles; any other value
                // gives normal.
                int textStyle = 0;

                switch (value) {
                    case "normal":
                        textStyle = 0;
                        break;
                    case "bold":
                        textStyle = 1;
                        break;
                    case "italic":
                        textStyle = 2;
                        break;
                }

                setTextStyle(textStyle);
                break;
            default:
                invoked = false;
                break;
        }

        return invoked;
    }

    /**
     * Writes a typed value into the field as text, choosing the conversion by data type. It
     * returns true only when a non-null text was written; any other case clears the field, and an
     * exception only returns false.
     */
    @Override
    public boolean setData(GnValue gValue) {
        try {
            if (gValue == null) {
                Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setData() (id: " +
                        StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
            } else {
                Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setData() (id: "
                        + StringUtils2.getMapValue("android:id", getTag())
                        + ", type: " + gValue.getDatatype()
                        + "): " + gValue.valueToString());
            }

            String value = null;

            // A null value clears the field and reports false.
            if (gValue == null) {
                sets_Text(new SpannableStringBuilder(""));

                return false;
            }

            switch (gValue.getDatatype()) {
                case TEXT:
                    DtText txt = null;

                    if (InstanceUtils.checkIfValueIsValid(gValue.getValue(), DtText.class))
                        txt = gValue.getValue(DtText.class);

                    value = (txt == null) ? null : txt.getText();

                    break;
                case NUMBER:
                    DtNumber num = null;

                    if (InstanceUtils.checkIfValueIsValid(gValue.getValue(), DtNumber.class)) {
                        num = gValue.getValue(DtNumber.class);
                        // The number is formatted with this widget's decimalFormat pattern.
                        num.setFormat(decimalFormat);
                    }

                    value = (num == null) ? null : num.toString();

                    break;
                case DATETIME:
                    DtDateTime dt = null;
                    if (InstanceUtils.checkIfValueIsValid(gValue.getValue(), DtDateTime.class))
                        dt = gValue.getValue(DtDateTime.class);

                    value = (dt == null) ? null : String.valueOf(dt.getDateTime());

                    break;
                case GPS:
                    // With gn:showAddress on, no coordinates are made, so value stays null and the
                    // field is cleared.
                    if (!getShowAddress() && !(gValue instanceof Map)) {
                        DtGps gps = null;
                        if (InstanceUtils.checkIfValueIsValid(gValue.getValue(), DtGps.class))
                            gps = gValue.getValue(DtGps.class);

                        value = (gps == null) ? null : String.valueOf(gps.getLatitude()) + ",\n" + String.valueOf(gps.getLongitude());
                    }
                    break;
                // Shows either the pointer's id or a readable label. A label comes from the
                // pointer itself or, when it has none, from the configured data source query.
                case POINTER:
                    DtPointer pointer = gValue.getValue(DtPointer.class);

                    if (pointer == null) {
                        break;
                    }

                    if (isGetPointerValue()) {

                        if (pointer.getValueAsString() == null) {
                            String query = StringUtils2.getMapValue("gn:data_source_request", getTag());
                            String label = StringUtils2.getMapValue("gn:data_source_field", getTag());
                            String tableName = StringUtils2.getMapValue("gn:data_source_table", getTag());

                            // The lookup runs only with a query, a label field and a pointer id.
                            // The id is the query's single parameter, the label column is read
                            // from the first row, and dbRowId records the id only when a label was
                            // found.
                            if (query != null && label != null && pointer.getId() != null) {

                                ArrayList<Object> queryParams = new ArrayList<Object>();
                                queryParams.add(pointer.getId());

                                // execute query
                                Object result = RowValueUtils.getRowValue(0,
                                        StorageManager.getInstance().executeQuery(queryParams, tableName, query, tableName,
                                                QueryType.REGULAR, null),
                                        label);

                                if (result != null) {
                                    if (result instanceof String) {
                                        setDbRowId(pointer.getId());
                                        value = result.toString();
                                    } else if (result instanceof GnValue) {
                                        setDbRowId(pointer.getId());
                                        value = ((GnValue) result).getValue().toString();
                                    }
                                }

                            }
                        } else {
                            value = pointer.getValueAsString();
                        }

                    } else {
                        // Without pointer lookup, the raw id is shown.
                        value = pointer.getId();
                    }

                    break;
                case EMAIL:
                    if (InstanceUtils.checkIfValueIsValid(gValue.getValue(), DtEmail.class)) {
                        DtEmail email = gValue.getValue(DtEmail.class);
                        // Only the first address is shown; the whole DtEmail is kept so getData
                        // can reuse its name.
                        if (email != null && email.getEmails().size() > 0) {
                            this.setDbEmails(email);
                            value = email.getEmails().get(0).getEmail();
                        }
                    }
                    break;

                case PHONENUMBERS:
                    if (InstanceUtils.checkIfValueIsValid(gValue.getValue(), DtPhoneNumbers.class)) {
                        DtPhoneNumbers phoneNumbers = gValue.getValue(DtPhoneNumbers.class);
                        if (phoneNumbers != null && phoneNumbers.getPhoneNumbers().size() > 0) {
                            this.setDbPhoneNumbers(phoneNumbers);
                            // Spaces are removed from the first number, e.g. "12 34" becomes
                            // "1234"; the whole list is kept for getData.
                            value = phoneNumbers.getPhoneNumbers().get(0).getPhoneNumber().replace(" ", "");
                        }
                    }
                    break;
                case COUNTER:
                    if (InstanceUtils.checkIfValueIsValid(gValue.getValue(), DtCounter.class))
                        value = Long.toString(gValue.getValue(DtCounter.class).getLongNumber());
                    break;

                case ENUM:
                    if (gValue.getValue() != null) {
                        DtEnum enm = gValue.getValue(DtEnum.class);

                        value = enm.getCurrentLocalizedValue();
                    }

                    break;
                default:
                    if (gValue.getValue() != null)
                        value = gValue.getValue().toString();

                    break;
            }

            if (value != null) {
                String text;
                // Values longer than customMaxLength are cut, e.g. with the default 100000 a
                // 100005-character value keeps its first 100000 characters.
                if (value.length() > this.customMaxLength) {
                    text = value.substring(0, this.customMaxLength);
                } else {
                    text = value;
                }
                sets_Text(new SpannableStringBuilder(text));
                return true;
            } else {
                sets_Text(new SpannableStringBuilder(""));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Builds a typed value from the field text. It uses gn:dataType when ColumnCatalog knows it;
     * an unknown name shows an error dialog and the source-based fallback applies. Empty or
     * unparseable input gives a GnValue without a value, and unsupported types give null.
     */
    @Override
    public GnValue getData() {
        GnValue result = new GnValue();

        String text = getEditText().getText().toString();
        String dataType = StringUtils2.getMapValue("gn:dataType", getTag());

        if (dataType != null) {
            if (ColumnCatalog.columnDefinitions.containsKey(dataType)) {
                result.setDatatype(DataType.getDataTypeByValue(dataType));
            } else {
                DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxShandlerErrorInvalidAtt") + "gn:dataType" + "\n\n For widget: \n" + getTag().toString());
            }
        }

        String widgetInputSource = StringUtils2.getMapValue("gn:s_sourceType", getTag());
        String widgetGnDataType = StringUtils2.getMapValue("gn:dataType", getTag());

        // The fallback by source: input, QR and NFC give NUMBER when gn:dataType reads "number" in
        // any case, else TEXT; timestamp gives DATETIME; GPS gives TEXT with addresses and GPS
        // otherwise; any other source gives TEXT.
        if (result.getDatatype() == null) {
            if (widgetInputSource.equals(INPUT) || widgetInputSource.equals(QR) || widgetInputSource.equals(NFC)) {
                if (widgetGnDataType != null && widgetGnDataType.toUpperCase().equals(NUMBER)) {
                    result.setDatatype(DataType.NUMBER);
                } else {
                    result.setDatatype(DataType.TEXT);
                }
            } else if (widgetInputSource.equals(TIMESTAMP)) {
                result.setDatatype(DataType.DATETIME);
            } else if (widgetInputSource.equals(GPS)) {
                if (showAddress) {
                    result.setDatatype(DataType.TEXT);
                } else {
                    result.setDatatype(DataType.GPS);
                }
            } else {
                result.setDatatype(DataType.TEXT);
            }
        }

        switch (result.getDatatype()) {
            case TEXT:
                DtText dtText = new DtText(text.trim());
                result.setValue(dtText);
                break;
            case NUMBER:
                text = text.trim().toUpperCase();
                // Scientific notation is accepted only with a signed exponent, e.g. "1.5E+3" gives
                // 1500, while "1E5" falls through to the plain-number check further down.
                if (text.contains("E") && text.matches("[0-9]+(\\.[0-9]+)?([Ee][+-][0-9]+)?")) {
                    result.setValue(new DtNumber(Double.valueOf(text), decimalFormat));
                } else if (text.length() == 0) {
                    result.setValue(null);
                } else if (text.contains(",")) {
                    String dec_val = text.replace(",", ".");

                    if (NumberUtils2.isNumber(dec_val))
                        result.setValue(new DtNumber(Double.valueOf(dec_val), decimalFormat));
                } else {
                    if (widgetInputSource.equals(SERIAL)) {
                        // Serial sources switch the widget's decimalFormat to "#", which then also
                        // applies to later formatting by this widget.
                        decimalFormat = "#";
                    }

                    if (NumberUtils2.isNumber(text))
                        result.setValue(new DtNumber(Double.valueOf(text), decimalFormat));
                    else
                        result.setValue(null);
                }

                // If gn:trimDecimalPlaces is present, a non-null value is trimmed.
                if (StringUtils2.getMapValue("gn:trimDecimalPlaces", getTag()) != null && result.getValue() != null) {
                    result.getValue(DtNumber.class).setTrim(true);
                }

                break;
            case DATETIME:
                if (NumberUtils2.isNumber(text)) {
                    result.setValue(new DtDateTime(Long.parseLong(text)));
                } else {
                    result.setValue(null);
                }
                break;
            case GPS:
                // Example: "48.1,\n11.5" becomes "48.1,11.5" and splits into latitude 48.1 and
                // longitude 11.5; a parse failure or a missing part leaves the value null.
                text = text.trim().replace("\n", "");

                ArrayList<String> gpsValues = StringUtils2.splitValues(text, ",");
                DtGps dtGps = new DtGps();

                try {
                    double lat = Double.valueOf(gpsValues.get(0));
                    double lon = Double.valueOf(gpsValues.get(1));
                    dtGps.setLatitude(lat);
                    dtGps.setLongitude(lon);
                    result.setValue(dtGps);
                } catch (Exception e) {
                    result.setValue(null);
                }

                break;
            case POINTER:
                DtPointer dtPointer = new DtPointer();
                // Pointer id and value are both the raw text.
                dtPointer.setId(text);
                dtPointer.setValue(text);
                result.setValue(dtPointer);

                break;
            case EMAIL:

                if (text.length() > 0) {
                    DtEmail dtEmail = new DtEmail();
                    EmailAddress emailAddress = new EmailAddress();

                    // The name of the first address loaded by setData is kept with the edited
                    // address.
                    if (this.getDbEmails() != null) {
                        String userName = this.getDbEmails().getEmails().get(0).getName();
                        emailAddress.setName(userName);
                    }

                    emailAddress.setEmail(text);
                    dtEmail.getEmails().add(emailAddress);

                    result.setValue(dtEmail);
                }

                break;

            case PHONENUMBERS:

                if (text.length() > 0) {
                    DtPhoneNumbers dtPhoneNumbers = new DtPhoneNumbers();
                    PhoneNumber phoneNumber = new PhoneNumber();

                    // The name and info of the first number loaded by setData are kept with the
                    // edited number.
                    if (this.getDbPhoneNumbers() != null) {
                        phoneNumber.setName(this.getDbPhoneNumbers().getPhoneNumbers().get(0).getName());
                        phoneNumber.setInfo(this.getDbPhoneNumbers().getPhoneNumbers().get(0).getInfo());
                    }

                    phoneNumber.setPhoneNumber(getText().toString());

                    dtPhoneNumbers.getPhoneNumbers().add(phoneNumber);
                    result.setValue(dtPhoneNumbers);
                }
                break;
            // Other data types produce no GnValue at all, so callers get null.
            default:
                Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "getData() (id: " +
                        StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");

                return null;
        }

        Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "getData() (id: " +
                StringUtils2.getMapValue("android:id", getTag())
                + ", type: " + result.getDatatype()
                + "): " + result.getValue());

        return result;
    }

    /**
     * Always reports that nothing was added.
     */
    @Override
    public boolean addData(GnValue gValue) {
        return false;
    }

    /**
     * Clears any validation error, writes number fields through getData and setData so they are
     * formatted again, reloads the hint from its key, renews the QR button text and reapplies the
     * NFC strings.
     */
    @Override
    public void onLanguageChange() {
        editText.setError(null);

        HashMap map = (HashMap) getTag();
        String hintKey = (String) map.get("gn:s_hint");
        String dataType = StringUtils2.getMapValue("gn:dataType", map);
        DataType type = dataType != null ? DataType.getDataTypeByValue(dataType) : null;

        if (type == DataType.NUMBER) {
            GnValue value = getData();
            setData(value);
        }

        if (hintKey != null) {
            String s = ResourceManager.getInstance().getStringForDefaultApp(hintKey);
            sets_Hint(new SpannableStringBuilder(Html.fromHtml(s)));
        }

        if (this.sourceType == SOURCE_VAL_QR) {
            if (isButtonTextVisible) {
                this.button.setText(ResourceManager.getInstance().getStringForDefaultApp("@string/$editTextTakeQR"));
            }

            if (qrServiceLauncher != null) {
                qrServiceLauncher.fireStartCallbacks();
            }
        }

        NfcService.applyNfcStrings(nfcService);
    }
}
