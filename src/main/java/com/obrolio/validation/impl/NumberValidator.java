/*
 * Checks that a numeric widget value lies within an inclusive range and reports a failure.
 * validate first stores the view and the definition's attributes. It then reads the minValue and
 * maxValue attributes, either as literal numbers or as references resolved against the stored
 * view. The bounds, view and message stay in fields, so validationFailed and
 * validationFailedScreen, called afterwards, can show the message inline on a text widget or in a
 * dialog. A message may itself be a reference that resolves to a text value.
 */
package com.obrolio.validation.impl;

import android.view.View;
import android.widget.EditText;

import com.obrolio.R;
import com.obrolio.actions.Action2;
import com.obrolio.actions.ActionResolver;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.ValueConverter;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.NumberUtils2;
import com.obrolio.validation.Validator;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.Map;

public class NumberValidator implements Validator {
	private static final String ATTRIBUTE_MIN_VALUE = "minValue";
	private static final String ATTRIBUTE_MAX_VALUE = "maxValue";
	private Map<String, String> attributes;
	private static final String TAG = NumberValidator.class.getName();

	/**
	 * A bound stays null when its attribute is absent, and a null bound turns off that side of the
	 * range check.
	 */
	private Double minValue;
	private Double maxValue;
	/**
	 * Holds the definition's message, or a reference to one; it is an empty string when the
	 * definition supplied no message.
	 */
	private String validationErrMsg;
	/**
	 * Set by isValidValidationDefinition. Target lookups in loadValueFromTarget and
	 * loadValidationFailedMessage resolve relative to this view, so it must be stored before the
	 * bounds are read.
	 */
	private View validatedView;
	private ActionResolver globalEventHandler;

	public NumberValidator(ActionResolver globalEventHandler) {
		this.globalEventHandler = globalEventHandler;
	}

	@Override
	public boolean validate(View view, ValidationDefinition validationDefinition) {

		// Only widgets that expose their data as a GnValue can be checked; any other view fails.
		if (!(view instanceof GnWidgetDataChanges)) {
			return false;
		}
		if (!isValidValidationDefinition(view, validationDefinition)) {
			return false;
		}

		if (validationDefinition.getValidationErrorMsg() != null) {
			this.validationErrMsg = validationDefinition.getValidationErrorMsg();
		} else {
			this.validationErrMsg = "";
		}

		if (attributes != null && attributes.containsKey(ATTRIBUTE_MIN_VALUE)) {
			try {
				// A literal such as "5" is parsed directly. Any other text is treated as a
				// reference; its resolved value must have the NUMBER datatype, or validation fails
				// after a log entry.
				if (NumberUtils2.isNumeric(attributes.get(ATTRIBUTE_MIN_VALUE))) {
					minValue = Double.parseDouble(attributes.get(ATTRIBUTE_MIN_VALUE));
				} else {
					GnValue actionAttrValue = loadValueFromTarget(attributes.get(ATTRIBUTE_MIN_VALUE));
					if (actionAttrValue == null) {
						return false;
					}

					if (actionAttrValue.getDatatype() == DataType.NUMBER) {
						minValue = actionAttrValue.getValue(DtNumber.class).getNumber();
					} else {
						Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "NumberValidator - minValue load failed datatype should be number at: "  +  attributes.get(ATTRIBUTE_MIN_VALUE));
						return false;
					}
				}

			} catch (Exception e) {
				// Any exception while reading the bound shows an error dialog and fails
				// validation.
				DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxNumberValidatorInvalidMinValue"));
				return false;
			}
		}

