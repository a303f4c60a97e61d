/*
 * Checks the text of an edit field, auto-complete field or bank-details widget against rules given
 * as string attributes of a ValidationDefinition, then supplies the localized error text for the
 * last failed check. validate runs the minimum-length, maximum-length, phone and input-type checks
 * in that order and stops at the first failure; checks may replace the message key with an
 * attribute named after the rule plus ErrMsg. The view, message keys and parsed length limits are
 * kept in fields, so validationFailed or validationFailedScreen must be called after validate on
 * the same instance to show that call's message. Attribute values that are not literal can be keys
 * resolved through Action2.getTargetValue, and message keys are resolved the same way, with length
 * placeholders filled in.
 */
package com.obrolio.validation.impl;

import android.view.View;
import android.widget.EditText;

import com.talrovik.ag.storage.api.setting.PhoneNumberSetting;
import com.obrolio.R;
import com.obrolio.actions.Action2;
import com.obrolio.actions.ActionResolver;
import com.obrolio.logging.Logger2;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.resources.ResourceManager;
import com.obrolio.resources.ResourcePaths;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.ValueConverter;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.NumberUtils2;
import com.obrolio.utils.StringUtils2;
import com.obrolio.validation.Validator;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnEditText;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.iban4j.BicFormatException;
import org.iban4j.BicUtil;
import org.iban4j.IbanFormatException;
import org.iban4j.IbanUtil;
import org.iban4j.InvalidCheckDigitException;
import org.iban4j.UnsupportedCountryException;

/**
 * One instance holds the state of its latest validate call; a second validate before the failure
 * callbacks replaces the view and message they would show.
 */
public class TextValidator implements Validator {

  private static final String INPUTTYPE_NUMBER = "NUMBER";
  private static final String INPUTTYPE_TEXT = "TEXT";
  private static final String INPUTTYPE_TEXTNUMBER = "TEXTNUMBER";
  private static final String INPUTTYPE_EMAIL = "EMAIL";
  private static final String INPUTTYPE_REGEX = "REGEX";
  private static final String INPUTTYPE_PHONE = "PHONE";
  private static final String INPUTTYPE_IBAN = "IBAN";

  private static final String ATT_INPUTTYPE = "inputType";
  private static final String ATT_PATTERN = "pattern";
  private static final String ATT_MAXLENGTH = "maxLength";
  private static final String ATT_MINLENGTH = "minLength";
  /**
   * Suffix forming per-rule message keys: an attribute minLengthErrMsg, for example, replaces the
   * definition message when the minimum-length check fails.
   */
  private static final String ATT_ERROR_SUFIX = "ErrMsg";
  private static final String ATT_LABEL_WIDGET_STRING_ID = "labelTextResourceId";

  /**
   * Rule names joined with ErrMsg for bank-details messages; an attribute such as IBANFORMATErrMsg
   * overrides the default key built from the prefix below.
   */
  private static final String IBANREQUIRED = "IBANREQUIRED";
  private static final String BICREQUIRED = "BICREQUIRED";
  private static final String IBANFORMAT = "IBANFORMAT";
  private static final String BICFORMAT = "BICFORMAT";


  /**
   * Default bank message keys are stringPrefix + this prefix + rule + ErrMsg, resolved later by
   * loadValidationFailedMessage.
   */
  private static final String ATT_DEFAULT_BANK_MESSAGE_PREFIX = "$gnBankDetailsRequiredValidator";

  private String TAG = TextValidator.class.getName();
  /**
   * Reset from the definition on each validate call, so a key set by a check in an earlier call
   * does not carry over; a failing check may then replace it.
   */
  private String validationErrMsg; // message to be displayed if validation fails
  private Map<String, String> attributes; // map of validator attributes
  /**
   * Starts as the view passed to validate; checks replace it with the inner EditText of a
   * GnEditText, so the failure callbacks mark that inner field.
   */
  private View validatedView;
  /**
   * minLength and maxLength keep their last parsed values across calls and fill the ${minLength}
   * and ${maxLength} placeholders in messages; a definition without the attribute leaves the
   * previous value.
   */
  private int maxLength = 0;
  private int minLength = 0;
  /**
   * Set only when an attribute provides it, so a value from an earlier definition stays for later
   * calls.
   */
  private String labelTextResourceId = null;

