/*
 * Maps layout attribute name and value pairs onto Android Views while layouts are inflated.
 * applyAttribute switches on the attribute name and checks the View's runtime type. It converts
 * the raw string with the inflater's convertAttribute or parseDimension, calls the matching
 * setter, and returns whether the attribute was applied. applyWidgetAttribute first tries a
 * 'gn:style' reference through applyStyleAttribute and otherwise hands the attribute to widgets
 * that implement the widget lifecycle interface. Style handling walks a style and its parent chain
 * with collectStyleAttributes, merging attributes so that the view's own declarations and more
 * specific styles win, then passes the merged map back to the inflater. Pressed-state backgrounds
 * and letter spacing read entries from the View's tag map, so they only take effect if those
 * entries are already in the tag when the background, src or text attribute is applied.
 */
package com.obrolio.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.resources.ResourcePaths;
import com.obrolio.storage.ValueConverter;
import com.obrolio.utils.AppLauncher;
import com.obrolio.utils.BitmapUtils;
import com.obrolio.utils.NumberUtils2;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnButton;
import com.obrolio.widgets.GnDateTimePicker;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnMediaGallery;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.internal.TimePicker;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class applies layout attributes (such as 'android:scaleType' or 'gn:style')
 * to the Views that support them.
 */
public class AttributeApplier {

    /**
     * Log tag passed to the grouped parsing logger when a style reference does not resolve to a
     * style.
     */
    private static final String logTag = "com.obrolio.layout.AttributeApplier";

