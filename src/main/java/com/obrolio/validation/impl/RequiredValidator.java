/*
 * Checks that a required widget holds input, with a per-widget rule for what counts as filled, and
 * reports failures. validate stores the view, attributes, message and an optional label reference
 * in fields, then applies the rule of the first matching widget type. validationFailed and
 * validationFailedScreen read that state, so they must follow a validate call. Bank details are
 * checked for both presence and IBAN/BIC format with the iban4j library, with a separate message
 * for each field. Messages may be references resolved to text, and a ${labelTextResourceID}
 * placeholder in them is filled with the resolved label.
 */
package com.obrolio.validation.impl;

import android.view.View;
import android.widget.EditText;

import com.obrolio.R;
import com.obrolio.actions.Action2;
import com.obrolio.actions.ActionResolver;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.resources.ResourcePaths;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.ValueConverter;
import com.obrolio.utils.DialogHelper;
import com.obrolio.validation.Validator;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnCalendar;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnDropDownSelection;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnEmail;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnPhoneNumber;
import com.obrolio.widgets.GnRadioGroup;

import java.util.Map;

import org.iban4j.BicFormatException;
import org.iban4j.BicUtil;
import org.iban4j.IbanFormatException;
import org.iban4j.IbanUtil;
import org.iban4j.InvalidCheckDigitException;
import org.iban4j.UnsupportedCountryException;

public class RequiredValidator implements Validator {
	private static final String ATT_LABEL_WIDGET_STRING_ID = "labelTextResourceId";
	private String TAG = RequiredValidator.class.getName();
	/**
	 * Reference to the widget's label, taken from the labelTextResourceId attribute and
	 * substituted into messages that contain the placeholder.
	 */
	private String labelTextResourceId = null;
	private String validationErrMsg;
	/**
	 * Per-field message keys or references for bank details, reset at the start of each bank
	 * check; null means no message for that field.
	 */
	private String validationErrMsgIban;
	private String validationErrMsgBic;
	private View validatedView;
	private Map<String, String> attributes;

	// Validation Types
	private static final String IBANFORMAT = "IBANFORMAT";
	/**
	 * These names build attribute keys, e.g. IBANFORMAT plus ErrMsg gives the attribute
	 * IBANFORMATErrMsg. They also build default resource names after the string prefix and
	 * ATT_DEFAULT_MESSAGE_PREFIX.
	 */
	private static final String IBANREQUIRED = "IBANREQUIRED";
	private static final String BICFORMAT = "BICFORMAT";
	private static final String BICREQUIRED = "BICREQUIRED";
	private static final String MINREQUIRED = "MINREQUIRED";

	private static final String ATT_DEFAULT_MESSAGE_PREFIX = "$gnBankDetailsRequiredValidator";
	private static final String ATT_ERROR_SUFIX = "ErrMsg";


	public RequiredValidator(ActionResolver globalEventHandler) {
	}

