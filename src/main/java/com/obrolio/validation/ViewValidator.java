/*
 * Decides whether a view's input passes its configured checks. The definitions come from the
 * widget when it implements GnWidgetValidation and supplies a list. Otherwise they are parsed from
 * the tag text and sorted by order number. Each enabled definition names a class in the impl
 * package, which is created by reflection with the shared ActionResolver. lastMessage is per
 * instance and is reset by every check, so read it right after isValidForScreen.
 */
package com.obrolio.validation;

import android.view.View;

import com.obrolio.actions.ActionResolver;
import com.obrolio.logging.Logger2;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetValidation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the validators configured on a view (gn:act_validate, gn:act_validate1, ...) in their
 * order; the first that fails shows its message and stops the rest.
 */
public class ViewValidator {
	private static final String TAG = ViewValidator.class.getName();
	private static final String VALIDATOR_PACKAGE = "com.obrolio.validation.impl.";
	// An entry of the tag map's text "{key=value, key=value}" whose key is a validate action.
	private static final Pattern DEFINITION = Pattern.compile("(?:^\\{|, )(gn:act_validate\\w*)=(.*?)(?=, [\\w:.]+=|\\}$)");

	private final ActionResolver actionResolver;
	private String lastMessage;

	public ViewValidator(ActionResolver actionResolver) {
		this.actionResolver = actionResolver;
	}

	/**
	 * Reads the validation definitions out of the text of a widget's tag map, ordered by number.
	 */
	public static List<ValidationDefinition> parseDefinitions(String tagText) {
		ArrayList<ValidationDefinition> definitions = new ArrayList<ValidationDefinition>();
		if (tagText == null) {
			return definitions;
		}
		// Worked: "{android:id=@+id/a, gn:act_validate1=[name:X], gn:act_validate=[name:Y]}"
		// yields the pairs (gn:act_validate1, [name:X]) and (gn:act_validate, [name:Y]). Each
		// value ends lazily at the next ", key=" or at the closing brace.
		Matcher m = DEFINITION.matcher(tagText);
		while (m.find()) {
			ValidationDefinition definition = new ValidationDefinition();
			// Definitions that deserializeDefinition rejects are dropped silently.
			if (definition.deserializeDefinition(m.group(1), m.group(2))) {
				definitions.add(definition);
			}
		}
		// Collections.sort is stable, so definitions with equal order numbers keep their order
		// from the tag text.
		Collections.sort(definitions, new Comparator<ValidationDefinition>() {
			@Override
			public int compare(ValidationDefinition a, ValidationDefinition b) {
				return Integer.compare(a.getOrderNo(), b.getOrderNo());
			}
		});
		return definitions;
	}

	/**
	 * Validates the view and shows the failure on it.
	 */
	public boolean isValid(View view) {
		return validate(view, false);
	}

	/**
	 * Validates the view for a whole-screen check: the failure is marked on the widget and its
	 * message kept for {@link #getLastMessage()}.
	 */
	public boolean isValidForScreen(View view) {
		return validate(view, true);
	}

	public String getLastMessage() {
		return lastMessage;
	}

	private boolean validate(View view, boolean screen) {
		// Cleared first, so a passing or untagged view never shows the message of an earlier
		// failure.
		lastMessage = null;
		// A null view, or a view without a tag, counts as valid.
		if (view == null || view.getTag() == null) {
			return true;
		}
		// The widget's own list wins even when it is empty. Only a null list falls back to parsing
		// the tag text, and that parsing is redone on every call.
		List<ValidationDefinition> definitions = view instanceof GnWidgetValidation
				&& ((GnWidgetValidation) view).getValidationDefinitions() != null
				? ((GnWidgetValidation) view).getValidationDefinitions()
				: parseDefinitions(view.getTag().toString());
		for (ValidationDefinition definition : definitions) {
			if (!definition.isEnabled()) {
				continue;
			}
			// A new validator is created for each definition on each call.
			Validator validator = createValidator(definition.getName());
			if (validator == null) {
				// createValidator has already logged the unknown name. Skipping it means that
				// definition never fails the view.
				continue;
			}
			if (!validator.validate(view, definition)) {
				// The failure methods run on the same instance that just failed, so they report
				// whatever state validate left there.
				if (screen) {
					lastMessage = validator.validationFailedScreen();
				} else {
					validator.validationFailed();
				}
				return false;
			}
		}
		return true;
	}

	private Validator createValidator(String name) {
		try {
			// The name is taken as a simple class name in the impl package; RequiredValidator, for
			// example, becomes com.obrolio.validation.impl.RequiredValidator. The class needs a
			// public constructor taking an ActionResolver. Any reflection failure, including a
			// class that is not a Validator, gives null.
			return (Validator) Class.forName(VALIDATOR_PACKAGE + name)
					.getConstructor(ActionResolver.class).newInstance(actionResolver);
		} catch (Exception e) {
			Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "Unknown validator: " + name);
			return null;
		}
	}
}
