/*
 * Binds Android listeners to configured widgets and dispatches named actions, parsed from each
 * widget's tag map, to handler methods on Action2. bindAction looks the action name up in
 * actionListenerTypes to choose a listener or text watcher from a WidgetListeners built around
 * this resolver. runAction maps each action name to one handler, and runActions walks a parsed
 * action list, sending gn:act_if nodes to evaluateIf. The single shared instance carries state
 * between calls: actionResult, written by condition-style handlers and read by evaluateIf; the
 * pendingActions queue, filled before pausing actions; and the block ids that stop a running list.
 * Screen helpers walk the current page's view tree to set up, back-load, reload or remove widgets
 * and to run tagged lifecycle actions.
 */
package com.obrolio.actions;

import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.actions.model.WidgetDataNodeList;
import com.obrolio.storage2.AppFiles;
import com.obrolio.entities.DropdownData;
import com.obrolio.layout.ViewCache;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.services.ActionRunnerTask;
import com.obrolio.services.ServiceRegistry;
import com.obrolio.services.async.BundleCallback;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database2.BackupManager;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.FingerprintFilter;
import com.obrolio.utils.NumberUtils2;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.utils.XmlUtils;
import com.obrolio.validation.ViewValidator;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnCaptureSignatureEmbedded;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mariuszgromada.math.mxparser.Argument;
import org.mariuszgromada.math.mxparser.Expression;

/**
 * Single object shared by all screens. It is a BundleCallback only so that a finished background
 * task can report an error document through processFinish.
 */
public class ActionResolver implements BundleCallback {
	private static ActionResolver instance;
	public List<ActionRunnerTask> serviceListeners = new ArrayList<ActionRunnerTask>();
	/**
	 * Read once in the constructor from the settings file. When true, bindAction marks every text
	 * widget it binds as auto-capitalized, whatever action type is being bound.
	 */
	private boolean autoCapitalizeEnabled = false;
	/**
	 * Listener category names stored as values in actionListenerTypes. bindAction compares
	 * categories with equals, so the string content, not the field, decides the branch.
	 */
	private static String clickListenerType = "OnClickListener";
	private static String touchListenerType = "OnTouchListener";
	private static String longClickListenerType = "OnLongClickListener";
	private static String nfcListenerType = "OnNfcReadListener";
	private static String autoListenerType = "AutoListener";
	private static String checkListenerType = "OnCheckListener";
	private static String gpsListenerType = "GpsReadListener";
	private static String qrListenerType = "QrReadListener";
	private static String imeListenerType = "ImeListener";
	private static String wifiListenerType = "OnWiFiReadListener";
	private static String btListenerType = "OnBTReadListener";
	private static String gsmListenerType = "OnGSMReadListener";
	private static String dbChangeListenerType = "OnDatabaseChangeListener";
	private static String editTextChangeListenerType = "OnGnEditTextChangeListener";
	private static String itemSelectListenerType = "OnItemSelectedListener";
	private static String bleListenerType = "OnBLEReadListener";
	private static String radioCheckListenerType = "OnRadioCheckListener";
	private static String autoCapitalizeListenerType = "AutoCapitalizeListener";

	/**
	 * Last non-empty list produced by collectActionsWithParent; every parse that yields actions
	 * overwrites it.
	 */
	WidgetDataNodeList lastActions;

	/**
	 * Result of the most recent condition-style action. Only some branches of runAction assign it;
	 * all others leave the previous value, and evaluateIf turns whatever value is present after
	 * each condition into a 1 or 0 argument.
	 */
	boolean actionResult = false;
	/**
	 * Actions queued by runActions when it meets gn:act_updateUIbreak, gn:act_breakPoint or
	 * gn:act_disableWidget. runPendingActions replays and empties it, and hasPendingActions
	 * reports whether anything is waiting.
	 */
	public WidgetDataNodeList pendingActions;
	/**
	 * Creation stamps of action lists that asked the running loop to stop; a non-empty set makes
	 * isBlocked true. Because it is a Set, blocking the same list twice leaves one entry, and a
	 * single unblockAction removes it.
	 */
	private Set<Long> pendingActionIds = new HashSet<>();
	public boolean keepAliveEnabled = false;
	public boolean validationPending = false;
	/**
	 * Set to true by the gn:act_blockBack action. This class only sets it, so any reset or use
	 * happens in code that reads the public field.
	 */
	public boolean blockBackPressed = false;
	/**
	 * Handler object that does the work for nearly every action name; the constructor creates it
	 * with a reference back to this resolver.
	 */
	private Action2 actionHandlers;
	private static String logTag = "com.obrolio.actions.ActionResolver";

	/**
	 * Maps an action attribute name from a widget tag to the kind of listener bindAction attaches
	 * for it. Action names missing from this map get no listener from bindAction, though runAction
	 * still handles them when called by other routes.
	 */
	public static Map<String, String> actionListenerTypes = new HashMap<>();

	static {
		// Several action names share a category. For example, gn:act_data_write, gn:act_query and
		// gn:act_setClick all bind a ClickListener, which receives the concrete action name and
		// definition.
		actionListenerTypes.put("gn:act_toLayoutClick", clickListenerType);
		actionListenerTypes.put("gn:act_toLayoutLongClick", longClickListenerType);
		actionListenerTypes.put("gn:act_toLayoutSwipe", touchListenerType);
		actionListenerTypes.put("gn:act_data_write", clickListenerType);
		actionListenerTypes.put("gn:act_update", clickListenerType);
		actionListenerTypes.put("gn:act_query", clickListenerType);
		actionListenerTypes.put("gn:act_queryItemSelect", itemSelectListenerType);
		actionListenerTypes.put("gn:act_pull_from_server", clickListenerType);
		actionListenerTypes.put("gn:act_push_to_server", clickListenerType);
		// bindAction has no branch for the NFC, GPS, Wi-Fi, Bluetooth, BLE, GSM, QR and IME
		// categories, so these entries attach nothing there.
		actionListenerTypes.put("gn:act_setOnNfc", nfcListenerType);
		actionListenerTypes.put("gn:act_setOnGps", gpsListenerType);
		actionListenerTypes.put("gn:act_setOnWiFi", wifiListenerType);
		actionListenerTypes.put("gn:act_setOnBT", btListenerType);
		actionListenerTypes.put("gn:act_setOnBLE", bleListenerType);
		actionListenerTypes.put("gn:act_setOnGSM", gsmListenerType);
		actionListenerTypes.put("gn:act_toLayoutItemSelect", itemSelectListenerType);
		actionListenerTypes.put("gn:act_setClick", clickListenerType);
		actionListenerTypes.put("gn:act_setLongClick", longClickListenerType);
		actionListenerTypes.put("gn:act_setItemSelect", itemSelectListenerType);
		// The login action maps to itself rather than to a shared category. bindAction tests for
		// this value alongside the click category, so the login widget still gets a ClickListener.
		actionListenerTypes.put(GnLogin.ACTION_TO_LAYOUT_LOGIN, GnLogin.ACTION_TO_LAYOUT_LOGIN);
		// Validation is the automatic category: instead of a click handler, bindAction attaches
		// text watchers or an item listener that validate as the user edits or selects.
		actionListenerTypes.put("gn:act_validate", autoListenerType);
		actionListenerTypes.put("gn:act_validateScreen", clickListenerType);
		actionListenerTypes.put("gn:act_goLayoutBack", clickListenerType);
		actionListenerTypes.put("gn:act_setCheck", checkListenerType);
		actionListenerTypes.put("gn:act_setOnQr", qrListenerType);
		actionListenerTypes.put("gn:imeOptions", imeListenerType);
		// bindAction's branch for this category is empty, so a database-change entry results in no
		// listener.
		actionListenerTypes.put("gn:act_setOnDbChange", dbChangeListenerType);
		// gn:autoAdjustHeight binds through the edit-text change category, which wraps an
		// AutoAdjustTextWatcher in a CompositeTextWatcher.
		actionListenerTypes.put("gn:autoAdjustHeight", editTextChangeListenerType);
		actionListenerTypes.put("gn:act_setRadioCheck", radioCheckListenerType);
		actionListenerTypes.put("gn:autoCapitalize", autoCapitalizeListenerType);
	}

	private ActionResolver(){
		this.actionHandlers = new Action2(this);
		// Reads the autoCapitalize entry from common.xml in the settings folder.
		// Boolean.parseBoolean yields true only for the text "true" in any letter case, so a
		// missing entry (null), "yes" or "1" all leave the feature off.
		autoCapitalizeEnabled = Boolean.parseBoolean(XmlUtils.getStringResource(AppFiles.INSTANCE.getSettingsFolder().child("common.xml"), "autoCapitalize"));
	}

	/**
	 * Creates the resolver on first use and returns the same object afterwards, so every caller
	 * shares actionResult, the pending queue and the block set.
	 */
	public static ActionResolver getInstance() {
		if (instance == null) {
			instance = new ActionResolver();
		}
		return instance;
	}