	@Override
	public boolean validate(View view, ValidationDefinition validationDefinition) {
		// An invalid definition fails before any field is updated, so the previous view and
		// messages stay in place.
		if (!validationDefinition.isValidDefinition()) {
			return false;
		}

		if (validationDefinition.getAttributes() != null) {
			this.attributes = validationDefinition.getAttributes();
		}

        this.validatedView = view;

		if (validationDefinition.getValidationErrorMsg() != null) {
			this.validationErrMsg = validationDefinition.getValidationErrorMsg();
		} else {
			this.validationErrMsg = "";
		}

		if (attributes != null && attributes.containsKey(ATT_LABEL_WIDGET_STRING_ID)) {
			labelTextResourceId = attributes.get(ATT_LABEL_WIDGET_STRING_ID);
		}

		// Each branch returns true only when its widget is filled. An unfilled widget, or a view
		// matching none of the types, falls through to return false. The first matching type
		// decides.
		if (validatedView instanceof android.widget.EditText) {
			EditText editText = ((EditText) validatedView);
			// Whitespace-only text counts as empty; a filled field has any earlier error cleared.
			if (editText.getText().toString().trim().length() > 0) {
				editText.setError(null);
				return true;
			}
		} else if (validatedView instanceof GnEditText) {
            // From here validatedView is the inner EditText, so validationFailed and
            // validationFailedScreen handle this widget through their EditText branches.
            validatedView = ((GnEditText)validatedView).getEditText();

            if (((EditText)validatedView).getText().toString().trim().length() > 0) {
                ((EditText) validatedView).setError(null);
				return true;
			}
		} else if (validatedView instanceof GnAutoCompleteTextView) {
            validatedView = ((GnAutoCompleteTextView) view);

            // Only a non-null selected data item counts; the typed text is not read here.
            if(((GnAutoCompleteTextView)validatedView).getSelectedData()!= null ){
                ((GnAutoCompleteTextView)validatedView).getAutoCompleteTextView().setError(null);
				return true;
			}
		} else if (validatedView instanceof GnDropDownSelection) {
			GnDropDownSelection dropDownSelection = (GnDropDownSelection) view;
			if(dropDownSelection != null && dropDownSelection.getDropdownData() != null){
				// At least one checked entry is needed.
				for(DropdownData dropdownData : dropDownSelection.getDropdownData()){
					if(dropdownData.isChecked()){
						return true;
					}
				}
			}
		} else if (validatedView instanceof GnDropDown) {
			GnDropDown dropDown = (GnDropDown)view;
			int position = dropDown.getSelectedItemPosition();
			// Position 0 counts only when the zero item is not enabled and the adapter has items.
			// For example, with the zero item enabled, position 0 fails and position 2 passes.
			if(position > 0 || (position == 0 && !dropDown.isZeroItemEnabled() && !dropDown.getAdapter().isEmpty())){
				return true;
			}
		} else if (validatedView instanceof  GnMediaAction){
			GnMediaAction mediaAction = (GnMediaAction)view;

			// A minimum of -1 means none is set. With a minimum of 2 and one stored item the check
			// fails, using the MINREQUIRED message when the attributes supply one. With no
			// minimum, at least one stored item is still required.
			if((mediaAction.getMinRequiredItems() != -1)
					&& (mediaAction.getStoredPaths().getMediaAddress().size() < mediaAction.getMinRequiredItems())){
				// attributes may be null when the definition supplied none, so it is checked first.
				if (attributes != null && attributes.containsKey(MINREQUIRED + ATT_ERROR_SUFIX)) {
					this.validationErrMsg = attributes.get(MINREQUIRED + ATT_ERROR_SUFIX);
				}

				return false;
			}
			if (mediaAction.getStoredPaths().getMediaAddress().size() > 0){
				return true;
			}
		} else if (validatedView instanceof  GnCaptureSignature){
			GnCaptureSignature captureSignature = (GnCaptureSignature)view;

			// A signature counts when its stored path list is non-null and non-empty.
			if((captureSignature.getPathToFile() != null) && (!captureSignature.getPathToFile().getMediaAddress().isEmpty())){
				return true;
			}
		} else if (validatedView instanceof  GnPhoneNumber){
			GnPhoneNumber phoneNumber = (GnPhoneNumber)view;

			if((phoneNumber.getPhoneNumbers() != null) && (phoneNumber.getPhoneNumbers().size() > 0)){
				return true;
			}
		} else if (validatedView instanceof  GnEmail){
			GnEmail email = (GnEmail)view;

			if((email.getEmails() != null) && (email.getEmails().getEmails().size() > 0)){
				return true;
			}
		} else if (validatedView instanceof GnRadioGroup) {
			GnRadioGroup gnRadioGroup = (GnRadioGroup) validatedView;
			if (gnRadioGroup.isCheckedRadioButton()) {
				return true;
			}

		} else if (validatedView instanceof  GnCalendar) {
			GnCalendar gnCalendar = (GnCalendar)view;
			// Filled means the calendar's row data has at least one row.
			DtRowsColumn data = gnCalendar.getData().getValue(DtRowsColumn.class);
			if((data != null) && (data.getRowsColumn() != null) && (data.getRowsColumn().size() > 0))
			{
				return true;
			}
		} else if (validatedView instanceof GnBankDetails) {
			// check for IBAN and bic
			GnBankDetails bankDetails = (GnBankDetails)view;
			validationErrMsgIban = null;
			validationErrMsgBic = null;

			EditText editTextIBAN = bankDetails.getGnEditTextIBAN().getEditText();
			EditText editTextBIC = bankDetails.getGnEditTextBIC().getEditText();
			boolean isIBANLegal = false;
			boolean isBICLegal = false;

			try {
				// Every non-alphanumeric character is removed before validation, so spaces between
				// IBAN groups are ignored; the BIC text is validated as typed.
				String iban = editTextIBAN.getText().toString().replaceAll("[^0-9a-zA-Z]*","");
				IbanUtil.validate(iban);
				isIBANLegal = true;
			} catch (IbanFormatException|InvalidCheckDigitException|UnsupportedCountryException e) {
				// The default message is a resource reference built from the string prefix, the
				// shared prefix, the check type and the suffix. An attribute named like
				// IBANFORMATErrMsg replaces it.
				validationErrMsgIban = ResourcePaths.stringPrefix + ATT_DEFAULT_MESSAGE_PREFIX + IBANFORMAT + ATT_ERROR_SUFIX;
				if (attributes != null && attributes.containsKey(IBANFORMAT + ATT_ERROR_SUFIX)) {
					validationErrMsgIban = attributes.get(IBANFORMAT + ATT_ERROR_SUFIX);
				}
			} catch (Exception e) {
				// Any other exception leaves the field marked not legal without setting a message.
				e.printStackTrace();
			}

			try {
				String bic = editTextBIC.getText().toString();
				BicUtil.validate(bic);
				isBICLegal = true;
			} catch (BicFormatException |UnsupportedCountryException e) {
				validationErrMsgBic = ResourcePaths.stringPrefix + ATT_DEFAULT_MESSAGE_PREFIX + BICFORMAT + ATT_ERROR_SUFIX;
				if (attributes != null && attributes.containsKey(BICFORMAT + ATT_ERROR_SUFIX)) {
					validationErrMsgBic = attributes.get(BICFORMAT + ATT_ERROR_SUFIX);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// IBAN and BIC are both mandatory
			if (editTextIBAN.getText().toString().trim().length() > 0) {
				editTextIBAN.setError(null);
			}else{
				validationErrMsgIban = ResourcePaths.stringPrefix + ATT_DEFAULT_MESSAGE_PREFIX + IBANREQUIRED + ATT_ERROR_SUFIX;
				if (attributes != null && attributes.containsKey(IBANREQUIRED + ATT_ERROR_SUFIX)) {
					validationErrMsgIban = attributes.get(IBANREQUIRED + ATT_ERROR_SUFIX);
				}
			}

			if (editTextBIC.getText().toString().trim().length() > 0) {
				editTextBIC.setError(null);
			}else{
				validationErrMsgBic = ResourcePaths.stringPrefix + ATT_DEFAULT_MESSAGE_PREFIX + BICREQUIRED + ATT_ERROR_SUFIX;
				if (attributes != null && attributes.containsKey(BICREQUIRED + ATT_ERROR_SUFIX)) {
					validationErrMsgBic = attributes.get(BICREQUIRED + ATT_ERROR_SUFIX);
				}
			}

			// Both fields must be non-empty and both must pass format validation.
			if(editTextIBAN.getText().toString().trim().length() > 0 && editTextBIC.getText().toString().trim().length() > 0 && isIBANLegal && isBICLegal) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void validationFailed() {
		// Per-field messages come from the most recent bank details validation.
		if (validatedView instanceof EditText) {
			if (validatedView.hasFocus()) {
				((EditText) validatedView).setError(loadValidationFailedMessage(validationErrMsg));
			}
		} else if (validatedView instanceof GnDropDown) {
			// Dropdown, media and signature failures get a titled error dialog instead of an
			// inline error.
			DialogHelper.showErrorDialogWithTitle(loadValidationFailedMessage(validationErrMsg),
					R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxValidationTitle"));
		} else if (validatedView instanceof GnMediaAction){
			DialogHelper.showErrorDialogWithTitle(loadValidationFailedMessage(validationErrMsg),
					R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxValidationTitle"));
		} else if (validatedView instanceof GnCaptureSignature){
			DialogHelper.showErrorDialogWithTitle(loadValidationFailedMessage(validationErrMsg),
					R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxValidationTitle"));
		} else if (validatedView instanceof GnBankDetails) {
			// Inline errors are set only while the bank details container holds focus. Their
			// message references are resolved through ResourceManager, not through
			// loadValidationFailedMessage.
			if (validatedView.hasFocus()) {
				EditText editTextIBAN = ((GnBankDetails) validatedView).getGnEditTextIBAN().getEditText();
				EditText editTextBIC = ((GnBankDetails) validatedView).getGnEditTextBIC().getEditText();

				if (validationErrMsgIban != null) {
					editTextIBAN.setError(ResourceManager.getInstance().getStringForDefaultApp(validationErrMsgIban));
				}
				if (validationErrMsgBic != null) {
					editTextBIC.setError(ResourceManager.getInstance().getStringForDefaultApp(validationErrMsgBic));
				}
			}
		}
	}

	@Override
	public String validationFailedScreen() {
		// For text-like widgets, the inline error is set and the message is returned only when the
		// field cannot show it, e.g. it is not focusable or, for a plain EditText, is GONE or
		// INVISIBLE. Otherwise an empty string is returned.
		if (validatedView instanceof EditText || validatedView instanceof GnEditText || validatedView instanceof GnAutoCompleteTextView || validatedView instanceof GnBankDetails) {

			if (validatedView instanceof GnEditText) {
				String message = loadValidationFailedMessage(validationErrMsg);
				((GnEditText) validatedView).getEditText().setError(message);
                if(!((GnEditText)validatedView).isFocusableWidget() || !((GnEditText)validatedView).getEditText().isFocusable()) {
                    return message;
                }
			}
            if (validatedView instanceof EditText) {
                String message = loadValidationFailedMessage(validationErrMsg);
                ((EditText) validatedView).setError(message);
                if (!validatedView.isFocusable() || validatedView.getVisibility() == View.GONE || validatedView.getVisibility() == View.INVISIBLE) {
                    return message;
                }
            }
            if (validatedView instanceof GnAutoCompleteTextView) {
                // A trailing line break is added both to the inline error and to the returned
                // text.
                String errMsg = loadValidationFailedMessage(validationErrMsg)+"\n";
                ((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().setError(errMsg);
                if (!((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().isFocusable()) {
                    return errMsg;
                }
            }


			if (validatedView instanceof GnBankDetails) {
				String IBANErrMsg = null;
				String BICErrMsg = null;

				EditText editTextIBAN = ((GnBankDetails) validatedView).getGnEditTextIBAN().getEditText();
				EditText editTextBIC = ((GnBankDetails) validatedView).getGnEditTextBIC().getEditText();
				if (validationErrMsgIban != null) {
					IBANErrMsg = loadValidationFailedMessage(validationErrMsgIban);
					editTextIBAN.setError(IBANErrMsg);
				}
				if (validationErrMsgBic != null) {
					BICErrMsg = loadValidationFailedMessage(validationErrMsgBic);
					editTextBIC.setError(BICErrMsg);
				}

				// The per-field texts are combined into validationErrMsg. When both fields fail,
				// the result is the IBAN text, two <BR/> tags, then the BIC text. When only the
				// BIC fails, its text is appended to a non-empty validationErrMsg, or replaces it
				// when empty.
				if (validationErrMsgIban != null) {
					validationErrMsg = IBANErrMsg;
				}
				if (validationErrMsgBic != null) {
					if (validationErrMsg != null && validationErrMsg.length() > 0) {
						validationErrMsg = validationErrMsg + "<BR/><BR/>" + BICErrMsg;
					} else {
						validationErrMsg = BICErrMsg;
					}
				}

				return validationErrMsg;
			}

			return "";
		}

		// Other widgets, such as dropdowns or media, get the resolved message for the summary.
		return loadValidationFailedMessage(validationErrMsg);
	}

	/**
	 * Resolves the message as a reference to a TEXT value and falls back to the raw message when
	 * none is found or the datatype differs.
	 */
	public String loadValidationFailedMessage(String validationMessage) {
		Object target = Action2.findTarget(this.validatedView, validationMessage);

		GnValue value = null;
		if (target != null) {
			value = ValueConverter.toGnValue(target);
		}

		if (value == null || value.getValue() == null) {
			Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "RequiredValidator - no validation message failed target found for: " + validationMessage);
			return validationMessage;
		}

		if (value.getDatatype() != DataType.TEXT) {
			Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "RequiredValidator - validation message failed datatype should be text at: " + validationMessage);
			return validationMessage;
		}

		String message = value.getValue(DtText.class).getText();

		// The label reference goes through this same resolution, so the placeholder receives the
		// resolved label text or, failing that, the label reference itself.
		if(message != null && this.labelTextResourceId != null && message.contains("${labelTextResourceID}")){
			message = message.replace("${labelTextResourceID}",loadValidationFailedMessage(labelTextResourceId));
		}

		return message;
	}
}