    /**
     * Applies an attribute represented by a name and value pair to a given View.
     *
     * @param appId the application id
     * @param view the View in which the attribute should be applied
     * @param attrName the name of the attribute
     * @param attrValue the value of the attribute
     * @param xmlLayoutInflater the XmlLayoutInflater
     * @param context the Context used to access resources
     * @return true if the attribute was successfully applied, false otherwise
     */
    public static boolean applyAttribute(String appId, View view, String attrName, String attrValue, XmlLayoutInflater xmlLayoutInflater, Context context) {
        // Any conversion or setter error in the cases below, such as a failed cast, a bad colour
        // string or a non-numeric integer, is caught at the end and turned into a false result.
        try {
            // Most cases return directly. A case that finds an unsupported View type returns false
            // to report the attribute as not applied.
            switch (attrName) {
                case "android:id":
                    // The converted id is unboxed through the int cast, so the converter must
                    // return an Integer. Anything else throws, and the catch below makes the
                    // result false.
                    view.setId((int) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                    break;
                case "android:weightSum":
                    if (view instanceof LinearLayout) {
                        ((LinearLayout) view).setWeightSum((int) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                        return true;
                    }
                    return false;
                // The converter must yield the LinearLayout orientation constant as an Integer.
                case "android:orientation":
                    if (view instanceof LinearLayout) {
                        ((LinearLayout) view).setOrientation((Integer) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                        return true;
                    }
                    return false;
                // Branches are tried in order, so a View matching more than one type takes the
                // first branch that matches. Only the TextView and LinearLayout branches report
                // true.
                case "android:gravity":
                    if (view instanceof TextView) {
                        ((TextView) view).setGravity((Integer) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                        return true;
                    } else if (view instanceof LinearLayout) {
                        ((LinearLayout) view).setGravity((Integer) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                        return true;
                    } else if (view instanceof GnTextView) {
                        ((GnTextView) view).setGravity((Integer) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                    } else if (view instanceof GnEditText) {
                        ((GnEditText) view).getEditText().setGravity((Integer) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                    }
                    return false;
                case "android:visibility":
                    // Applies to every View type; the converted Integer goes straight to
                    // setVisibility.
                    view.setVisibility((Integer) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                    return true;
                // Only TextView and its subclasses take this; the converted value must be a
                // Boolean.
                case "android:singleLine":
                    if (view instanceof TextView) {
                        ((TextView) view).setSingleLine((boolean) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                        return true;
                    }
                    return false;
                case "android:enabled":
                    // The flag is converted once and reused for every target below.
                    boolean enabled = (boolean) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null);
                    // A date-time picker is a composite, and enabling a parent does not change its
                    // children, so the inner date and time pickers, found by id inside it, are
                    // switched as well.
                    if (view instanceof GnDateTimePicker) {
                        view.setEnabled(enabled);
                        ((DatePicker) view.findViewById(R.id.dpDate)).setEnabled(enabled);
                        ((TimePicker) view.findViewById(R.id.dpTime)).setEnabled(enabled);
                    } else {
                        view.setEnabled(enabled);
                    }
                    return true;
                case "android:background":
                    // A '#' prefix means a colour string and an '@' prefix a drawable reference.
                    // Any other value changes nothing but still reaches the pressed-state handling
                    // and returns true.
                    GnDrawable background = null;
                    // The prefix checks below run on the text returned by resolveText, not on the
                    // raw attribute.
                    String attrValue2 = ValueConverter.resolveText(attrValue);
                    if (attrValue2.startsWith("#")) {
                        // A GnEditText receives the colour through its own setBackground(int)
                        // rather than View.setBackgroundColor.
                        if(view instanceof GnEditText) {
                            ((GnEditText) view).setBackground(Color.parseColor(attrValue2));
                        } else {
                            view.setBackgroundColor(Color.parseColor(attrValue2));
                        }
                    } else if (attrValue2.startsWith("@")) {
                        // bg stays null when the load fails, and setting a null background below
                        // clears the current one.
                        Drawable bg = null;
                        // The drawable is loaded through the resource manager for an app object
                        // built from appId.
                        background = ResourceManager.getInstance().loadDrawable(new ObrolioApp(appId), attrValue2);
                        if (background != null) {
                            // Each View gets a fresh instance from the loaded drawable's constant
                            // state, so views sharing one cached resource do not share
                            // per-instance state such as bounds. The nine-patch form is used when
                            // the resource has one.
                            if (background.getNinePatchDrawable() == null) {
                                bg = background.getDrawable().getConstantState().newDrawable();
                            } else {
                                bg = (NinePatchDrawable) background.getNinePatchDrawable().getConstantState().newDrawable();
                            }
                        }
                        // Setting a nine-patch background replaces the View's padding with the
                        // nine-patch's own padding, so the current padding is saved here and
                        // restored afterwards. For other drawables the zeros are never used.
                        int paddingLeft=0, paddingTop=0, paddingRight=0, paddingBottom=0;
                        if (bg instanceof NinePatchDrawable) {
                            paddingLeft = view.getPaddingLeft();
                            paddingTop = view.getPaddingTop();
                            paddingRight = view.getPaddingRight();
                            paddingBottom = view.getPaddingBottom();
                        }
                        // For a GnEditText the drawable goes on the inner EditText returned by
                        // getEditText.
                        if(view instanceof GnEditText) {
                            // setBackground exists from API 16 (Jelly Bean); older devices use
                            // setBackgroundDrawable, which has the same effect.
                            if (AppLauncher.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                ((GnEditText) view).getEditText().setBackground(bg);
                            } else {
                                ((GnEditText) view).getEditText().setBackgroundDrawable(bg);
                            }
                        } else {
                            if (AppLauncher.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                view.setBackground(bg);
                            } else {
                                view.setBackgroundDrawable(bg);
                            }
                        }
                        if (bg instanceof NinePatchDrawable) {
                            // Restores the padding saved before the nine-patch replaced it.
                            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                        }
                    }
                    // Pressed-state handling applies only to buttons and image views whose tag
                    // holds a 'gn:setBackgroundPressed' entry. StringUtils2 reads the tag as a
                    // key/value map.
                    if ((view instanceof Button || view instanceof GnButton || view instanceof ImageView) && view.getTag() != null) {
                        if (StringUtils2.hasMapKey("gn:setBackgroundPressed", view.getTag())) {
                            // The pressed value may be a colour or a drawable reference.
                            String dValue = StringUtils2.getMapValue("gn:setBackgroundPressed", view.getTag());
                            boolean isColor = false;
                            // Success of parseColor is the only colour test. For example,
                            // '#80FF0000' becomes a ColorDrawable, while '@drawable/pressed' fails
                            // to parse and is loaded as a resource.
                            try {
                                Color.parseColor(dValue);
                                isColor = true;
                            } catch (IllegalArgumentException ignored) {
                            }

                            GnDrawable pressedDrawable;
                            if(isColor) {
                                pressedDrawable = new GnDrawable(new ColorDrawable(Color.parseColor(dValue)));
                            } else {
                                pressedDrawable = ResourceManager.getInstance().loadDrawable(new ObrolioApp(appId), dValue);
                            }
                            // A pressed value that neither parses as a colour nor loads as a
                            // drawable leaves the background as set above.
                            if(pressedDrawable!=null) {
                                // A StateListDrawable uses the first entry whose states match.
                                // Pressed and disabled therefore both show the pressed drawable,
                                // and the WILD_CARD entry added last is the default for every
                                // other state.
                                StateListDrawable states = new StateListDrawable();
                                states.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable.getDrawableVal());
                                states.addState(new int[]{-android.R.attr.state_enabled}, pressedDrawable.getDrawableVal());
                                Drawable normalDrawable;
                                // For a non-nine-patch pressed drawable, the current look is
                                // captured as a Bitmap: a button's background, or an image view's
                                // image with its background as fallback. For a nine-patch, the
                                // current drawable is cloned from its constant state instead.
                                if(pressedDrawable.getNinePatchDrawable()==null) {
                                    Bitmap bm;
                                    if(view instanceof Button || view instanceof GnButton) {
                                        bm = BitmapUtils.drawableToBitmap(view.getBackground());
                                    } else {
                                        bm = BitmapUtils.drawableToBitmap(((ImageView)view).getDrawable());
                                        if(bm == null) {
                                            bm = BitmapUtils.drawableToBitmap(((ImageView)view).getBackground());
                                        }
                                    }
                                    // Wrapping the bitmap with the context's resources gives the
                                    // drawable the display's density.
                                    normalDrawable = new BitmapDrawable(context.getResources(), bm);
                                } else {
                                    if(view instanceof Button || view instanceof GnButton) {
                                        normalDrawable = view.getBackground().getConstantState().newDrawable();
                                    } else {
                                        // Here an image view's background is preferred and its
                                        // image is the fallback, the reverse of the bitmap branch
                                        // above.
                                        Drawable back = ((ImageView)view).getBackground();
                                        if(back==null) {
                                            back = ((ImageView)view).getDrawable();
                                        }
                                        normalDrawable = back.getConstantState().newDrawable();
                                    }
                                }
                                // Must be added last so that it only matches when neither the
                                // pressed nor the disabled entry does.
                                states.addState(StateSet.WILD_CARD, normalDrawable);
                                // The image is cleared because its look now lives in the
                                // background state list; otherwise it would still be drawn on top
                                // of the pressed state.
                                if(view instanceof ImageView) {
                                    ((ImageView) view).setImageDrawable(null);
                                }
                                // Same API 16 split as above. The state list replaces any
                                // background set earlier in this case.
                                if(AppLauncher.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                    view.setBackground(states);
                                } else {
                                    view.setBackgroundDrawable(states);
                                }
                            }
                        }
                    }
                    // Reached for every background value that caused no exception, including
                    // values with neither prefix.
                    return true;
                case "android:padding":
                    // The same dimension string is parsed for each of the four sides and narrowed
                    // to whole pixels by the int cast.
                    view.setPadding((int) xmlLayoutInflater.parseDimension(attrValue), (int) xmlLayoutInflater.parseDimension(attrValue), (int) xmlLayoutInflater.parseDimension(attrValue), (int) xmlLayoutInflater.parseDimension(attrValue));
                    return true;
                case "android:paddingLeft":
                    // Each single-side attribute keeps the other three current paddings. The order
                    // of padding attributes therefore matters: a later 'android:padding'
                    // overwrites an earlier side value, while a side applied after it changes only
                    // that side.
                    view.setPadding((int) xmlLayoutInflater.parseDimension(attrValue), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                    return true;
                case "android:paddingTop":
                    view.setPadding(view.getPaddingLeft(), (int) xmlLayoutInflater.parseDimension(attrValue), view.getPaddingRight(), view.getPaddingBottom());
                    return true;
                case "android:paddingRight":
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), (int) xmlLayoutInflater.parseDimension(attrValue), view.getPaddingBottom());
                    return true;
                case "android:paddingBottom":
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), (int) xmlLayoutInflater.parseDimension(attrValue));
                    return true;
                case "android:src":
                    // Reuses the attrValue2 variable declared in the background case, which is
                    // legal because all cases share the switch block's scope.
                    attrValue2 = ValueConverter.resolveText(attrValue);
                    // Only ImageViews with an '@' reference get a new image; a failed load leaves
                    // the current image in place.
                    if(view instanceof ImageView) {
                        if(attrValue2.startsWith("@")) {
                            GnDrawable src = ResourceManager.getInstance().loadDrawable(new ObrolioApp(appId), attrValue2);
                            if (src != null) {
                                Drawable data = null;
                                if (src.getNinePatchDrawable() == null) {
                                    // Each ImageView gets its own drawable instance from the
                                    // constant state, preferring the nine-patch form when present.
                                    data = src.getDrawable().getConstantState().newDrawable();
                                } else {
                                    data = (NinePatchDrawable) src.getNinePatchDrawable().getConstantState().newDrawable();
                                }
                                ((ImageView) view).setImageDrawable(data);
                            }
                        }
                    }
                    // Pressed-state handling follows the background case, with two differences:
                    // the pressed value is always loaded as a resource, never parsed as a colour,
                    // and there is no disabled-state entry, so a disabled view shows the normal
                    // drawable.
                    if ((view instanceof Button || view instanceof GnButton || view instanceof ImageView) && view.getTag() != null) {
                        if (StringUtils2.hasMapKey("gn:setBackgroundPressed", view.getTag())) {
                            String dValue = StringUtils2.getMapValue("gn:setBackgroundPressed", view.getTag());
                            GnDrawable pressedDrawable = ResourceManager.getInstance().loadDrawable(new ObrolioApp(appId), dValue);
                            if(pressedDrawable!=null) {
                                StateListDrawable states = new StateListDrawable();
                                states.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable.getDrawableVal());
                                Drawable normalDrawable;
                                if(pressedDrawable.getNinePatchDrawable()==null) {
                                    Bitmap bm;
                                    if(view instanceof Button || view instanceof GnButton) {
                                        bm = BitmapUtils.drawableToBitmap(view.getBackground());
                                    } else {
                                        bm = BitmapUtils.drawableToBitmap(((ImageView)view).getDrawable());
                                        if(bm == null) {
                                            bm = BitmapUtils.drawableToBitmap(((ImageView)view).getBackground());
                                        }
                                    }
                                    // The bitmap snapshot is taken after the new image was set
                                    // above, so an image view's normal state shows the new src.
                                    normalDrawable = new BitmapDrawable(context.getResources(), bm);
                                } else {
                                    if(view instanceof Button || view instanceof GnButton) {
                                        normalDrawable = view.getBackground().getConstantState().newDrawable();
                                    } else {
                                        Drawable back = ((ImageView)view).getBackground();
                                        if(back==null) {
                                            back = ((ImageView)view).getDrawable();
                                        }
                                        normalDrawable = back.getConstantState().newDrawable();
                                    }
                                }
                                states.addState(StateSet.WILD_CARD, normalDrawable);
                                // The image is cleared because the state list now carries it as
                                // background.
                                if(view instanceof ImageView) {
                                    ((ImageView) view).setImageDrawable(null);
                                }
                                if(AppLauncher.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                                    view.setBackground(states);
                                } else {
                                    view.setBackgroundDrawable(states);
                                }
                            }
                        }
                    }
                    // Returns true for every View type once no exception was thrown, even when
                    // nothing was changed.
                    return true;
                // Divider values are used as written, without resolveText. A colour makes a
                // ColorDrawable and a reference loads a drawable; any other value, or a failed
                // load, passes a null divider to setDivider.
                case "android:divider":
                    if (view instanceof ListView) {
                        Drawable d = null;
                        if (attrValue.startsWith("#")) {
                            d = new ColorDrawable(Color.parseColor(attrValue));
                        } else if (attrValue.startsWith("@")) {
                            GnDrawable drw = ResourceManager.getInstance().loadDrawable(new ObrolioApp(appId), attrValue);
                            if (drw != null) {
                                if (drw.getNinePatchDrawable() == null) {
                                    d = drw.getDrawable().getConstantState().newDrawable();
                                } else {
                                    d = (NinePatchDrawable) drw.getNinePatchDrawable().getConstantState().newDrawable();
                                }
                            }
                        }
                        ((ListView) view).setDivider(d);
                        return true;
                    }
                    return false;
                // ExpandableListView extends the platform ListView, so the first branch already
                // handles both.
                case "android:dividerHeight":
                    if (view instanceof ListView) {
                        ((ListView) view).setDividerHeight((int) xmlLayoutInflater.parseDimension(attrValue));
                        return true;
                    } else if (view instanceof ExpandableListView) {
                        ((ExpandableListView) view).setDividerHeight((int) xmlLayoutInflater.parseDimension(attrValue));
                        return true;
                    }
                    return false;
                // The dimension is narrowed to whole pixels and applied only to ListViews.
                case "android:scrollbarSize":
                    if (view instanceof ListView) {
                        ((ListView) view).setScrollBarSize((int) xmlLayoutInflater.parseDimension(attrValue));
                        return true;
                    }
                    return false;
                // The count is parsed as a plain integer, so '3' works while '3dp' throws and
                // yields false. EditText extends TextView, so the first two branches have the same
                // effect.
                case "android:minLines":
                    if (view instanceof EditText) {
                        ((EditText) view).setMinLines(Integer.parseInt(attrValue));
                        return true;
                    } else if (view instanceof TextView) {
                        ((TextView) view).setMinLines(Integer.parseInt(attrValue));
                        return true;
                    } else if (view instanceof GnEditText) {
                        ((GnEditText) view).getEditText().setMinLines(Integer.parseInt(attrValue));
                        return true;
                    }
                    return false;
                // The width is parsed as a dimension. For a GnEditText the minimum is set on the
                // inner EditText through View.setMinimumWidth.
                case "android:minWidth":
                    if (view instanceof Button || view instanceof GnButton) {
                        ((Button) view).setMinWidth((int) xmlLayoutInflater.parseDimension(attrValue));
                        return true;
                    } else if (view instanceof GnEditText) {
                        ((GnEditText) view).getEditText().setMinimumWidth((int) xmlLayoutInflater.parseDimension(attrValue));
                        return true;
                    }
                    return false;
                // Input-type flags come from the converter as an Integer; GnEditText takes them
                // through its own setInputType.
                case "android:inputType":
                    if (view instanceof EditText) {
                        ((EditText) view).setInputType((int) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                        return true;
                    } else if(view instanceof GnEditText) {
                        ((GnEditText) view).setInputType((int) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                        return true;
                    }
                    return false;
                case "android:baselineAlignBottom":
                    if (view instanceof ImageView) {
                        ((ImageView) view).setBaselineAlignBottom((Boolean) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                        return true;
                    }
                    return false;
                // Only '@null' removes the group indicator. Any other value is accepted without
                // effect and still reports true.
                case "android:groupIndicator":
                    if (view instanceof ExpandableListView) {
                        if(attrValue.equals("@null")) {
                            ((ExpandableListView) view).setGroupIndicator(null);
                        }
                        return true;
                    }
                    return false;
                // Applies to every View; the converter must return a Boolean.
                case "android:focusable":
                    view.setFocusable((boolean) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                    return true;
                case "android:focusableInTouchMode":
                    view.setFocusableInTouchMode((Boolean) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                    return true;
                // Views that are not ViewGroups accept the attribute without change and still
                // report true.
                case "android:descendantFocusability":
                    if (view instanceof ViewGroup) {
                        ((ViewGroup) view).setDescendantFocusability((Integer) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                    }
                    return true;
                // The threshold is parsed as a plain integer and is only set on
                // AutoCompleteTextView. Other types report true without change.
                case "android:completionThreshold":
                    if(view instanceof AutoCompleteTextView) {
                        ((AutoCompleteTextView) view).setThreshold(Integer.parseInt(attrValue));
                    }
                    return true;
                // Only an AutoCompleteTextView has its width set in ems; other types report true
                // without change.
                case "android:ems":
                    if(view instanceof AutoCompleteTextView) {
                        ((AutoCompleteTextView) view).setEms(Integer.parseInt(attrValue));
                    }
                    return true;
                // '@null' installs an empty StateListDrawable, so no selection highlight is drawn;
                // other values are accepted without effect.
                case "android:listSelector":
                    if(view instanceof ExpandableListView) {
                        if(attrValue.equals("@null")) {
                            ((ExpandableListView) view).setSelector(new StateListDrawable());
                        }
                        return true;
                    }
                    return false;
                case "android:ellipsize":
                    // Unrecognised values keep the START default: 'end' yields END, while 'none'
                    // yields START.
                    TextUtils.TruncateAt tellipsize = TextUtils.TruncateAt.START;
                    switch (attrValue) {
                        case "start":
                            tellipsize = TextUtils.TruncateAt.START;
                            break;
                        case "middle":
                            tellipsize = TextUtils.TruncateAt.MIDDLE;
                            break;
                        case "end":
                            tellipsize = TextUtils.TruncateAt.END;
                            break;
                        case "marquee":
                            tellipsize = TextUtils.TruncateAt.MARQUEE;
                            break;
                    }
                    if(view instanceof TextView) {
                        ((TextView)view).setEllipsize(tellipsize);
                    }
                    return true;
                // The same parsed colour is listed for the enabled, disabled, unchecked and
                // pressed states, so the checkbox tint does not change with state.
                case "android:buttonTint":
                    if(view instanceof CheckBox) {
                        // Same tint color for every state
                        int[][] states = {
                                {android.R.attr.state_enabled},
                                {-android.R.attr.state_enabled},
                                {-android.R.attr.state_checked},
                                {android.R.attr.state_pressed}
                        };
                        // The colours are paired by index with the state rows above; both arrays
                        // must have the same length.
                        int[] colors = {
                                Color.parseColor(attrValue),
                                Color.parseColor(attrValue),
                                Color.parseColor(attrValue),
                                Color.parseColor(attrValue)
                        };
                        ColorStateList buttonColors = new ColorStateList(states, colors);
                        ((CheckBox)view).setButtonTintList(buttonColors);
                    }
                    return true;
                // For GnTextView the attribute is accepted but nothing is set here.
                case "android:autoLink":
                    if(view instanceof GnTextView) {
                        return true;
                    }
                    return false;
                case "android:fadeScrollbars":
                    if(view instanceof ScrollView) {
                        // Boolean.parseBoolean is used directly, so only 'true', in any letter
                        // case, enables fading; any other text disables it.
                        view.setScrollbarFadingEnabled(Boolean.parseBoolean(attrValue));
                        return true;
                    }
                    return false;
                // The limit is stored on the widget and also enforced with a LengthFilter. For
                // example, '20' caps input at 20 characters. setFilters replaces any filters
                // already on the text field.
                case "android:maxLength":
                    if(view instanceof GnEditText) {
                        ((GnEditText) view).customMaxLength = Integer.parseInt(attrValue);
                        ((GnEditText) view).getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(attrValue))});
                        return true;
                    } else if(view instanceof GnTextView) {
                        ((GnTextView) view).customMaxLength = Integer.parseInt(attrValue);
                        ((GnTextView) view).setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(attrValue))});
                        return true;
                    } else if(view instanceof GnAutoCompleteTextView) {
                        ((GnAutoCompleteTextView) view).getAutoCompleteTextView().setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(attrValue))});
                        return true;
                    }
                    return false;
                case "android:minHeight":
                    // Applies to every View; the parsed dimension is narrowed to whole pixels.
                    view.setMinimumHeight((int) xmlLayoutInflater.parseDimension(attrValue));
                    return true;
                case "android:adjustViewBounds":
                    // From API 23 (Marshmallow) the attribute is accepted but not applied; below
                    // that the converted Boolean goes to setAdjustViewBounds. GnMediaGallery
                    // accepts it without action.
                    if (view instanceof ImageView) {
                        if(AppLauncher.isApiAtLeast(Build.VERSION_CODES.M)) {
                            //ignore
                            return true;
                        } else {
                            ((ImageView) view).setAdjustViewBounds((Boolean) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                            return true;
                        }
                    } else if(view instanceof GnMediaGallery) {
                        return true;
                    }
                    return false;
                case "android:fillViewport":
                    if (view instanceof ScrollView) {
                        ((ScrollView) view).setFillViewport((Boolean) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                        return true;
                    } else {
                        return false;
                    }
                case "android:scaleType":
                    if (view instanceof ImageView) {
                        ImageView.ScaleType st = null;
                        // Matching is case-insensitive, so 'centerCrop' and 'CENTERCROP' both map
                        // to CENTER_CROP. An unknown name leaves st null, which setScaleType
                        // rejects with an exception, so the result is false.
                        switch (attrValue.toLowerCase()) {
                            case "center":
                                st = ImageView.ScaleType.CENTER;
                                break;
                            case "centercrop":
                                st = ImageView.ScaleType.CENTER_CROP;
                                break;
                            case "centerinside":
                                st = ImageView.ScaleType.CENTER_INSIDE;
                                break;
                            case "fitcenter":
                                st = ImageView.ScaleType.FIT_CENTER;
                                break;
                            case "fitend":
                                st = ImageView.ScaleType.FIT_END;
                                break;
                            case "fitstart":
                                st = ImageView.ScaleType.FIT_START;
                                break;
                            case "fitxy":
                                st = ImageView.ScaleType.FIT_XY;
                                break;
                            case "matrix":
                                st = ImageView.ScaleType.MATRIX;
                                break;
                        }
                        ((ImageView) view).setScaleType(st);
                        return true;
                    }
                    return false;
                case "android:scrollHorizontally":
                    if (view instanceof TextView) {
                        ((TextView) view).setHorizontallyScrolling((Boolean) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                        return true;
                    } else {
                        return false;
                    }
                // Both attributes share one path, and the converted value is checked for its type.
                // A Typeface replaces the current one, keeping bold if the current typeface is
                // bold. Any other result is cast to int and applied as a style on the default
                // family.
                case "android:typeface":
                case "android:textStyle":
                    if (view instanceof TextView) {
                        // convertAttribute is called again for the actual setter, so the
                        // conversion runs twice on this path.
                        if (xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null) instanceof Typeface) {
                            if (((TextView) view).getTypeface() != null && ((TextView) view).getTypeface().isBold()) {
                                ((TextView) view).setTypeface((Typeface) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null), Typeface.BOLD);
                            } else {
                                ((TextView) view).setTypeface((Typeface) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                            }
                        } else {
                            ((TextView) view).setTypeface(null, (int) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                        }
                        return true;
                    } else {
                        return false;
                    }
                case "android:textSize":
                    if (view instanceof TextView) {
                        ((TextView) view).setTextSize((float) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, float.class));
                        return true;
                    } else if (view instanceof GnEditText) {
                        ((GnEditText) view).setTextSize((float) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, float.class));
                        return true;
                    } else {
                        return false;
                    }
                case "android:text":
                    if (view instanceof TextView) {
                        ((TextView) view).setText((SpannableStringBuilder) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                        // Check for a gn:letterSpacing attribute
                        if(StringUtils2.hasMapKey("gn:letterSpacing", view.getTag())) {
                            // Letter spacing is applied together with the text, so
                            // 'gn:letterSpacing' must already be in the tag when the text is set.
                            String letterSpacingValue = StringUtils2.getMapValue("gn:letterSpacing", view.getTag());
                            // From API 25 a numeric value goes to setLetterSpacing, in ems, and a
                            // non-numeric value is ignored. Older devices rebuild the text with
                            // spacing spans, and a null result keeps the plain text.
                            if(AppLauncher.isApiAtLeast(Build.VERSION_CODES.N_MR1)) {
                                if (NumberUtils2.isNumeric(letterSpacingValue)) {
                                    ((TextView) view).setLetterSpacing(Float.valueOf(letterSpacingValue));
                                }
                            } else {
                                SpannableString ss = GnTextView.getTextWithLetterSpacing(((TextView)view).getText(), letterSpacingValue);
                                if(ss!=null) {
                                    ((TextView)view).setText(ss, TextView.BufferType.SPANNABLE);
                                }
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                case "android:hint":
                    if (view instanceof TextView) {
                        ((TextView) view).setHint((SpannableStringBuilder)xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                        return true;
                    } else {
                        return false;
                    }
                case "android:clickable":
                    // Applies to every View; the converter must return a Boolean.
                    view.setClickable((Boolean) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                    return true;
                case "android:checked":
                    if (view instanceof CheckBox) {
                        (((CheckBox) view)).setChecked((Boolean) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, null));
                        return true;
                    } else {
                        return false;
                    }
                case "android:textColor":
                    if (view instanceof TextView) {
                        (((TextView) view)).setTextColor((int) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, int.class));
                        return true;
                    } else if (view instanceof GnEditText) {
                        ((GnEditText) view).setTextColor((int) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, int.class));
                        return true;
                    } else if (view instanceof GnDropDown) {
                        ((GnDropDown) view).setTextColor((int) xmlLayoutInflater.convertAttribute(view, attrName, attrValue, int.class));
                        return true;
                    }
                    return false;
                case "android:textColorHint":
                    if (view instanceof TextView) {
                        (((TextView) view)).setHintTextColor(Color.parseColor(attrValue));
                        return true;
                    } else if (view instanceof GnEditText) {
                        ((GnEditText)view).setTextColorHint(Color.parseColor(attrValue));
                        return true;
                    }
                    return false;
                default:
                    // Unrecognised attribute names report false.
                    return false;
            }
        } catch (Exception e) {
            // The stack trace is printed and the attribute counts as not applied; no exception
            // reaches the caller.
            e.printStackTrace();
            return false;
        }
        // Reached only by cases that break instead of returning, which here means android:id.
        return true;
    }

    /**
     * Attempts to apply a Obrolio framework specific attribute to a View.
     *
     * @param appId the application id
     * @param view the View in which the attribute should be applied
     * @param attrName the name of the attribute
     * @param attrValue the value of the attribute
     * @param xmlLayoutInflater the XmlLayoutInflater
     * @param attrs a map of attributes
     * @return true if the attribute was successfully applied, false otherwise
     * @throws FileNotFoundException
     */
    public static boolean applyWidgetAttribute(String appId, View view, String attrName, String attrValue, XmlLayoutInflater xmlLayoutInflater, HashMap<String, String> attrs) throws FileNotFoundException {
        // If it's a style get the parent chain applied
        boolean atrrApplied = AttributeApplier.applyStyleAttribute(view, attrName, attrValue, xmlLayoutInflater, attrs);
        // Otherwise let the widget handle the attribute itself
        if(view instanceof GnWidgetLifeCycle && !atrrApplied) {
            // A lifecycle widget receives the raw attribute through its own invoke method, whose
            // result becomes the answer.
            return ((GnWidgetLifeCycle)view).invokeObrolioMethod(appId, view, attrName, attrValue, xmlLayoutInflater);
        } else {
            // Returns the style result: true for a handled 'gn:style' reference, false for any
            // other attribute on a View that is not a lifecycle widget.
            return atrrApplied;
        }
    }

    /**
     * Attempts to apply a style attribute to a View. The attributes of the style
     * and of its ancestors are collected with <pre>collectStyleAttributes</pre>.
     *
     * @param view the View in which the attribute should be applied.
     * @param styleAttr the name of the attribute
     * @param value the style reference
     * @param xmlLayoutInflater the XmlLayoutInflater
     * @param applicableAttributes the attributes declared directly on the View
     * @return true if the attribute was successfully applied, false otherwise
     * @throws FileNotFoundException
     */
    public static boolean applyStyleAttribute(View view, String styleAttr, String value, XmlLayoutInflater xmlLayoutInflater, HashMap<String, String> applicableAttributes) throws FileNotFoundException {
        // Only 'gn:style' is recognised; any other name falls through to false, so
        // applyWidgetAttribute passes it on to the widget.
        switch (styleAttr) {
            case "gn:style":
                boolean handled = false;
                // A GnStyle result means the reference resolved. A String result is logged as not
                // found and still counts as handled, so a missing style is not passed on to the
                // widget.
                Object objV = xmlLayoutInflater.convertAttribute(view, styleAttr, value, null);
                if (objV != null && objV instanceof GnStyle) {
                    GnStyle s = (GnStyle) objV;
                    HashMap<String, String> stylesAttributes = new HashMap<String, String>();
                    // collect the attributes of the style and its ancestors, more specific styles win
                    String appId = ResourcePaths.getAppIdFromPath(value);
                    // For example, if style B has parent A and both set textSize, B's value is
                    // kept; if the view itself declares textSize, neither value is collected.
                    collectStyleAttributes(appId, stylesAttributes, applicableAttributes, s, xmlLayoutInflater);
                    // The merged style attributes go into the view's tag, where later attribute
                    // handlers such as the pressed-background lookup read them, and are applied.
                    xmlLayoutInflater.applyAttributes(view, stylesAttributes, true);
                    handled = true;
                } else if(objV!=null && objV instanceof String) {
                    // The message is logged in the parsing group under this class's log tag.
                    Logger2.logGroup(Logger2.LogGroup.PARSING, logTag, "Style was not found:"+objV);
                    handled = true;
                }
                return handled;
        }
        return false;
    }

    /**
     * Recursively collect style attributes from a style and its ancestors, going up the hierarchy.
     * This way we can give priority to more specific styles.
     *
     * @param appId the app id
     * @param collectedAttributes the map in which the collected attributes are stored
     * @param applicableAttributes the attributes that must not be overridden by a style
     * @param style the style to collect from
     * @param xmlLayoutInflater the XmlLayoutInflater
     * @return a map of collected style attributes
     */
    public static HashMap<String, String> collectStyleAttributes(String appId, HashMap<String, String> collectedAttributes, HashMap<String, String> applicableAttributes, GnStyle style, XmlLayoutInflater xmlLayoutInflater) {
        // A null style ends the walk. Only a top-level call would see the null return; recursive
        // calls ignore the result because they fill the shared map.
        if (style == null) {
            return null;
        }
        // Keys declared on the view are skipped, and a key already collected from a more specific
        // style is kept, because styles are visited from child up to parent.
        if (style.getAttributeValues() != null) {
            for (Map.Entry<String, String> entry : style.getAttributeValues().entrySet()) {
                if(!applicableAttributes.containsKey(entry.getKey())) {
                    if (!collectedAttributes.containsKey(entry.getKey())) {
                        collectedAttributes.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        // The parent name is prefixed with the style resource prefix and loaded for the same app,
        // and an unresolved parent ends the walk. Each parent is followed until one is missing, so
        // a style chain must not loop back on itself.
        if (style.getParent() != null) {
            GnStyle parentStyle = ResourceManager.getInstance().loadStyle(new ObrolioApp(appId), ResourcePaths.stylePrefix + style.getParent());
            if (parentStyle != null) {
                // Collect the attributes from the parent
                collectStyleAttributes(appId, collectedAttributes, applicableAttributes, parentStyle, xmlLayoutInflater);
            }
        }
        // Returns the same map that was passed in as collectedAttributes, now holding the merged
        // attributes.
        return collectedAttributes;
    }
}
