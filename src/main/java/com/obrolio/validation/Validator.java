package com.obrolio.validation;

import android.view.View;

import com.obrolio.validation.impl.ValidationDefinition;

/**
 * A validator named in a gn:act_validate definition ("[name:RequiredValidator],[message=...]").
 */
public interface Validator {

	/**
	 * @return true when the view's value passes the definition
	 */
	boolean validate(View view, ValidationDefinition validationDefinition);

	/**
	 * Shows the failure on the validated widget (inline error or dialog).
	 */
	void validationFailed();

	/**
	 * Marks the failure on the widget and returns the message for a whole-screen validation.
	 */
	String validationFailedScreen();
}