		// The upper bound is resolved the same way as the lower bound.
		if (attributes != null && attributes.containsKey(ATTRIBUTE_MAX_VALUE)) {
			try {
				if (NumberUtils2.isNumeric(attributes.get(ATTRIBUTE_MAX_VALUE))) {
					maxValue = Double.parseDouble(attributes.get(ATTRIBUTE_MAX_VALUE));
				} else {
					GnValue actionAttrValue = loadValueFromTarget(attributes.get(ATTRIBUTE_MAX_VALUE));
					if (actionAttrValue == null) {
						return false;
					}

					if (actionAttrValue.getDatatype() == DataType.NUMBER) {
						maxValue = actionAttrValue.getValue(DtNumber.class).getNumber();
					} else {
						Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "NumberValidator - maxValue load failed datatype should be number at: "  +  attributes.get(ATTRIBUTE_MAX_VALUE));
						return false;
					}
				}
			} catch (Exception e) {
				DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxNumberValidatorInvalidMaxValue"));
				return false;
			}
		}

		GnValue widgetValue = ((GnWidgetDataChanges) view).getData();

		// accept validation if widget contains null data
		if (widgetValue == null) {
			return true;
		}

		// validate number
		if (widgetValue.getDatatype() == DataType.NUMBER) {
			// Values of any other datatype skip this block and pass. Both bounds are inclusive:
			// with minValue 5 and maxValue 10, a value of 4 fails, 5 and 10 pass, and 10.5 fails.
			try {
				if (widgetValue.getValue(DtNumber.class) == null) {
					return false;
				}

				double value = widgetValue.getValue(DtNumber.class).getNumber();;

				if (minValue != null && value < minValue) {
					return false;
				} else if (maxValue != null && value > maxValue) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;

	}

	/**
	 * Check that the validationDefinition is correct, and set field values for this instance
	 * @param view
	 * 			the validated widget
	 * @param validationDefinition
	 * @return true if the definition is valid and has attributes
	 */
	private boolean isValidValidationDefinition(View view, ValidationDefinition validationDefinition) {
		if (!validationDefinition.isValidDefinition()) {
			Logger2.logGroup(Logger2.LogGroup.PARSING, TAG, "Invalid validator definition, returning false.");
			return false;
		}
		this.validatedView = view;
		// A definition without attributes leaves the previously stored attributes in place, so the
		// check below fails only when none were ever stored.
		if (validationDefinition.getAttributes() != null) {
			this.attributes = validationDefinition.getAttributes();
		}

		/**
		 * Check attributes is not filled.
		 */
		if (this.attributes == null) {
			Logger2.logGroup(Logger2.LogGroup.PARSING, TAG, "Invalid validator definition, returning false.");
			return false;
		}
		return true;
	}

	/**
	 * Handle Validation failed error for the validated widget
	 */
	@Override
	public void validationFailed() {
		// EditText and GnEditText errors are set only while the field holds focus; for
		// GnAutoCompleteTextView the inner text view's focus is checked instead. Dropdown, media
		// and signature widgets get a titled dialog, and other views get nothing.
		if (validatedView instanceof EditText) {
			if (validatedView.hasFocus()) {
				((EditText) validatedView).setError(loadValidationFailedMessage(validationErrMsg));
			}
		} else if (validatedView instanceof GnEditText) {
			if (validatedView.hasFocus()) {
				((GnEditText) validatedView).getEditText().setError(loadValidationFailedMessage(validationErrMsg));
			}
		} else if(validatedView instanceof GnAutoCompleteTextView) {
			if (((GnAutoCompleteTextView)validatedView).getAutoCompleteTextView().hasFocus()) {
				((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().setError(loadValidationFailedMessage(validationErrMsg));
			}
		} else if(validatedView instanceof GnDropDown || validatedView instanceof GnMediaAction || validatedView instanceof GnCaptureSignature) {
			DialogHelper.showErrorDialogWithTitle(loadValidationFailedMessage(validationErrMsg),
					R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxValidationTitle"));
		}

	}

	@Override
	public String validationFailedScreen() {
		// Returns the text for a screen-level summary. A GnEditText also gets the inline error,
		// and when both it and its inner field can take focus the summary gets an empty string,
		// leaving the inline error to show the message.
		if(validationErrMsg == null){
			return "";
		}
		String validationErrMsgTemp = loadValidationFailedMessage(validationErrMsg);
		if(validatedView instanceof GnEditText) {
			((GnEditText) validatedView).getEditText().setError(validationErrMsgTemp);
			if(((GnEditText)validatedView).isFocusableWidget() && ((GnEditText)validatedView).getEditText().isFocusable()) {
				return "";
			}
		}

		return  validationErrMsgTemp;
	}

	/**
	 * Treats the message as a reference. When it resolves to a non-null TEXT value, that text is
	 * returned; otherwise the message is logged and returned unchanged, so plain messages pass
	 * through.
	 */
	public String loadValidationFailedMessage(String validationMessage) {
		Object target = Action2.findTarget(this.validatedView, validationMessage);

		GnValue value = null;
		if (target != null) {
			value = ValueConverter.toGnValue(target);
		}

		if (value == null || value.getValue() == null) {
			Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "NumberValidator - no validation message failed target found for: " + validationMessage);
			return validationMessage;
		}

		if(value.getDatatype() != DataType.TEXT) {
			Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "NumberValidator - validation message failed datatype should be text at: " + validationMessage);
			return validationMessage;
		}
		return value.getValue(DtText.class).getText();
	}

	/**
	 * Resolves a bound reference to its GnValue, or returns null when no target or value is found;
	 * the caller checks the datatype.
	 */
	private GnValue loadValueFromTarget(String validationMessage) {
		Object target = Action2.findTarget(this.validatedView, validationMessage);

		GnValue value = null;
		if (target != null) {
			value = ValueConverter.toGnValue(target);
		}

		if (value == null || value.getValue() == null) {
			Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "NumberValidator - no validation message failed target found for: " + validationMessage);
			return null;
		}
		return value;
	}
}
