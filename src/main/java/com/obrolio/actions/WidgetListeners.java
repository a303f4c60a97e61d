/*
 * Turns Android widget events (swipes, clicks, long clicks, checkbox and radio changes, dropdown
 * selections and text edits) into WidgetDataNode actions that run through the ActionResolver given
 * to the constructor. Most listeners keep an action name and parameter, call clearBlocks on the
 * resolver and then runAction with a new node and the widget as the source; when the widget itself
 * implements the matching listener interface, several of them forward the event to it instead of,
 * or before, running the action. The text watchers rewrite input in place: they trim spaces,
 * capitalize, limit decimals, swap the decimal separator outside the "en" locale and group IBANs,
 * and CompositeTextWatcher passes each callback on to many watchers. The outer fields
 * swipeDirection, hasExtraDot and selectionPosition are shared by inner classes, so the gesture
 * listener and the separator watchers pass state to one another through the enclosing instance.
 */
package com.obrolio.actions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DropdownData;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.StringUtils2;
import com.obrolio.validation.ViewValidator;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnDropDownSelection;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnRadioButton;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.configuration.GnSelectionWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.iban4j.CountryCode;
import org.iban4j.bban.BbanStructure;

public class WidgetListeners  {

    private static String TAG = "com.obrolio.actions.WidgetListeners";
    /**
     * Set only by the constructor; each inner listener reaches the resolver through this field to
     * clear blocks and run its action.
     */
    private ActionResolver actionHandler;
    /**
     * Written by SwipeGestureListener.onFling, then read and reset to NO_SWIPE by
     * SwipeTouchListener, so every swipe listener created from one instance shares this value.
     */
    private int swipeDirection = NO_SWIPE;
    /**
     * Direction codes: SWIPE_LEFT means the finger moved from right to left, SWIPE_RIGHT the
     * opposite; SwipeTouchListener also maps the gn:disableSwipe values onto these codes.
     */
    private static int SWIPE_LEFT = 1;
    static int SWIPE_RIGHT = 2;
    static int NO_SWIPE = 0;
    /**
     * Does not report the direction through its return value; it records the direction in the
     * outer swipeDirection, and the touch listener reads it after GestureDetector.onTouchEvent
     * returns.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                // A fling that drifts more than 250 pixels vertically is not treated as a
                // horizontal swipe, and any direction left over from an earlier fling is cleared.
                if (Math.abs(e1.getY() - e2.getY()) > 250) {
                    swipeDirection = NO_SWIPE;
                    return false;
                }

                // right to left swipe
                if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                    swipeDirection = SWIPE_LEFT;
                    return true;

                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                    swipeDirection = SWIPE_RIGHT;
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            // A fling that is too short or too slow returns false and leaves swipeDirection as it
            // was.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down makes GestureDetector.onTouchEvent return true for
            // ACTION_DOWN, so onTouch returns true and the view keeps receiving the move and up
            // events that a fling needs.
            return true;
        }
    }

    /**
     * Handles a change on a GnRadioGroup: it may re-check the button and stop, or run the group's
     * action and the checked button's own gn:act_setRadioCheck action.
     */
    public class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {
		View view;
        String actionName;
        String actionParam;