  public TextValidator(ActionResolver actionResolver) {

  }

  /**
   * @see com.obrolio.validation.Validator#validate(android.view.View, com.obrolio.validation.impl.ValidationDefinition)
   */
  @Override
  public boolean validate(View view, ValidationDefinition validationDefinition) {
    // A definition marked invalid while it was parsed fails without touching any stored state.
    if (!validationDefinition.isValidDefinition()) {
      return false;
    }

    // When the new definition has no attributes, the map from the previous call on this instance
    // stays in place. With no map at all there are no rules, so the view passes.
    if (validationDefinition.getAttributes() != null) {
      attributes = validationDefinition.getAttributes();
    }

    // Stored before any check so loadValueFromTarget and the message lookups resolve keys against
    // this view.
    validatedView = view;

    if (validationDefinition.getValidationErrorMsg() != null) {
      validationErrMsg = validationDefinition.getValidationErrorMsg();
    } else {
      validationErrMsg = "";
    }

    if (attributes != null) {
      if (attributes.containsKey(ATT_LABEL_WIDGET_STRING_ID)) {
        labelTextResourceId = attributes.get(ATT_LABEL_WIDGET_STRING_ID);
      }
    }
    if (attributes == null) {
      return true;
    }


    // Order matters: the length checks run before the type checks, and the first failure leaves
    // its message key in validationErrMsg for the failure callbacks.
    if (!validateMinLength(validationDefinition, view)) {
      return false;
    }
    if (!validateMaxLength(validationDefinition, view)) {
      return false;
    }

    // validatePhoneNumber acts only when the inputType attribute is literally PHONE, and
    // validateInput returns true for PHONE, so phone numbers are judged by the first call alone.
    if (!validatePhoneNumber(view)) {
      return false;
    } else if (!validateInput(validationDefinition, view)) {
      return false;
    }

    return true;

  }

