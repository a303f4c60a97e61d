/*
 * Text widget that fills itself from layout attributes and from typed GnValue data.
 * invokeObrolioMethod stores attribute values such as decimal format, date/time flags and format,
 * gravity, style and letter spacing, and sets the initial text. setData later turns a GnValue of
 * any supported type into a string, which is rendered as HTML and capped at customMaxLength
 * characters. getData reads the text back as a text or number value, according to gn:dataType in
 * the view's tag map. setupWidget and backLoad start a once-per-second clock loop when the current
 * date or time is to be shown, and removeWidget lets that loop end.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.talrovik.ag.storage.api.builder.ColumnCatalog;
import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.DataType;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.InstanceUtils;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.AppLauncher;
import com.obrolio.utils.DateUtils2;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.NumberUtils2;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GnTextView extends AppCompatTextView implements GnLanguageChange, GnWidgetDataChanges, GnWidgetLifeCycle, GnWidgetUIChanges {

    private static final String TAG = GnTextView.class.getName();
    /**
     * Most characters of a setData value passed to Html.fromHtml; it starts at MAX_LENGTH, so a
     * 150000-character value is cut to its first 100000.
     */
    public int customMaxLength;
    private Context context;
    static final int MAX_LENGTH = 100000;
    /**
     * Filled by createView from layoutConfiguration, which returns null.
     */
    Map layoutConfigurationMap;
    /**
     * True between setupWidget or backLoad and removeWidget; the clock loop reposts itself only
     * while it is true.
     */
    boolean isDisplayedOnScreen = false;
    private boolean isBlinking = false;
    /**
     * Shared by all instances: maps an android:autoLink value from the tag to its Linkify mask,
     * and autoLink ignores any other value.
     */
    private static HashMap<String,Integer> autoLinkMap = new HashMap<>();
    /**
     * Pattern set on each DtNumber in setData before the number is turned into text; replaced by
     * gn:s_decimalFormat.
     */
    String decimalFormat = "0.00";
    /**
     * Set by the gn:showCurrentDate and gn:showCurrentTime attributes, and nothing in this class
     * clears them. Both set shows a date-time; one alone shows a date or a time.
     */
    private boolean showCurrentDate = false;
    private boolean showCurrentTime = false;
    /**
     * Pattern passed to DateUtils2.formatDate for DATETIME, DATE and TIME values; while it is
     * null, the raw value is shown as a plain string.
     */
    String dateTimeFormat = null;
    Handler dateTimeUpdater = null;
    private int orientation;
    String inputFieldWidget = null;

    static
    {
        autoLinkMap.put("web", Linkify.WEB_URLS);
        autoLinkMap.put("email", Linkify.EMAIL_ADDRESSES);
        autoLinkMap.put("phone", Linkify.PHONE_NUMBERS);
        autoLinkMap.put("map", Linkify.MAP_ADDRESSES);
        autoLinkMap.put("all", Linkify.ALL);
    }

    public GnTextView(Context context, int orientation)
    {
        super(context);
        customMaxLength = MAX_LENGTH;
        this.context = context;
        this.orientation = orientation;
        createView();
    }

    public GnTextView(Context context, AttributeSet attrs){
        super(context,attrs);
        customMaxLength = MAX_LENGTH;
        this.context = context;
        createView();
    }
    public void createView(){
        layoutConfigurationMap = layoutConfiguration();
    }

    /**
     * Overrides View.setRotation without calling it. An angle outside -90..90 only shows an error
     * dialog. A valid angle becomes a RotateAnimation from that angle to the same angle around the
     * view's centre, so the view is drawn tilted: 30 draws it turned 30 degrees, while 91 is
     * rejected.
     */
    @Override
    public void setRotation(float angle) {
        if (angle > 90){
            DialogHelper.showErrorDialog(this.getClass().getName() + ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGnImageViewErrorInvalidAngle"));
            return;
        } else if(angle < -90) {
            DialogHelper.showErrorDialog(this.getClass().getName() + ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGnImageViewErrorInvalidAngle"));
            return;
        }
        RotateAnimation rotation;
        rotation = new RotateAnimation(angle, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setRepeatMode(Animation.INFINITE);
        this.setAnimation(rotation);
    }

    /**
     * A null text clears the view instead of leaving the old text in place.
     */
    public void sets_Text(SpannableStringBuilder text) {
        if (text != null) {
            setText(text);
        } else {
            setText("");
        }
    }

    /**
     * Every call is logged with the view's android:id and the value's type. A null value, or a
     * value without a type, clears the text. Otherwise the switch derives one string per type, and
     * the method returns false on every path.
     */
    @Override
    public boolean setData(GnValue value)
    {
        if (value == null){
            Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
        }else {
            Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + String.valueOf(value.valueToString()));
        }

        // Two outcomes matter below. If val stays "", as with a missing DATETIME, DATE, TIME,
        // POINTER or GPS value, the view is cleared. If val is set to null, as with an invalid
        // TEXT, NUMBER, IBEACON or COUNTER value, a missing or empty phone list, or an unknown
        // type, the previous text is kept.
        String val = "";
        if (value == null || value.getDatatype() == null)
        {
            setText("");
            return false;
        }
        switch (value.getDatatype())
        {
            case TEXT:
                if(InstanceUtils.checkIfValueIsValid(value.getValue(), DtText.class)) {
                    val = value.getValue(DtText.class).getText();
                } else {
                    val = null;
                }
                break;
            case NUMBER:
                if(InstanceUtils.checkIfValueIsValid(value.getValue(), DtNumber.class)) {
                    // The widget's decimalFormat is set on the number before toString builds the
                    // text.
                    value.getValue(DtNumber.class).setFormat(decimalFormat);
                    val = value.getValue(DtNumber.class).toString();
                } else {
                    val = null;
                }
                break;
            case IBEACON:
                if(InstanceUtils.checkIfValueIsValid(value.getValue(), DtIBeacon.class)) {
                    DtIBeacon b = (DtIBeacon) value.getValue();
                    val = String.valueOf(b.getIBeacon());
                } else {
                    val = null;
                }
                break;
            case DATETIME:
                if ( value.getValue(DtDateTime.class) == null){break;}
                // With dateTimeFormat set, the value is formatted by DateUtils2.formatDate;
                // otherwise its getDateTime result is shown unformatted. DATE and TIME below
                // follow the same rule.
                if (dateTimeFormat != null) {
                    val = DateUtils2.formatDate(Long.valueOf(value.getValue(DtDateTime.class).getDateTime()), dateTimeFormat, null, null);
                } else {
                    val = String.valueOf(value.getValue(DtDateTime.class).getDateTime());
                }
                break;
            case DATE:
                if ( value.getValue(DtDate.class) == null){break;}
                if (dateTimeFormat != null) {
                    val = DateUtils2.formatDate(Long.valueOf(value.getValue(DtDate.class).getDate()), dateTimeFormat, null, null);
                } else {
                    val = String.valueOf(value.getValue(DtDate.class).getDate());
                }
                break;
            case TIME:
                if ( value.getValue(DtTime.class) == null){break;}
                if (dateTimeFormat != null) {
                    val = DateUtils2.formatDate(Long.valueOf(value.getValue(DtTime.class).getTime()), dateTimeFormat, null, null);
                } else {
                    val = String.valueOf(value.getValue(DtTime.class).getTime());
                }
                break;
            case POINTER:
                if ( value.getValue(DtPointer.class) == null){break;}
                val = value.getValue(DtPointer.class).getValueAsString();
                break;
            case PHONENUMBERS:
                if(value.getValue() == null){
                    val = null;
                    break;
                } else {
                    // Only the first number in the list is shown; any further numbers are ignored.
                    List<PhoneNumber> numbers = value.getValue(List.class);
                    if(numbers.size() == 0) {
                        val = null;
                        break;
                    }else {
                        val = numbers.get(0).getPhoneNumber();
                        break;
                    }
                }
            case GPS:
                // A missing value leaves val empty, as in the other cases.
                if ( value.getValue(DtGps.class) == null){break;}
                // Latitude and longitude are joined by a comma, for example 52.1,4.3.
                val =  value.getValue(DtGps.class).getLatitude()+","+value.getValue(DtGps.class).getLongitude();
                break;

            case COUNTER:
                if(InstanceUtils.checkIfValueIsValid(value.getValue(), DtCounter.class)) {
                    val = Long.toString(value.getValue(DtCounter.class).getLongNumber());
                } else {
                    val = null;
                }
                break;
            case ENUM:
                // The enum's value in the current language is shown.
                val = value.getValue(DtEnum.class).getCurrentLocalizedValue();
                break;
            default:
                val = null;
                break;
        }
        // The text is parsed as HTML, so markup in the value is rendered; longer values are cut to
        // customMaxLength characters before parsing.
        if(val != null) {
            if (val.length() > customMaxLength) {
                setText(Html.fromHtml(val.substring(0, customMaxLength)));
            } else {
                setText(Html.fromHtml(val));
            }
        }

        return false;
    }

    /**
     * Appending data is not supported; the text is left unchanged.
     */
    @Override
    public boolean addData(GnValue value)
    {
        return false;
    }

    @Override
    public void setupWidget()
    {
        // Marks the widget as shown, links any autoLink matches in the current text, then posts
        // the first clock update with no delay.
        isDisplayedOnScreen = true;
        autoLink();
        runDateTimeShowing(0);
    }

    // refreshes the shown current date/time every second while the widget is on screen
    private void runDateTimeShowing(int time) {
        // With neither flag set, no handler is created and nothing is posted.
        if (showCurrentDate || showCurrentTime){
            dateTimeUpdater = new Handler();
            dateTimeUpdater.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When both flags are set they take precedence and show a DATETIME; DATE or
                    // TIME is used only when just one flag is set.
                    if (showCurrentDate && showCurrentTime ){
                        // Each branch builds its value from System.currentTimeMillis and applies
                        // it through runOnUiThread, which needs the widget's context to be an
                        // Activity; the cast fails for any other context.
                        GnValue data = new GnValue();
                        data.setDatatype(DataType.DATETIME);
                        data.setValue(new DtDateTime(System.currentTimeMillis()));
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setData(data);
                            }
                        });
                    } else if (showCurrentDate) {
                        GnValue data = new GnValue();
                        data.setDatatype(DataType.DATE);
                        data.setValue(new DtDate(System.currentTimeMillis()));
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setData(data);
                            }
                        });
                    } else if (showCurrentTime) {
                        GnValue data = new GnValue();
                        data.setDatatype(DataType.TIME);
                        data.setValue(new DtTime(System.currentTimeMillis()));
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setData(data);
                            }
                        });
                    }
                    // Reposting depends on isDisplayedOnScreen, so after removeWidget a run that
                    // is already posted still updates once, and then the loop ends.
                    if (isDisplayedOnScreen){
                        runDateTimeShowing(1000);
                    }
                }
            }, time);
        }
    }

    /**
     * Only the exact values bold, boldItalic and italic change the typeface. A null family keeps
     * the default font, and any other value leaves the style as it was.
     */
    public void sets_textStyle(SpannableStringBuilder text) {
        if(text != null){
            String textStyle = text.toString();
            if (textStyle.equals("bold")){
                this.setTypeface(null, Typeface.BOLD);
            }else if (textStyle.equals("boldItalic")){
                this.setTypeface(null, Typeface.BOLD_ITALIC);
            }else if (textStyle.equals("italic")){
                this.setTypeface(null, Typeface.ITALIC);
            }
        }
    }

    @Override
    public void removeWidget()
    {
        // Stops the clock loop from rescheduling; the text and data are kept.
        isDisplayedOnScreen = false;
    }

    /**
     * Coming back to the screen restarts the clock loop with an immediate update if a date or time
     * flag is set; autoLink is not run again.
     */
    @Override
    public void backLoad()
    {
        isDisplayedOnScreen = true;
        runDateTimeShowing(0);
    }

    @Override
    public void onAllMethodsInvoked(View layout)
    {

    }

    @Override
    public GnValue getData()
    {
        // Builds a GnValue from the visible text, typed by gn:dataType in the tag map. A type not
        // found in ColumnCatalog.columnDefinitions shows an error dialog and returns null, and no
        // type at all means text. Only text and number get a value; any other type returns a
        // GnValue with its type set but no value assigned.
        GnValue gnValue = new GnValue();
        String dataType = StringUtils2.getMapValue("gn:dataType", this.getTag());
        if(dataType != null) {
            if (!ColumnCatalog.columnDefinitions.containsKey(dataType))
            {
                DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxShandlerErrorInvalidAtt") + "gn:dataType" + "\n\n For widget: \n" + this.getTag().toString());
                Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
                return null;
            }
            gnValue.setDatatype(DataType.getDataTypeByValue(dataType));
        }else{
            gnValue.setDatatype(DataType.TEXT);
            dataType = "text";
        }

        if(dataType.equals("text"))
        {
            String text = this.getText().toString().trim();
            gnValue.setValue(new DtText(text));
        }else if(dataType.equals("number"))
        {
            // A decimal comma is accepted: " 3,5 " is trimmed, becomes "3.5" and is stored as 3.5.
            // Text that is still not a number after the swap leaves the value unset.
            String text = this.getText().toString().trim();
            text = text.replace(",", ".");
            if(NumberUtils2.isNumber(text)) {
                gnValue.setValue(new DtNumber(new Double(text).doubleValue()));
            }
        }
        Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "(id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + gnValue.getDatatype() + "): " + String.valueOf(gnValue.getValue()));
        return gnValue;
    }

    @Override
    public void onSetTagComplete(Object layout)
    {
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver eventHandlerReference) {

    }

    @Override
    public void onLanguageChange()
    {
        // Re-applies language-dependent text: any error shown on the view is cleared, and the tag
        // is cast to a HashMap so its attributes can be read.
        setError(null);
        HashMap<String,Object> hashMap = (HashMap) getTag();


        DataType dataType;
        if(StringUtils2.getMapValue("gn:dataType", hashMap) != null) {
            dataType = DataType.getDataTypeByValue(StringUtils2.getMapValue("gn:dataType", hashMap));
        }else{
            dataType = null;
        }

        // For a number field, the text is read back and written again through getData and setData,
        // so it is shown with decimalFormat again.
        if(dataType == DataType.NUMBER) {
            setData(getData());
        }

        // android:text holds a resource key. It is looked up again for the default app and parsed
        // as HTML, so it replaces whatever text the number step set.
        String text = (String) hashMap.get("android:text");
        if(text != null) {
            setText(Html.fromHtml(ResourceManager.getInstance().getStringForDefaultApp(text)));
        }
    }

    @Override
    public boolean invokeObrolioMethod(String attribute, View layout, String methodName, String value, XmlLayoutInflater layoutInflater)
    {
        switch (methodName)
        {
            case "gn:s_text":
                // The value is first looked up as a string resource of the app named by attribute;
                // when nothing is found, the value itself is parsed as HTML.
                String data = ResourceManager.getInstance().loadString(new ObrolioApp(attribute), value);
                Spanned result = null;
                if(data != null) {
                    result = Html.fromHtml(data);
                }
                if(result == null){
                    result = Html.fromHtml(value);
                }
                // Letter spacing is read from the tag here rather than from its own attribute, and
                // the variable value is reused to hold it.
                if (StringUtils2.hasMapKey("gn:letterSpacing", this.getTag())) {
                    value = StringUtils2.getMapValue("gn:letterSpacing", this.getTag());
                    // From API 25 the platform letter spacing is used, and the text and spacing
                    // are both applied only when the spacing is numeric.
                    if (AppLauncher.isApiAtLeast(25)) {
                        if (NumberUtils2.isNumber(value)) {
                            sets_Text((SpannableStringBuilder) result);
                            float val = Float.valueOf(value);
                            setLetterSpacing(val);
                        }
                    } else {
                        // older platforms: letter spacing is emulated with scaled non-breaking spaces
                        Spannable builtVal = getTextWithLetterSpacing(result.toString(), value);
                        if(builtVal != null) {
                            super.setText(builtVal, TextView.BufferType.SPANNABLE);
                        }
                    }
                } else {
                    sets_Text((SpannableStringBuilder) result);
                }
                return true;
            // Nothing to do here: gn:s_text reads this value from the tag when it sets the text.
            case "gn:letterSpacing":
                return true;
            case "gn:s_decimalFormat":
                setdecimalFormat(new SpannableStringBuilder(value));
                return true;
            // These two flags are set whatever the attribute value is; the clock starts later, in
            // setupWidget.
            case "gn:showCurrentDate":
                showCurrentDate = true;
                return true;
            case "gn:showCurrentTime":
                showCurrentTime = true;
                return true;
            case "gn:dateTimeFormat":
                dateTimeFormat = value;
                return true;
            case "gn:inputFieldWidget":
                inputFieldWidget = value;
                return true;
            case "gn:s_gravity":
                sets_Gravity(new SpannableStringBuilder(value));
                return true;
            case "gn:s_textStyle":
                sets_textStyle(new SpannableStringBuilder(value));
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs Linkify over the text present at setup time, using the mask that matches the tag's
     * android:autoLink value; text set later is not linked here.
     */
    private void autoLink() {
        if (getTag() != null && StringUtils2.hasMapKey("android:autoLink", this.getTag())) {
            if (autoLinkMap.containsKey(StringUtils2.getMapValue("android:autoLink", this.getTag()))) {
                Linkify.addLinks(this, autoLinkMap.get(StringUtils2.getMapValue("android:autoLink", this.getTag())));
            }
        }
    }

    public void setAutoLink( SpannableStringBuilder type ) {

    }

    public boolean isDisplayedOnScreen() {
        return isDisplayedOnScreen;
    }

    public boolean isBlinking() {
        return isBlinking;
    }

    public void setBlinking(boolean blinking) {
        this.isBlinking = blinking;
    }

    /**
     * A null format keeps the current pattern.
     */
    public void setdecimalFormat(SpannableStringBuilder format) {
        if (format != null){
            decimalFormat = format.toString();
        }
    }

    public String getDecimalFormat() {
        return decimalFormat;
    }

    /**
     * Emulates letter spacing. For plain text, a no-break space is put between each pair of
     * characters, and every odd index gets a ScaleXSpan of (20 * space + 1) / 10. For example,
     * text "abc" with space "0.5" becomes five characters with spaces at indices 1 and 3, each
     * scaled by (10 + 1) / 10 = 1.1. A non-numeric space or a null text returns null.
     */
    public static SpannableString getTextWithLetterSpacing(CharSequence text ,String space)
    {
        if (!NumberUtils2.isNumber(space)){
            return null;
        }

        // Only the exact string "0" returns the text unspanned; "0.0" passes this check and gives
        // a scale of (0 + 1) / 10 = 0.1.
        if (space.equals("0")){
            return new SpannableString(text);
        }

        float spaceFloat = 20 * Float.valueOf(space);

        SpannableString spanString;

        // A SpannableString is used as it is, with no spaces inserted, so its own characters at
        // odd indices are the ones scaled.
        if(!(text instanceof SpannableString)) {
            if(text == null){
                return null;
            }
            StringBuilder modifiedString = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                modifiedString.append(text.charAt(i));
                if (i + 1 < text.length()) {
                    modifiedString.append("\u00A0");
                }
            }
            spanString = new SpannableString(modifiedString.toString());

        } else {
            spanString = (SpannableString) text;
        }

        for (int i = 1; i < spanString.length(); i += 2) {
            try {
                spanString.setSpan(new ScaleXSpan((spaceFloat + 1) / 10), i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return spanString;
    }

    /**
     * Only four spellings are recognised: CENTER_HORIZONTAL, top|left, bottom, and bottom|center
     * or center|bottom; any other value leaves the gravity unchanged.
     */
    public void sets_Gravity(SpannableStringBuilder spanString) {
        String alignment = spanString.toString();
        if (alignment.equals("CENTER_HORIZONTAL")){
            setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (alignment.equals("top|left")){
            setGravity(Gravity.TOP | Gravity.LEFT);
        }else if (alignment.equals("bottom")){
            setGravity(Gravity.BOTTOM);
        }else if (alignment.equals("bottom|center") || alignment.equals("center|bottom")){
            setGravity(Gravity.BOTTOM | Gravity.CENTER);
        }
    }

    /**
     * Enabling and disabling are delegated to ViewUtils.
     */
    @Override
    public void enableWidget()
    {
        ViewUtils.Companion.enableWidget(this);
    }

    @Override
    public void disableWidget()
    {
        ViewUtils.Companion.disableWidget(this);
    }
}