        public RadioCheckListener(String name, String param, View view) {
            this.actionName = name;
            this.actionParam = param;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            WidgetDataNode nodeToEvaluate;
			// For a GnRadioButton source, the node parameter is the gn:act_setRadioCheck value
			// from its group's tag rather than actionParam.
			if (view instanceof GnRadioButton) {
				GnRadioButton selectedRb  = (GnRadioButton) view;
				RadioGroup rg = selectedRb.getRadioGroup((RadioButton) view);
				String rgName = StringUtils2.getMapValue("gn:act_setRadioCheck", rg.getTag());
				nodeToEvaluate = new WidgetDataNode(actionName, rgName);
			} else {
				nodeToEvaluate = new WidgetDataNode(actionName, actionParam);
			}



            // The group must be a GnRadioGroup; for any other RadioGroup this cast throws
            // ClassCastException.
            GnRadioGroup gnr = (GnRadioGroup) group;

            View radioButtonForGnr = gnr.getCheckedRadioButton();
            if (radioButtonForGnr != null) {
                GnRadioButton radioButton = (GnRadioButton) radioButtonForGnr;
                boolean isChecked = radioButton.isChecked();
                // A button the group reports as checked but which is not checked is set unchecked,
                // and this change runs no action.
                if (!isChecked){
                    radioButton.setChecked(false);
                    return;
                }
            }



            // When the change did not come from an event trigger, the checked button is checked
            // again and no action runs.
            if((radioButtonForGnr != null) && !gnr.isEventTrigger) {
                GnRadioButton radioButton = (GnRadioButton) radioButtonForGnr;
                radioButton.setChecked(true);
                return;
            }
            // The group-level action runs only when the group's tag map contains a
            // gn:act_setRadioCheck key.
            if (StringUtils2.hasMapKey("gn:act_setRadioCheck", group.getTag())) {
                actionHandler.clearBlocks();
                actionHandler.runAction(nodeToEvaluate, group);
            }

            if (radioButtonForGnr != null){
                // The button's own action runs with the name gn:act_setRadioCheck and the value
                // from the button's tag. The button is then checked again and isEventTrigger is
                // reset, so the next change that has no trigger stops at the check above.
                if (StringUtils2.hasMapKey("gn:act_setRadioCheck",radioButtonForGnr.getTag())){
                    actionHandler.clearBlocks();
                    WidgetDataNode nodeToEvaluateForButton = new WidgetDataNode("gn:act_setRadioCheck",
                            StringUtils2.getMapValue("gn:act_setRadioCheck",radioButtonForGnr.getTag()));
                    actionHandler.runAction(nodeToEvaluateForButton,gnr.getCheckedRadioButton());
                    GnRadioButton radioButton = (GnRadioButton) radioButtonForGnr;
                    radioButton.setChecked(true);
                    gnr.isEventTrigger=false;
                }
            }


        }

    }

    /**
     * Passes touches to a GestureDetector and, for gn:act_toLayoutSwipe actions, runs the action
     * once a fling in an allowed direction has been seen.
     */
    class SwipeTouchListener implements View.OnTouchListener {

        String actionName;
        String actionParam;
        private GestureDetector gestureDetector;

        private final String leftKey = "left";
        private final String rightKey = "right";

        /**
         * Maps the gn:disableSwipe tag values "left" and "right" to the direction codes that
         * SwipeGestureListener writes.
         */
        private final Map<String, Integer> swipeTargets = new HashMap<>();


        SwipeTouchListener(String actionName, String actionParam) {
            this.actionName = actionName;
            this.actionParam = actionParam;
            swipeTargets.put(leftKey, SWIPE_LEFT);
            swipeTargets.put(rightKey, SWIPE_RIGHT);
            // Each touch listener has its own detector and gesture listener, but all of them write
            // the same outer swipeDirection.
            this.gestureDetector = new GestureDetector(StorageManager.getInstance().getContext(), new
                    SwipeGestureListener());
        }

        public boolean onTouch(View v, MotionEvent event) {
            // A view that handles touches itself gets the event and consumes it, and no swipe
            // detection runs for it.
            if (v instanceof View.OnTouchListener) {
                View.OnTouchListener listener = (View.OnTouchListener) v;
                listener.onTouch(v, event);
                return true;
            }
            WidgetDataNode nodeToEvaluate = new WidgetDataNode(actionName, actionParam);

            // Only gn:act_toLayoutSwipe is checked for swipes; any other action name returns
            // false, so the view's default touch handling goes on.
            if (nodeToEvaluate.getName().equals("gn:act_toLayoutSwipe")) {


                // True for the down event, because of onDown, and for a fling that onFling
                // recognized; swipeDirection only holds a direction after onFling has set it.
                boolean isSwipeEnabled = this.gestureDetector.onTouchEvent(event);
                if(isSwipeEnabled){
                    if (swipeDirection != NO_SWIPE) {
                        // gn:disableSwipe blocks one direction: "left" maps to 1, so a SWIPE_RIGHT
                        // fling (2) dispatches and a SWIPE_LEFT fling does not; any value other
                        // than "left" or "right" shows an error dialog instead.
                        if(v.getTag() != null && StringUtils2.hasMapKey("gn:disableSwipe",v.getTag())){
                            String disableSwipe = StringUtils2.getMapValue("gn:disableSwipe",v.getTag());

                            Integer swipeTargetDir = swipeTargets.get(disableSwipe);

                            if(swipeTargetDir == null){
                                DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxEventSwipeRestriction"));
                                return true;
                            }

                            // The Integer is unboxed, so the direction codes are compared by
                            // value.
                            if(swipeTargetDir != swipeDirection){
                                dispatchAction(v);
                            }

                        }else {
                            dispatchAction(v);
                        }

                    }
                    // Consumes every event the detector handled, whether or not an action ran.
                    return true;

                }


            }
            return false;
        }