  /**
   * Resolves a key through Action2.getTargetValue on the current view and wraps the result as a
   * GnValue; returns null when nothing is found or the wrapped value is null, which the length
   * checks treat as failure and validateInput treats as a literal value.
   */
  private GnValue loadValueFromTarget(String key) {
    Object o = Action2.getTargetValue(validatedView, key);

    GnValue v = null;
    if (o != null) {
      v = ValueConverter.toGnValue(o);
    }
    if (v != null && v.getValue() != null) {
      //not null
    }
    else {
      Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "TextValidator - no validation message failed target found for: " + key);
      return null;
    }
    return v;
  }

  /**
   * Passes when no minLength attribute exists. Otherwise the limit is the attribute as an int or,
   * when not numeric, the NUMBER value its key resolves to; an unresolvable key or a non-NUMBER
   * value fails the check.
   */
  private boolean validateMinLength(ValidationDefinition validationDefinition, View view) {
    if (attributes.containsKey(ATT_MINLENGTH)) {
      // Reset first, so after a failed parse the ${minLength} placeholder shows 0 rather than an
      // older limit.
      minLength = 0;
      try {
        //test to see if can be parsed
        if (NumberUtils2.isNumber(attributes.get(ATT_MINLENGTH))) {
          minLength = Integer.valueOf(attributes.get(ATT_MINLENGTH));
        } else {
          GnValue v = loadValueFromTarget(attributes.get(ATT_MINLENGTH));
          if (v == null) {
            return false;
          }
          if (v.getDatatype() == DataType.NUMBER) {
            // The resolved number is narrowed to int by the cast.
            minLength = (int) v.getValue(DtNumber.class).getNumber();
          } else {
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "TextValidator - minLength load failed datatype should be number at: " + attributes.get(ATT_MINLENGTH));
            return false;
          }
        }

      } catch (NumberFormatException ex) {
        // Reached when Integer.valueOf cannot parse the text as an int; the dialog names the
        // definition and the attribute, and the check fails.
        DialogHelper.showErrorDialogWithTitle(validationDefinition.getName() + ": " + ATT_MINLENGTH + ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxTextValidatorErrorNotNumber"),
            R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxValidationTitle"));
        return false;
      }

      // Length counts the trimmed text: with minLength 3, " ab " trims to "ab", length 2, and
      // fails. Clearing the error on success removes a mark left by an earlier failure.
      if (view instanceof EditText) {
        if (((EditText) validatedView).getText().toString().trim().length() >= minLength) {
          ((EditText) validatedView).setError(null);
          return true;
        }
      } else if (view instanceof GnEditText) {
        // The GnEditText is unwrapped here, and validatedView stays on its inner EditText for the
        // rest of the call and for the failure callbacks.
        validatedView = ((GnEditText) view).getEditText();
        if (((EditText) validatedView).getText().toString().trim().length() >= minLength) {
          ((EditText) validatedView).setError(null);
          return true;
        }
      } else if (view instanceof GnAutoCompleteTextView) {
        // The auto-complete text is counted untrimmed, unlike the edit-field branches.
        if (((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().length() >= minLength) {
          ((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().setError(null);
          return true;

        }
      }

      // Text that is too short, or a view of any other type, ends here with the optional
      // minLengthErrMsg key.
      if (attributes.containsKey(ATT_MINLENGTH + ATT_ERROR_SUFIX)) {
        validationErrMsg = attributes.get(ATT_MINLENGTH + ATT_ERROR_SUFIX);
      }
      return false;
    }
    return true;
  }


  /**
   * Acts only when the inputType attribute is literally PHONE; other or missing types pass. An
   * empty field passes; otherwise the number must start with a single + and not end with +, and
   * then PhoneNumberSetting.isValidPhoneNumber decides.
   */
  private boolean validatePhoneNumber(View view) {
    String type = attributes.get(ATT_INPUTTYPE);
    if (type == null) {
      return true;
    }
    try {
      if (type.equals(INPUTTYPE_PHONE)) {

        // A PHONE rule on any other view type falls through to false.
        if (view instanceof EditText || view instanceof GnEditText) {
          EditText text = view instanceof EditText ? (EditText) view : null;

          if (view instanceof GnEditText) {
            text = ((GnEditText) view).getEditText();
          }

          validatedView = text;
          // The PHONE message key is set before testing, so every failure below shows it.
          if (attributes.containsKey(INPUTTYPE_PHONE + ATT_ERROR_SUFIX)) {
            validationErrMsg = attributes.get(INPUTTYPE_PHONE + ATT_ERROR_SUFIX);
          }

          String phoneNumber = text.getText().toString();
          boolean isValid = PhoneNumberSetting.isValidPhoneNumber(phoneNumber);

          if (phoneNumber.equals("")) {
            return true;
          }
          // Examples: "++49" fails here with two plus signs, "0049" fails at the startsWith test
          // below, and "+49" goes on to the isValidPhoneNumber result.
          if (phoneNumber.startsWith("+") && StringUtils.countMatches(phoneNumber, "+") != 1) {
            return false;
          }
          if (phoneNumber.endsWith("+")) {
            return false;
          }
          if (!phoneNumber.startsWith("+")) {
            return false;
          }

          if (isValid) {
            text.setError(null);
            return true;
          }

        }
      } else {
        return true;
      }
    } catch (Exception ex) {
      // Any exception raised in the block is printed and the check fails.
      ex.printStackTrace();
    }
    return false;
  }


  /**
   * Same limit resolution as validateMinLength; the text passes when its length is at most
   * maxLength.
   */
  private boolean validateMaxLength(ValidationDefinition validationDefinition, View view) {
    if (attributes.containsKey(ATT_MAXLENGTH)) {
      maxLength = 0;
      try {
        //test to see if can be parsed
        if (NumberUtils2.isNumber(attributes.get(ATT_MAXLENGTH))) {
          maxLength = Integer.valueOf(attributes.get(ATT_MAXLENGTH));
        } else {
          GnValue v = loadValueFromTarget(attributes.get(ATT_MAXLENGTH));
          if (v == null) {
            return false;
          }
          if (v.getDatatype() == DataType.NUMBER) {
            maxLength = (int) v.getValue(DtNumber.class).getNumber();
          } else {
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "TextValidator - maxLength load failed datatype should be number at: " + attributes.get(ATT_MAXLENGTH));
            return false;
          }
        }

      } catch (NumberFormatException ex) {
        DialogHelper.showErrorDialogWithTitle(validationDefinition.getName() + ": " + ATT_MAXLENGTH + ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxTextValidatorErrorNotNumber"),
            R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxValidationTitle"));
        return false;
      }

      // The data type comes from the gn:dataType entry of the current validatedView tag; if
      // validateMinLength already unwrapped a GnEditText, that is the inner EditText's tag.
      String dataTypeValue = StringUtils2.getMapValue("gn:dataType", validatedView.getTag());
      DataType dataType = dataTypeValue != null ? DataType.getDataTypeByValue(dataTypeValue) : null;
      boolean isNumber = dataType == DataType.NUMBER;

      if (view instanceof EditText) {
        String num = ((EditText) validatedView).getText().toString().trim();
        if (isNumber) {
          // For NUMBER fields the sign and separators don't count: with maxLength 5, "-12.345"
          // becomes "12345", length 5, and passes.
          num = num.replace("-", "").replace(".", "").replace(",", "");
        }

        if (num.length() <= maxLength) {
          ((EditText) validatedView).setError(null);
          return true;
        }
      } else if (view instanceof GnEditText) {
        validatedView = ((GnEditText) view).getEditText();
        String num = ((EditText) validatedView).getText().toString().trim();
        if (isNumber) {
          num = num.replace("-", "").replace(".", "").replace(",", "");
        }

        if (num.length() <= maxLength) {
          ((EditText) validatedView).setError(null);
          return true;
        }

      } else if (view instanceof GnAutoCompleteTextView) {
        // Auto-complete text is neither trimmed nor stripped of separators.
        if (((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().length() <= maxLength) {
          ((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().setError(null);
          return true;
        }
      }
      if (attributes.containsKey(ATT_MAXLENGTH + ATT_ERROR_SUFIX)) {
        validationErrMsg = attributes.get(ATT_MAXLENGTH + ATT_ERROR_SUFIX);
      }
      return false;
    }
    return true;
  }

  /**
   * Picks a regex from the resolved input type and matches the field text against it; IBAN on a
   * GnBankDetails is checked with iban4j instead and returns true when both bank fields pass.
   */
  private boolean validateInput(ValidationDefinition validationDefinition, View view) {
    String regex = null;
    String attributeInputType = attributes.get(ATT_INPUTTYPE);
    // The inputType attribute may be a key: if it resolves, the value must be TEXT and its text
    // becomes the type; if it doesn't resolve, the literal attribute is used.
    GnValue value = loadValueFromTarget(attributeInputType);
    String inputType = attributes.get(ATT_INPUTTYPE);
    if (value != null) {
      if (value.getDatatype() == DataType.TEXT) {
        inputType = value.getValue(DtText.class).getText();
      } else {
        Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "TextValidator - inputType load failed datatype should be text at: " + attributes.get(ATT_INPUTTYPE));
        return false;
      }
    }

    if (inputType == null || inputType.equals(INPUTTYPE_PHONE)) {
      return true;
    }

    // The regex branches compare the resolved inputType, so a referenced type selects the check
    // as well.
    if (inputType.equals(INPUTTYPE_NUMBER)) {
      if (attributes.containsKey(INPUTTYPE_NUMBER + ATT_ERROR_SUFIX)) {
        validationErrMsg = attributes.get(INPUTTYPE_NUMBER + ATT_ERROR_SUFIX);
      }
      // Star quantifiers let an empty field pass the NUMBER, TEXT and TEXTNUMBER patterns; only
      // ASCII letters and digits are accepted.
      regex = "^([0-9]*)$";
    } else if (inputType.equals(INPUTTYPE_TEXT)) {
      if (attributes.containsKey(INPUTTYPE_TEXT + ATT_ERROR_SUFIX)) {
        validationErrMsg = attributes.get(INPUTTYPE_TEXT + ATT_ERROR_SUFIX);
      }
      regex = "^[a-zA-Z]*$";
    } else if (inputType.equals(INPUTTYPE_TEXTNUMBER)) {
      if (attributes.containsKey(INPUTTYPE_TEXTNUMBER + ATT_ERROR_SUFIX)) {
        validationErrMsg = attributes.get(INPUTTYPE_TEXTNUMBER + ATT_ERROR_SUFIX);
      }
      regex = "^[a-zA-Z0-9]*$";
    } else if (inputType.equals(INPUTTYPE_EMAIL)) {
      if (attributes.containsKey(INPUTTYPE_EMAIL + ATT_ERROR_SUFIX)) {
        validationErrMsg = attributes.get(INPUTTYPE_EMAIL + ATT_ERROR_SUFIX);
      }
      // Local part of allowed symbols, then @ and dot-separated domain labels of 1 to 63
      // characters that start and end with a letter or digit: "a.b@x-y.org" matches, "a@-x.org"
      // does not.
      regex = "^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$";
    } else if (inputType.equals(INPUTTYPE_REGEX)) {
      // A REGEX type without a pattern attribute shows an error dialog that includes the
      // android:id entry of the view tag, and fails.
      if (!attributes.containsKey(ATT_PATTERN)) {
        DialogHelper.showErrorDialogWithTitle(validationDefinition.getName() + ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxTextValidatorErrorPatternMissing")
            + StringUtils2.getMapValue("android:id", view.getTag()), R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxValidationTitle"));
        return false;
      }
      regex = attributes.get(ATT_PATTERN);

      // Like inputType, the pattern may be a key whose TEXT value replaces the literal pattern.
      value = loadValueFromTarget(attributes.get(ATT_PATTERN));
      if (value != null) {
        if (value.getDatatype() == DataType.TEXT) {
          regex = value.getValue(DtText.class).getText();
        } else {
          Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "TextValidator - pattern load failed datatype should be text at: " + attributes.get(ATT_PATTERN));
          return false;
        }
      }
      if (attributes.containsKey(INPUTTYPE_REGEX + ATT_ERROR_SUFIX)) {
        validationErrMsg = attributes.get(INPUTTYPE_REGEX + ATT_ERROR_SUFIX);
      }

    } else if (attributes.containsKey(ATT_INPUTTYPE) && inputType.equals(INPUTTYPE_IBAN) && view instanceof GnBankDetails) {

      GnBankDetails gnBankDetails = (GnBankDetails) view;

      EditText editTextIBAN = gnBankDetails.getGnEditTextIBAN().getEditText();
      EditText editTextBIC = gnBankDetails.getGnEditTextBIC().getEditText();


      boolean valOk = false;
      try {
        if (editTextIBAN.getText().length() > 0) {
          // Everything but letters and digits is removed first, so an IBAN typed in groups with
          // spaces is checked as one string. An empty field skips the library check and is handled
          // by the required checks below.
          IbanUtil.validate(editTextIBAN.getText().toString().replaceAll("[^0-9a-zA-Z]*", ""));
        }
        valOk = true;
      } catch (IbanFormatException e) {
        // Each iban4j failure type sets the same IBANFORMAT key, which an IBANFORMATErrMsg
        // attribute can override.
        valOk = false;
        validationErrMsgIban = ResourcePaths.stringPrefix + ATT_DEFAULT_BANK_MESSAGE_PREFIX + IBANFORMAT + "ErrMsg";
        if (attributes.containsKey(IBANFORMAT + "ErrMsg")) {
          validationErrMsgIban = attributes.get(IBANFORMAT + "ErrMsg");
        }

      } catch (InvalidCheckDigitException e) {
        valOk = false;

        validationErrMsgIban = ResourcePaths.stringPrefix + ATT_DEFAULT_BANK_MESSAGE_PREFIX + IBANFORMAT + "ErrMsg";
        if (attributes.containsKey(IBANFORMAT + "ErrMsg")) {
          validationErrMsgIban = attributes.get(IBANFORMAT + "ErrMsg");
        }

      } catch (UnsupportedCountryException e) {
        valOk = false;
        validationErrMsgIban = ResourcePaths.stringPrefix + ATT_DEFAULT_BANK_MESSAGE_PREFIX + IBANFORMAT + "ErrMsg";
        if (attributes.containsKey(IBANFORMAT + "ErrMsg")) {
          validationErrMsgIban = attributes.get(IBANFORMAT + "ErrMsg");
        }
      } catch (Exception e) {
        // Any other exception leaves valOk false without setting a message key in this call.
        e.printStackTrace();
      }


      boolean valOkBIC = false;
      try {
        if (editTextBIC.getText().length() > 0) {
          // The BIC is validated as typed, without removing spaces.
          BicUtil.validate(editTextBIC.getText().toString());
        }
        valOkBIC = true;
      } catch (BicFormatException e) {
        valOkBIC = false;
        validationErrMsgBic = ResourcePaths.stringPrefix + ATT_DEFAULT_BANK_MESSAGE_PREFIX + BICFORMAT + "ErrMsg";
        if (attributes.containsKey(BICFORMAT + "ErrMsg")) {
          validationErrMsgBic = attributes.get(BICFORMAT + "ErrMsg");
        }

      } catch (UnsupportedCountryException e) {
        valOkBIC = false;

        validationErrMsgBic = ResourcePaths.stringPrefix + ATT_DEFAULT_BANK_MESSAGE_PREFIX + BICFORMAT + "ErrMsg";
        if (attributes.containsKey(BICFORMAT + "ErrMsg")) {
          validationErrMsgBic = attributes.get(BICFORMAT + "ErrMsg");
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
      // Filling only one of the two fields fails the empty one with a REQUIRED key; with both
      // fields empty both flags stay true and the check passes.
      if (editTextIBAN.getText().length() == 0 && editTextBIC.getText().length() > 0) {
        valOk = false;
        validationErrMsgIban = ResourcePaths.stringPrefix + ATT_DEFAULT_BANK_MESSAGE_PREFIX + IBANREQUIRED + "ErrMsg";
        if (attributes.containsKey(IBANREQUIRED + "ErrMsg")) {
          validationErrMsgIban = attributes.get(IBANREQUIRED + "ErrMsg");
        }

      }
      if (editTextBIC.getText().length() == 0 && editTextIBAN.getText().length() > 0) {
        valOkBIC = false;

        validationErrMsgBic = ResourcePaths.stringPrefix + ATT_DEFAULT_BANK_MESSAGE_PREFIX + BICREQUIRED + "ErrMsg";
        if (attributes.containsKey(BICREQUIRED + "ErrMsg")) {
          validationErrMsgBic = attributes.get(BICREQUIRED + "ErrMsg");
        }

      }
      // When either bank field failed, execution continues to the generic text check below.
      if (valOk && valOkBIC) {
        editTextIBAN.setError(null);
        editTextBIC.setError(null);
        return true;
      }
    }
    // Views that are neither EditText nor GnEditText fail at the null test.
    String text = null;
    if (view instanceof EditText) {
      text = ((EditText) validatedView).getText().toString();
    } else if (view instanceof GnEditText) {
      validatedView = ((GnEditText) view).getEditText();
      text = ((EditText) validatedView).getText().toString();
    }
    if (text == null) {
      return false;
    }
    // An empty field passes for EMAIL, whose pattern needs at least one character; the built-in
    // NUMBER, TEXT and TEXTNUMBER patterns already accept empty text.
    if (text.equals("") && (inputType.equals(INPUTTYPE_EMAIL) || inputType.equals(INPUTTYPE_PHONE))) {
      return true;
    }
    if (StringUtils2.matchesRegex(regex, text)) {
      ((EditText) validatedView).setError(null);
      return true;
    }
    return false;
  }

  /**
   * Bank-details message keys, assigned only when a check fails and never set back to null in this
   * class, so a later call can still see a key from an earlier failure.
   */
  private String validationErrMsgIban;
  private String validationErrMsgBic;

  /**
   * @see com.obrolio.validation.Validator#validationFailed()
   */
  @Override
  public void validationFailed() {
    // Edit fields get the error only while focused; auto-complete and bank fields are marked
    // regardless.
    if (validatedView instanceof EditText) {
      if (validatedView.hasFocus()) {

        ((EditText) validatedView).setError(loadValidationFailedMessage(validationErrMsg));
      }
    } else if (validatedView instanceof GnAutoCompleteTextView) {

      ((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().setError(loadValidationFailedMessage(validationErrMsg));
    } else if (validatedView instanceof GnBankDetails) {

      EditText editTextIBAN = ((GnBankDetails) validatedView).getGnEditTextIBAN().getEditText();
      EditText editTextBIC = ((GnBankDetails) validatedView).getGnEditTextBIC().getEditText();

      // Each bank field is marked only when a key for it has been set.
      if (validationErrMsgIban != null) {
        editTextIBAN.setError(loadValidationFailedMessage(validationErrMsgIban));
      }
      if (validationErrMsgBic != null) {
        editTextBIC.setError(loadValidationFailedMessage(validationErrMsgBic));
      }
    }

  }

  /**
   * Like validationFailed, but sets the error without a focus test and returns the localized
   * message; views of other types return an empty string.
   */
  @Override
  public String validationFailedScreen() {

    String value = "";
    if (validatedView instanceof EditText) {

      value = loadValidationFailedMessage(validationErrMsg);
      ((EditText) validatedView).setError(loadValidationFailedMessage(validationErrMsg));

      // Focusable or not, the same resolved message is returned.
      if (((EditText) validatedView).isFocusable()) {
        return loadValidationFailedMessage(validationErrMsg);
      } else {
        return value;
      }
    } else if (validatedView instanceof GnAutoCompleteTextView) {
      ((GnAutoCompleteTextView) validatedView).getAutoCompleteTextView().setError(loadValidationFailedMessage(validationErrMsg));
      return loadValidationFailedMessage(validationErrMsg);
    } else if (validatedView instanceof GnBankDetails) {
      EditText editTextIBAN = ((GnBankDetails) validatedView).getGnEditTextIBAN().getEditText();
      EditText editTextBIC = ((GnBankDetails) validatedView).getGnEditTextBIC().getEditText();

      String localizedMessageTextIBAN = null;
      if (validationErrMsgIban != null) {
        localizedMessageTextIBAN = loadValidationFailedMessage(validationErrMsgIban);
        editTextIBAN.setError(localizedMessageTextIBAN);
      }

      String localizedMessageTextBIC = null;
      if (validationErrMsgBic != null) {
        localizedMessageTextBIC = loadValidationFailedMessage(validationErrMsgBic);
        editTextBIC.setError(localizedMessageTextBIC);
      }

      // validationErrMsg is replaced by the combined bank text: IBAN message "A" and BIC message
      // "B" give "A<BR/><BR/>B". With no IBAN key, the BIC text is appended to the definition's
      // message key when that is non-empty.
      if (validationErrMsgIban != null) {
        validationErrMsg = localizedMessageTextIBAN;
      }
      if (validationErrMsgBic != null) {
        if (validationErrMsg != null && validationErrMsg.length() > 0) {
          validationErrMsg = validationErrMsg + "<BR/><BR/>" + localizedMessageTextBIC;
        } else {
          validationErrMsg = localizedMessageTextBIC;
        }
      }
      return validationErrMsg;
    }
    return "";
  }

  /**
   * Loads retrieves the localized message from the passed key
   *
   * @param key key of the message to load from
   * @return loaded message or the key if loading failed
   */
  public String loadValidationFailedMessage(String key) {
    // A key that does not resolve, or resolves to a non-TEXT value, is returned unchanged, so
    // unresolved keys appear as the error text.
    Object o = Action2.getTargetValue(validatedView, key);

    GnValue v = null;
    if (o != null) {
      v = ValueConverter.toGnValue(o);
    }
    if (v != null && v.getValue() != null) {
      //not null
    } else {
      Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "TextValidator - no validation message failed target found for: " + key);
      return key;
    }

    if (v.getDatatype() == DataType.TEXT) {
      String topErrorMsg = v.getValue(DtText.class).getText();
      if (topErrorMsg != null) {
        // Placeholders take the current limits: with maxLength 10, "At most ${maxLength}
        // characters" becomes "At most 10 characters". The label placeholder is spelled
        // ${labelTextResourceID} and is filled by resolving labelTextResourceId through this same
        // method.
        topErrorMsg = topErrorMsg.replace("${" + ATT_MAXLENGTH + "}", String.valueOf(maxLength));
        topErrorMsg = topErrorMsg.replace("${" + ATT_MINLENGTH + "}", String.valueOf(minLength));
        if (labelTextResourceId != null && topErrorMsg.contains("${labelTextResourceID}")) {
          topErrorMsg = topErrorMsg.replace("${labelTextResourceID}", loadValidationFailedMessage(labelTextResourceId));

        }
      }
      return topErrorMsg;
    } else {
      Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "TextValidator - validation message failed datatype should be text at: " + key);
      return key;
    }
  }
}
