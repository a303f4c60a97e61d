package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.api.definition.DataField;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * RegexSetting2 class.
 * <p>
 * Validates values against a regex whose <code>${field}</code> placeholders are filled from the setting value.
 */
@SuppressWarnings("unused")
public class RegexSetting2 extends ValidationSetting {

	private String regex;

	/**
	 * Main constructor.
	 *
	 * @param id
	 *            setting id
	 * @param array
	 *            whether setting is array of rows
	 * @param regex
	 *            regex pattern
	 * @param targets
	 *            target fields
	 * @param message
	 *            error message
	 * @param fields
	 *            setting fields
	 */
	public RegexSetting2(final String id, final boolean array, final String regex, final List<String> targets,
			final String message, final List<DataField> fields) {
		// Passes false for the third flag; withDefaults later forces array to true and the setting
		// value to Boolean.TRUE.
		super(id, array, false, fields, targets, message);
		this.regex = regex;
	}

	/**
	 * Applies default values: array setting with value {@link Boolean#TRUE}.
	 *
	 * @return this setting
	 */
	public RegexSetting2 withDefaults() {
		setArray(true);
		setSettingValue(Boolean.TRUE);
		return this;
	}

	/**
	 * Id getter.
	 *
	 * @return Returns id of the setting
	 */
	@Override
	public String getId() {
		// Returns the fixed id "regex" whatever id was passed to the constructor.
		return "regex";
	}

	@Override
	protected boolean matchesValue(final Object value, final Object settingValue) {
		// The value is turned into a string first so numbers compare in one form, e.g. 5.0 becomes
		// "5".
		String strValue = formatValue(value);
		String regexValue = resolvePattern(settingValue);

		// String.matches needs the whole string to match, not just a substring.
		return strValue.matches(regexValue);
	}

	/**
	 * Formats input value as string.
	 *
	 * @param value
	 *            the value to be formated
	 * @return formated string
	 */
	public static String formatValue(Object value) {
		String result;

		if (value instanceof Number) {
			// Values whose toString uses exponent form, such as 1.0E10, use a pattern with up to
			// 15 fraction digits so no "E" reaches the regex.
			if (value.toString().toUpperCase().contains("E")) {
				result = new DecimalFormat("#.###############").format(value);
			} else {
				Double numVal = ((Number) value).doubleValue();
				// The ENGLISH locale keeps "." as the decimal separator, so 1.5 never becomes
				// "1,5".
				DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
				formatter.setGroupingUsed(false);
				formatter.setMinimumIntegerDigits(0);
				formatter.setMaximumFractionDigits(15);
				// Whole numbers lose the fraction, so 3.0 formats as "3" while 3.25 stays "3.25".
				if (numVal == numVal.longValue()) {
					formatter.setMaximumFractionDigits(0);
				}
				result = formatter.format(numVal);
			}
		} else {
			// A null value throws NullPointerException here.
			result = value.toString();
		}

		return result;
	}

	private String resolvePattern(final Object settingValue) {
		return substitutePlaceholders(this.regex, settingValue);
	}

	protected String substitutePlaceholders(final String pattern, final Object settingValue) {
		String result = pattern;
		List<DataField> fields = getFields();

		// A single field with id "_root" means the whole setting value replaces ${_root}; no map
		// is needed.
		if (fields.size() == 1 && "_root".equals(fields.get(0).getName())) {
			// quoteReplacement stops "$" or "\" in the value from being read as group references.
			result = pattern.replaceAll(String.format("\\$\\{%s\\}", "_root"),
					Matcher.quoteReplacement(settingValue.toString()));
		} else {
			if (!(settingValue instanceof Map)) {
				throw new IllegalArgumentException("settingValue is not a Map");
			} else {
				Map<String, Object> entry = (Map<String, Object>) settingValue;
				for (DataField field : fields) {
					// Every field needs a non-null entry; a missing one throws, even if its
					// placeholder is absent from the pattern.
					if (entry.get(field.getName()) != null) {
						result = result.replaceAll(String.format("\\$\\{%s\\}", field.getName()),
								Matcher.quoteReplacement(entry.get(field.getName()).toString()));
					} else {
						throw new IllegalArgumentException("settingValue doesn't contain values for all setting fields");
					}
				}
			}
		}

		return result;
	}

	@Override
	protected boolean isViolated(final Object value, final Object target) {
		boolean result;
		// Null and Boolean.FALSE both count as empty. An empty value breaks the rule only when the
		// target is set, and a set value breaks it only when it differs from the target.
		if (!isEmptyValue(value)) {
			if (!isEmptyValue(target)) {
				result = !matchesTarget(value, target);
			} else /* target is empty */ {
				result = false;
			}
		} else /* value is empty */ {
			if (!isEmptyValue(target)) {
				result = true;
			} else /* target is empty */ {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Matches target.
	 *
	 * @param value
	 *            input value
	 * @param target
	 *            target value
	 * @return true if value matches the target, false otherwise
	 */
	protected boolean matchesTarget(final Object value, final Object target) {
		boolean matchesTarget;
		if (value == null) {
			matchesTarget = target == null;
		} else {
			matchesTarget = value.equals(target);
		}
		return matchesTarget;
	}

	/**
	 * Null-tolerant equality of two setting values.
	 */
	protected boolean valuesEqual(final Object oldValue, final Object newValue) {
		return oldValue == null ? newValue == null : oldValue.equals(newValue);
	}

	private boolean isEmptyValue(final Object value) {
		return value == null || Boolean.FALSE.equals(value);
	}

	@Override
	public String toString() {
		return "RegexSetting{" + "regex='" + regex + '\'' + '}';
	}

}