        private void dispatchAction(View v) {
            // Set swipe direction in action handlers
            actionHandler.getActionHandlers().setSwipeDirection(swipeDirection);
            swipeDirection = NO_SWIPE;
            actionHandler.clearBlocks();
            WidgetDataNode nodeToEvaluate = new WidgetDataNode(actionName, actionParam);
            nodeToEvaluate.setName(actionName);
            nodeToEvaluate.setValue(actionParam);
            actionHandler.runAction(nodeToEvaluate, v);
        }
    }
    ;

    /**
     * Removes one leading and one trailing space after each edit and moves the cursor by one place
     * in the direction the length changed.
     */
    public static class CursorTextWatcher implements TextWatcher {

        int cursorPosition = 0;
        boolean skipNext = false;
        int previousLength = 0;

        private GnEditText gnEditText;

        public CursorTextWatcher(GnEditText gnEditText) {
            this.gnEditText = gnEditText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                if (s.subSequence(0, 1).toString().equals(" ")) {
                    // Replacing text inside afterTextChanged starts nested callbacks; skipNext
                    // stops the nested beforeTextChanged from overwriting the cursor and length
                    // recorded before the user's edit.
                    skipNext = true;
                    s.replace(0, 1, "");
                }
                // A one-character text is checked only by the leading test above.
                if (s.length() > 1) {
                    if (s.subSequence(s.length() - 1, s.length()).toString().equals(" ")) {
                        skipNext = true;
                        s.replace(s.length() - 1, s.length(), "");
                    }
                }
            }