	/**
	 * Registers this resolver as the global event handler of the given layout view.
	 */
	public void registerGlobalHandler(View layoutView) {
		// Views that are not GnWidgetLifeCycle are ignored; lifecycle widgets receive this
		// resolver as their global event handler.
		if (layoutView instanceof GnWidgetLifeCycle)
			((GnWidgetLifeCycle)layoutView).setGlobalEventHandlerReference(this);
	}

	/**
	 * Attaches the listener or watchers that fit actionType to the view. A fresh WidgetListeners
	 * is made on each call, so binding the same view twice adds a second set of text watchers,
	 * whereas the setOn...Listener calls replace the listener set earlier.
	 */
	public void bindAction(final View view, final String actionType, final String actionDefinition) {
		WidgetListeners listeners = new WidgetListeners(this);
		// With the global setting on, capitalization watchers are attached on every bindAction
		// call for GnEditText and GnAutoCompleteTextView views, regardless of actionType. The flag
		// is set first because bindAutoCapitalize checks it.
		if (autoCapitalizeEnabled) {
			if (view instanceof GnEditText) ((GnEditText) view).isAutoCapitalize = true;
			if (view instanceof GnAutoCompleteTextView) ((GnAutoCompleteTextView) view).isAutoCapitalize = true;
			bindAutoCapitalize(listeners, view);
		}
		// Bank-detail widgets get IBAN text validation unless their tag already defines
		// gn:act_validate starting with [name:RequiredValidator] or containing [inputType=IBAN].
		// For example, a tag value of [name:TextValidator],[inputType=BIC] is overwritten, while
		// [name:RequiredValidator],[x] is kept. The tag must be a HashMap for the put below.
		if ((view instanceof GnBankDetails && !StringUtils2.hasMapKey("gn:act_validate", view.getTag())) ||
				(view instanceof GnBankDetails && StringUtils2.hasMapKey("gn:act_validate", view.getTag())
						&& !StringUtils2.getMapValue("gn:act_validate", view.getTag()).startsWith("[name:RequiredValidator]")
						&& !StringUtils2.getMapValue("gn:act_validate", view.getTag()).contains("[inputType=IBAN]"))) {
		    ((HashMap<String, String>) view.getTag()).put("gn:act_validate",
					"[name:TextValidator],[inputType=IBAN]");

			// One composite watcher is shared by the IBAN and BIC fields, so an edit in either
			// field runs the same validation against the whole bank widget.
			final WidgetListeners.CompositeTextWatcher validator = listeners.new CompositeTextWatcher();
			// The watcher is wired on the main looper 50 ms later, so the IBAN and BIC child
			// editors are fetched when the task runs rather than during binding.
			new Handler(StorageManager.getInstance().getContext().getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					validator.addWatcher(listeners.new ValidationWatcher("gn:act_validate", "[name:TextValidator],[inputType=IBAN]", view));
					((GnBankDetails) view).getGnEditTextIBAN().getEditText().addTextChangedListener(validator);
					((GnBankDetails) view).getGnEditTextBIC().getEditText().addTextChangedListener(validator);
				}
			}, 50);
		}
		// Action types without an entry in actionListenerTypes fall through with no listener. The
		// branches below test the category found, in order.
		if (actionListenerTypes != null && actionListenerTypes.get(actionType) != null) {
			// the sign-in button (listener type gn:act_toLayoutLogin) signs in on a click
			if (actionListenerTypes.get(actionType).equals(clickListenerType) || actionListenerTypes.get(actionType).equals(GnLogin.ACTION_TO_LAYOUT_LOGIN)) {
				// The ClickListener carries the action type and definition, so one listener class
				// serves every click-category action.
				view.setOnClickListener(listeners.new ClickListener(actionType, actionDefinition));

			} else if (actionListenerTypes.get(actionType).equals(longClickListenerType)) {
				// Long-click and swipe categories each set one listener, replacing any earlier
				// listener of that kind on the view.
				view.setOnLongClickListener(listeners.new LongClickListener(actionType, actionDefinition));

			} else if (actionListenerTypes.get(actionType).equals(touchListenerType)) {
				// The item-select branch that follows casts the view to AdapterView, so any other
				// view type fails with a ClassCastException.
				view.setOnTouchListener(listeners.new SwipeTouchListener(actionType, actionDefinition));

			} else if (actionListenerTypes.get(actionType).equals(itemSelectListenerType)) {

				((AdapterView) view).setOnItemSelectedListener(listeners.new ItemSelectedListener(actionType, actionDefinition, new ViewValidator(this)));

			} else if (actionListenerTypes.get(actionType).equals(editTextChangeListenerType)) {
				// Only edit-text widgets are handled; for any other view the composite watcher is
				// built but never attached.
				WidgetListeners.CompositeTextWatcher textWatcher = listeners.new CompositeTextWatcher();
				if (view instanceof GnEditText) {
					final GnEditText editText = (GnEditText) view;
					// A GnEditText gets the resize watcher only when its own auto-adjust flag is
					// set, whereas a GnAutoCompleteTextView always gets one.
					if (editText.isAutoAdjustHeight()) {
						textWatcher.addWatcher(listeners.new AutoAdjustTextWatcher(editText));
					}
					editText.getEditText().addTextChangedListener(textWatcher);
				} else if (view instanceof GnAutoCompleteTextView) {
					GnAutoCompleteTextView view1 = (GnAutoCompleteTextView) view;
					textWatcher.addWatcher(listeners.new AutoAdjustTextWatcher(view1));
					view1.getAutoCompleteTextView().addTextChangedListener(textWatcher);
				}

			} else if (actionListenerTypes.get(actionType).equals(autoListenerType)) {

				// Shared by the validation-category branches below that attach text watchers: the
				// plain EditText, the GnEditText and the BIC field of GnBankDetails each register
				// this composite.
				final WidgetListeners.CompositeTextWatcher validator = listeners.new CompositeTextWatcher();
				// A plain EditText is tested first and gets only the validation watcher, attached
				// at once.
				if (view instanceof EditText) {
					validator.addWatcher(listeners.new ValidationWatcher(actionType, actionDefinition, view));
					((EditText) view).addTextChangedListener(validator);

				} else if (view instanceof GnEditText) {
					final GnEditText editText = (GnEditText) view;
					// Phone-number fields get a formatter for country code DE and a
					// CursorTextWatcher for the same widget. Both go into the composite before the
					// validation watcher.
					if (editText.getDataType() != null && editText.getDataType().getId().equals("phoneNumbers")) {
						validator.addWatcher(new PhoneNumberFormattingTextWatcher("DE"));
						validator.addWatcher(new WidgetListeners.CursorTextWatcher(editText));
					}
					// Input types are compared for exact equality. Only plain number, decimal, and
					// signed decimal fields get decimal-separator handling; a field typed as
					// number plus signed, without decimal, matches none of the three.
					if (editText.getEditText().getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) ||
							editText.getEditText().getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED) ||
							editText.getEditText().getInputType() == InputType.TYPE_CLASS_NUMBER) {
						validator.addWatcher(listeners.new DecimalSeparatorWatcher(view));
						// The decimal-limit watcher is added only when the tag defines
						// gn:maxNumberOfDecimals.
						if (StringUtils2.hasMapKey("gn:maxNumberOfDecimals", view.getTag()))
							validator.addWatcher(listeners.new DecimalLimitWatcher(view));
					}
					// The validation watcher is appended, and the composite registered on the
					// editor, 50 ms later on the main looper, so it follows the formatting
					// watchers added above. This branch casts the current context to
					// LayoutActivity, which must hold at binding time.
					new Handler(((LayoutActivity) StorageManager.getInstance().getContext())
							.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							validator.addWatcher(listeners.new ValidationWatcher(actionType, actionDefinition, view));
							((GnEditText) view).getEditText().addTextChangedListener(validator);
						}
					}, 50);
				} else if (view instanceof GnDropDown) {
					// Dropdowns validate on selection, not on typing. An existing item-selected
					// listener is left in place, so a dropdown bound earlier for item selection
					// keeps that listener.
					AdapterView adapterView = (AdapterView) view;
					if (adapterView.getOnItemSelectedListener() == null) {
						adapterView.setOnItemSelectedListener(listeners.new ItemSelectedListener(actionType, actionDefinition, new ViewValidator(this)));
					}

				} else if (view instanceof GnBankDetails) {

					// IBAN watchers form their own composite: the IBAN field gets IbanTextWatcher
					// plus validation, while the BIC field gets the shared validator with
					// validation only.
					final WidgetListeners.CompositeTextWatcher ibanValidator = listeners.new CompositeTextWatcher();

					new Handler(StorageManager.getInstance().getContext().getMainLooper()).postDelayed(
							() -> {
								ibanValidator.addWatcher(
										listeners.new IbanTextWatcher(((GnBankDetails) view).getGnEditTextIBAN().getEditText()));
								ibanValidator.addWatcher(listeners.new ValidationWatcher(actionType, actionDefinition, view));
								validator.addWatcher(listeners.new ValidationWatcher(actionType, actionDefinition, view));
								((GnBankDetails) view).getGnEditTextIBAN().getEditText().addTextChangedListener(ibanValidator);
								((GnBankDetails) view).getGnEditTextBIC().getEditText().addTextChangedListener(validator);
							}, 50);
				}

			} else if (actionListenerTypes.get(actionType).equals(autoCapitalizeListenerType)) {
				// An explicit gn:autoCapitalize binding still attaches nothing unless the widget's
				// isAutoCapitalize flag is already true.
				bindAutoCapitalize(listeners, view);

			} else if (actionListenerTypes.get(actionType).equals(checkListenerType)) {
				((CheckBox) view)
						.setOnCheckedChangeListener(listeners.new CheckedChangeListener(actionType, actionDefinition));

			} else if (actionListenerTypes.get(actionType).equals(dbChangeListenerType)) {
				// no listener is bound for database changes

			} else if (actionListenerTypes.get(actionType).equals(radioCheckListenerType)) {
				// Binds only to GnRadioGroup views that do not themselves implement
				// RadioGroup.OnCheckedChangeListener; views that implement that interface are
				// skipped.
				if (view instanceof GnRadioGroup
						&& !(view instanceof RadioGroup.OnCheckedChangeListener)) {
					((GnRadioGroup) view).setOnCheckedChangeListener(listeners.new RadioCheckListener(actionType,
							actionDefinition, view));
				}
			}
		}

	}

	/**
	 * Attaches a CapitalizeTextWatcher to the inner editor of an auto-complete or edit-text widget
	 * whose isAutoCapitalize flag is true. Other views and unflagged widgets get nothing.
	 */
	private void bindAutoCapitalize(WidgetListeners listeners, View view) {
		final WidgetListeners.CompositeTextWatcher autoCapValidator = listeners.new CompositeTextWatcher();
		if (view instanceof GnAutoCompleteTextView) {
			GnAutoCompleteTextView autoCompleteTextView = (GnAutoCompleteTextView) view;
			if (autoCompleteTextView.isAutoCapitalize) {
				autoCapValidator.addWatcher(listeners.new CapitalizeTextWatcher());
				autoCompleteTextView.getAutoCompleteTextView().addTextChangedListener(autoCapValidator);
			}
		} else if (view instanceof  GnEditText) {
			GnEditText editText = (GnEditText) view;
			if (editText.isAutoCapitalize) {
				autoCapValidator.addWatcher(listeners.new CapitalizeTextWatcher());
				editText.getEditText().addTextChangedListener(autoCapValidator);
			}
		}
	}

	@Override
	public void processFinish(Bundle resultBundle) {
		// Callback from an async task. A result bundle carrying a document string is shown as an
		// error dialog, and a bundle without one is ignored. The bundle itself must not be null.
		if (resultBundle.getString("document") != null) {
			DialogHelper.showErrorDialogWithOptions(resultBundle.getString("document"), false, true);
		}
	}

	/**
	 * Executes one action node against the view, chosen by its name. Each call logs start and end,
	 * with elapsed seconds for the speed log: for example, a handler taking 1234 ms logs 1.234.
	 * Names not listed below fall to the last branch, which shows an error dialog.
	 */
	public void runAction(WidgetDataNode action, View view) {
		long startTime = System.currentTimeMillis();
		// Actions run only while the shared context is a LayoutActivity. Otherwise the call logs
		// and returns before the action is even checked, so a null action is also tolerated here.
		if (StorageManager.getInstance().getContext() == null
				|| !(StorageManager.getInstance().getContext() instanceof LayoutActivity)) {
			Logger2.logGroup(Logger2.LogGroup.ACTION, logTag, "StorageHandler.getInstance().getContext() is not LayoutActivity!");
			return;
		} else {
			if (action == null) {
				Logger2.logGroup(Logger2.LogGroup.ACTION, logTag, "Action is null");
				return;
			}

			// The widget id read from the tag key android:id is used only for logging; a null view
			// or tag logs "not specified".
			String widgetId = view != null && view.getTag() != null ? StringUtils2.getMapValue("android:id", view.getTag()) : "not specified";

			// While a backup restore is running every action is skipped; this happens after the
			// widget id is read but before any start log is written.
			if (BackupManager.restoreInProgress) {
	    		Logger2.logGroup(Logger2.LogGroup.SERVICE, logTag, "Restore in progress, action skipped: " + action.getName());
	    		return;
	    	}

			try {
				Logger2.logAction(logTag, Logger2.Stage.START, Logger2.LogGroup.SESSION_TREE, widgetId, action);
			} catch (Exception e) {
				Logger2.logAction(logTag, Logger2.Stage.START, Logger2.LogGroup.SESSION_TREE, widgetId, action);
			}

			Logger2.logGroup(Logger2.LogGroup.SPEED, logTag, "actionResolver START " + ((action.getName() != null) ? action.getName() : "") + ": " + ((System.currentTimeMillis()-startTime)/(double)1000 ));

			// From here each name picks one handler. Names are compared with equals, so
			// action.getName() must not be null. Branches that assign actionResult feed
			// evaluateIf, and branches that do not leave the earlier value untouched.
			if (action.getName().equals("gn:act_toLayoutClick") || action.getName()
					.equals("gn:act_toLayoutLongClick") || action.getName()
					.equals("gn:act_toLayoutSwipe")) {
				// goToLayout serves click, long-click and swipe navigation alike, and its return
				// value becomes the condition result.
				actionResult = actionHandlers.goToLayout(action, view);
			} else if (action.getName().equals("gn:act_queryWiFiFingerprint")) {
				actionResult = actionHandlers.queryFingerprint(action, view, FingerprintFilter.FingerprintType.WIFI);
			} else if (action.getName().equals("gn:act_queryBTFingerprint")) {
				actionResult = actionHandlers.queryFingerprint(action, view, FingerprintFilter.FingerprintType.BT);
			} else if (action.getName().equals("gn:act_queryBLEFingerprint")) {
				actionResult = actionHandlers.queryFingerprint(action, view, FingerprintFilter.FingerprintType.BLE);
			} else if (action.getName().equals("gn:act_queryGSMFingerprint")) {
				actionResult = actionHandlers.queryFingerprint(action, view, FingerprintFilter.FingerprintType.GSM);
			} else if (action.getName().equals("gn:act_developerTestingAction")) {
				actionHandlers.developerTestingAction(action, view);
			} else if (action.getName().equals("gn:act_rawQueryToWidget")) {
				actionResult = actionHandlers.rawQueryToWidget(action, view);
			} else if (action.getName().equals("gn:act_rawWriteValues")) {
				actionResult = actionHandlers.rawWriteValues(action, view);
			} else if (action.getName().equals("gn:act_rawQueryToWidgets")) {
				actionResult = actionHandlers.rawQueryToWidgets(action, view, null);
			} else if (action.getName().equals("gn:act_rawUpdateValues")) {
				actionResult = actionHandlers.rawUpdateValues(action, view);
			} else if (action.getName().equals("gn:act_rawBulkUpdateValues")) {
				actionResult = actionHandlers.rawBulkUpdateValues(action, view);
			} else if (action.getName().equals("gn:act_loadPointer")) {
				actionHandlers.loadPointer(action, view);
			} else if (action.getName().equals("gn:act_hasTableRights")) {
				actionResult = actionHandlers.hasTableRights(action, view);
			} else if (action.getName().equals("gn:act_isChecked")) {
				actionResult = actionHandlers.isChecked(action, view);
			} else if (action.getName().equals("gn:act_saveToVariable")) {
				actionHandlers.saveToVariable(action, view);
			} else if (action.getName().equals("gn:act_table_exists")) {
				actionResult = actionHandlers.tableExists(action, view);
			} else if (action.getName().equals("gn:act_copyDropdownSelectedArrayValue")) {
				actionHandlers.copyDropdownSelectedArrayValue(action, view);
			} else if (action.getName().equals("gn:act_getObrolioUserNameToTarget")) {
				actionHandlers.getObrolioUserNameToTarget(action, view);
			} else if (action.getName().equals("gn:act_trigger")) {
				actionHandlers.trigger(action, view);
			} else if (action.getName().equals("gn:act_setAsync")) {
				actionHandlers.setAsync(action, view);
			} else if (action.getName().equals("gn:act_setOnNfc")) {
				// Sensor bindings run only when the widget's tag holds a value under the same key,
				// and NFC also requires isNfcAvailable to return true. These branches read
				// view.getTag, so the view must not be null.
				if (actionHandlers.isNfcAvailable() && StringUtils2.getMapValue("gn:act_setOnNfc", view.getTag()) != null) {
					actionHandlers.setOnNfc(action, view);
				}
			} else if (action.getName().equals("gn:act_setOnWiFi")) {
				if (StringUtils2.getMapValue("gn:act_setOnWiFi", view.getTag()) != null) {
					actionHandlers.setOnWiFi(action, view);
				}
			} else if (action.getName().equals("gn:act_setOnBT")) {
				if (StringUtils2.getMapValue("gn:act_setOnBT", view.getTag()) != null) {
					actionHandlers.setOnBT(action, view);
				}
			} else if (action.getName().equals("gn:act_setOnBLE")) {
				if (StringUtils2.getMapValue("gn:act_setOnBLE", view.getTag()) != null) {
					actionHandlers.setOnBLE(action, view);
				}
			} else if (action.getName().equals("gn:act_setOnGSM")) {
				if (StringUtils2.getMapValue("gn:act_setOnGSM", view.getTag()) != null) {
					actionHandlers.setOnGSM(action, view);
				}
			} else if (action.getName().equals("gn:act_setOnGps")) {
				// Container actions such as this one do nothing themselves: collectActions parses
				// the action's value into child actions, and runActions executes them against the
				// same view.
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setOnFocusLost")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setOnQr")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_toLayoutItemSelect")) {
				// The view must be an AdapterView whose selected item is DropdownData. The
				// selected value, as text, becomes the action value before navigation; unlike the
				// click navigation branch, the result is not stored.
				action.setValue(((DropdownData)((AdapterView) view).getSelectedItem()).getValue().toString());
				actionHandlers.goToLayout(action, view);
			} else if (action.getName().equals("gn:act_beforeLoad")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_afterLoad")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setClick")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setLongClick")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setItemSelect")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setCheck")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setRadioCheck")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_calculate")) {
				actionHandlers.calculate(action, view);
			} else if (action.getName().equals("gn:act_lockScreenOrientation")) {
				actionHandlers.lockScreenOrientation(action, view);
			} else if (action.getName().equals("gn:act_fill_dropdown")) {
				actionHandlers.fillDropdown(action, view);
			} else if (action.getName().equals("gn:act_convertTimestampToFormat")) {
				actionHandlers.convertTimestampToFormat(action, view);
			} else if (action.getName().equals("gn:act_copyDataFromRow")) {
				actionHandlers.copyDataFromRow(action.getValue(), view);
			} else if (action.getName().equals("gn:act_setViewState")) {
				actionHandlers.setViewState(action.getValue(), view);
			} else if (action.getName().equals("gn:act_showDialog")) {
				actionHandlers.showDialog(action, view);
			} else if (action.getName().equals("gn:act_showDateTimeDialog")) {
				actionHandlers.showDateTimeDialog(action, view);
			} else if (action.getName().equals("gn:act_setSrcImage")) {
				actionHandlers.setSrcImage(action.getValue(), view);
			} else if (action.getName().equals("gn:act_startChrono")) {
				actionHandlers.startChrono(action, view);
			} else if (action.getName().equals("gn:act_resetChrono")) {
				actionHandlers.resetChrono(action, view);
			} else if (action.getName().equals("gn:act_stopChrono")) {
				actionHandlers.stopChrono(action, view);
			} else if (action.getName().equals("gn:act_setChrono")) {
				actionHandlers.setChrono(action, view);
			} else if (action.getName().equals("gn:act_hideKeyboard")) {
				// Keyboard hiding is a static call and uses neither the action nor the view.
				Action2.hideKeyboard();
			} else if (action.getName().equals("gn:act_reloadAutoFilledWidgets")) {
				actionHandlers.reloadAutoFilledWidgets(action, view);
			} else if (action.getName().equals("gn:act_createObrolioShortcuts")) {
				actionHandlers.createObrolioShortcuts();
			} else if (action.getName().equals("gn:act_setWinBgd")) {
				actionHandlers.setWindowBackground(action, view);
			} else if (action.getName().equals("gn:act_cleanWidgets")) {
				actionHandlers.cleanWidgets(action.getValue(), view);
			} else if (action.getName().equals("gn:act_updateLstRowColumnFromWidget")) {
				actionHandlers.updateListRowColumnFromWidget(action, view);
			} else if (action.getName().equals("gn:act_setBack")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_backLoad")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setupWidget")) {
				((GnWidgetLifeCycle)view).setupWidget();
			} else if (action.getName().equals("gn:act_rawQueryCountToTarget")) {
				actionResult = actionHandlers.rawQueryCountToTarget(action, view);
			} else if (action.getName().equals(GnMediaAction.ACTION_SET_AFTER_MEDIA_TAKEN)) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals(GnMediaAction.ACTION_SET_ON_MEDIA_ACTION_CLICK)) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setOnDeleteRowClick")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setAfterRowDeleted")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals(GnCaptureSignature.ACTION_SET_AFTER_SIGNATURE_TAKEN)) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals(GnCaptureSignatureEmbedded.ACTION_SET_AFTER_SIGNATURE_NOT_TAKEN)) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_toast")) {
				actionHandlers.showToast(action, view);
			} else if (action.getName().equals("gn:act_widgetContent")) {
				actionResult = actionHandlers.widgetContent(action, view);
			} else if (action.getName().equals("gn:act_isIdenticalFile")) {
				actionResult = actionHandlers.isIdenticalFile(action, view);
			} else if (action.getName().equals("gn:act_storeFileInfo")) {
				actionResult = actionHandlers.storeFileInfo(action, view);
			} else if (action.getName().equals("gn:act_copyData")) {
				actionHandlers.copyData(action, view);
			} else if (action.getName().equals("gn:act_goLayoutBack")) {
				actionHandlers.goLayoutBack(action, view);
			} else if (action.getName().equals("gn:act_refreshEnListView")) {
				actionHandlers.refreshEnListView(action, view);
			} else if (action.getName().equals("gn:act_hideWidgets")) {
				actionHandlers.hideWidgets(action, view);
			} else if (action.getName().equals("gn:act_showWidgets")) {
				actionHandlers.showWidgets(action, view);
			} else if (action.getName().equals("gn:act_setSelectedItem")) {
				actionHandlers.setSelectedItem(action, view);
			} else if (action.getName().equals("gn:act_break")) {
				actionHandlers.breakActions(action, view);
			} else if (action.getName().equals("gn:act_updateUIbreak")) {
				actionHandlers.updateUiBreak(action, view);
			} else if (action.getName().equals("gn:act_validateScreen")) {
				// gn:act_validateScreen must be tested before the contains check below, because
				// that name also contains gn:act_validate and would otherwise validate only the
				// single view.
				actionResult = actionHandlers.validateScreen(view, action.getValue());
			} else if (action.getName().contains("gn:act_validate")) {
				// Any other name that contains gn:act_validate, including longer variants,
				// validates just this view.
				actionResult = actionHandlers.validate(view);
			} else if (action.getName().equals("gn:act_debug")) {
				actionHandlers.debug(action, view);
			} else if (action.getName().equals("gn:act_sendEmail")) {
				actionHandlers.sendEmail(view, action);
			} else if (action.getName().equals("gn:act_showProgressDialog")) {
				actionHandlers.showProgressDialog(view, action);
				// The dialog is shown first, then the action's child actions run about half a
				// second later on the main thread.
				runActionsDelayed(action, view);
			} else if (action.getName().equals("gn:act_hideProgressDialog")) {
				actionHandlers.hideProgressDialog();
			} else if (action.getName().equals("gn:act_changeProgressDialog")) {
				actionHandlers.changeProgressDialog(action.getValue());
				runActionsDelayed(action, view);
			} else if (action.getName().equals("gn:act_widgetContentJoin")) {
				actionHandlers.widgetContentJoin(action, view);
			} else if (action.getName().equals("gn:act_showSingleChoiceDialog")) {
				actionHandlers.showSingleChoiceDialog(view, action);
			} else if (action.getName().equals("gn:act_nfcEnabled")) {
				actionHandlers.nfcEnabled(action.getValue());
			} else if (action.getName().equals("gn:event_afterAlertingDialogClosed")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_showYesNoDialog")) {
				actionHandlers.showYesNoDialog(action, view);
			} else if (action.getName().equals("gn:event_afterYesNoDialogYes")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:event_afterYesNoDialogNo")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:event_afterDropdownClosed")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_blockBack")) {
				// Only sets the shared flag; nothing else happens for this action.
				blockBackPressed = true;
			} else if (action.getName().equals("gn:act_scrollTo")) {
				actionHandlers.scrollTo(view, action);
			} else if (action.getName().equals("gn:act_performClick")) {
				actionHandlers.performClick(view, action);
			} else if (action.getName().equals("gn:act_disableWidget")) {
				actionHandlers.disableWidget(action, view);
			} else if (action.getName().equals("gn:act_enableWidget")) {
				actionHandlers.enableWidget(action, view);
			} else if (action.getName().equals("gn:act_callPhone")) {
				actionHandlers.callPhone(action, view);
			} else if (action.getName().equals("gn:act_sendEmailIntent")) {
				actionHandlers.sendEmailIntent(action, view);
			} else if (action.getName().equals("gn:act_getVariableToWidget") || action.getName()
					.equals("gn:act_getVariable")) {
				actionHandlers.getVariable(action, view);
			} else if (action.getName().equals("gn:act_setVariable")) {
				actionHandlers.setVariable(action, view);
			} else if (action.getName().equals("gn:act_resetVariables")) {
				actionHandlers.resetVariables(action, view);
			} else if (action.getName().equals("gn:act_printVariable")) {
				// nothing is done for gn:act_printVariable
			} else if (action.getName().equals("gn:act_setTimestampToVar")) {
				actionHandlers.setTimestampToVariable(action, view);
			} else if (action.getName().equals("gn:act_blinkView")) {
				actionHandlers.blinkView(action, view);
			} else if (action.getName().equals("gn:act_set") || (action.getName().contains("gn:act_set") && isValueSetAction(action.getName()))) {
				// Matches gn:act_set itself, or gn:act_set followed by a number such as
				// gn:act_set2, as container actions. Named variants like gn:act_setVariable are
				// caught by earlier branches, so the branch order matters.
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setOnTypingStart")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setOnTypingEnd")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setOnScrollEnd")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_joinTextualValues")) {
				actionHandlers.joinTextualValues(action, view);
			} else if (action.getName().equals("gn:act_checkDoubleBack")) {
				actionResult = actionHandlers.checkDoubleBack(action, view);
			} else if (action.getName().equals("gn:act_playSoundFromTarget")) {
				actionHandlers.playSoundFromTarget(action, view);
			} else if (action.getName().equals("gn:act_nfcWidgetSoundChange")) {
				actionHandlers.nfcWidgetSoundChange(action, view);
			} else if (action.getName().equals("gn:act_changeText")) {
				actionHandlers.changeText(action, view);
			} else if (action.getName().equals("gn:act_startFingerprint")) {
				actionHandlers.startFingerprint(action, view);
			} else if (action.getName().equals("gn:act_stopFingerprint")) {
				actionHandlers.stopFingerprint(action, view);
			} else if (action.getName().equals("gn:act_setOnDate")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setOnDateTime")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_isMiddleRow")) {
				actionResult = actionHandlers.isMiddleRow(action, view);
			} else if (action.getName().equals("gn:act_isLastRow")) {
				actionResult = actionHandlers.isLastRow(action, view);
			} else if (action.getName().equals("gn:act_rowsSize")) {
				actionHandlers.rowsSize(action, view);
			} else if (action.getName().equals("gn:act_getVariables")) {
				actionHandlers.getVariables(action, view);
			} else if (action.getName().equals("gn:act_getRow")) {
				actionHandlers.getRow(action, view);
			} else if (action.getName().equals("gn:act_addData")) {
				actionHandlers.addData(action, view);
			} else if (action.getName().equals("gn:act_getListDifferences")) {
				actionHandlers.getListDifferences(action, view);
			} else if (action.getName().equals("gn:act_forEach")) {
				actionHandlers.forEach(action, view);
			} else if (action.getName().equals("gn:act_debug_print")) {
				actionHandlers.debugPrint(action, view);
			} else if (action.getName().equals("gn:act_getRowIndex")) {
				actionHandlers.getRowIndex(action, view);
			} else if (action.getName().equals("gn:act_removeRow")) {
				actionHandlers.removeRow(action, view);
			} else if (action.getName().equals("gn:act_addRow")) {
				actionHandlers.addRow(action, view);
			} else if (action.getName().equals("gn:act_updateRow")) {
				actionHandlers.updateRow(action, view);
			} else if (action.getName().equals("gn:act_getRowValues")) {
				actionHandlers.getRowValues(action, view);
			} else if (action.getName().equals("gn:act_saveQuestionnaire")) {
				actionResult = actionHandlers.saveQuestionnaire(action, view);
			} else if (action.getName().equals("gn:act_loadQuestionnaire")) {
				actionHandlers.loadQuestionnaire(action, view);
			} else if (action.getName().equals("gn:act_loadQuestionnaireAsync")) {
				actionHandlers.loadQuestionnaireAsync(action, view);
			} else if (action.getName().equals("gn:act_generateReport")) {
				actionResult = actionHandlers.generateReport(action, view);
			} else if (action.getName().equals("gn:act_isGPSActive")) {
				// GPS state is read through a static method, unlike the other is...Active checks,
				// which go through the handler instance.
				actionResult = Action2.isGpsActive(action, view);
			} else if (action.getName().equals("gn:act_isWIFIActive")) {
				actionResult = actionHandlers.isWifiActive(action, view);
			} else if (action.getName().equals("gn:act_isNFCActive")) {
				actionResult = actionHandlers.isNfcActive(action, view);
			} else if (action.getName().equals("gn:act_isDATAActive")) {
				actionResult = actionHandlers.isDataActive(action, view);
			} else if (action.getName().equals("gn:act_while")) {
				// The history list is added to the block set before the loop runs. Unless
				// something unblocks it, the runActions call that reached this action stops before
				// its next action and clears all blocks.
				blockAction(action.getHistory());
				actionHandlers.whileLoop(action, view);
			} else if (action.getName().equals("gn:act_sortListView")) {
				actionHandlers.sortListView(action, view);
			} else if (action.getName().equals("gn:act_getTargetLength")) {
				actionHandlers.getTargetLength(action, view);
			} else if (action.getName().equals("gn:act_convertDatatype")) {
				actionHandlers.convertDatatype(action, view);
			} else if (action.getName().equals("gn:act_renameMediaFile")) {
				actionHandlers.renameMediaFile(action, view);
			} else if (action.getName().equals("gn:act_replaceText")) {
				actionHandlers.replaceText(action, view);
			} else if (action.getName().equals("gn:act_setDateTimeFormat")) {
				actionHandlers.setDateTimeFormat(action, view);
			} else if (action.getName().equals("gn:act_setFormat")) {
				actionHandlers.setFormat(action, view);
			} else if (action.getName().equals("gn:act_getUserData")) {
				actionHandlers.getUserData(action, view);
			} else if (action.getName().equals("gn:act_calculateDrivingDistance")) {
				actionHandlers.calculateDrivingDistance(action, view);
			} else if (action.getName().equals("gn:act_copyDataNew")) {
				actionHandlers.copyDataNew(action, view);
			} else if (action.getName().equals("gn:act_beep")) {
				actionHandlers.beep(action, view);
			} else if (action.getName().equals("gn:act_vibrate")) {
				actionHandlers.vibrate(action, view);
			} else if (action.getName().equals("gn:act_serialToTarget")) {
				actionHandlers.serialToTarget(action, view);
			} else if (action.getName().equals("gn:act_setTextColor")) {
				actionHandlers.setTextColor(action, view);
			} else if (action.getName().equals("gn:act_getLauncherSetting")) {
				actionHandlers.getLauncherSetting(action, view);
			} else if (action.getName().equals("gn:act_filterDistinctRows")) {
				actionHandlers.filterDistinctRows(action, view);
			} else if (action.getName().equals("gn:act_waehlerCustomSearchScreenList")) {
				actionHandlers.customSearchScreenList(action, view);
			} else if (action.getName().equals("gn:act_meditaClientsList")) {
				actionHandlers.clientsList(action, view);
			} else if (action.getName().equals("gn:act_meditaHideVisitedClients")) {
				actionHandlers.hideVisitedClients(action, view);
			} else if (action.getName().equals("gn:act_meditaFindEarliestTour")) {
				actionHandlers.findEarliestTour(action, view);
			} else if (action.getName().equals("gn:act_rawDelete")) {
				actionResult = actionHandlers.rawDelete(action, view);
			} else if (action.getName().equals("gn:act_service")) {
				actionHandlers.runService(action, view);
			} else if (action.getName().equals("gn:act_addServiceListener")) {
				actionHandlers.addServiceListener(action, view);
			} else if (action.getName().equals("gn:act_removeServiceListener")) {
				actionHandlers.removeServiceListener(action, view);
			} else if (action.getName().equals("gn:act_getTextByRegex")) {
				actionHandlers.getTextByRegex(action, view);
			} else if (action.getName().equals(GnLogin.ACTION_TO_LAYOUT_LOGIN)) {
				actionHandlers.toLayoutLogin(action, view);
			} else if (action.getName().equals("gn:act_goToLoginScreen")) {
				actionHandlers.goToLoginScreen(action, view);
			} else if (action.getName().equals("gn:act_showAndroidSetting")) {
				actionHandlers.showAndroidSetting(action, view);
			} else if (action.getName().equals("gn:act_getNominatimData")) {
				actionHandlers.getNominatimData(action, view);
			} else if (action.getName().equals("gn:act_updateServiceListener")) {
				actionHandlers.updateServiceListener(action, view);
			} else if (action.getName().equals("gn:act_openAttachmentWithExternalApp")) {
				actionHandlers.openAttachmentWithExternalApp(action, view);
			} else if (action.getName().equals("gn:act_startTransactionMode")) {
				// Starting transaction mode sets a flag on StorageManager directly; stopping it
				// goes through the handler, whose return value becomes the result.
				StorageManager.getInstance().setTransactionMode(true);
			} else if (action.getName().equals("gn:act_stopTransactionMode")) {
				actionResult = actionHandlers.stopTransactionMode(action, view);
			} else if (action.getName().equals("gn:act_setFocus")) {
				actionHandlers.setFocus(action, view);
			} else if (action.getName().equals("gn:act_getGeofence")) {
				actionHandlers.getGeofence(action, view);
			} else if (action.getName().equals("gn:act_isWidgetLoaded")) {
				actionResult = actionHandlers.isWidgetLoaded(action, view);
			} else if (action.getName().equals("gn:act_openGPSWithExternalApp")) {
				actionHandlers.openGpsWithExternalApp(action, view);
			} else if (action.getName().equals("gn:act_isRestoreInProgress")) {
				actionResult = actionHandlers.isRestoreInProgress(action, view);
			} else if (action.getName().equals("gn:act_filterRows")) {
				actionHandlers.filterRows(action, view);
			} else if (action.getName().equals("gn:act_keepScreenOn")) {
				actionHandlers.keepScreenOn(action, view);
			} else if (action.getName().equals("gn:act_onResume")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_onPause")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_getAttachmentFromServer")) {
				actionHandlers.getAttachmentFromServer(action, view);
			} else if (action.getName().equals("gn:act_getAttachmentUrlFromServer")) {
				actionHandlers.getAttachmentUrlFromServer(action, view);
			} else if (action.getName().equals("gn:act_createPointer")) {
				actionHandlers.createPointer(action, view);
			} else if (action.getName().equals("gn:act_addPointerToAssignment")) {
				actionHandlers.addPointerToAssignment(action, view);
			} else if (action.getName().equals("gn:act_breakPoint")) {
				actionHandlers.breakPoint(action, view);
			} else if (action.getName().equals("gn:act_resumeDeleteRow")) {
				actionHandlers.resumeDeleteRow(action, view);
			} else if (action.getName().equals("gn:act_stopMediaReproduction")) {
				actionHandlers.stopMediaReproduction(action, view);
			} else if (action.getName().equals("gn:act_convertHtmlToPdf")) {
				actionHandlers.convertHtmlToPdf(action, view);
			} else if (action.getName().equals("gn:act_onConverHtmlToPdfComplete")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setAfterGalleryPhotoDeleted")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:event_onRowCreated")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:event_onRowUpdated")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_openGoogleMapsDriveRoute")) {
				actionHandlers.openGoogleMapsDriveRoute(action, view);
			} else if (action.getName().equals("gn:act_updateWidgetAttribute")) {
				actionHandlers.updateWidgetAttribute(action, view);
			} else if (action.getName().equals("gn:event_onLauncherSettingChange")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_resetWidgets")) {
				actionHandlers.resetWidgets(action, view);
			} else if (action.getName().equals("gn:act_geocode")) {
				actionHandlers.geocode(action, view);
			} else if (action.getName().equals("gn:act_setOnGeocodeFound")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:act_setOnGeoCodeNotFound")) {
				runActions(collectActions(action), view);
			} else if (action.getName().equals("gn:callWidgetEvent")) {
				actionHandlers.callWidgetEvent(action, view);
			} else if (action.getName().equals("gn:act_fileExists")) {
				actionResult = actionHandlers.fileExists(action, view);
			} else if (action.getName().equals("gn:act_createTimestampFromDate")) {
				actionHandlers.createTimestampFromDate(action, view);
			} else if (action.getName().equals("gn:act_sortCollection")) {
				actionHandlers.sortCollection(action, view);
			} else if (action.getName().equals("gn:act_getPhoneSettings")) {
				actionHandlers.getPhoneSettings(action, view);
			} else if (action.getName().equals("gn:act_convertTimestamp")) {
				actionHandlers.convertTimestamp(action, view);
			} else if (action.getName().equals("gn:act_sortCollection")) {
				actionHandlers.sortCollection(action, view);
			} else if (action.getName().equals("gn:act_getAndroidBatteryLevel")) {
				actionHandlers.getAndroidBatteryLevel(action, view);
			} else if (action.getName().equals("gn:act_getCurrentScreenId")) {
				actionHandlers.getCurrentScreenId(action, view);
			} else if (action.getName().equals("gn:act_getPreviousScreenId")) {
				actionHandlers.getPreviousScreenId(action, view);
			} else if (action.getName().equals("gn:act_setChecked")) {
				actionHandlers.setChecked(action, view);
			} else if (action.getName().equals("gn:act_validators")) {
				actionHandlers.validators(action, view);
			} else if (action.getName().equals("gn:act_listValidators")) {
				actionHandlers.listValidators(action, view);
			} else if (action.getName().equals("gn:act_isBLEActive")) {
				actionResult = actionHandlers.isBleActive(action, view);
			} else if (action.getName().equals("gn:act_isBLEActive")) {
				actionResult = actionHandlers.isBleActive(action, view);
			} else if (action.getName().equals("gn:act_enableTouch")) {
				actionHandlers.enableTouch(action, view);
			} else if (action.getName().equals("gn:act_increment")) {
				actionHandlers.increment(action, view);
			} else if (action.getName().equals("gn:act_enableWidgetEvent")) {
				actionHandlers.enableWidgetEvent(action, view);
			} else if (action.getName().equals("gn:act_disableWidgetEvent")) {
				actionHandlers.disableWidgetEvent(action, view);
			} else if (action.getName().equals("gn:act_loadMedia")) {
				actionHandlers.loadMedia(action, view);
			} else if (action.getName().equals("gn:act_terminateApp")) {
				actionHandlers.terminateApp(action, view);
			} else if (action.getName().equals("gn:act_addRowsColumn")) {
				actionHandlers.addRowsColumn(action, view);
			} else if (action.getName().equals("gn:act_removeRowsColumn")) {
				actionHandlers.removeRowsColumn(action, view);
			} else if (action.getName().equals("gn:act_getGeofencedRows")) {
				actionHandlers.getGeofencedRows(action, view);
			} else {
				// Unknown names set the result to false, so an unrecognized condition inside
				// gn:act_if counts as 0. The user sees the localized missing-action message
				// followed by the name.
				actionResult = false;
				Logger2.logGroup(Logger2.LogGroup.ACTION, logTag, "No action found, actionType :"
						+ action.getName());
				String msg = ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxActionMissing") + action.getName();
				DialogHelper.showErrorDialogWithOptions(msg, false, true);
			}


			Logger2.logGroup(Logger2.LogGroup.SPEED, logTag, "actionResolver END " + action.getName() + ": " + ((System.currentTimeMillis()-startTime)/(double)1000 ));

			Logger2.logAction(logTag, Logger2.Stage.END, Logger2.LogGroup.SESSION_TREE, widgetId, action);
		}
	}

	/**
	 * Reads the part after gn:act_set as a number: gn:act_set12 gives "12" and returns true, while
	 * gn:act_setFoo gives "Foo" and returns false. The substring starts at a fixed offset, so the
	 * name is expected to begin with gn:act_set.
	 */
	private boolean isValueSetAction(String actionType) {
		return NumberUtils2.isNumber(actionType.substring("gn:act_set".length()));
	}

	/**
	 * Collecting actions from action config
	 * @return WidgetDataNodeList of actions
	 */
	public WidgetDataNodeList collectActions(WidgetDataNode action) {
		// Parses the action's value with no parent node. It returns null rather than an empty list
		// when nothing parses, and runActions accepts that null.
		return collectActionsWithParent(action, null);
	}

	/**
	 * With a parent, the parent's history is passed to the parser; without one, the history
	 * argument is null.
	 */
	public WidgetDataNodeList collectActionsWithParent(WidgetDataNode action, WidgetDataNode parentNode) {
		WidgetDataNodeList nodes = ActionParser
				.parseActions(action.getValue(), action, parentNode, null, parentNode != null
						? parentNode.getHistory() : null);
		// Only a non-empty result replaces lastActions, so an empty parse leaves the previous list
		// there.
		if (nodes.size() > 0) {
			lastActions = nodes;
			return nodes;
		}
		return null;
	}

	/**
	 * Sets the value of each node named actionName to that name, but only when actionName is
	 * ACTION_QUERY; for any other name the list comes back unchanged. The same list object is
	 * returned, modified in place.
	 */
	public WidgetDataNodeList markQueryAction(WidgetDataNodeList actions, String actionName) {
		List<String> queries = new ArrayList<String>();
		queries.add("ACTION_QUERY");

		if (queries.contains(actionName)) {
			for (WidgetDataNode action : actions) {
				if (action.getName().equals(actionName)) {
					action.setValue(actionName);
				}
			}
		}
		return actions;
	}

	/**
	 * Runs actions in order against one view. A null list does nothing, and null entries go
	 * straight to runAction, which logs and returns. gn:act_if nodes go to evaluateIf instead of
	 * runAction.
	 */
	public void runActions(WidgetDataNodeList actions, View view) {
		if (actions == null)
			return;
		for (int i = 0; i < actions.size(); i++) {
			// The block check runs before every action, including the first. If any list is
			// blocked, the whole set is cleared and this list ends, so one block stops just one
			// running loop.
			if (isBlocked()) { // a blocking loop stops the remaining actions
				clearBlocks();
				return;
			}
			if (actions.get(i) != null && actions.get(i).getName() != null && actions.get(i)
					.getName()
					.equals("gn:act_if")) {
				evaluateIf(actions.get(i), view);
			} else {
				// Before a pausing action runs, the actions after it in this list are appended to
				// pendingActions, creating the queue when absent; appending keeps actions queued
				// earlier ahead of them. The pausing action itself then runs like any other, and
				// the loop continues unless blocked.
				if (actions.get(i) != null && actions.get(i)
						.getName() != null && (actions.get(i)
						.getName()
						.equals("gn:act_updateUIbreak") || actions.get(i)
						.getName()
						.equals("gn:act_breakPoint") || actions.get(i)
						.getName()
						.equals("gn:act_disableWidget"))) {
					if (pendingActions == null) {
						pendingActions = new WidgetDataNodeList();
					}
					for (int j = i + 1; j < actions.size(); j++) {
						pendingActions.add(actions.get(j));
					}
				}
				runAction(actions.get(i), view);
			}
		}
	}

	/**
	 * Runs each attribute of an if node as a condition and gives it an mXparser argument named by
	 * a letter: a, b, c, d, then f, g and so on. Each argument is 1 when actionResult is true
	 * afterwards and 0 otherwise, and the node's label is the boolean expression over those
	 * letters. Nested gn:act_if attributes are evaluated recursively and contribute the
	 * actionResult left by their own branches.
	 */
	public void evaluateIf(WidgetDataNode action, View view) {
		long startTime = System.currentTimeMillis();
		String widgetId = view != null ? StringUtils2.getMapValue("android:id", view.getTag()) : "not specified";
		Logger2.logAction(logTag, Logger2.Stage.START, Logger2.LogGroup.SESSION_TREE, widgetId, action);

		// Pipe characters in the logged expression are escaped with backslashes, matching the
		// escaped separators used for the condition entries below.
		Logger2.logValue(logTag, Logger2.Stage.IP, Logger2.LogGroup.SESSION_TREE, action,
				"expression", action.getLabel().replace("||", "\\|\\|"));
		WidgetDataNodeList attributes = action.getAttributes();
		// Argument names start at a and advance one letter per attribute.
		char arg = 'a';
		List<Argument> arguments = new ArrayList<Argument>();
		StringBuilder argumentsString = new StringBuilder();
		for (WidgetDataNode attribute : attributes) {
			if (attribute.getName().equals("gn:act_if")) {
				evaluateIf(attribute, view);
			} else {
				runAction(attribute, view);
			}
			double res = 1;
			if (!actionResult) res = 0;
			arguments.add(new Argument(String.valueOf(arg), res));
			argumentsString.append(" " + arg + " : " + attribute.getName() + " | " + attribute
					.getValue() + " ; ");
			Logger2.logValue(logTag, Logger2.Stage.IP, Logger2.LogGroup.SESSION_TREE, action,
					"conditions", (arg + "\\|" + attribute.getName() + "\\|" + attribute.getValue() +
							"\\|" + actionResult));
			arg++;
			// The letter e is skipped because mXparser treats e as Euler's number, which would
			// clash with an argument of that name.
			if (arg == 'e') arg++;
		}
		// The label is the expression. For example, three conditions returning true, false, true
		// give a=1, b=0, c=1; the label (a || b) && c calculates to 1, and a && b calculates to 0.
		// A label that fails to parse yields NaN, which is not 1, so the false branch runs.
		Expression e = new Expression(action.getLabel(), arguments.toArray(new Argument[0]));
		double evaluated = e.calculate();
		// Only exactly 1 counts as true; a result such as 2 or NaN is false.
		boolean result = evaluated == 1 ? true : false;
		Logger2.logGroup(Logger2.LogGroup.ACTION, logTag, "Evaluated if => expression: " + action
				.getLabel() + " , result: " + result + " , arguments: " + argumentsString.toString());
		Logger2.logValue(logTag, Logger2.Stage.OP, Logger2.LogGroup.SESSION_TREE, action,
				"evaluated", String.valueOf(result));
		// On true the nodes from getPreviousValues run, and on false those from getNextValues.
		// Either list may be null, in which case nothing runs.
		if (evaluated == 1) {
			if (action.getPreviousValues() != null) {
				runActions(action.getPreviousValues(), view);
				// Only when a true-branch list exists and has run is actionResult forced to false,
				// so an enclosing if then sees 0 for this nested if. The false branch leaves
				// whatever its last action set.
				actionResult = false;
			}
		} else {
			if (action.getNextValues() != null)
				runActions(action.getNextValues(), view);
		}

		Logger2.logAction(logTag, Logger2.Stage.END, Logger2.LogGroup.SESSION_TREE, widgetId, action);
	}

	/**
	 * Search and execute all actions with corresponding tag
	 **/
	public void runTaggedActions(View currentView, String actionType, WidgetDataNode history) {
		// Collects the descendants of currentView, adds currentView itself last, and runs
		// actionType for each view whose tag has that key, using the tag value as the action's
		// definition. currentView must be a ViewGroup.
		List<View> list = new ArrayList<View>();
		list = ViewUtils2.collectViews((ViewGroup) currentView, list);
		list.add(currentView);
		for (View item : list) {
			if (item != null && item.getTag() != null && StringUtils2.hasMapKey(actionType, item.getTag())) {
				WidgetDataNode action = new WidgetDataNode(actionType,
						StringUtils2.getMapValue(actionType, item.getTag()));
				// The caller's history node, when given, is attached as a child of each new
				// action.
				if (history != null)
					action.addChild(history);
				runAction(action, item);
			}
		}
	}

	/**
	 * Search and initialize all widgets that are present in view group
	 */
	public void setupViewTree(View layout) {
		// Calls setupWidget on every lifecycle widget in the tree, root last, and drops all
		// ServiceRegistry listeners of data-change widgets. The root is then handed to
		// Action2.setupLayout once the whole tree is set up.
		List<View> list = new ArrayList<View>();
		list = ViewUtils2.collectViews((ViewGroup) layout, list);
		list.add(layout);
		for (View item : list) {
			if (item instanceof GnWidgetLifeCycle) {
				((GnWidgetLifeCycle) item).setupWidget();
			}
			if (item instanceof GnWidgetDataChanges) {
				ServiceRegistry.getInstance().removeAllListeners((GnWidgetDataChanges) item);
			}
		}
		Action2.setupLayout(layout);
	}

	/**
	 * Used to stamp all GnEditText with isDisplayedOnScreen so that we know which were
	 * actually displayed on screen.
	 */
	public void markDisplayedOnScreen(View layout) {
		// A null layout is logged and skipped; otherwise every GnEditText in the tree, root
		// included, is flagged as displayed.
		if (layout == null) {
			Logger2.logGroup(Logger2.LogGroup.EXCEPTION, logTag, "Skipping backload setup, view is null!");
			return;
		}
		List<View> list = new ArrayList<View>();
		list = ViewUtils2.collectViews((ViewGroup) layout, list);
		list.add(layout);
		for (View item : list) {
			if (item instanceof GnEditText) {
				((GnEditText) item).setDisplayedOnScreen(true);
			}
		}
	}

	/**
	 * Returns current view based on Activity view flipper
	 */
	public View currentLayoutView(LayoutActivity activity) {
		// Returns the cached layout for the pager's current page id, or null when there is no
		// pager or no current page.
		if (activity.viewPager != null && activity.viewPager.getCurrentView() != null) {
			return ViewCache.getView(activity.viewPager.getCurrentView().getId());
		}
		return null;
	}

	/**
	 * Removes all widgets and their data listeners from the given layout
	 */
	public void removeWidgets(View layout) {
		// Same walk as setupViewTree, but lifecycle widgets are removed instead of set up;
		// data-change widgets lose their ServiceRegistry listeners in both.
		List<View> list = new ArrayList<View>();
		list = ViewUtils2.collectViews((ViewGroup) layout, list);
		list.add(layout);
		for (View item : list) {
			if (item instanceof GnWidgetLifeCycle) {
				((GnWidgetLifeCycle) item).removeWidget();
			}
			if (item instanceof GnWidgetDataChanges) {
				ServiceRegistry.getInstance().removeAllListeners((GnWidgetDataChanges) item);
			}
		}
	}

	/**
	 * Run the back actions of all widgets in the current layout for the given scope
	 */
	public void runBackLoad(LayoutActivity activity, BackScope scope) {
		// Views come from the pager's current page, and only when the pager has children. With no
		// pager or no pages the list stays null, and every scope returns without running anything.
		List<View> list = null;
		if (activity.viewPager != null && activity.viewPager.getChildCount() > 0) {
			list = ViewUtils2.collectAllViews(
					(ViewGroup) activity.viewPager.getCurrentView(),
					new ArrayList<View>());
		}

		// Each scope reads a different tag key: ALL runs gn:act_setBack, LOGIC runs
		// gn:act_setGoLayoutBack and HARDWARE runs gn:act_setHardwareBack. Each is built as a new
		// action whose value is the tag's definition.
		if (scope == BackScope.ALL) {
			if (list == null) return;

			for (View item : list) {
				if (item.getTag() != null && StringUtils2.hasMapKey("gn:act_setBack", item.getTag())) {
					runAction(new WidgetDataNode("gn:act_setBack",
							StringUtils2.getMapValue("gn:act_setBack", item.getTag())), item);
				}
			}
		} else if (scope == BackScope.LOGIC) {
			if (list == null) return;

			for (View item : list) {
				if (item.getTag() != null && StringUtils2.hasMapKey("gn:act_setGoLayoutBack", item.getTag())) {
					runAction(new WidgetDataNode("gn:act_setGoLayoutBack",
							StringUtils2.getMapValue("gn:act_setGoLayoutBack", item.getTag())), item);
				}
			}
		} else if (scope == BackScope.HARDWARE) {
			if (list == null) return;

			for (View item : list) {
				if (item.getTag() != null && StringUtils2.hasMapKey("gn:act_setHardwareBack", item.getTag())) {
					runAction(new WidgetDataNode("gn:act_setHardwareBack",
							StringUtils2.getMapValue("gn:act_setHardwareBack", item.getTag())), item);
				}
			}
		}
	}

	/**
	 * Remove all widgets from current layout
	 */
	public void removeLayoutWidgets(LayoutActivity activity) {
		// Removes lifecycle widgets on the current page only; unlike removeWidgets, it leaves
		// ServiceRegistry listeners alone.
		List<View> list = null;
		if (activity.viewPager != null && activity.viewPager.getChildCount() > 0) {
			list = ViewUtils2.collectAllViews(
					(ViewGroup) activity.viewPager.getCurrentView(),
					new ArrayList<View>());
		}

		if (list == null) return;
		for (View item : list) {
			if (item instanceof GnWidgetLifeCycle) {
				((GnWidgetLifeCycle)item).removeWidget();
			}
		}
	}

	/**
	 * Reloads without cleaning the widgets afterwards.
	 */
	public void reloadLayout(LayoutActivity activity, WidgetDataNode history) {
		reloadLayout(activity, false, history);
	}

	/**
	 * Calls backLoad on all widgets of the current layout and reruns their backLoad
	 * action configurations
	 */
	public void reloadLayout(LayoutActivity activity, boolean cleanOnReload, WidgetDataNode history) {
		try {
			// The current page is looked up in ViewCache by id; a null pager or current page
			// throws here and is caught below.
			View view = ViewCache.getView(activity.viewPager.getCurrentView().getId());
			// Order matters: widgets back-load their own state first, then tagged gn:act_backLoad
			// actions run over the refreshed widgets, and only then are widgets cleaned when
			// requested.
			backLoadWidgets(activity);

			// rerun backLoad actions
			runTaggedActions(view, "gn:act_backLoad", history);

			if (cleanOnReload) {
				// The cleaning action gets an empty definition and is run against the whole page
				// view.
				WidgetDataNode cleanOnReloadAction = new WidgetDataNode("gn:act_cleanWidgets", "");
				if (history != null)
					cleanOnReloadAction.addChild(history);
				runAction(cleanOnReloadAction, view);
			}

		} catch (Exception ex) {
			// Any failure ends the reload early; the stack trace is printed and the caller is not
			// told.
			ex.printStackTrace();
		}
	}

	/**
	 * Run all OnResumeEvent event handlers for current view
	 */
	public void runOnResume(LayoutActivity activity) {
		// Runs gn:act_onResume tagged actions on the current page; any exception, such as one from
		// a missing pager, is swallowed without logging.
		try {
			View view = ViewCache.getView(activity.viewPager.getCurrentView().getId());
			runTaggedActions(view, "gn:act_onResume", null);
		} catch (Exception ex) {
		}
	}

	/**
	 * Run all OnPauseEvent for current layout
	 */
	public void runOnPause(LayoutActivity activity) {
		// Same as runOnResume, for gn:act_onPause.
		try {
			View view = ViewCache.getView(activity.viewPager.getCurrentView().getId());
			runTaggedActions(view, "gn:act_onPause", null);
		} catch (Exception ex) {
		}
	}

	/**
	 * Calls backLoad on every lifecycle widget of the current page; nothing happens when the pager
	 * is absent or empty.
	 */
	public void backLoadWidgets(LayoutActivity activity) {
		List<View> list = null;
		if (activity.viewPager != null && activity.viewPager.getChildCount() > 0) {
			list = ViewUtils2.collectAllViews(
					(ViewGroup) activity.viewPager.getCurrentView(),
					new ArrayList<View>());
		}

		if (list == null) return;
		for (View item : list) {
			if (item instanceof GnWidgetLifeCycle) {
				((GnWidgetLifeCycle)item).backLoad();
			}
		}
	}

	public Action2 getActionHandlers() {
		return actionHandlers;
	}

	/**
	 * Runs the action's child actions about 500 ms later on the main thread; an action without
	 * children does nothing. The child list is taken before the history is cleared, and the wait
	 * runs on a new background thread, so the caller returns at once.
	 */
	public void runActionsDelayed(final WidgetDataNode action, final View target) {
		if(action.getChildren() != null && action.getChildren().size() != 0) {
			final WidgetDataNodeList actions = Action2.getChildActions(action);

			action.getHistory().clear();

			new Thread(new Runnable() {
				public void run() {
					try {
						// wait half a second before running the actions
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// If interrupted, the wait ends early and the actions are still posted.
						e.printStackTrace();
					}
					// The context is read after the wait, so the handler uses whichever
					// LayoutActivity is current then; it must still be a LayoutActivity or the
					// cast fails.
					LayoutActivity activity = (LayoutActivity) StorageManager
							.getInstance().getContext();
					Handler handler = new Handler(activity.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							runActions(actions, target);
						}
					});

				}
			}).start();
		}
	}

	/**
	 * Blocks by the list's creation stamp; null lists are ignored, and lists sharing a stamp share
	 * one block.
	 */
	public void blockAction(WidgetDataNodeList actions) {
		if (actions != null) {
			pendingActionIds.add(actions.getCreatedAt());
		}
	}

	/**
	 * Removes only this list's stamp; other blocks stay.
	 */
	public void unblockAction(WidgetDataNodeList actions) {
		if (actions != null) {
			pendingActionIds.remove(actions.getCreatedAt());
		}
	}

	/**
	 * Drops every block at once; runActions calls this when it stops for a block, and
	 * runPendingActions calls it before replaying.
	 */
	public void clearBlocks() {
		pendingActionIds.clear();
	}

	/**
	 * True only when a queue exists and holds at least one action.
	 */
	public boolean hasPendingActions() {
		return pendingActions != null && !pendingActions.isEmpty();
	}

	/**
	 * Resumes the actions a pausing action (break point, UI break, disabled widget) left queued.
	 */
	public void runPendingActions() {
		// Blocks are cleared first so the replay is not stopped before its first action. The queue
		// is copied and the field set to null before running, so pausing actions inside the replay
		// start a fresh queue instead of adding to the list being replayed. The replay runs with a
		// null view.
		clearBlocks();
		WidgetDataNodeList actions = new WidgetDataNodeList(pendingActions);
		pendingActions = null;
		runActions(actions, null);
	}

	/**
	 * Any block at all counts; it is not tied to the list being run.
	 */
	public boolean isBlocked() {
		return pendingActionIds.size() > 0;
	}

	/**
	 * Selects which back-action tag runBackLoad reads: HARDWARE, LOGIC or ALL.
	 */
	public enum BackScope {
		HARDWARE, LOGIC, ALL
	}
}