            try {
                // The cursor moves one place from the recorded position. For example, typing at
                // position 3 of "abcd" (length 4 to 5) selects 4. A position outside the text
                // makes setSelection throw, and the empty catch ignores that.
                if (s.length() > previousLength) {
                    gnEditText.getEditText().setSelection(cursorPosition + 1);

                }

                else if (s.length() < previousLength)
                    gnEditText.getEditText().setSelection(cursorPosition - 1);
                else if (cursorPosition == 0) {
                    // When the length is unchanged, the selection is set again only when the
                    // recorded cursor was at the start.
                    gnEditText.getEditText().setSelection(cursorPosition);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            if (skipNext) {
                skipNext = false;
                return;
            }

            // Records the cursor and the length just before each edit that is not skipped;
            // afterTextChanged compares against these.
            cursorPosition = gnEditText.getEditText().getSelectionStart();
            previousLength = gnEditText.getEditText().getText().length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }

    /**
     * Uppercases the first character after each change.
     */
    class CapitalizeTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            //make the first character uppercase
            if (s.length() > 0) {
                String st = s.subSequence(0, 1).toString();
                // Stops the repeat: the replace calls afterTextChanged again, and there the first
                // character already equals its uppercase form.
                if (!st.equals(st.toUpperCase())) {
                    s.replace(0, 1, s.subSequence(0, 1).toString().toUpperCase()).toString();
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

    }
    /**
     * this is used to auto ajust height of GnEditText if it contains hint.
     * so hint would not get hide during adjust height
     *
     */

    class AutoAdjustTextWatcher implements TextWatcher {

        EditText editText;
        GnEditText gnEditText;


        GnAutoCompleteTextView autoCompleteView;

        /**
         * For a GnEditText this keeps its inner EditText and its current hint; for a
         * GnAutoCompleteTextView it keeps the inner text view; for any other view editText stays
         * null.
         */
        AutoAdjustTextWatcher(View view) {
            if (view instanceof GnEditText) {
                GnEditText gnEditText = (GnEditText) view;
                editText = gnEditText.getEditText();

                if (editText.getHint() != null) {
                    hint = editText.getHint().toString();
                }

                this.gnEditText = gnEditText;
            } else if(view instanceof GnAutoCompleteTextView){
                GnAutoCompleteTextView gnAutoCompleteTextView = (GnAutoCompleteTextView) view;
                editText = gnAutoCompleteTextView.getAutoCompleteTextView();
                autoCompleteView = gnAutoCompleteTextView;
            }
        }

        /**
         * The last non-null hint seen, put back when the field becomes empty.
         */
        String hint;



        @Override
        public void afterTextChanged(Editable s) {
            // With auto-adjust height on, the hint is removed while there is text and put back
            // when the text is cleared, so the height follows the text alone.
            if (gnEditText != null && gnEditText.isAutoAdjustHeight() && editText != null) {
                int length = editText.getText().length();

                if (length > 0) {
                    if (editText.getHint() != null) {
                        hint = editText.getHint().toString();
                    }
                    editText.setHint(null);

                } else {
                    editText.setHint(hint);
                }
            }else if(autoCompleteView != null && editText != null){
                // With nothing selected, the field is single-line while it has text and multi-line
                // when empty. With a selection, it wraps only when the measured text is wider than
                // the view, for example 300 pixels of text in a 250-pixel field.
                if(autoCompleteView.getSelectedData() == null) {
                    if(editText.getText().length() > 0){
                        editText.setSingleLine(true);
                    }else {
                        editText.setSingleLine(false);
                    }
                }else {
                    float measureText = editText.getPaint().measureText(editText.getText().toString());

                    if (measureText > editText.getMeasuredWidth()) {
                        editText.setSingleLine(false);

                    } else {
                        editText.setSingleLine(true);
                    }

                }
            }
            // After every change the cursor is placed at the end of the text.
            editText.setSelection(editText.getText().length());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Reverts input that holds a second decimal separator and cuts off digits beyond the widget's
     * decimal limit.
     */
    class DecimalLimitWatcher implements TextWatcher {

        EditText editText;
        /**
         * Stays -1 when the view is not a GnEditText.
         */
        int decimalDigits = -1;
        /**
         * The text before the current edit, from beforeTextChanged, put back when a second
         * separator appears.
         */
        String previousText = null;
        /**
         * Set before this watcher's own setText, so the nested afterTextChanged returns without
         * checking its own output.
         */
        boolean skipNext = false;
        DecimalLimitWatcher(View view) {
            if (view instanceof GnEditText) {
                GnEditText gnEditText = (GnEditText) view;
                editText = gnEditText.getEditText();
                decimalDigits = gnEditText.getNumberOfDecimalDigits();
            }
        }


        @Override
        public void afterTextChanged(Editable s) {

            try {
                if (s.length() > 0) {
                    if(skipNext){
                        skipNext = false;
                        return;
                    }
                    String stringCheck = editText.getText().toString();
                    String separatorString = null;

                    // The separator depends on the locale: "." for "en" and "," for every other
                    // locale code.
                    if (ObrolioLauncherApplication.getLocaleCode().equals("en")) {
                        separatorString = ".";
                    } else {
                        separatorString = ",";
                    }

                    int count = StringUtils.countMatches(stringCheck, separatorString);

                    // For example, with "1,5" and a "," typed at the end, the text "1,5," has
                    // count 2, "1,5" is put back and the cursor goes to 4-1=3. A positive
                    // selectionPosition recorded by DecimalSeparatorWatcher takes precedence over
                    // the current selection, and hasExtraDot tells that watcher that this revert
                    // took place.
                    if (count > 1) {
                        hasExtraDot = true;
                        skipNext = true;
                        int cursor = selectionPosition > 0 ? selectionPosition : editText.getSelectionStart();
                        editText.setText(previousText);
                        editText.setSelection(cursor-1);
                        return;
                    }

                    if (count > 0) {
                        int separatorPosition = StringUtils.indexOf(stringCheck, separatorString);
                        int stringLen = s.length();

                        // For example, with decimalDigits 2 and "12.345", the separator is at
                        // index 2 and 6-(2+1)=3 > 2, so the text becomes substring(0, 5), "12.34",
                        // and the cursor is clamped to 5.
                        if (stringLen - (separatorPosition + 1) > decimalDigits) {
                            String substring = stringCheck.substring(0, separatorPosition + decimalDigits+1);
                            skipNext = true;
                            int cursor = editText.getSelectionStart();
                            editText.setText(substring);
                            if(cursor > substring.length()){
                                cursor = substring.length();
                            }
                            editText.setSelection(cursor);
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //outside the "en" locale a string containing . is ignored
            if (!ObrolioLauncherApplication.getLocaleCode().equals("en") && s.toString().contains(".")) {
                return;
            }
            // Snapshot that afterTextChanged puts back when it rejects a second separator.
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Set by DecimalLimitWatcher when it reverts a second separator and cleared by
     * DecimalSeparatorWatcher, which then keeps the cursor that the revert chose.
     */
    boolean hasExtraDot = false;

    /**
     * The cursor recorded by DecimalSeparatorWatcher before it rewrites the text;
     * DecimalLimitWatcher prefers it when positive.
     */
    int selectionPosition = 0;

    /**
     * Outside the "en" locale, replaces every "." in the text with ",".
     */
    class DecimalSeparatorWatcher implements TextWatcher {

        EditText editText;

        DecimalSeparatorWatcher(View view) {
            if (view instanceof GnEditText) {
                GnEditText gnEditText = (GnEditText) view;
                editText = gnEditText.getEditText();
            }
        }


        @Override
        public void afterTextChanged(Editable s) {

            if (!ObrolioLauncherApplication.getLocaleCode().equals("en")) {
                if (editText != null) {
                    if (s.toString().contains(".")!=false) {

                        final SpannableStringBuilder sb = new SpannableStringBuilder(
                                s.toString().replace(".", ","));


                        // The cursor is read before setText replaces the content, because the
                        // nested callbacks started by setText can move it.
                        selectionPosition = editText.getSelectionStart();
                        int cursor = editText.getSelectionStart();

                        editText.setText(sb);
                        // If a DecimalLimitWatcher on the same field reverted the text during this
                        // setText, the cursor it set is kept; otherwise the cursor from before the
                        // replacement is restored.
                        if (hasExtraDot) {
                            selectionPosition = editText.getSelectionStart();
                            hasExtraDot = false;
                        } else {
                            selectionPosition = cursor;
                        }

                        // The selection is applied only when it still fits in the text, since a
                        // nested revert can make the text shorter.
                        if(selectionPosition<=editText.getText().length()){
                            editText.setSelection(selectionPosition);
                        }
                    }
                }
            }


        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    /**
     * Rewrites the text on each change: uppercase, only letters and digits, in groups of four laid
     * out from the IBAN country's BBAN length.
     */
    class IbanTextWatcher implements TextWatcher {

        EditText editText;
        String previousText = "";

        IbanTextWatcher(EditText editText) {
            this.editText = editText;
        }


        String stripNonAlphanumeric(String source) {
            // Removes every character that is not an ASCII letter or digit, including the spaces
            // this watcher inserts itself.
            return source.replaceAll("[^0-9a-zA-Z]*", "");
        }

        /**
         * Set before this watcher's own setText, so the nested onTextChanged only records the
         * stripped text as previousText.
         */
        boolean suppressNext;

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String baseText = s.toString().toUpperCase();
            String textWithoutSpaces = stripNonAlphanumeric(baseText);


            // '#' takes a character of the text, anything else is a separator
            String format = "##";
            // With a known country, the format is "#### " followed by one '#' per BBAN character
            // and a space after i = 3, 7, 11 and so on, which gives groups of four. An unknown
            // country keeps "##", and a country without a structure gives only "#### ".
            if (textWithoutSpaces.length() != 0 && textWithoutSpaces.length() != 1) {
                CountryCode countryCode = null;
                try {
                    // The first two characters must name a CountryCode constant; otherwise valueOf
                    // throws IllegalArgumentException, which is logged, and the format stays "##".
                    countryCode = CountryCode.valueOf(textWithoutSpaces.substring(0, 2));
                } catch (IllegalArgumentException e) {
                    Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "No country code for IBAN" + textWithoutSpaces);
                }
                if (countryCode != null) {
                    format = "#### ";
                    BbanStructure structure = BbanStructure.forCountry(countryCode);
                    if (structure != null) {
                        for (int i = 0; i < structure.getBbanLength(); i++) {
                            format += "#";
                            if ((i + 5) % 4 == 0) {
                                format += " ";
                            }
                        }
                    }
                }
            }

            //the change made by our own setText is only remembered, not formatted again
            if (suppressNext) {
                previousText = textWithoutSpaces;
                suppressNext = false;
                return;
            }

            String result = "";

            int currentCharAtIndex = 0;
            // Each '#' takes the next character and any other format character adds a separator.
            // For example, from previous "DE89" to "DE893" (growing), the result is "DE89 3";
            // while shrinking, separators stop once every character is used, so no trailing space
            // is left.
            for (char format_sample : format.toCharArray()) {
                //separators are kept while typing, and while deleting until the end of the text is reached
                if (format_sample != '#' && textWithoutSpaces.length() > previousText.length()
                        || format_sample != '#' && textWithoutSpaces.length() <= previousText.length()
                        && textWithoutSpaces.length() != currentCharAtIndex) {
                    result += format_sample;
                } else {

                    //otherwise use the next symbol from textWithoutSpaces
                    try {
                        //the first 2 symbols are only taken if they are letters
                        if (currentCharAtIndex > 1 || Character.isLetter(textWithoutSpaces.charAt(currentCharAtIndex))) {
                            // A non-letter in the first two positions uses up the format slot
                            // without advancing, so with the "##" format a leading digit, as in
                            // "1", gives an empty result.
                            result += textWithoutSpaces.charAt(currentCharAtIndex);
                            currentCharAtIndex++;
                        }
                    } catch (Exception e) {
                        // charAt past the end of the text throws, which ends the loop once the
                        // text is shorter than the format.
                        break;
                    }
                }

            }

            // Flag, replace and move the cursor to the end; the flag must be set first because
            // setText calls onTextChanged again at once.
            suppressNext = true;
            editText.setText(result);
            editText.setSelection(result.length());
        }
    }

    /**
     * Passes each callback to its watchers in the order they were added; a watcher already in the
     * list is not added again.
     */
    class CompositeTextWatcher implements TextWatcher {

        ArrayList<TextWatcher> watchers;

        void addWatcher(TextWatcher watcher){
            // The list is created on the first addWatcher call.
            if(watchers == null){
                watchers = new ArrayList<>();
            }

            if(!watchers.contains(watcher)) {
                watchers.add(watcher);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            for(TextWatcher watcher: watchers){
                watcher.afterTextChanged(editable);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            for(TextWatcher watcher: watchers){
                watcher.beforeTextChanged(s, start, count, after);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            for(TextWatcher watcher: watchers){
                watcher.onTextChanged(s, start, before, count);
            }
        }
    }


    /**
     * The resolver given here serves every listener and watcher created from this instance.
     */
    public WidgetListeners(ActionResolver actionHandler) {
        this.actionHandler = actionHandler;
    }


    /**
     * Runs the action straight away when the watched view has no focus, and while it has focus
     * runs it 100 ms after the last change.
     */
    class ValidationWatcher implements TextWatcher {

        /**
         * Created with the no-argument Handler constructor, so messages are handled on the Looper
         * of the thread that creates the watcher.
         */
        private DelayHandler delayHandler = new DelayHandler();
        String actionName;
        String actionParam;
        private View watchedView;

        ValidationWatcher(String a, String p, View view) {
            this.actionName = a;
            this.actionParam = p;
            this.watchedView =  view;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // No action runs, immediate or scheduled, while events are suppressed or disabled.
            if (ActionState.suppressEvents || LayoutActivity.eventsDisabled) return;
            if (!watchedView.isFocused()){
                actionHandler.clearBlocks();
                WidgetDataNode nodeToEvaluate = new WidgetDataNode(actionName, actionParam);
                nodeToEvaluate.setName(actionName);
                nodeToEvaluate.setValue(actionParam);
                actionHandler.runAction(nodeToEvaluate, watchedView);
            }else{
                // while the view has focus the action is delayed and restarted on each change
                delayHandler.scheduleAction(100);
            }
        }

        class DelayHandler extends Handler {

            DelayHandler(){}

            @Override
            public void handleMessage(Message msg) {
                try {
                    actionHandler.clearBlocks();
                    actionHandler.runAction(new WidgetDataNode(actionName, actionParam), watchedView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            public void scheduleAction(long delay) {
                // Removing the pending message first restarts the delay, so three keystrokes 40 ms
                // apart produce one action, 100 ms after the last one.
                removeMessages(0);
                Message msg = obtainMessage(0);
                sendMessageDelayed(msg, delay);
            }

        }

    }

    // When any checked state changes on any checkbox widget
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * Runs its action on each checked-state change unless the GnCheckBox has its one-time
         * disable flag set.
         */
        String actionName = null;
        String actionParam = null;

        CheckedChangeListener(String a, String b) {
            this.actionName = a;
            this.actionParam = b;
        }

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (buttonView instanceof GnCheckBox) {
                GnCheckBox gnCheckBox = (GnCheckBox) buttonView;
                // The flag swallows exactly one change: it is reset and the action is skipped, so
                // code can change the checkbox without running its action.
                if(gnCheckBox.isDisableItemCheckEventState()){
                    gnCheckBox.setDisableItemCheckEventState(false);
                    return; // Don't run action in this case
                }
            }

            // Unlike the click and touch listeners, forwarding to the widget does not replace the
            // action; both run.
            if (buttonView instanceof CompoundButton.OnCheckedChangeListener) {
                CompoundButton.OnCheckedChangeListener listener = (CompoundButton.OnCheckedChangeListener) buttonView;
                listener.onCheckedChanged(buttonView,isChecked);
            }
            actionHandler.clearBlocks();
            WidgetDataNode nodeToEvaluate = new WidgetDataNode(actionName, actionParam);
            nodeToEvaluate.setName(actionName);
            nodeToEvaluate.setValue(actionParam);
            actionHandler.runAction(nodeToEvaluate, buttonView);
        }
    }

    /**
     * when an item is selected in spinner or ListView, this method will be called
     */
    public class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

        String actionName = null, actionParam = null;
        /**
         * The last dropdown position handled; a repeated position is ignored. Starting at 0 means
         * a first selection of position 0 on a dropdown returns early unless setSelectedPosition
         * changed it.
         */
        private int selectedPosition = 0;

        /**
         * Gates the gn:act_refreshEnListView branch until one dropdown selection has been
         * processed.
         */
        private boolean hasSelectedOnce = false;

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }
        /**
         * Checked only by runActionIfEnabled; validation still runs when the listener is disabled.
         */
        private boolean enabled = true;


        public boolean isEnabled() {
            return this.enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        private ViewValidator validator;

        public ItemSelectedListener(String a, String b, ViewValidator validator) {
            this.actionName = a;
            this.actionParam = b;
            this.validator = validator;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {


            Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "Item Selection changed in dropdown : " + parent.getTag().toString());
            WidgetDataNode nodeToEvaluate = new WidgetDataNode(actionName, actionParam);
            nodeToEvaluate.setName(actionName);
            nodeToEvaluate.setValue(actionParam);
            // Like the checkbox flag, the selection widget's disable flag skips one selection and
            // is then reset.
            if (parent instanceof  GnSelectionWidget) {
                if (((GnSelectionWidget) parent).isDisableItemSelectEventState()) {
                    ((GnSelectionWidget) parent).setDisableItemSelectEventState(false);
                    return;
                }
            }
            // An adapter view that is its own selection listener gets the event instead of an
            // action.
            if (parent instanceof AdapterView.OnItemSelectedListener) {
                AdapterView.OnItemSelectedListener listener = (AdapterView.OnItemSelectedListener) parent;
                listener.onItemSelected(parent,view,pos,id );
            } else if (parent instanceof GnDropDown || parent instanceof GnDropDownSelection) {
                Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "POSITION DROPDOWN :" +pos );

                // Reselecting the recorded position does nothing and leaves the data-load flag and
                // the position as they were.
                if (this.selectedPosition == pos) {
                    return; // nothing to do.
                }
                GnDropDown gnDropDown = (GnDropDown) parent;

                List<DropdownData> dropdownData = gnDropDown.getDropdownData();
                // Branches are tried in order. Any non-zero position with data clears the
                // validation error and runs the action. At position 0, data loaded, a tag without
                // gn:act_validate and zero-item events enabled run the action. Otherwise a
                // gn:act_refreshEnListView value runs it after the first selection. Otherwise
                // zero-item events enabled run it and then validate, unless the action is
                // gn:act_validate itself.
                if ((dropdownData != null && (pos != 0))) {
                    gnDropDown.validationError(false);
                    runActionIfEnabled(nodeToEvaluate, parent, this);
                } else if ((dropdownData != null && parent.getTag() != null && !StringUtils2.hasMapKey("gn:act_validate", parent.getTag())) && (gnDropDown.isZeroItemEventEnabled())) {
                    runActionIfEnabled(nodeToEvaluate, parent, this);
                } else if (nodeToEvaluate.getValue().contains("gn:act_refreshEnListView") && hasSelectedOnce){
                    runActionIfEnabled(nodeToEvaluate, parent, this);
                } else if (gnDropDown.isZeroItemEventEnabled()){
                    runActionIfEnabled(nodeToEvaluate, parent, this);
                    if(!nodeToEvaluate.getName().equals("gn:act_validate")) {
                        validateView(parent);
                    }
                } else if(!gnDropDown.isDataLoad() && gnDropDown.isZeroItemEventEnabled()){
                    validateView(parent);
                }
                // After every selection not returned early, the data-load flag is cleared and the
                // position recorded, whether or not an action ran.
                gnDropDown.setDataLoad(false);
                this.selectedPosition = pos;

                if (!hasSelectedOnce) hasSelectedOnce = true;


            } else {
                // Adapter views that are neither dropdowns nor listeners always run the action and
                // then validate.
                runActionIfEnabled(nodeToEvaluate, parent, this);
                validateView(parent);
            }
        }

        /**
         * Does nothing when the listener is disabled; otherwise clears blocks and runs the node
         * with the adapter view as source.
         */
        private void runActionIfEnabled(WidgetDataNode nodeToEvaluate, View parent, ItemSelectedListener listener) {
            if (!listener.isEnabled()) {
                return;
            }
            actionHandler.clearBlocks();
            actionHandler.runAction(nodeToEvaluate, parent);
        }

        private void validateView(View parent) {
            // Validation needs a gn:act_validate key in the view's tag and no suppression of
            // events.
            if (parent.getTag() != null && StringUtils2.hasMapKey("gn:act_validate", parent.getTag()) && !ActionState.suppressEvents && !LayoutActivity.eventsDisabled) {
                validator.isValid(parent);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Hides the soft keyboard at once, then 50 ms later clears focus and either forwards the click
     * to the view or runs the action.
     */
    class ClickListener implements View.OnClickListener {

        String actionName;
        String actionParam;

        ClickListener(String a, String b) {
            this.actionName = a;
            this.actionParam = b;
        }

        public void onClick(final View v) {

            if (LayoutActivity.currentActivity != null) {
                InputMethodManager imm = (InputMethodManager) LayoutActivity.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = LayoutActivity.currentActivity.getCurrentFocus();
                // When nothing has focus, an unattached View is created so hideSoftInputFromWindow
                // still has a view to take a window token from.
                if (view == null) {
                    view = new View(LayoutActivity.currentActivity);
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // The rest runs on the main thread 50 ms after the click, after the keyboard hide was
            // requested.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    // currentActivity is read again here and may have changed or been cleared
                    // during the delay.
                    if (LayoutActivity.currentActivity != null && LayoutActivity.currentActivity.getCurrentFocus() != null) {
                        LayoutActivity.currentActivity.getCurrentFocus().clearFocus();
                    }
                    if (v instanceof View.OnClickListener) {
                        View.OnClickListener listener = (View.OnClickListener) v;
                        listener.onClick(v);
                    } else {
                        actionHandler.clearBlocks();
                        WidgetDataNode nodeToEvaluate = new WidgetDataNode(actionName, actionParam);
                        // The node's tag is the android:id value from the clicked view's tag map.
                        nodeToEvaluate.setTag(StringUtils2.getMapValue("android:id", v.getTag()));
                        actionHandler.runAction(nodeToEvaluate, v);
                    }
                }
            }, 50);
        }
    }

    /**
     * Forwards a long click to a view that handles long clicks itself, or else runs its action.
     */
    class LongClickListener implements View.OnLongClickListener {

        String actionName;
        String actionParam;

        LongClickListener(String a, String b) {
            this.actionName = a;
            this.actionParam = b;
        }

        public boolean onLongClick(final View v) {

            if (v instanceof View.OnLongClickListener) {
                View.OnLongClickListener listener = (View.OnLongClickListener) v;
                listener.onLongClick(v);
            } else {
                actionHandler.clearBlocks();
                WidgetDataNode nodeToEvaluate = new WidgetDataNode(actionName, actionParam);
                actionHandler.runAction(nodeToEvaluate, v);
            }
            // Returning true consumes the long click in every case, so no ordinary click follows
            // it.
            return true;
        }
    }

} // WidgetListeners
