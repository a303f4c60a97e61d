/*
 * Implements the gn:act_* handlers on top of a shared ActionResolver. A handler splits its value
 * with args, resolves each argument with findTarget or findWidget (the source's screen first, then
 * every cached screen), reads through valueOf or textOf and writes through setTarget, which holds
 * event suppression while writing. Nested or remaining actions go back to the resolver through
 * runActions, blockAction and clearBlocks, storage and variables come from the StorageManager
 * singleton, and that singleton's context is taken as the open LayoutActivity for screen work.
 * Slow calls, the map services and attachment downloads, run on the Application's executor and
 * post their results to the main looper.
 */
package com.obrolio.actions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.Chronometer;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.actions.model.WidgetDataNodeList;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.NominatimGeocodeResult;
import com.obrolio.entities.OSRMResult;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.QuerySchema;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.layout.ViewCache;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourcePaths;
import com.obrolio.services.ActionRunnerTask;
import com.obrolio.services.GpsService;
import com.obrolio.services.NfcService;
import com.obrolio.services.address.AddressLookup;
import com.obrolio.services.address.NominatimService;
import com.obrolio.services.address.OSRMService;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.QueryLoader;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.storage.database2.BackupManager;
import com.obrolio.storage.database2.OfflineEmailStore;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.AccessChecker;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.FingerprintFilter;
import com.obrolio.utils.MediaPlaybackHelper;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.validation.ViewValidator;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListOfMedia;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.talrovik.ag.storage.api.forms.QueryType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

import org.mariuszgromada.math.mxparser.Expression;

/**
 * The handlers behind the gn:act_* actions that {@link ActionResolver#runAction} dispatches. Each
 * handler reads its arguments from the action's value, a comma separated list (commas inside
 * brackets do not split), where an argument is a target: "@+id/name" (a widget), "@variable/name"
 * (a variable of the app), "@string/name" (a string resource) or plain text.
 * <ul>
 * <li>gn:act_toLayoutClick: "@+id/screen" (a swipe takes "left target,right target")</li>
 * <li>gn:act_rawWriteValues: "table,target,..." where a target "@+id/x" writes column x and
 * "column=target" names the column</li>
 * <li>gn:act_rawUpdateValues: "table,entry id target,target,..."</li>
 * <li>gn:act_rawDelete: "table,entry id target"</li>
 * <li>gn:act_rawQueryToWidget: "query,target,key target,..." (a query of the app's queries.xml)</li>
 * <li>gn:act_setVariable: "@variable/name,source"; gn:act_getVariable: "@variable/name,target"</li>
 * </ul>
 */
public class Action2 {
	/**
	 * Log tag of every Logger2 call in this class.
	 */
	private static final String TAG = "com.obrolio.actions.Action2";
	/**
	 * Values of swipeDirection: goToLayout takes the second screen of a gn:act_toLayoutSwipe only
	 * for SWIPE_RIGHT, and the first one for SWIPE_LEFT or for no direction (0).
	 */
	public static final int SWIPE_LEFT = 1;
	public static final int SWIPE_RIGHT = 2;

	public enum ServiceType {
		GPS, NFC, QR, TIMER
	}

	public enum Zone {
		GMT, UTC, LOCAL
	}

	/**
	 * The validators a widget can name; the name is the class in validation.impl.
	 */
	public enum ValidatorType {
		REQUIRED("RequiredValidator"), TEXT("TextValidator"), NUMBER("NumberValidator");

		private final String validatorName;

		ValidatorType(String validatorName) {
			this.validatorName = validatorName;
		}

		public String getValidatorName() {
			return validatorName;
		}

		/**
		 * Matches without regard to case on either the validator class name or the constant name,
		 * so required, REQUIRED and RequiredValidator all give REQUIRED. Any other name gives
		 * null, which validators() takes to mean the argument is a validator id instead of a type.
		 */
		public static ValidatorType fromName(String name) {
			for (ValidatorType type : values()) {
				if (type.validatorName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * The dispatcher this instance serves; handlers use it to run nested actions, to block or
	 * resume an action list and to keep the running service listeners.
	 */
	private final ActionResolver actionResolver;
	/**
	 * Set through setSwipeDirection before a swipe action runs; goToLayout reads it once and
	 * resets it to 0, so a direction never carries over to a later navigation.
	 */
	private int swipeDirection = 0;
	/**
	 * Time in ms of the previous checkDoubleBack call; 0 until the first one.
	 */
	private long lastBackPressed = 0;
	/**
	 * The one progress dialog this instance shows; showProgressDialog closes any earlier one
	 * before replacing it.
	 */
	private ProgressDialog progressDialog;
	/** A waypoint of a driving route (see OSRMService). */
	private Location point;
	private static final Map<String, Boolean> disabledEvents = new HashMap<String, Boolean>();

	public Action2(ActionResolver actionResolver) {
		this.actionResolver = actionResolver;
	}

	/**
	 * Set only on the separate instances calculateDrivingDistance creates, one per waypoint; null
	 * on an instance that handles actions.
	 */
	public Location getPoint() {
		return point;
	}

	public void setSwipeDirection(int swipeDirection) {
		this.swipeDirection = swipeDirection;
	}

	/**
	 * Only gn:act_toLayoutClick is handled here, by goToLayout; every other action,
	 * gn:act_toLayoutSwipe included, goes to ActionResolver.runAction unchanged.
	 */
	public void runAction(WidgetDataNode action, View view) {
		// a restore (LayoutStackStorage.restoreStack) reopens its screens through here while
		// ActionResolver.runAction skips every action
		if (action.getName().equals("gn:act_toLayoutClick")) {
			goToLayout(action, view);
		} else {
			actionResolver.runAction(action, view);
		}
	}

	/**
	 * Unlike runAction, always goes through the resolver, even for gn:act_toLayoutClick.
	 */
	public void executeAction(WidgetDataNode action, View view) {
		actionResolver.runAction(action, view);
	}

	// ---------------------------------------------------------------- arguments and targets

	/**
	 * The arguments of the action's value, brackets removed.
	 */
	static List<String> args(WidgetDataNode action) {
		// A null action is treated like an empty value and gives an empty list.
		return args(action == null ? null : action.getValue());
	}

	static List<String> args(String value) {
		List<String> result = new ArrayList<String>();
		// Blank or null values give an empty list, so arg() returns null for every index and a
		// handler sees a missing argument rather than one empty string.
		if (value == null || value.trim().isEmpty()) {
			return result;
		}
		// The value is split before anything is unwrapped, so brackets keep their inner commas
		// together: t, [x,y] gives two arguments, t and the bracket's content as unwrap returns
		// it. Every argument is trimmed, so leading and trailing spaces are never part of one.
		for (String part : ActionParser.split(value.trim(), ',')) {
			result.add(ActionParser.unwrap(part).trim());
		}
		return result;
	}

	/**
	 * Returns null past the end instead of throwing; findTarget and textOf accept that null, which
	 * lets handlers read optional arguments without size checks.
	 */
	static String arg(List<String> args, int index) {
		return index < args.size() ? args.get(index) : null;
	}

	/**
	 * The storage facade's context: the Application until a screen opens (see
	 * ObrolioLauncherApplication.onCreate), afterwards whatever StorageManager was last given.
	 */
	private static Context context() {
		return StorageManager.getInstance().getContext();
	}

	/**
	 * Casts that same context to LayoutActivity, so a handler calling it needs a screen open; a
	 * null context passes the cast as null.
	 */
	private static LayoutActivity activity() {
		return (LayoutActivity) StorageManager.getInstance().getContext();
	}

	/**
	 * Id of the app the Application holds as open; the storage calls pass it to scope their
	 * entries.
	 */
	private static String appId() {
		return ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
	}

	/**
	 * The widget, variable or text a target names, or null for a widget or variable that does not
	 * exist. Plain text (and "@string/" ids, see ValueConverter.toGnValue) is returned as given.
	 */
	public static Object findTarget(View source, String id) {
		// Checks prefixes in a fixed order: widget ids (the idPrefix form and @id/) first, then
		// variables; everything else, string resource ids included, comes back as the trimmed
		// text.
		if (id == null) {
			return null;
		}
		String target = id.trim();
		if (target.startsWith(ResourcePaths.idPrefix) || target.startsWith("@id/")) {
			return findWidget(source, target);
		}
		if (target.startsWith(ResourcePaths.variablePrefix)) {
			// A variable is looked up by its name without the prefix; an unknown name or a missing
			// variables map gives null, the same result as a widget that is not found.
			Map<String, Variable> variables = StorageManager.getInstance().getVariables();
			return variables == null ? null : variables.get(target.substring(ResourcePaths.variablePrefix.length()));
		}
		return target;
	}

	/**
	 * Same result as findTarget; resolveTarget and resolve below also just delegate to it.
	 */
	public static Object getTargetValue(View source, String id) {
		return findTarget(source, id);
	}

	public static Object resolveTarget(View source, String id) {
		return findTarget(source, id);
	}

	/**
	 * The cast is unchecked, so a wrong T shows up as ClassCastException where the caller uses the
	 * result, not here.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T resolve(View source, String id) {
		return (T) findTarget(source, id);
	}

	/**
	 * The widget with this id: first on the screen of the source view, then on every screen loaded.
	 */
	public static View findWidget(View source, String id) {
		// The id is normalised before searching: @id/x becomes the idPrefix form and a bare name x
		// gets the prefix, so all three spellings find the same widget.
		if (id == null) {
			return null;
		}
		String viewId = id.trim().replace("@id/", ResourcePaths.idPrefix);
		if (!viewId.startsWith(ResourcePaths.idPrefix)) {
			viewId = ResourcePaths.idPrefix + viewId;
		}
		// The source's own screen is searched first, so when two loaded screens hold the same id
		// the one the action runs on wins; a null source goes straight to the cache.
		if (source != null) {
			View found = findIn(source.getRootView(), viewId);
			if (found != null) {
				return found;
			}
		}
		// Falls back to every screen ViewCache holds, in its order, which lets an action reach a
		// widget on a screen that is not shown.
		for (View screen : ViewCache.getAllViews()) {
			View found = findIn(screen, viewId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Returns the first match in viewsOf order, which puts the root itself last.
	 */
	private static View findIn(View root, String viewId) {
		for (View view : viewsOf(root)) {
			if (matchesId(view, viewId)) {
				return view;
			}
		}
		return null;
	}

	private static boolean matchesId(View view, String viewId) {
		// A widget's gn id is the android:id entry of its tag map; a view without a tag never
		// matches.
		return view != null && view.getTag() != null && viewId.equals(StringUtils2.getMapValue("android:id", view.getTag()));
	}

	public static View findViewByObrolioId(View source, String id) {
		return findWidget(source, id);
	}

	/**
	 * The value of a target: the data of a widget or variable, the text of a string resource, or
	 * the text itself.
	 */
	static GnValue valueOf(View source, String id) {
		// ValueConverter turns widgets and variables into values; when it gives nothing for plain
		// text, the text is wrapped as a TEXT value. A target that names nothing reaches
		// ValueConverter as null, and no text wrapping happens for it.
		Object target = findTarget(source, id);
		GnValue value = ValueConverter.toGnValue(target);
		if (value == null && target instanceof String) {
			value = text((String) target);
		}
		return value;
	}

	/**
	 * Builds a fresh TEXT value around the given text, null included.
	 */
	static GnValue text(String text) {
		GnValue value = new GnValue();
		value.setDatatype(DataType.TEXT);
		value.setValue(new DtText(text));
		return value;
	}

	/**
	 * The value of a target as text ("" when it is empty).
	 */
	static String textOf(View source, String id) {
		// Never returns null: a missing target, a null value or a null DtText text all give "", so
		// callers can call isEmpty or trim without checks. Text values return their raw text,
		// other types go through valueToString.
		GnValue value = valueOf(source, id);
		if (value == null || value.getValue() == null) {
			return "";
		}
		if (value.getValue() instanceof DtText) {
			String text = ((DtText) value.getValue()).getText();
			return text == null ? "" : text;
		}
		return value.valueToString();
	}

	/**
	 * Writes the value into the target widget or variable.
	 */
	static void setTarget(View source, String id, GnValue value) {
		Object target = findTarget(source, id);
		// Plain text cannot be written to, so an argument that is not a widget or variable id, or
		// that names nothing, is logged and skipped without error.
		if (target == null || target instanceof String) {
			Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "Target not found: " + id);
			return;
		}
		// The previous suppression flag is saved and restored in finally, so a write inside an
		// already suppressed block keeps it suppressed and an exception from the converter does
		// not leave events switched off.
		boolean suppress = ActionState.suppressEvents;
		ActionState.suppressEvents = true;
		try {
			ValueConverter.setValueToTarget(target, value);
		} finally {
			ActionState.suppressEvents = suppress;
		}
	}

	/**
	 * Resolves a text that is a target to its text; any other text is returned as it is.
	 */
	public static String evaluate(View source, String value, ActionDeserializationOptions options) {
		// Only values that start with the widget, variable or string prefix are resolved, through
		// textOf; any other text comes back unchanged, and null stays null.
		if (value == null) {
			return null;
		}
		if (value.startsWith(ResourcePaths.idPrefix) || value.startsWith(ResourcePaths.variablePrefix)
				|| value.startsWith(ResourcePaths.stringPrefix)) {
			return textOf(source, value);
		}
		return value;
	}

	public static WidgetDataNodeList getChildActions(WidgetDataNode action) {
		// Parses the action list nested inside this action's value (ActionParser.nestedActions)
		// into nodes tied to this action.
		return ActionParser.parseActions(ActionParser.nestedActions(action.getValue()), action, action, null, null);
	}

	private static List<View> viewsOf(View view) {
		// Descendants come from ViewUtils2.collectViews and the view itself is added last; a view
		// that is not a ViewGroup gives a one-element list.
		List<View> list = new ArrayList<View>();
		if (view instanceof ViewGroup) {
			list = ViewUtils2.collectViews((ViewGroup) view, list);
		}
		list.add(view);
		return list;
	}

	private static List<View> targets(View source, List<String> ids) {
		// Ids that resolve to no widget are dropped silently, so handlers act on whatever subset
		// exists, in argument order.
		List<View> views = new ArrayList<View>();
		for (String id : ids) {
			View view = findWidget(source, id);
			if (view != null) {
				views.add(view);
			}
		}
		return views;
	}

	// ---------------------------------------------------------------- navigation

	/**
	 * Shows the screen the action names. A swipe names the screen for a left swipe first and the
	 * one for a right swipe second.
	 */
	public boolean goToLayout(WidgetDataNode action, View view) {
		List<String> a = args(action);
		// Example: the value @+id/a,@+id/b on gn:act_toLayoutSwipe opens b only when
		// swipeDirection is SWIPE_RIGHT; any other direction, and every gn:act_toLayoutClick,
		// opens a.
		String layout = arg(a, 0);
		if ("gn:act_toLayoutSwipe".equals(action.getName()) && a.size() > 1 && swipeDirection == SWIPE_RIGHT) {
			layout = a.get(1);
		}
		// Reset before the screen opens, so the direction serves exactly this one call even when
		// the call fails below.
		swipeDirection = 0;
		// A variable names the screen indirectly: its text is used as the layout id.
		if (layout != null && layout.startsWith(ResourcePaths.variablePrefix)) {
			layout = textOf(view, layout);
		}
		if (layout == null || layout.isEmpty()) {
			Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "goToLayout: no layout given");
			return false;
		}
		// The keyboard is hidden before the switch so it does not stay open over the new screen.
		hideKeyboard();
		// Returns openLayout's answer, so a condition using this action sees false for an unknown
		// layout.
		boolean shown = activity().openLayout(layout);
		if (!shown) {
			Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "goToLayout: layout not found: " + layout);
		}
		return shown;
	}

	/**
	 * Runs the screen's gn:act_setGoLayoutBack actions, then shows the previous screen.
	 */
	public void goLayoutBack(WidgetDataNode action, View view) {
		LayoutActivity activity = activity();
		// The back actions run first, while the leaving screen is still current, and only then
		// does the activity step back.
		actionResolver.runBackLoad(activity, ActionResolver.BackScope.LOGIC);
		hideKeyboard();
		activity.previousPage();
	}

	public void goToLoginScreen(WidgetDataNode action, View view) {
		backToLogin(action, view);
	}

	/**
	 * Drops the session and goes back to the launcher's sign-in screen (the default app's first
	 * screen, opened by StartActivity).
	 */
	public void backToLogin(WidgetDataNode action, View view) {
		// Both static session holders are cleared before StartActivity opens, so the sign-in
		// screen starts without a user.
		LayoutActivity.loginSession = null;
		GnLogin.loggedInUser = null;
		LayoutActivity activity = activity();
		if (activity != null) {
			activity.startActivity(new Intent(activity, StartActivity.class));
			// The current screen is finished, so back does not return to it.
			activity.finish();
		}
	}

	/**
	 * Signs in with the sign-in screen's fields, "layout,user,password,nfc,newPassword", and then
	 * shows the layout (see GnLogin).
	 */
	public void toLayoutLogin(WidgetDataNode action, View view) {
		List<String> a = args(action);
		hideKeyboard();
		// User name and NFC text are trimmed; the password and the new password are passed exactly
		// as typed.
		new GnLogin(arg(a, 0), new LoginData(textOf(view, arg(a, 1)).trim(), textOf(view, arg(a, 2)), textOf(view, arg(a, 3)).trim()),
				textOf(view, arg(a, 4))).signIn();
	}

	public void getCurrentScreenId(WidgetDataNode action, View view) {
		// The id is written without its prefix; a screen missing from the cache gives "".
		setTarget(view, arg(args(action), 0), text(screenName(activity().getCurrentLayoutId())));
	}

	public void getPreviousScreenId(WidgetDataNode action, View view) {
		LayoutActivity activity = activity();
		// pagerStack holds indexes into rootIds; an empty stack or an index outside rootIds gives
		// "" instead of throwing.
		int previous = activity.pagerStack.isEmpty() ? -1 : activity.pagerStack.peek();
		String name = previous >= 0 && activity.rootIds != null && previous < activity.rootIds.size()
				? screenName(activity.rootIds.get(previous)) : "";
		setTarget(view, arg(args(action), 0), text(name));
	}

	private static String screenName(int rootId) {
		// Looks the root view up in ViewCache by its Android id and reads its gn id from the tag.
		View root = ViewCache.getView(rootId);
		String id = root == null ? null : StringUtils2.getMapValue("android:id", root.getTag());
		return id == null ? "" : id.replace(ResourcePaths.idPrefix, "");
	}

	// ---------------------------------------------------------------- entries

	/**
	 * The column values the arguments from the given index name: "@+id/x" is column x, and
	 * "column=target" names the column.
	 */
	private static Map<String, GnValue> columnValues(View view, List<String> a, int from) {
		// LinkedHashMap keeps argument order; a column named twice keeps its first position with
		// the later value.
		Map<String, GnValue> values = new LinkedHashMap<String, GnValue>();
		for (int i = from; i < a.size(); i++) {
			String item = a.get(i);
			String column;
			String target;
			int eq = item.indexOf('=');
			// eq > 0, so an argument that starts with = is not split and is read as a target.
			// Example: @+id/name gives column name from the widget name, and city=@variable/town
			// gives column city from that variable.
			if (eq > 0) {
				column = item.substring(0, eq).trim();
				target = item.substring(eq + 1).trim();
			} else {
				target = item;
				column = item.replace(ResourcePaths.idPrefix, "").replace(ResourcePaths.variablePrefix, "");
			}
			GnValue value = valueOf(view, target);
			// The value is tagged with its column; a target that names nothing still gets an
			// entry, with a null value.
			if (value != null) {
				value.setColumn_Id(column);
			}
			values.put(column, value);
		}
		return values;
	}

	/**
	 * The values as an entry stores them (and CouchViewQueryExecutor reads them back): a text as
	 * its plain text, media as a list of file entries (a stored file by its id, a new one with its
	 * file), any other value in its column type's form (storedForm).
	 */
	private static Map<String, Object> entryValues(Map<String, GnValue> columns) {
		// Example: a DtText becomes its String, a DtNumber its number through storedForm, and a
		// null value stays null under its column.
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, GnValue> column : columns.entrySet()) {
			Object value = column.getValue() == null ? null : column.getValue().getValue();
			if (value instanceof DtText) {
				value = ((DtText) value).getText();
			} else if (value instanceof DtMedia) {
				List<Object> files = new ArrayList<Object>();
				for (MediaAddress media : ((DtMedia) value).getMediaAddress()) {
					Map<String, Object> entry = new HashMap<String, Object>();
					// A media already stored keeps only its file id; a new one is sent as a file
					// stream with its name and the current user's id, so writing new media needs a
					// signed-in user on the open screen.
					if (media.getFileInfo() != null) {
						entry.put("id", media.getFileInfo().getId());
					} else {
						java.io.File file = new java.io.File(media.getMediaAddress());
						entry.put("filename", file.getName());
						entry.put("uploadedBy", activity().getCurrentUser().getUserId());
						entry.put("file", new com.talrovik.ag.storage.couch.stream.FileAttachmentSource(file));
					}
					files.add(entry);
				}
				value = files;
			} else if (value != null) {
				// Jackson's convertValue turns the typed value into plain maps, lists and scalars
				// before it is stored.
				value = ObrolioLauncherApplication.mapper.convertValue(storedForm(value), Object.class);
			}
			values.put(column.getKey(), value);
		}
		return values;
	}

	/**
	 * A value in the form its column type's fields take (see ColumnCatalog), as
	 * CouchViewQueryExecutor reads it back: a one-field type as its plain value, a list type as
	 * its items, a map (GPS, pointer) as it is.
	 */
	private static Object storedForm(Object value) {
		// Each branch unwraps one field; a type not listed falls through to the last line
		// unchanged.
		if (value instanceof DtNumber) {
			return ((DtNumber) value).getNumber();
		} else if (value instanceof DtStatus) {
			return ((DtStatus) value).getStatus();
		} else if (value instanceof DtDate) {
			return ((DtDate) value).getDate();
		} else if (value instanceof DtDateTime) {
			return ((DtDateTime) value).getDateTime();
		} else if (value instanceof DtTime) {
			return ((DtTime) value).getTime();
		} else if (value instanceof DtEnum) {
			return ((DtEnum) value).getCurrentKey();
		} else if (value instanceof DtFrequency) {
			return ((DtFrequency) value).getFrequency().getValue();
		} else if (value instanceof DtIBeacon) {
			return ((DtIBeacon) value).getIBeacon();
		} else if (value instanceof DtEmail) {
			return ((DtEmail) value).getEmails();
		} else if (value instanceof DtPhoneNumbers) {
			return ((DtPhoneNumbers) value).getPhoneNumbers();
		} else if (value instanceof DtBankDetails) {
			return ((DtBankDetails) value).getBankDetails();
		}
		return value;
	}

	/**
	 * Writes the values of the named widgets as a new entry of the table.
	 */
	public boolean rawWriteValues(WidgetDataNode action, View view) {
		// The first argument names the table; StorageManager.getTable resolves it, and the columns
		// start at the second argument.
		List<String> a = args(action);
		String table = arg(a, 0);
		if (table == null) {
			return false;
		}
		Map<String, Object> values = entryValues(columnValues(view, a, 1));
		// The result of insert is returned and logged, so a condition can test whether the write
		// happened.
		boolean written = StorageManager.getInstance().insert(appId(), table, StorageManager.getInstance().getTable(table), values, false);
		Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "rawWriteValues " + table + ": " + written);
		return written;
	}

	/**
	 * Writes the values of the named widgets into the entry whose id the second argument holds.
	 */
	public boolean rawUpdateValues(WidgetDataNode action, View view) {
		List<String> a = args(action);
		String table = arg(a, 0);
		// The id is the text of the second argument's target; an empty text stops here with false.
		String id = textOf(view, arg(a, 1));
		if (table == null || id.isEmpty()) {
			Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "rawUpdateValues: no entry id");
			return false;
		}
		Map<String, Object> values = entryValues(columnValues(view, a, 2));
		// _id is put after the column values, so it overrides a column argument of the same name
		// and selects the entry to update.
		values.put("_id", id);
		return StorageManager.getInstance().update(appId(), table, StorageManager.getInstance().getTable(table), values, false);
	}

	/**
	 * Updates each entry of the rows a widget or variable holds with the named values.
	 */
	public boolean rawBulkUpdateValues(WidgetDataNode action, View view) {
		List<String> a = args(action);
		String table = arg(a, 0);
		GnValue rows = valueOf(view, arg(a, 1));
		// The second argument must hold rows, such as a list widget or a rows variable; anything
		// else gives false.
		if (table == null || rows == null || !(rows.getValue() instanceof DtRows)) {
			return false;
		}
		boolean result = true;
		// Every row with an _id is updated; rows without one are skipped.
		for (Map<String, GnValue> row : ((DtRows) rows.getValue()).getRows()) {
			GnValue id = row.get("_id");
			if (id == null || id.getValue() == null) {
				continue;
			}
			// The column values are read again for each row, from the same targets, so every entry
			// receives the same values.
			Map<String, Object> values = entryValues(columnValues(view, a, 2));
			values.put("_id", id.getValue() instanceof DtText ? ((DtText) id.getValue()).getText() : id.valueToString());
			// &= does not short-circuit, so one failed update does not stop the rest; the result
			// is true only when every update succeeded, and also true when no row had an id.
			result &= StorageManager.getInstance().update(appId(), table, StorageManager.getInstance().getTable(table), values, false);
		}
		return result;
	}

	/**
	 * Deletes the entry whose id the second argument holds.
	 */
	public boolean rawDelete(WidgetDataNode action, View view) {
		List<String> a = args(action);
		// The id is the second argument when there are two or more, else the first, so both
		// table,@+id/id and @+id/id work; the table itself is not passed to delete.
		String id = textOf(view, arg(a, a.size() > 1 ? 1 : 0));
		if (id.isEmpty()) {
			Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "rawDelete: no entry id");
			return false;
		}
		return StorageManager.getInstance().delete(appId(), id, false);
	}

	/**
	 * The rows of the app's query (queries.xml) for the keys the targets from the given index hold.
	 */
	private static DtRows queryRows(View view, String query, List<String> a, int from) {
		// Every key argument is resolved to text; with none, null is passed so the query runs
		// without keys.
		List<Object> keys = new ArrayList<Object>();
		for (int i = from; i < a.size(); i++) {
			keys.add(textOf(view, a.get(i)));
		}
		// The table comes from the query's schema in queries.xml; an unknown query passes a null
		// table.
		QuerySchema schema = QueryLoader.loadQueries().get(query);
		String table = schema == null ? null : schema.getTableIdWithoutCompany();
		DtRows rows = StorageManager.getInstance().executeQuery(keys.isEmpty() ? null : keys, table, query, table, QueryType.REGULAR, null);
		// A null result becomes an empty DtRows, so callers can read getRows without checks.
		return rows == null ? new DtRows() : rows;
	}

	/**
	 * Loads the rows of a query into a list, table, dropdown or variable; true when there are any:
	 * "query,target,key target,...".
	 */
	public boolean rawQueryToWidget(WidgetDataNode action, View view) {
		List<String> a = args(action);
		if (a.size() < 2) {
			return false;
		}
		// Keys start at the third argument.
		DtRows rows = queryRows(view, a.get(0), a, 2);
		GnValue value = new GnValue();
		value.setDatatype(DataType.ROWS);
		value.setValue(rows);
		// The rows carry the query name as their table id.
		value.setTable_Id(a.get(0));
		setTarget(view, a.get(1), value);
		// The answer depends on the rows only, so it is true even when the target did not exist.
		return rows.getRows().size() > 0;
	}

	/**
	 * Fills widgets from the first row of a query: "query,target=column,...,key target,..."; with
	 * rows given those are used instead.
	 */
	public boolean rawQueryToWidgets(WidgetDataNode action, View view, DtRows given) {
		List<String> a = args(action);
		if (a.isEmpty()) {
			return false;
		}
		List<String> keys = new ArrayList<String>();
		List<String> targets = new ArrayList<String>();
		// From the second argument on, target=column entries become targets and everything else a
		// key. Example: q,@+id/a=name,@+id/id queries q with the text of the id field and writes
		// column name of the first row into a.
		for (int i = 1; i < a.size(); i++) {
			if (a.get(i).contains("=")) {
				targets.add(a.get(i));
			} else {
				keys.add(a.get(i));
			}
		}
		// Given rows replace the query; only the first row is used either way.
		DtRows rows = given != null ? given : queryRows(view, a.get(0), keys, 0);
		if (rows.getRows().isEmpty()) {
			return false;
		}
		copyRow(view, rows.getRows().get(0), targets);
		return true;
	}

	/**
	 * Writes the row's columns into the targets ("target=column", or "@+id/x" for column x).
	 */
	private static void copyRow(View view, Map<String, GnValue> row, List<String> targets) {
		for (String item : targets) {
			int eq = item.indexOf('=');
			// The order here is target=column, the reverse of columnValues; a bare @+id/x reads
			// column x.
			String target = eq > 0 ? item.substring(0, eq).trim() : item;
			String column = eq > 0 ? item.substring(eq + 1).trim()
					: item.replace(ResourcePaths.idPrefix, "").replace(ResourcePaths.variablePrefix, "");
			GnValue cell = row.get(column);
			// A column the row lacks writes empty text, so the target is cleared rather than left
			// as it was.
			setTarget(view, target, cell == null ? text("") : new GnValue(cell));
		}
	}

	public boolean rawQueryCountToTarget(WidgetDataNode action, View view) {
		List<String> a = args(action);
		if (a.size() < 2) {
			return false;
		}
		DtRows rows = queryRows(view, a.get(0), a, 2);
		// The count is written as text, 0 included.
		setTarget(view, a.get(1), text(String.valueOf(rows.getRows().size())));
		return rows.getRows().size() > 0;
	}

	/**
	 * Copies the columns of the list row the view stands in (the selected row for a list) into
	 * the targets: "target=column,...".
	 */
	public void copyDataFromRow(String value, View view) {
		Map<String, GnValue> row = rowOf(view);
		if (row == null) {
			Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "copyDataFromRow: no row found");
			return;
		}
		// The value's arguments are used directly as copyRow's target=column list.
		copyRow(view, row, args(value));
	}

	/**
	 * The data row behind a view inside a list row, or behind the selected item of a list.
	 */
	static Map<String, GnValue> rowOf(View view) {
		View child = view;
		View parent = view;
		// Climbs from the view to the nearest AdapterView, remembering the ancestor directly below
		// it, which is the row view.
		while (parent != null && !(parent instanceof AdapterView)) {
			child = parent;
			parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
		}
		View list = parent;
		// The list widget is the nearest GnListView at or above that AdapterView; its adapter
		// holds the rows.
		while (list != null && !(list instanceof GnListView)) {
			list = list.getParent() instanceof View ? (View) list.getParent() : null;
		}
		if (parent == null || list == null || ((GnListView) list).getListAdapter() == null) {
			return null;
		}
		AdapterView adapterView = (AdapterView) parent;
		// When the view is the AdapterView itself there is no row view, so the selected position
		// is used; otherwise the row view's position.
		int position = child == parent ? adapterView.getSelectedItemPosition() : adapterView.getPositionForView(child);
		DtRows rows = ((GnListView) list).getListAdapter().tableRows;
		// A position outside the adapter's rows, or no rows at all, gives null.
		if (position < 0 || rows == null || position >= rows.getRows().size()) {
			return null;
		}
		return rows.getRows().get(position);
	}

	/**
	 * True when the user may use the table: it is one of the app's tables and the user's rights on it
	 * meet what a launcher role of the app's configuration.xml asks for it (AccessChecker).
	 */
	public boolean hasTableRights(WidgetDataNode action, View view) {
		// tableExists runs first, so getTable is not null when its id is read.
		return tableExists(action, view) && AccessChecker.isAccessAllowed(activity().getCurrentUser(),
				StorageManager.getInstance().getTable(arg(args(action), 0)).getId());
	}

	public boolean tableExists(WidgetDataNode action, View view) {
		return StorageManager.getInstance().getTable(arg(args(action), 0)) != null;
	}

	/**
	 * Sends the queued writes of transaction mode as one transaction.
	 */
	public boolean stopTransactionMode(WidgetDataNode action, View view) {
		// Returns setTransactionMode's answer for switching the mode off.
		return StorageManager.getInstance().setTransactionMode(false);
	}

	// ---------------------------------------------------------------- variables

	private static Variable variable(String name) {
		// Accepts the name with or without the variable prefix; a null name or a missing variables
		// map gives null.
		Map<String, Variable> variables = StorageManager.getInstance().getVariables();
		if (name == null || variables == null) {
			return null;
		}
		return variables.get(name.replace(ResourcePaths.variablePrefix, "").trim());
	}

	/**
	 * Sets the variable from a source: "@variable/name,source" (a widget, variable, string or text).
	 */
	public void setVariable(WidgetDataNode action, View view) {
		List<String> a = args(action);
		Variable variable = variable(arg(a, 0));
		if (variable == null) {
			Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "setVariable: no variable " + arg(a, 0));
			return;
		}
		// With only one argument the variable is set to null. The write goes straight to
		// ValueConverter, without the event suppression setTarget applies.
		GnValue value = a.size() > 1 ? valueOf(view, a.get(1)) : null;
		ValueConverter.setValueToTarget(variable, value);
	}

	/**
	 * Writes the variable into a widget or variable: "@variable/name,target".
	 */
	public void getVariable(WidgetDataNode action, View view) {
		List<String> a = args(action);
		Variable variable = variable(arg(a, 0));
		if (variable == null || a.size() < 2) {
			return;
		}
		// The variable's data is written into the target through setTarget.
		setTarget(view, a.get(1), variable.getData());
	}

	/**
	 * Sets the named variables (all when none is named) back to their default values.
	 */
	public void resetVariables(WidgetDataNode action, View view) {
		Map<String, Variable> variables = StorageManager.getInstance().getVariables();
		if (variables == null) {
			return;
		}
		List<String> a = args(action);
		for (Variable variable : variables.values()) {
			// With no arguments every variable is reset; otherwise a variable matches by its id
			// with or without the prefix.
			if (a.isEmpty() || a.contains(ResourcePaths.variablePrefix + variable.getId()) || a.contains(variable.getId())) {
				// A missing default sets the data to null; otherwise a new GnValue is built from
				// the default.
				variable.setData(variable.getDefaultValue() == null ? null : new GnValue(variable.getDefaultValue()));
			}
		}
	}

	public void saveToVariable(WidgetDataNode action, View view) {
		List<String> a = args(action);
		Variable variable = variable(arg(a, 0));
		if (variable != null) {
			// With one argument, the value of the view the action runs on is saved.
			variable.setData(a.size() > 1 ? valueOf(view, a.get(1)) : ValueConverter.toGnValue(view));
		}
	}

	public void getVariables(WidgetDataNode action, View view) {
		Map<String, Variable> variables = StorageManager.getInstance().getVariables();
		StringBuilder sb = new StringBuilder();
		if (variables != null) {
			for (Variable variable : variables.values()) {
				// One line per variable, id=value, goes into the first argument's target.
				sb.append(variable.getId()).append('=').append(variable.getData().valueToString()).append('\n');
			}
		}
		setTarget(view, arg(args(action), 0), text(sb.toString()));
	}

	public void setTimestampToVariable(WidgetDataNode action, View view) {
		// Milliseconds since the epoch, as text.
		setTarget(view, arg(args(action), 0), text(String.valueOf(System.currentTimeMillis())));
	}

	public void increment(WidgetDataNode action, View view) {
		List<String> a = args(action);
		String current = textOf(view, arg(a, 0));
		// Example: a current 2,5 and a step 0,5 give 2.5 + 0.5 = 3.0, written as 3; a current that
		// is not a number counts as 0, and a missing or unreadable step as 1.
		double step = a.size() > 1 ? parseNumber(textOf(view, a.get(1)), 1) : 1;
		double result = parseNumber(current, 0) + step;
		// Whole results are written without a decimal part, others in Double's own format.
		setTarget(view, arg(a, 0), text(result == Math.rint(result) ? String.valueOf((long) result) : String.valueOf(result)));
	}

	private static double parseNumber(String text, double fallback) {
		try {
			// Commas are read as decimal points; null text or anything unparseable gives the
			// fallback, since every exception is caught.
			return Double.parseDouble(text.trim().replace(',', '.'));
		} catch (Exception e) {
			return fallback;
		}
	}

	// ---------------------------------------------------------------- validation

	/**
	 * Validates the view with the validators its gn:act_validate definitions name.
	 */
	public boolean validate(View view) {
		// A new ViewValidator per call, tied to the resolver.
		return new ViewValidator(actionResolver).isValid(view);
	}

	/**
	 * Validates the widgets of the button's screen.
	 */
	public boolean validate(Button button, String value) {
		return validateScreen(button, value);
	}

	public boolean handleEvent(Button button, String value) {
		return validateScreen(button, value);
	}

	/**
	 * Validates every widget of the screen (or of the named container); the messages of those that
	 * fail are shown together in one dialog.
	 */
	public boolean validateScreen(View view, String value) {
		// The first argument, if any, names a container to validate; when it is missing or not
		// found the whole screen of the view is checked.
		String containerId = arg(args(value), 0);
		View container = containerId != null ? findWidget(view, containerId) : null;
		if (container == null) {
			container = view == null ? null : view.getRootView();
		}
		ViewValidator validator = new ViewValidator(actionResolver);
		StringBuilder messages = new StringBuilder();
		boolean valid = true;
		for (View item : viewsOf(container)) {
			// Views without a tag are not gn widgets, and hidden ones (invisible or gone) are not
			// checked.
			if (item.getTag() == null || item.getVisibility() != View.VISIBLE) {
				continue;
			}
			// Every widget is checked, not only up to the first failure, so all messages can be
			// shown together.
			if (!validator.isValidForScreen(item)) {
				valid = false;
				String message = validator.getLastMessage();
				if (message != null && !message.isEmpty()) {
					if (messages.length() > 0) {
						// Messages after the first are preceded by a BR line-break marker.
						messages.append("<BR/>");
					}
					messages.append(message);
				}
			}
		}
		// The resolver's validationPending flag follows the outcome on every call, so a later
		// success clears it.
		actionResolver.validationPending = !valid;
		// A failure without any message returns false without a dialog.
		if (!valid && messages.length() > 0) {
			DialogHelper.showErrorDialogWithOptions(messages.toString(), false, true);
		}
		return valid;
	}

	/**
	 * Turns validators of the named widgets on or off: "enable|disable,type or id,...,@+id/widget,...".
	 */
	public void validators(WidgetDataNode action, View view) {
		List<String> a = args(action);
		// Only enable, in any case, enables; any other first argument disables.
		boolean enable = "enable".equalsIgnoreCase(arg(a, 0));
		List<ValidatorType> types = new ArrayList<ValidatorType>();
		List<String> ids = new ArrayList<String>();
		List<String> widgets = new ArrayList<String>();
		// Each further argument is sorted: a widget id, a validator type known to
		// ValidatorType.fromName, or else a validator id. Example: disable,required,@+id/name
		// turns off the required validators of name.
		for (int i = 1; i < a.size(); i++) {
			if (a.get(i).startsWith(ResourcePaths.idPrefix)) {
				widgets.add(a.get(i));
			} else if (ValidatorType.fromName(a.get(i)) != null) {
				types.add(ValidatorType.fromName(a.get(i)));
			} else {
				ids.add(a.get(i));
			}
		}
		for (View widget : targets(view, widgets)) {
			// Widgets that take no validators are skipped.
			if (!(widget instanceof GnWidgetValidation)) {
				continue;
			}
			GnWidgetValidation validation = (GnWidgetValidation) widget;
			// When validator ids are given they are used alone and the types are ignored.
			if (!ids.isEmpty()) {
				if (enable) validation.enableValidatorsById(ids); else validation.disableValidatorsById(ids);
			} else {
				if (enable) validation.enableValidators(types); else validation.disableValidators(types);
			}
		}
	}

	public void listValidators(WidgetDataNode action, View view) {
		// Each found widget that takes validators lists them itself.
		for (View widget : targets(view, args(action))) {
			if (widget instanceof GnWidgetValidation) {
				((GnWidgetValidation) widget).listAllValidators();
			}
		}
	}

	// ---------------------------------------------------------------- flow

	/**
	 * Runs the actions the target widget holds under the given event name: "target id,event".
	 */
	public void trigger(WidgetDataNode action, View view) {
		List<String> a = args(action);
		View target = findWidget(view, arg(a, 0));
		String event = arg(a, 1);
		// The event must be a key of the target's tag map; otherwise nothing runs and the action
		// is logged.
		if (target == null || event == null || !StringUtils2.hasMapKey(event, target.getTag())) {
			Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "trigger: nothing to run for " + action.getValue());
			return;
		}
		// The node carries the event name and the action text stored for it, with the calling
		// action added as its child, and runs with the target as its view so ids resolve from the
		// target's screen.
		WidgetDataNode node = new WidgetDataNode(event, StringUtils2.getMapValue(event, target.getTag()));
		node.addChild(action);
		actionResolver.runAction(node, target);
	}

	public void callWidgetEvent(WidgetDataNode action, View view) {
		trigger(action, view);
	}

	/**
	 * Runs the nested actions after the current ones, on the next turn of the main looper.
	 */
	public void setAsync(final WidgetDataNode action, final View view) {
		// The nested actions are collected now, at call time, but run only after the current
		// action list returns, through a post on the main looper.
		final WidgetDataNodeList actions = actionResolver.collectActions(action);
		new android.os.Handler(context().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				actionResolver.runActions(actions, view);
			}
		});
	}

	/**
	 * Stops the rest of the action list this action stands in.
	 */
	public void breakActions(WidgetDataNode action, View view) {
		// Blocks the action list this action came from, so the resolver runs none of its remaining
		// actions.
		actionResolver.blockAction(action.getHistory());
	}

	/**
	 * Lets the screen draw: the rest of the action list runs on the next turn of the main looper.
	 */
	public void updateUiBreak(WidgetDataNode action, final View view) {
		actionResolver.blockAction(action.getHistory());
		// The resolver's pending actions are taken and cleared here, so they run once, from the
		// posted task.
		final WidgetDataNodeList rest = actionResolver.pendingActions;
		actionResolver.pendingActions = null;
		new android.os.Handler(context().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Blocks are cleared before the saved rest of the list runs.
				actionResolver.clearBlocks();
				actionResolver.runActions(rest, view);
			}
		});
	}

	/**
	 * Stops and shows the break point dialog, which resumes the queued actions.
	 */
	public void breakPoint(WidgetDataNode action, View view) {
		actionResolver.blockAction(action.getHistory());
		// The list stops here, and the dialog is given the resolver and the action's value to
		// continue with.
		DialogHelper.showBreakPointDialog(view, actionResolver, action.getValue());
	}

	/**
	 * "[gn:act_while]|[expression]|[conditions]|[actions]": runs the actions while the expression
	 * over the conditions holds, then the rest of its own list.
	 */
	public void whileLoop(WidgetDataNode action, View view) {
		// The action's list is unblocked first; the loop runs its body and then the rest of that
		// list itself, and blocks the list at the end so the resolver stops there.
		WidgetDataNodeList history = action.getHistory();
		actionResolver.unblockAction(history);
		// The value is parsed as a gn:act_if action, which gives the expression as its label, the
		// conditions as its attributes and the body as its previous values.
		WidgetDataNodeList parsed = ActionParser.parseActions("[gn:act_if]|" + action.getValue(), action, action, null, null);
		if (!parsed.isEmpty()) {
			WidgetDataNode loop = parsed.get(0);
			// Each pass runs the conditions again, then the body; blocks from a break inside the
			// body are cleared so the next pass can run. The loop ends only when the expression
			// stops giving 1.
			while (conditionHolds(loop, view)) {
				actionResolver.runActions(loop.getPreviousValues(), view);
				actionResolver.clearBlocks();
			}
		}
		// After the loop, the actions that follow this one in its list run here, in order.
		int index = history.indexOf(action);
		if (index >= 0 && index + 1 < history.size()) {
			actionResolver.runActions(new WidgetDataNodeList(history.subList(index + 1, history.size())), view);
		}
		actionResolver.blockAction(history);
	}

	private boolean conditionHolds(WidgetDataNode loop, View view) {
		List<org.mariuszgromada.math.mxparser.Argument> arguments = new ArrayList<org.mariuszgromada.math.mxparser.Argument>();
		// Each condition runs and its actionResult becomes an mXparser argument of 1 or 0, named
		// a, b, c, d, then f onward, since e is mXparser's constant. Example: the label a && b
		// with conditions true and false gives 0, so the loop stops.
		char name = 'a';
		for (WidgetDataNode condition : loop.getAttributes()) {
			actionResolver.runAction(condition, view);
			arguments.add(new org.mariuszgromada.math.mxparser.Argument(String.valueOf(name), actionResolver.actionResult ? 1 : 0));
			name++;
			if (name == 'e') name++;
		}
		// Only an exact 1 counts as true; the NaN an invalid expression gives is false.
		return new Expression(loop.getLabel(), arguments.toArray(new org.mariuszgromada.math.mxparser.Argument[0])).calculate() == 1;
	}

	/**
	 * Runs the nested actions once for each row of the rows a target holds; each run knows its
	 * row index (see ValueConverter.getRowIndex): "rows target,[actions]".
	 */
	public void forEach(WidgetDataNode action, View view) {
		List<String> a = args(action);
		Object target = findTarget(view, arg(a, 0));
		GnValue value = ValueConverter.toGnValue(target);
		String nested = ActionParser.nestedActions(action.getValue());
		// Nothing runs unless the first argument holds rows and the value has nested actions.
		if (value == null || !(value.getValue() instanceof DtRows) || nested == null) {
			return;
		}
		// The row count is read once, so rows the body adds or removes do not change how many
		// passes run.
		int size = ((DtRows) value.getValue()).getRows().size();
		for (int i = 0; i < size; i++) {
			// Each pass gets options with its row index and the rows target, plus the widget when
			// it takes data changes, and the nested text is parsed again so each pass resolves
			// against its own row.
			ActionDeserializationOptions options = new ActionDeserializationOptions(i, arg(a, 0),
					target instanceof GnWidgetDataChanges ? (GnWidgetDataChanges) target : null);
			actionResolver.runActions(ActionParser.parseActions(nested, action, action, options, null), view);
		}
	}

	public void debug(WidgetDataNode action, View view) {
		Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "debug: " + action.getValue());
	}

	public void debugPrint(WidgetDataNode action, View view) {
		Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "debug: " + textOf(view, arg(args(action), 0)));
	}

	public void developerTestingAction(WidgetDataNode action, View view) {
		Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "developerTestingAction: " + action.getValue());
	}

	public boolean checkDoubleBack(WidgetDataNode action, View view) {
		long now = System.currentTimeMillis();
		// Example: calls at 0 ms and 1500 ms give false, then true; a third at 4000 ms gives
		// false. Every call moves the timestamp, also one that returns true, and a first call
		// always gives false.
		boolean twice = now - lastBackPressed < 2000;
		lastBackPressed = now;
		return twice;
	}

	public static void setupLayout(View layout) {
		// Only ViewGroup layouts run their gn:act_afterLoad actions.
		if (layout instanceof ViewGroup) {
			ActionResolver.getInstance().runTaggedActions(layout, "gn:act_afterLoad", null);
		}
	}

	/**
	 * The actions of a list's data source: its query into the list.
	 */
	public static ArrayList<Object> createDataSourceActions(Context context, int orientation, GnListView listView, String dataSourceId) {
		ArrayList<Object> actions = new ArrayList<Object>();
		// The list's data source becomes one gn:act_rawQueryToWidget with the data source id as
		// the query and the list's own id as the target.
		actions.add(new WidgetDataNode("gn:act_rawQueryToWidget",
				dataSourceId + "," + StringUtils2.getMapValue("android:id", listView.getTag())));
		return actions;
	}

	// ---------------------------------------------------------------- service listeners

	/**
	 * Runs the nested actions every interval: "id,interval in ms,[actions]".
	 */
	public void addServiceListener(WidgetDataNode action, View view) {
		List<String> a = args(action);
		// A listener with the same id is stopped and removed first, so ids stay unique.
		removeServiceListener(action, view);
		// The interval defaults to 1000 ms when it is missing or not a number.
		ActionRunnerTask task = new ActionRunnerTask(arg(a, 0), (long) parseNumber(arg(a, 1), 1000),
				getChildActions(action), view, actionResolver);
		actionResolver.serviceListeners.add(task);
		task.start();
	}

	public void removeServiceListener(WidgetDataNode action, View view) {
		String id = arg(args(action), 0);
		// Iterates a copy because the live list changes inside the loop; iterating it directly
		// would throw ConcurrentModificationException.
		for (ActionRunnerTask task : new ArrayList<ActionRunnerTask>(actionResolver.serviceListeners)) {
			if (task.getId().equals(id)) {
				task.stop();
				actionResolver.serviceListeners.remove(task);
			}
		}
	}

	public void updateServiceListener(WidgetDataNode action, View view) {
		List<String> a = args(action);
		for (ActionRunnerTask task : actionResolver.serviceListeners) {
			if (task.getId().equals(arg(a, 0))) {
				// An unreadable interval keeps the task's current one.
				task.setInterval((long) parseNumber(arg(a, 1), task.getInterval()));
			}
		}
	}

	/**
	 * Starts or stops a device service: "gps|nfc,command,parameter".
	 */
	public void runService(WidgetDataNode action, View view) {
		List<String> a = args(action);
		String service = arg(a, 0);
		// The view's tag is passed only when it is a HashMap, else null.
		HashMap<String, String> tag = view != null && view.getTag() instanceof HashMap ? (HashMap<String, String>) view.getTag() : null;
		if ("gps".equalsIgnoreCase(service)) {
			// The services map the command with their own fromValue; the third argument is the
			// command's parameter.
			GpsService.execute(view, this, tag, GpsService.GpsAction.fromValue(arg(a, 1)), arg(a, 2));
		} else if ("nfc".equalsIgnoreCase(service)) {
			NfcService.execute(this, view, tag, NfcService.NfcAction.fromValue(arg(a, 1)), arg(a, 2));
		} else {
			Logger2.logGroup(Logger2.LogGroup.SERVICE, TAG, "runService: unknown service " + service);
		}
	}

	/**
	 * Runs the actions the view holds for a device event (a tag, QR code or scan was read).
	 */
	private void runEventActions(WidgetDataNode action, View view) {
		// Reads the action text the view stores under the action's name, wraps it in a node with
		// this action as its child, and runs what the resolver collects from it.
		WidgetDataNode node = new WidgetDataNode(action.getName(), StringUtils2.getMapValue(action.getName(), view.getTag()));
		node.addChild(action);
		actionResolver.runActions(actionResolver.collectActions(node), view);
	}

	public boolean isNfcAvailable() {
		// True when the device has an NFC adapter at all, enabled or not.
		return NfcAdapter.getDefaultAdapter(context()) != null;
	}

	public void setOnNfc(WidgetDataNode action, View view) {
		runEventActions(action, view);
	}

	public void setOnWiFi(WidgetDataNode action, View view) {
		runEventActions(action, view);
	}

	public void setOnBT(WidgetDataNode action, View view) {
		runEventActions(action, view);
	}

	public void setOnBLE(WidgetDataNode action, View view) {
		runEventActions(action, view);
	}

	public void setOnGSM(WidgetDataNode action, View view) {
		runEventActions(action, view);
	}

	public void nfcEnabled(String value) {
		// Boolean.parseBoolean: only true, in any case, starts the service; everything else, null
		// included, stops it.
		NfcService.execute(this, null, null, Boolean.parseBoolean(value) ? NfcService.NfcAction.START : NfcService.NfcAction.STOP, null);
	}

	/**
	 * Loads the query's fingerprint rows that match the current scan: "query,target,key target,...".
	 */
	public boolean queryFingerprint(WidgetDataNode action, View view, FingerprintFilter.FingerprintType type) {
		List<String> a = args(action);
		if (a.size() < 2) {
			return false;
		}
		DtRows rows = queryRows(view, a.get(0), a, 2);
		// Each type filters the query rows against the current scan of its kind through
		// FingerprintFilter.
		switch (type) {
			case WIFI: rows = FingerprintFilter.filterWifiRows(view, rows); break;
			case BT: rows = FingerprintFilter.filterBtRows(view, rows); break;
			case BLE: rows = FingerprintFilter.filterBleRows(view, rows); break;
			case GSM: rows = FingerprintFilter.filterCellIdRows(view, rows); break;
		}
		GnValue value = new GnValue();
		value.setDatatype(DataType.ROWS);
		value.setValue(rows);
		setTarget(view, a.get(1), value);
		// True when any filtered row remains.
		return rows != null && rows.getRows().size() > 0;
	}

	/**
	 * The Wi-Fi, BT, BLE and cell scans of the named fields (GnEditText gn:s_sourceType), whose
	 * texts the fingerprint queries match.
	 */
	private static List<com.obrolio.android.service.base.ServiceBase> fingerprintServices(View view, List<String> fields) {
		List<com.obrolio.android.service.base.ServiceBase> services = new ArrayList<com.obrolio.android.service.base.ServiceBase>();
		for (View field : targets(view, fields)) {
			if (field instanceof GnEditText) {
				GnEditText text = (GnEditText) field;
				// Each field may hold a Wi-Fi, BT, BLE and cell service; null ones are skipped,
				// and fields that are not GnEditText give none.
				for (com.obrolio.android.service.base.ServiceBase service : new com.obrolio.android.service.base.ServiceBase[] {
						text.wifiLocationService, text.btLocationService, text.bleLocationService, text.gsmLocationService}) {
					if (service != null) {
						services.add(service);
					}
				}
			}
		}
		return services;
	}

	/**
	 * Starts the scans of the fields again: "field,...".
	 */
	public void startFingerprint(WidgetDataNode action, View view) {
		for (com.obrolio.android.service.base.ServiceBase service : fingerprintServices(view, args(action))) {
			service.start();
		}
	}

	/**
	 * Stops the scans of the fields, which keep their last fingerprint: "field,...".
	 */
	public void stopFingerprint(WidgetDataNode action, View view) {
		for (com.obrolio.android.service.base.ServiceBase service : fingerprintServices(view, args(action))) {
			service.stop();
		}
	}

	// ---------------------------------------------------------------- device state

	public static boolean isGpsEnabled(WidgetDataNode action, View view) {
		// Uses the Application's context, so it works while no screen is open; a missing
		// LocationManager gives false.
		LocationManager manager = (LocationManager) ObrolioLauncherApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isGpsActive(WidgetDataNode action, View view) {
		return isGpsEnabled(action, view);
	}

	public boolean isWifiActive(WidgetDataNode action, View view) {
		// The WifiManager comes from the application context.
		WifiManager manager = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return manager != null && manager.isWifiEnabled();
	}

	public boolean isNfcActive(WidgetDataNode action, View view) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context());
		return adapter != null && adapter.isEnabled();
	}

	public boolean isDataActive(WidgetDataNode action, View view) {
		ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only for an active network that is connected.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isBleActive(WidgetDataNode action, View view) {
		// Uses the device's default Bluetooth adapter; a device without one gives false.
		android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	public boolean isRestoreInProgress(WidgetDataNode action, View view) {
		return BackupManager.restoreInProgress;
	}

	public void getAndroidBatteryLevel(WidgetDataNode action, View view) {
		// Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky broadcast
		// without staying registered.
		Intent battery = context().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Example: level 45 of scale 100 gives 45, level 3 of scale 5 gives 60; missing extras
		// give "", and integer division drops any fraction.
		setTarget(view, arg(args(action), 0), text(level < 0 || scale <= 0 ? "" : String.valueOf(level * 100 / scale)));
	}

	public void getPhoneSettings(WidgetDataNode action, View view) {
		List<String> a = args(action);
		String setting = arg(a, 0);
		// Knows language, model and version; any other name writes "".
		String value = "language".equalsIgnoreCase(setting) ? java.util.Locale.getDefault().getLanguage()
				: "model".equalsIgnoreCase(setting) ? android.os.Build.MODEL
				: "version".equalsIgnoreCase(setting) ? android.os.Build.VERSION.RELEASE : "";
		setTarget(view, arg(a, 1), text(value));
	}

	public void serialToTarget(WidgetDataNode action, View view) {
		// Writes Settings.Secure.ANDROID_ID.
		setTarget(view, arg(args(action), 0),
				text(Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID)));
	}

	public void getLauncherSetting(WidgetDataNode action, View view) {
		List<String> a = args(action);
		// Reads the default shared preferences; the value is written with toString, or "" when the
		// key is absent.
		Object value = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context()).getAll().get(arg(a, 0));
		setTarget(view, arg(a, 1), text(value == null ? "" : value.toString()));
	}

	public void getObrolioUserNameToTarget(WidgetDataNode action, View view) {
		LayoutActivity activity = activity();
		// The name of the screen's signed-in user, "" when there is none.
		setTarget(view, arg(args(action), 0), text(activity.user == null ? "" : activity.user.getUserName()));
	}

	public void getUserData(WidgetDataNode action, View view) {
		getObrolioUserNameToTarget(action, view);
	}

	public void lockScreenOrientation(WidgetDataNode action, View view) {
		String value = arg(args(action), 0);
		// portrait or landscape locks the screen; any other value lets the system choose again.
		activity().setRequestedOrientation("portrait".equalsIgnoreCase(value) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: "landscape".equalsIgnoreCase(value) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public void keepScreenOn(WidgetDataNode action, View view) {
		// Only true keeps the screen on; any other value clears the flag.
		if (Boolean.parseBoolean(arg(args(action), 0))) {
			activity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void enableTouch(WidgetDataNode action, View view) {
		// FLAG_NOT_TOUCHABLE blocks touches on the whole window; true clears it and anything else
		// sets it.
		if (Boolean.parseBoolean(arg(args(action), 0))) {
			activity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		} else {
			activity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}

	public void setWindowBackground(WidgetDataNode action, View view) {
		// Color.parseColor takes #RRGGBB, #AARRGGBB or a colour name and throws
		// IllegalArgumentException for anything else.
		activity().getWindow().getDecorView().setBackgroundColor(Color.parseColor(arg(args(action), 0)));
	}

	public void beep(WidgetDataNode action, View view) {
		// Full volume on the notification stream; the duration defaults to 200 ms.
		final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		int duration = (int) parseNumber(arg(args(action), 0), 200);
		tone.startTone(ToneGenerator.TONE_PROP_BEEP, duration);
		// The generator is released once the tone's duration has passed, on the main looper.
		new android.os.Handler(context().getMainLooper()).postDelayed(tone::release, duration);
	}

	public void vibrate(WidgetDataNode action, View view) {
		Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			// The duration defaults to 300 ms.
			vibrator.vibrate((long) parseNumber(arg(args(action), 0), 300));
		}
	}

	public void terminateApp(WidgetDataNode action, View view) {
		// Finishes only the current screen's activity.
		activity().finish();
	}

	/**
	 * Asks the home screen to pin a shortcut for each of the launcher's apps, as KioskActivity lists
	 * them (an app folder with an app icon, named by its appNameShortcut), which opens the app
	 * through StartActivity.
	 */
	public void createObrolioShortcuts() {
		Context context = context();
		// Every entry of the apps folder is an app key except those starting with $ and the files
		// folder; apps without an icon bitmap are skipped.
		for (String appKey : AppFiles.INSTANCE.getAppsFolder().list()) {
			if (appKey.startsWith("$") || appKey.equals("files")) {
				continue;
			}
			android.graphics.drawable.BitmapDrawable icon = com.obrolio.activities.KioskActivity.appIcon(appKey);
			if (icon.getBitmap() == null) {
				continue;
			}
			// The short label is the app's appNameShortcut string, or the app key when that string
			// is empty.
			String name = com.obrolio.resources.ResourceManager.getInstance().loadString(new com.obrolio.entities.ObrolioApp(appKey), "@string/appNameShortcut");
			Intent launch = new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION");
			launch.setClassName(context, StartActivity.class.getName());
			launch.putExtra(Intent.EXTRA_TEXT, appKey);
			// The shortcut id is the app key, so asking again for the same app refers to the same
			// shortcut.
			androidx.core.content.pm.ShortcutManagerCompat.requestPinShortcut(context, new androidx.core.content.pm.ShortcutInfoCompat.Builder(context, appKey)
					.setShortLabel(name == null || name.isEmpty() ? appKey : name)
					.setIcon(androidx.core.graphics.drawable.IconCompat.createWithBitmap(icon.getBitmap())).setIntent(launch).build(), null);
		}
	}

	// ---------------------------------------------------------------- intents

	private void startIntent(Intent intent) {
		// A missing handler app is logged instead of ending the action list with an exception.
		try {
			context().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "No app for " + intent);
		}
	}

	public void callPhone(WidgetDataNode action, View view) {
		// ACTION_DIAL fills in the dialler; the call is not placed.
		startIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + textOf(view, arg(args(action), 0)))));
	}

	/**
	 * Opens an e-mail app: "recipient,subject,body".
	 */
	public void sendEmailIntent(WidgetDataNode action, View view) {
		List<String> a = args(action);
		// ACTION_SENDTO with a mailto URI limits the choice to e-mail apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + textOf(view, arg(a, 0))));
		intent.putExtra(Intent.EXTRA_SUBJECT, textOf(view, arg(a, 1)));
		intent.putExtra(Intent.EXTRA_TEXT, textOf(view, arg(a, 2)));
		startIntent(intent);
	}

	/**
	 * Queues an e-mail for EmailService: "recipient,subject,body,cc,bcc".
	 */
	public void sendEmail(View view, WidgetDataNode action) {
		List<String> a = args(action);
		LayoutActivity activity = activity();
		// The arguments reach insertEmail in the order subject, body, recipient, cc, bcc; the
		// sender is the signed-in user's name, null without one.
		OfflineEmailStore.insertEmail(textOf(view, arg(a, 1)), textOf(view, arg(a, 2)), textOf(view, arg(a, 0)),
				textOf(view, arg(a, 3)), textOf(view, arg(a, 4)), new LinkedHashMap<String, String>(),
				activity.user == null ? null : activity.user.getUserName(), null);
	}

	public void showAndroidSetting(WidgetDataNode action, View view) {
		String setting = arg(args(action), 0);
		// wifi, location or gps, nfc and bluetooth open their settings pages; anything else opens
		// the main settings.
		String intent = "wifi".equalsIgnoreCase(setting) ? Settings.ACTION_WIFI_SETTINGS
				: "location".equalsIgnoreCase(setting) || "gps".equalsIgnoreCase(setting) ? Settings.ACTION_LOCATION_SOURCE_SETTINGS
				: "nfc".equalsIgnoreCase(setting) ? Settings.ACTION_NFC_SETTINGS
				: "bluetooth".equalsIgnoreCase(setting) ? Settings.ACTION_BLUETOOTH_SETTINGS
				: Settings.ACTION_SETTINGS;
		startIntent(new Intent(intent));
	}

	public void openGpsWithExternalApp(WidgetDataNode action, View view) {
		// The text is URI-encoded into a geo: search, so spaces and commas in an address survive.
		startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(textOf(view, arg(args(action), 0))))));
	}

	public void openGoogleMapsDriveRoute(WidgetDataNode action, View view) {
		// Opens a web directions URL in driving mode with the encoded destination, for whichever
		// app handles it.
		startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&travelmode=driving&destination="
				+ Uri.encode(textOf(view, arg(args(action), 0))))));
	}

	// ---------------------------------------------------------------- widgets

	public static void hideKeyboard() {
		Context context = StorageManager.getInstance().getContext();
		// Does nothing without an activity context or a focused view.
		if (!(context instanceof Activity) || ((Activity) context).getCurrentFocus() == null) {
			return;
		}
		InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
	}

	public static void resetFocusState() {
		Context context = StorageManager.getInstance().getContext();
		// Clears focus from the focused view, if there is one.
		if (context instanceof Activity && ((Activity) context).getCurrentFocus() != null) {
			((Activity) context).getCurrentFocus().clearFocus();
		}
	}

	public void showToast(WidgetDataNode action, View view) {
		// The first argument is resolved, so a widget's text can be shown.
		Toast.makeText(context(), textOf(view, arg(args(action), 0)), Toast.LENGTH_LONG).show();
	}

	public void showDialog(WidgetDataNode action, View view) {
		DialogHelper.showErrorDialogWithOptions(textOf(view, arg(args(action), 0)), false, true);
	}

	/**
	 * "title,message,yes text,no text"; the view's gn:event_afterYesNoDialogYes/No actions run on
	 * the answer.
	 */
	public void showYesNoDialog(WidgetDataNode action, View view) {
		List<String> a = args(action);
		// All four texts are resolved as targets; the dialog gets the screen orientation, the view
		// and the resolver.
		new YesNoDialogStarter().show(view, textOf(view, arg(a, 0)), textOf(view, arg(a, 1)), textOf(view, arg(a, 2)), textOf(view, arg(a, 3)));
	}

	private class YesNoDialogStarter {
		void show(View view, String title, String message, String yes, String no) {
			new com.obrolio.widgets.internal.YesNoDialog(context().getResources().getConfiguration().orientation, view,
					actionResolver, title, message, yes, no);
		}
	}

	/**
	 * "message,title,ok text": the nested actions run on OK.
	 */
	public void showSingleChoiceDialog(final View view, final WidgetDataNode action) {
		List<String> a = args(action);
		// The nested actions are parsed before the dialog opens and run on the click.
		final WidgetDataNodeList actions = getChildActions(action);
		DialogHelper.showSingleChoiceDialog(textOf(view, arg(a, 0)), 0, textOf(view, arg(a, 1)), textOf(view, arg(a, 2)),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						actionResolver.runActions(actions, view);
					}
				});
	}

	public void showDateTimeDialog(WidgetDataNode action, View view) {
		// The date and time pickers are widgets of their own (GnDateTimePicker); a click on one
		// opens its dialog.
		View target = findWidget(view, arg(args(action), 0));
		if (target != null) {
			target.performClick();
		}
	}

	public void showProgressDialog(View view, WidgetDataNode action) {
		// Closes this instance's earlier dialog first, so only one is open.
		hideProgressDialog();
		progressDialog = new ProgressDialog(context());
		progressDialog.setMessage(textOf(view, arg(args(action), 0)));
		// Not cancelable, so only hideProgressDialog closes it.
		progressDialog.setCancelable(false);
		// Registered in DialogHelper's list as well as kept in the field.
		DialogHelper.progressDialogs.add(progressDialog);
		progressDialog.show();
	}

	public void hideProgressDialog() {
		// Only the dialog this instance opened is closed; the field is cleared, so a second call
		// does nothing.
		if (progressDialog != null) {
			DialogHelper.dismissProgressDialog(progressDialog);
			DialogHelper.progressDialogs.remove(progressDialog);
			progressDialog = null;
		}
	}

	public void changeProgressDialog(String value) {
		if (progressDialog != null) {
			// The first argument is shown as written, not resolved as a target.
			progressDialog.setMessage(arg(args(value), 0));
		}
	}

	public void hideWidgets(WidgetDataNode action, View view) {
		ViewUtils2.hideViews(targets(view, args(action)));
	}

	public void showWidgets(WidgetDataNode action, View view) {
		ViewUtils2.showViews(targets(view, args(action)));
	}

	public void resetWidgets(WidgetDataNode action, View view) {
		ViewUtils2.resetViews(targets(view, args(action)));
	}

	/**
	 * Empties the named widgets, or every widget of the screen when none is named.
	 */
	public void cleanWidgets(String value, View view) {
		List<String> ids = args(value);
		// With no ids every view of the screen is taken.
		List<View> views = ids.isEmpty() ? viewsOf(view == null ? null : view.getRootView()) : targets(view, ids);
		boolean suppress = ActionState.suppressEvents;
		ActionState.suppressEvents = true;
		try {
			for (View item : views) {
				// Only widgets that take data are emptied, with empty text, and lists are left
				// alone; events stay suppressed meanwhile and the previous flag comes back in
				// finally.
				if (item instanceof GnWidgetDataChanges && !(item instanceof GnListView)) {
					((GnWidgetDataChanges) item).setData(text(""));
				}
			}
		} finally {
			ActionState.suppressEvents = suppress;
		}
	}

	public void disableWidget(WidgetDataNode action, View view) {
		for (View target : targets(view, args(action))) {
			// Widgets with their own UI change methods disable themselves; plain views use
			// setEnabled.
			if (target instanceof com.obrolio.widgets.configuration.GnWidgetUIChanges) {
				((com.obrolio.widgets.configuration.GnWidgetUIChanges) target).disableWidget();
			} else {
				target.setEnabled(false);
			}
		}
	}

	public void enableWidget(WidgetDataNode action, View view) {
		for (View target : targets(view, args(action))) {
			if (target instanceof com.obrolio.widgets.configuration.GnWidgetUIChanges) {
				((com.obrolio.widgets.configuration.GnWidgetUIChanges) target).enableWidget();
			} else {
				target.setEnabled(true);
			}
		}
	}

	public void disableWidgetEvent(WidgetDataNode action, View view) {
		// A static flag of LayoutActivity, so it holds for every screen until
		// gn:act_enableWidgetEvent.
		LayoutActivity.eventsDisabled = true;
	}

	public void enableWidgetEvent(WidgetDataNode action, View view) {
		LayoutActivity.eventsDisabled = false;
	}

	/**
	 * "@+id/x,visible|invisible|gone|enabled|disabled".
	 */
	public void setViewState(String value, View view) {
		List<String> a = args(value);
		View target = findWidget(view, arg(a, 0));
		String state = arg(a, 1);
		if (target == null || state == null) {
			return;
		}
		// Unknown states are ignored; visibility and the enabled state are set separately.
		if (state.equalsIgnoreCase("visible")) target.setVisibility(View.VISIBLE);
		else if (state.equalsIgnoreCase("invisible")) target.setVisibility(View.INVISIBLE);
		else if (state.equalsIgnoreCase("gone")) target.setVisibility(View.GONE);
		else if (state.equalsIgnoreCase("enabled")) target.setEnabled(true);
		else if (state.equalsIgnoreCase("disabled")) target.setEnabled(false);
	}

	public void setFocus(WidgetDataNode action, View view) {
		View target = findWidget(view, arg(args(action), 0));
		if (target != null) {
			target.requestFocus();
		}
	}

	public void scrollTo(View view, WidgetDataNode action) {
		View target = findWidget(view, arg(args(action), 0));
		View parent = target;
		// Scrolls the nearest ScrollView above the target to the target's top within the target's
		// own parent.
		while (parent != null && !(parent instanceof ScrollView)) {
			parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
		}
		if (parent != null) {
			((ScrollView) parent).smoothScrollTo(0, target.getTop());
		}
	}

	public void performClick(View view, WidgetDataNode action) {
		// Clicks every found widget, in argument order.
		for (View target : targets(view, args(action))) {
			target.performClick();
		}
	}

	public void blinkView(WidgetDataNode action, View view) {
		View target = findWidget(view, arg(args(action), 0));
		if (target != null) {
			// Fades from 1 to 0 over 300 ms and repeats 3 times in reverse: out, in, out, in, 1.2
			// s in all, ending fully visible.
			android.view.animation.AlphaAnimation blink = new android.view.animation.AlphaAnimation(1f, 0f);
			blink.setDuration(300);
			blink.setRepeatMode(android.view.animation.Animation.REVERSE);
			blink.setRepeatCount(3);
			target.startAnimation(blink);
		}
	}

	public void setTextColor(WidgetDataNode action, View view) {
		List<String> a = args(action);
		View target = findWidget(view, arg(a, 0));
		// A GnEditText colours its inner EditText.
		if (target instanceof com.obrolio.widgets.GnEditText) {
			target = ((com.obrolio.widgets.GnEditText) target).getEditText();
		}
		if (target instanceof TextView) {
			((TextView) target).setTextColor(Color.parseColor(arg(a, 1)));
		}
	}

	public void setSrcImage(String value, View view) {
		List<String> a = args(value);
		View target = findWidget(view, arg(a, 0));
		if (target != null) {
			// The second argument is taken as written, not resolved, and handed to
			// ValueConverter.loadDrawable as text.
			ValueConverter.loadDrawable(target, text(arg(a, 1)));
		}
	}

	public void setChecked(WidgetDataNode action, View view) {
		List<String> a = args(action);
		View target = findWidget(view, arg(a, 0));
		// The second argument is resolved and read with Boolean.parseBoolean, so only true checks
		// the widget.
		if (target instanceof Checkable) {
			((Checkable) target).setChecked(Boolean.parseBoolean(textOf(view, arg(a, 1))));
		}
	}

	public boolean isChecked(WidgetDataNode action, View view) {
		// With an empty value the view the action runs on is tested.
		View target = action.getValue() == null || action.getValue().isEmpty() ? view : findWidget(view, arg(args(action), 0));
		return target instanceof Checkable && ((Checkable) target).isChecked();
	}

	public boolean isWidgetLoaded(WidgetDataNode action, View view) {
		// Searches every cached screen too, so a widget of another loaded screen counts.
		return findWidget(view, arg(args(action), 0)) != null;
	}

	/**
	 * True when the target holds a value ("target"), or that value ("target,value").
	 */
	public boolean widgetContent(WidgetDataNode action, View view) {
		List<String> a = args(action);
		String content = textOf(view, arg(a, 0));
		// Example: @+id/a is true when a is not empty; @+id/a,yes is true when a's text is exactly
		// yes.
		return a.size() > 1 ? content.equals(textOf(view, a.get(1))) : !content.isEmpty();
	}

	public void setSelectedItem(WidgetDataNode action, View view) {
		List<String> a = args(action);
		View target = findWidget(view, arg(a, 0));
		// GnDropDown is tested before the general AdapterView case and gets a value; other adapter
		// views get an index, 0 when unreadable.
		if (target instanceof com.obrolio.widgets.GnDropDown) {
			((com.obrolio.widgets.GnDropDown) target).setSelectedItem(valueOf(view, arg(a, 1)));
		} else if (target instanceof AdapterView) {
			((AdapterView) target).setSelection((int) parseNumber(textOf(view, arg(a, 1)), 0));
		}
	}

	public void copyDropdownSelectedArrayValue(WidgetDataNode action, View view) {
		copyData(action, view);
	}

	/**
	 * "@+id/dropdown,query,key target,...": loads the query's rows into the dropdown.
	 */
	public void fillDropdown(WidgetDataNode action, View view) {
		List<String> a = args(action);
		if (a.size() < 2) {
			return;
		}
		// Swaps the first two arguments to reuse rawQueryToWidget: @+id/dd,q,key becomes
		// q,@+id/dd,key.
		List<String> query = new ArrayList<String>(a);
		Collections.swap(query, 0, 1);
		rawQueryToWidget(new WidgetDataNode(action.getName(), android.text.TextUtils.join(",", query)), view);
	}

	public void refreshEnListView(WidgetDataNode action, View view) {
		for (View target : targets(view, args(action))) {
			if (target instanceof GnListView) {
				((GnListView) target).refreshListView();
			}
		}
	}

	public void reloadAutoFilledWidgets(WidgetDataNode action, View view) {
		// Runs the activity's back-loaded widgets again through the resolver.
		actionResolver.backLoadWidgets(activity());
	}

	public void updateWidgetAttribute(WidgetDataNode action, View view) {
		List<String> a = args(action);
		View target = findWidget(view, arg(a, 0));
		// target,attribute,source: the source's text is written under the attribute name in the
		// target's tag map; fewer than three arguments change nothing.
		if (target != null && target.getTag() instanceof Map && a.size() > 2) {
			((Map<String, String>) target.getTag()).put(a.get(1), textOf(view, a.get(2)));
		}
	}

	public void setDateTimeFormat(WidgetDataNode action, View view) {
		setFormat(action, view);
	}

	/**
	 * "target,format": the format the widget shows its value in (its gn:format attribute).
	 */
	public void setFormat(WidgetDataNode action, View view) {
		List<String> a = args(action);
		View target = findWidget(view, arg(a, 0));
		if (target != null && target.getTag() instanceof Map && a.size() > 1) {
			((Map<String, String>) target.getTag()).put("gn:format", a.get(1));
			GnValue value = ValueConverter.toGnValue(target);
			if (value != null) {
				value.addXmlSetting("gn:format", a.get(1));
				((GnWidgetDataChanges) target).setData(value);
			}
		}
	}

	public void startChrono(WidgetDataNode action, View view) {
		View target = findWidget(view, arg(args(action), 0));
		if (target instanceof Chronometer) {
			((Chronometer) target).start();
		}
	}

	public void stopChrono(WidgetDataNode action, View view) {
		View target = findWidget(view, arg(args(action), 0));
		if (target instanceof Chronometer) {
			((Chronometer) target).stop();
		}
	}

	public void resetChrono(WidgetDataNode action, View view) {
		View target = findWidget(view, arg(args(action), 0));
		// Setting the base to now makes the chronometer show 00:00.
		if (target instanceof Chronometer) {
			((Chronometer) target).setBase(SystemClock.elapsedRealtime());
		}
	}

	/**
	 * "chronometer,seconds": sets the shown time.
	 */
	public void setChrono(WidgetDataNode action, View view) {
		List<String> a = args(action);
		View target = findWidget(view, arg(a, 0));
		if (target instanceof Chronometer) {
			((Chronometer) target).setBase(SystemClock.elapsedRealtime() - (long) (parseNumber(textOf(view, arg(a, 1)), 0) * 1000));
		}
	}

	// ---------------------------------------------------------------- values

	/**
	 * Copies values: "source,target" or "source=target,...".
	 */
	public void copyData(WidgetDataNode action, View view) {
		List<String> a = args(action);
		// Two arguments without = mean source,target; otherwise each source=target pair is copied
		// and arguments without = are ignored. This is source=target, the reverse of copyRow.
		if (a.size() == 2 && !a.get(0).contains("=")) {
			setTarget(view, a.get(1), valueOf(view, a.get(0)));
			return;
		}
		for (String pair : a) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				setTarget(view, pair.substring(eq + 1).trim(), valueOf(view, pair.substring(0, eq).trim()));
			}
		}
	}

	public void copyDataNew(WidgetDataNode action, View view) {
		copyData(action, view);
	}

	public void loadPointer(WidgetDataNode action, View view) {
		copyData(action, view);
	}

	public void addData(WidgetDataNode action, View view) {
		List<String> a = args(action);
		Object target = findTarget(view, arg(a, 0));
		// Only widgets that take data changes can add data.
		if (target instanceof GnWidgetDataChanges) {
			((GnWidgetDataChanges) target).addData(valueOf(view, arg(a, 1)));
		}
	}

	public void changeText(WidgetDataNode action, View view) {
		List<String> a = args(action);
		// The target always receives text, whatever the source type.
		setTarget(view, arg(a, 0), text(textOf(view, arg(a, 1))));
	}

	/**
	 * "target,expression": the expression's operands may be targets, e.g. "@+id/a * 2".
	 */
	public void calculate(WidgetDataNode action, View view) {
		List<String> a = args(action);
		String expression = arg(a, 1);
		if (expression == null) {
			return;
		}
		// Each @+id/x or @variable/x in the expression is replaced by its number, 0 when it is not
		// one; string resources are not replaced. Example: @+id/a * 2 with a holding 3,5 becomes
		// 3.5 * 2, and 7.0 is written.
		Matcher m = Pattern.compile("@(\\+id|variable)/\\w+").matcher(expression);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, String.valueOf(parseNumber(textOf(view, m.group()), 0)));
		}
		m.appendTail(sb);
		// mXparser gives NaN for an invalid expression, and that NaN is written as the number.
		double result = new Expression(sb.toString()).calculate();
		GnValue value = new GnValue();
		value.setDatatype(DataType.NUMBER);
		value.setValue(new DtNumber(result));
		setTarget(view, arg(a, 0), value);
	}

	public void joinTextualValues(WidgetDataNode action, View view) {
		widgetContentJoin(action, view);
	}

	/**
	 * "target,separator,source,...".
	 */
	public void widgetContentJoin(WidgetDataNode action, View view) {
		List<String> a = args(action);
		// Needs a target, a separator and at least one source.
		if (a.size() < 3) {
			return;
		}
		List<String> parts = new ArrayList<String>();
		for (int i = 2; i < a.size(); i++) {
			String part = textOf(view, a.get(i));
			// Empty parts are left out, so no separators double up; the separator was trimmed like
			// every argument, so " - " joins with "-".
			if (!part.isEmpty()) {
				parts.add(part);
			}
		}
		setTarget(view, a.get(0), text(android.text.TextUtils.join(a.get(1), parts)));
	}

	public void getTargetLength(WidgetDataNode action, View view) {
		List<String> a = args(action);
		// Argument order is source, then target.
		setTarget(view, arg(a, 1), text(String.valueOf(textOf(view, arg(a, 0)).length())));
	}

	/**
	 * "source,regex,replacement,target".
	 */
	public void replaceText(WidgetDataNode action, View view) {
		List<String> a = args(action);
		if (a.size() < 4) {
			return;
		}
		// Java regex syntax; the replacement may refer to groups as $1.
		setTarget(view, a.get(3), text(textOf(view, a.get(0)).replaceAll(a.get(1), a.get(2))));
	}

	/**
	 * "source,regex,target": the first group of the first match (or the match).
	 */
	public void getTextByRegex(WidgetDataNode action, View view) {
		List<String> a = args(action);
		if (a.size() < 3) {
			return;
		}
		Matcher m = Pattern.compile(a.get(1)).matcher(textOf(view, a.get(0)));
		// Example: source "order 42" with the regex (\d+) writes 42; without a group the whole
		// match is written, and no match writes "".
		setTarget(view, a.get(2), text(m.find() ? (m.groupCount() > 0 ? m.group(1) : m.group()) : ""));
	}

	public void convertDatatype(WidgetDataNode action, View view) {
		List<String> a = args(action);
		GnValue source = valueOf(view, arg(a, 0));
		DataType type = DataType.getDataTypeByValue(arg(a, 1));
		if (source != null && type != null) {
			// An unknown type name writes nothing; a source that cannot be converted is written
			// unchanged.
			GnValue converted = ValueConverter.canConvert(type, source) ? ValueConverter.convert(type, source) : source;
			setTarget(view, arg(a, 2), converted);
		}
	}

	/**
	 * "source millis,format,target".
	 */
	public void convertTimestampToFormat(WidgetDataNode action, View view) {
		List<String> a = args(action);
		String millis = textOf(view, arg(a, 0));
		if (millis.isEmpty() || a.size() < 3) {
			return;
		}
		// SimpleDateFormat uses the device's default locale and time zone; unreadable millis count
		// as 0.
		setTarget(view, a.get(2), text(new SimpleDateFormat(a.get(1)).format(new Date((long) parseNumber(millis, 0)))));
	}

	public void convertTimestamp(WidgetDataNode action, View view) {
		convertTimestampToFormat(action, view);
	}

	/**
	 * "source date,format,target": the date as millis.
	 */
	public void createTimestampFromDate(WidgetDataNode action, View view) {
		List<String> a = args(action);
		if (a.size() < 3) {
			return;
		}
		try {
			// The text is parsed in the device's time zone and written as millis text; a text that
			// does not match the format is logged and nothing is written.
			setTarget(view, a.get(2), text(String.valueOf(new SimpleDateFormat(a.get(1)).parse(textOf(view, a.get(0))).getTime())));
		} catch (java.text.ParseException e) {
			Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "createTimestampFromDate: " + e.getMessage());
		}
	}

	public boolean fileExists(WidgetDataNode action, View view) {
		// The first argument's text is used as a file path.
		return new java.io.File(textOf(view, arg(args(action), 0))).exists();
	}

	/**
	 * True when the files the two targets name hold the same bytes.
	 */
	public boolean isIdenticalFile(WidgetDataNode action, View view) {
		List<String> a = args(action);
		if (a.size() < 2) {
			return false;
		}
		java.io.File first = new java.io.File(textOf(view, a.get(0)));
		try {
			// The first path must be a regular file; commons-io's contentEquals then compares the
			// bytes, and a read failure gives false.
			return first.isFile() && org.apache.commons.io.FileUtils.contentEquals(first, new java.io.File(textOf(view, a.get(1))));
		} catch (java.io.IOException e) {
			Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "isIdenticalFile: " + e.getMessage());
			return false;
		}
	}

	// ---------------------------------------------------------------- rows

	private static DtRows rowsOf(View view, String id) {
		GnValue value = valueOf(view, id);
		// Null unless the target's value is rows.
		return value != null && value.getValue() instanceof DtRows ? (DtRows) value.getValue() : null;
	}

	private static GnValue rowsValue(List<Map<String, GnValue>> rows) {
		GnValue value = new GnValue();
		value.setDatatype(DataType.ROWS);
		value.setValue(new DtRows(rows));
		return value;
	}

	private static String cellText(Map<String, GnValue> row, String column) {
		GnValue cell = row.get(column);
		if (cell == null || cell.getValue() == null) {
			return "";
		}
		// Text cells give their raw text, other types valueToString, and missing cells "".
		return cell.getValue() instanceof DtText ? ((DtText) cell.getValue()).getText() : cell.valueToString();
	}

	public void rowsSize(WidgetDataNode action, View view) {
		List<String> a = args(action);
		DtRows rows = rowsOf(view, arg(a, 0));
		// A target without rows counts as 0 rows.
		setTarget(view, arg(a, 1), text(String.valueOf(rows == null ? 0 : rows.getRows().size())));
	}

	/**
	 * "rows,index,target": the row alone.
	 */
	public void getRow(WidgetDataNode action, View view) {
		List<String> a = args(action);
		DtRows rows = rowsOf(view, arg(a, 0));
		// An unreadable index becomes -1 and writes nothing.
		int index = (int) parseNumber(textOf(view, arg(a, 1)), -1);
		if (rows != null && index >= 0 && index < rows.getRows().size()) {
			// The target gets a one-row rows value, not the row's separate fields.
			setTarget(view, arg(a, 2), rowsValue(new ArrayList<Map<String, GnValue>>(Collections.singletonList(rows.getRows().get(index)))));
		}
	}

	/**
	 * "rows,index,target=column,...".
	 */
	public void getRowValues(WidgetDataNode action, View view) {
		List<String> a = args(action);
		DtRows rows = rowsOf(view, arg(a, 0));
		int index = (int) parseNumber(textOf(view, arg(a, 1)), -1);
		if (rows != null && index >= 0 && index < rows.getRows().size()) {
			// Copies from the third argument on, as target=column pairs.
			copyRow(view, rows.getRows().get(index), a.subList(2, a.size()));
		}
	}

	/**
	 * "list,target": the index of the row the view stands in.
	 */
	public void getRowIndex(WidgetDataNode action, View view) {
		List<String> a = args(action);
		// The first argument names the list; ValueConverter works out the index from the view and
		// the action.
		setTarget(view, arg(a, 1), text(String.valueOf(ValueConverter.getRowIndex(view, action, arg(a, 0)))));
	}

	public boolean isLastRow(WidgetDataNode action, View view) {
		List<String> a = args(action);
		DtRows rows = rowsOf(view, arg(a, 0));
		int index = ValueConverter.getRowIndex(view, action, arg(a, 0));
		// Example: with 3 rows, index 2 is the last; no rows gives false.
		return rows != null && index == rows.getRows().size() - 1;
	}

	public boolean isMiddleRow(WidgetDataNode action, View view) {
		List<String> a = args(action);
		DtRows rows = rowsOf(view, arg(a, 0));
		int index = ValueConverter.getRowIndex(view, action, arg(a, 0));
		// Excludes the first and the last row, so a list of fewer than 3 rows has no middle.
		return rows != null && index > 0 && index < rows.getRows().size() - 1;
	}

	/**
	 * "rows target,column=source,...": appends a row.
	 */
	public void addRow(WidgetDataNode action, View view) {
		List<String> a = args(action);
		DtRows rows = rowsOf(view, arg(a, 0));
		// A new list is built and the whole rows value written back; a target without rows starts
		// from an empty list.
		List<Map<String, GnValue>> list = rows == null ? new ArrayList<Map<String, GnValue>>() : new ArrayList<Map<String, GnValue>>(rows.getRows());
		// The pairs here are column=source, read by columnValues.
		list.add(columnValues(view, a, 1));
		setTarget(view, arg(a, 0), rowsValue(list));
	}

	/**
	 * "rows target,index,column=source,...".
	 */
	public void updateRow(WidgetDataNode action, View view) {
		List<String> a = args(action);
		DtRows rows = rowsOf(view, arg(a, 0));
		int index = (int) parseNumber(textOf(view, arg(a, 1)), -1);
		if (rows == null || index < 0 || index >= rows.getRows().size()) {
			return;
		}
		List<Map<String, GnValue>> list = new ArrayList<Map<String, GnValue>>(rows.getRows());
		// The row is copied before putAll, so the new values merge over its other columns.
		Map<String, GnValue> row = new LinkedHashMap<String, GnValue>(list.get(index));
		row.putAll(columnValues(view, a, 2));
		list.set(index, row);
		setTarget(view, arg(a, 0), rowsValue(list));
	}

	public void removeRow(WidgetDataNode action, View view) {
		List<String> a = args(action);
		DtRows rows = rowsOf(view, arg(a, 0));
		int index = (int) parseNumber(textOf(view, arg(a, 1)), -1);
		if (rows != null && index >= 0 && index < rows.getRows().size()) {
			List<Map<String, GnValue>> list = new ArrayList<Map<String, GnValue>>(rows.getRows());
			list.remove(index);
			setTarget(view, arg(a, 0), rowsValue(list));
		}
	}

	/**
	 * "list,column,target,source": writes the source into the column of the row the view stands in.
	 */
	public void updateListRowColumnFromWidget(WidgetDataNode action, View view) {
		List<String> a = args(action);
		View list = findWidget(view, arg(a, 0));
		int index = ValueConverter.getRowIndex(view, action, arg(a, 0));
		// Only acts for a GnListView with an adapter and a row index of 0 or more; the value comes
		// from the third argument.
		if (list instanceof GnListView && ((GnListView) list).getListAdapter() != null && index >= 0) {
			((GnListView) list).getListAdapter().setRowColumnValueByColumnName(index, arg(a, 1), valueOf(view, arg(a, 2)));
		}
	}

	public void addRowsColumn(WidgetDataNode action, View view) {
		List<String> a = args(action);
		DtRows rows = rowsOf(view, arg(a, 0));
		if (rows == null || a.size() < 2) {
			return;
		}
		GnValue value = a.size() > 2 ? valueOf(view, a.get(2)) : text("");
		for (Map<String, GnValue> row : rows.getRows()) {
			// The rows' own maps are changed in place, each row getting its own GnValue, and the
			// rows are then written back; a missing third argument sets empty text.
			row.put(a.get(1), value == null ? null : new GnValue(value));
		}
		setTarget(view, arg(a, 0), rowsValue(rows.getRows()));
	}

	public void removeRowsColumn(WidgetDataNode action, View view) {
		List<String> a = args(action);
		DtRows rows = rowsOf(view, arg(a, 0));
		if (rows == null || a.size() < 2) {
			return;
		}
		for (Map<String, GnValue> row : rows.getRows()) {
			// Removes the column from the rows' own maps in place, then writes the rows back.
			row.remove(a.get(1));
		}
		setTarget(view, arg(a, 0), rowsValue(rows.getRows()));
	}

	/**
	 * "rows a,rows b,target": the rows of a whose _id b does not hold.
	 */
	public void getListDifferences(WidgetDataNode action, View view) {
		List<String> a = args(action);
		DtRows first = rowsOf(view, arg(a, 0));
		DtRows second = rowsOf(view, arg(a, 1));
		if (first == null) {
			return;
		}
		java.util.Set<String> ids = new java.util.HashSet<String>();
		if (second != null) {
			for (Map<String, GnValue> row : second.getRows()) {
				// _id values are compared as text, and rows without _id compare as "".
				ids.add(cellText(row, "_id"));
			}
		}
		List<Map<String, GnValue>> result = new ArrayList<Map<String, GnValue>>();
		for (Map<String, GnValue> row : first.getRows()) {
			// The first rows keep their order.
			if (!ids.contains(cellText(row, "_id"))) {
				result.add(row);
			}
		}
		setTarget(view, arg(a, 2), rowsValue(result));
	}

	/**
	 * "rows,column,target": the first row of each value of the column.
	 */
	public void filterDistinctRows(WidgetDataNode action, View view) {
		List<String> a = args(action);
		DtRows rows = rowsOf(view, arg(a, 0));
		if (rows == null || a.size() < 3) {
			return;
		}
		java.util.Set<String> seen = new java.util.HashSet<String>();
		List<Map<String, GnValue>> result = new ArrayList<Map<String, GnValue>>();
		for (Map<String, GnValue> row : rows.getRows()) {
			// Set.add is false for a value already seen, so the first row of each value stays and
			// later ones are dropped; an empty cell is a value too.
			if (seen.add(cellText(row, a.get(1)))) {
				result.add(row);
			}
		}
		setTarget(view, a.get(2), rowsValue(result));
	}

	/**
	 * "rows target,column=target,...": keeps the rows whose columns equal the values.
	 */
	public void filterRows(WidgetDataNode action, View view) {
		List<String> a = args(action);
		DtRows rows = rowsOf(view, arg(a, 0));
		if (rows == null) {
			return;
		}
		List<Map<String, GnValue>> result = new ArrayList<Map<String, GnValue>>();
		for (Map<String, GnValue> row : rows.getRows()) {
			boolean matches = true;
			// All column=target conditions must match; arguments without = are ignored, and the
			// kept rows replace the source target. Example: @variable/r,city=@+id/c keeps the rows
			// whose city text equals c's text.
			for (int i = 1; i < a.size(); i++) {
				int eq = a.get(i).indexOf('=');
				if (eq > 0) {
					matches &= cellText(row, a.get(i).substring(0, eq).trim()).equals(textOf(view, a.get(i).substring(eq + 1).trim()));
				}
			}
			if (matches) {
				result.add(row);
			}
		}
		setTarget(view, arg(a, 0), rowsValue(result));
	}

	/**
	 * "column,asc|desc" sorts the list the action belongs to (or "@+id/list,column,asc|desc" the
	 * named one) with the list's own sort; "rows target,column,asc|desc" sorts the rows of a
	 * variable.
	 */
	public void sortListView(WidgetDataNode action, View view) {
		final List<String> a = args(action);
		// A first argument with the widget prefix names the list and shifts the sort arguments by
		// one; otherwise the view the action runs on is the starting point.
		View widget = arg(a, 0) != null && arg(a, 0).startsWith(ResourcePaths.idPrefix) ? findWidget(view, arg(a, 0)) : view;
		List<String> sort = widget == view ? a : a.subList(1, a.size());
		// Climbs to the nearest GnListView or ExpandedListAdapter, so the action also works from
		// inside a row.
		while (widget != null && !(widget instanceof GnListView) && !(widget instanceof com.obrolio.widgets.ExpandedListAdapter)) {
			widget = widget.getParent() instanceof View ? (View) widget.getParent() : null;
		}
		// The order defaults to ASC and is upper-cased for the list's sortData.
		String order = arg(sort, 1) == null ? "ASC" : arg(sort, 1).toUpperCase();
		if (widget instanceof GnListView && ((GnListView) widget).getListAdapter() != null) {
			((GnListView) widget).getListAdapter().sortData(order, arg(sort, 0));
			return;
		} else if (widget instanceof com.obrolio.widgets.ExpandedListAdapter) {
			((com.obrolio.widgets.ExpandedListAdapter) widget).sortData(order, arg(sort, 0));
			return;
		}
		// No list was found: the first argument is read as rows, rows,column,asc|desc, and sorted
		// here.
		DtRows rows = rowsOf(view, arg(a, 0));
		if (rows == null || a.size() < 2) {
			return;
		}
		List<Map<String, GnValue>> list = new ArrayList<Map<String, GnValue>>(rows.getRows());
		final boolean descending = "desc".equalsIgnoreCase(arg(a, 2));
		// Case-insensitive text comparison on the column; desc in any case reverses it, and
		// Collections.sort is stable, so equal rows keep their order.
		Collections.sort(list, new java.util.Comparator<Map<String, GnValue>>() {
			@Override
			public int compare(Map<String, GnValue> x, Map<String, GnValue> y) {
				int order = cellText(x, a.get(1)).compareToIgnoreCase(cellText(y, a.get(1)));
				return descending ? -order : order;
			}
		});
		setTarget(view, arg(a, 0), rowsValue(list));
	}

	public void sortCollection(WidgetDataNode action, View view) {
		sortListView(action, view);
	}

	// ---------------------------------------------------------------- questionnaires

	/**
	 * "table,container": writes the values of all widgets in the container as one entry, each
	 * under its widget id.
	 */
	public boolean saveQuestionnaire(WidgetDataNode action, View view) {
		List<String> a = args(action);
		// A second argument names the container, else the whole screen is taken.
		View container = a.size() > 1 ? findWidget(view, a.get(1)) : view.getRootView();
		List<String> ids = new ArrayList<String>();
		ids.add(arg(a, 0));
		for (View item : viewsOf(container)) {
			String id = item.getTag() == null ? null : StringUtils2.getMapValue("android:id", item.getTag());
			// Every data widget with a gn id except lists is saved, each under its id without
			// prefix, by passing a built table,@+id/a,@+id/b,... value to rawWriteValues.
			if (id != null && item instanceof GnWidgetDataChanges && !(item instanceof GnListView)) {
				ids.add(id);
			}
		}
		return rawWriteValues(new WidgetDataNode(action.getName(), android.text.TextUtils.join(",", ids)), view);
	}

	/**
	 * "query,key target,container": fills the widgets of the container from the query's first row.
	 */
	public void loadQuestionnaire(WidgetDataNode action, View view) {
		List<String> a = args(action);
		if (a.size() < 2) {
			return;
		}
		// Only the second argument is a key; the first row found fills the widgets.
		DtRows rows = queryRows(view, a.get(0), a.subList(1, 2), 0);
		if (rows.getRows().isEmpty()) {
			return;
		}
		View container = a.size() > 2 ? findWidget(view, a.get(2)) : view.getRootView();
		List<String> targets = new ArrayList<String>();
		for (View item : viewsOf(container)) {
			String id = item.getTag() == null ? null : StringUtils2.getMapValue("android:id", item.getTag());
			// A widget is filled only when the row has a column named like its id without prefix,
			// so other widgets keep their values.
			if (id != null && item instanceof GnWidgetDataChanges && rows.getRows().get(0).containsKey(id.replace(ResourcePaths.idPrefix, ""))) {
				targets.add(id);
			}
		}
		copyRow(view, rows.getRows().get(0), targets);
	}

	public void loadQuestionnaireAsync(final WidgetDataNode action, final View view) {
		// Loads after the current action list, through a post on the main looper.
		new android.os.Handler(context().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loadQuestionnaire(action, view);
			}
		});
	}

	/**
	 * Finishes the row deletion an on-delete action paused: the named list, or the one the view
	 * stands in.
	 */
	public void resumeDeleteRow(WidgetDataNode action, View view) {
		View list = action.getValue() == null || action.getValue().isEmpty() ? view : findWidget(view, arg(args(action), 0));
		// From the named widget or the view, climbs to the nearest ExpandedListAdapter; when none
		// is found nothing happens.
		while (list != null && !(list instanceof com.obrolio.widgets.ExpandedListAdapter)) {
			list = list.getParent() instanceof View ? (View) list.getParent() : null;
		}
		if (list != null) {
			((com.obrolio.widgets.ExpandedListAdapter) list).resumeRowDeletion();
		}
	}

	// ---------------------------------------------------------------- map services

	/**
	 * Runs a call of a map service (a suspending function) off the main thread and hands its
	 * result, null when it failed, to the main thread.
	 */
	private static <T> void callService(final Function2<CoroutineScope, Continuation<? super T>, Object> call, final Consumer<T> result) {
		// runBlocking blocks its thread, so it runs on the Application's shared pool instead of
		// the caller's.
		ObrolioLauncherApplication.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				T value = null;
				try {
					value = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, call);
				} catch (Exception e) {
					Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "map service: " + e);
				}
				final T answer = value;
				// The consumer is always called on the main thread, with null on failure, so it
				// may touch views.
				new android.os.Handler(context().getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						result.accept(answer);
					}
				});
			}
		});
	}

	/**
	 * The point a target holds: a GPS value, or text "latitude:longitude" (DtGps's format).
	 */
	private static Location location(View view, String id) {
		GnValue value = valueOf(view, id);
		// A GPS value gives its coordinates; otherwise text lat:lon is split, e.g. 52.5:13.4, and
		// any other text leaves the 0, 0 a new Location starts with.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		if (value != null && value.getValue() instanceof DtGps) {
			location.setLatitude(((DtGps) value.getValue()).getLatitude());
			location.setLongitude(((DtGps) value.getValue()).getLongitude());
		} else {
			String[] parts = textOf(view, id).split(":");
			if (parts.length == 2) {
				location.setLatitude(parseNumber(parts[0], 0));
				location.setLongitude(parseNumber(parts[1], 0));
			}
		}
		return location;
	}

	/**
	 * "address,latitude target,longitude target": the coordinates of the address's first match
	 * (NominatimService); nothing is written when the address is not found.
	 */
	public void geocode(WidgetDataNode action, final View view) {
		final List<String> a = args(action);
		final String address = textOf(view, arg(a, 0));
		// Needs the address and both targets; an empty address does not call the service.
		if (a.size() < 3 || address.isEmpty()) {
			return;
		}
		callService(new Function2<CoroutineScope, Continuation<? super NominatimGeocodeResult[]>, Object>() {
			@Override
			public Object invoke(CoroutineScope scope, Continuation<? super NominatimGeocodeResult[]> continuation) {
				return NominatimService.INSTANCE.geocode(address, continuation);
			}
		}, new Consumer<NominatimGeocodeResult[]>() {
			@Override
			public void accept(NominatimGeocodeResult[] results) {
				if (results == null || results.length == 0) {
					Logger2.logGroup(Logger2.LogGroup.SERVICE, TAG, "geocode: address not found: " + address);
					return;
				}
				// Latitude and longitude of the first match are written as text.
				setTarget(view, a.get(1), text(results[0].getLat()));
				setTarget(view, a.get(2), text(results[0].getLon()));
			}
		});
	}

	/**
	 * "gps target,[field,@+id/widget],...": fills the widgets with the fields (street, city,
	 * postCode, houseNumber, county, country, address) of the address at the point (AddressLookup).
	 */
	public void getNominatimData(WidgetDataNode action, View view) {
		List<String> a = args(action);
		if (a.size() < 2) {
			return;
		}
		// The point is read like every route point, so an unreadable target looks up 0, 0.
		Location point = location(view, a.get(0));
		DtGps gps = new DtGps();
		gps.setLatitude(point.getLatitude());
		gps.setLongitude(point.getLongitude());
		// The base URL comes from PREF_KEY_NOMINATIM_URL, with a built-in default; the reverse
		// query asks for zoom 18 and for the address parts.
		String url = AgPreferences.getString("PREF_KEY_NOMINATIM_URL", "https://nominatim.geo.example/") + "reverse?format=json&lat="
				+ point.getLatitude() + "&lon=" + point.getLongitude() + "&zoom=18&addressdetails=1";
		// The field and widget pairs after the first argument go to AddressLookup, which fills the
		// widgets.
		new AddressLookup(context(), url, 0, null, null, null).applyToWidgets(actionResolver, view, gps,
				a.subList(1, a.size()).toArray(new String[0]), null, null);
	}

	/**
	 * "point target,point target,...,distance target": the driving distance in metres along the
	 * points (OSRMService).
	 */
	public void calculateDrivingDistance(WidgetDataNode action, final View view) {
		final List<String> a = args(action);
		// Needs at least two points and the result target.
		if (a.size() < 3) {
			return;
		}
		// Each point is carried by its own Action2 on the same resolver, the form
		// OSRMService.getRouteData takes.
		final List<Action2> waypoints = new ArrayList<Action2>();
		for (String id : a.subList(0, a.size() - 1)) {
			Action2 waypoint = new Action2(actionResolver);
			waypoint.point = location(view, id);
			waypoints.add(waypoint);
		}
		callService(new Function2<CoroutineScope, Continuation<? super OSRMResult>, Object>() {
			@Override
			public Object invoke(CoroutineScope scope, Continuation<? super OSRMResult> continuation) {
				return OSRMService.INSTANCE.getRouteData(waypoints, continuation);
			}
		}, new Consumer<OSRMResult>() {
			@Override
			public void accept(OSRMResult route) {
				// The first route's distance is written as text; no route leaves the target
				// unchanged.
				if (route != null && !route.getRoutes().isEmpty()) {
					setTarget(view, a.get(a.size() - 1), text(String.valueOf(route.getRoutes().get(0).getDistance())));
				}
			}
		});
	}

	// ---------------------------------------------------------------- media

	/**
	 * The media a target names: the first media of a media widget or variable, else a file of
	 * the app's assets folder, else the text as a path or URL.
	 */
	private static MediaAddress mediaOf(View view, String id) {
		GnValue value = valueOf(view, id);
		// A media value with files gives its first; otherwise the text is tried as a file name in
		// the assets folder and used as given when no such file exists.
		if (value != null && value.getValue() instanceof DtMedia && !((DtMedia) value.getValue()).getMediaAddress().isEmpty()) {
			return ((DtMedia) value.getValue()).getMediaAddress().get(0);
		}
		String name = textOf(view, id);
		java.io.File asset = AppFiles.INSTANCE.getAssetsFolder().child(name);
		return new MediaAddress(asset.exists() ? asset.getAbsolutePath() : name);
	}

	/**
	 * "media target": plays the media (MediaPlaybackHelper, the app's media player).
	 */
	public void loadMedia(WidgetDataNode action, View view) {
		MediaPlaybackHelper.playMedia(mediaOf(view, arg(args(action), 0)));
	}

	/**
	 * Stops the app's media player; the media lists reset their play buttons.
	 */
	public void stopMediaReproduction(WidgetDataNode action, View view) {
		// Stops the shared player only when it is playing.
		if (ObrolioLauncherApplication.getMediaPlayer().isPlaying()) {
			ObrolioLauncherApplication.getMediaPlayer().stop();
		}
		// Every GnListOfMedia on every cached screen is told, so their buttons match the stopped
		// player.
		for (View screen : ViewCache.getAllViews()) {
			for (View item : viewsOf(screen)) {
				if (item instanceof GnListOfMedia) {
					((GnListOfMedia) item).dispatchMediaPlayerEventsListeners();
				}
			}
		}
	}

	/**
	 * "target": plays the sound file the target names (a file of the app's assets folder).
	 */
	public void playSoundFromTarget(WidgetDataNode action, View view) {
		MediaPlaybackHelper.playMedia(mediaOf(view, arg(args(action), 0)));
	}

	/**
	 * "@+id/nfcWidget,sound file": the sound the NFC widget plays on a read (a file of the app's
	 * assets folder), also for its running NFC service.
	 */
	public void nfcWidgetSoundChange(WidgetDataNode action, View view) {
		List<String> a = args(action);
		View widget = findWidget(view, arg(a, 0));
		// The sound is resolved with evaluate, so a target or plain text works.
		String sound = evaluate(view, arg(a, 1), null);
		if (widget instanceof GnEditText) {
			((GnEditText) widget).setNfcSoundPathAssets(sound == null ? null : new android.text.SpannableStringBuilder(sound));
			if (sound != null && ((GnEditText) widget).getNfcService() != null) {
				((GnEditText) widget).getNfcService().setSoundFile(AppFiles.INSTANCE.getAssetsFolder().child(sound).getAbsolutePath());
			}
		}
		// NfcService is told whenever a sound is given, also when the widget is missing or not a
		// GnEditText.
		if (sound != null) {
			NfcService.execute(this, widget, null, NfcService.NfcAction.SOUNDFILE, sound);
		}
	}

	// ---------------------------------------------------------------- pointers

	/**
	 * "entry id target,value target,pointer target": a pointer to the entry that shows the value.
	 */
	public void createPointer(WidgetDataNode action, View view) {
		List<String> a = args(action);
		if (a.size() < 3) {
			return;
		}
		DtPointer pointer = new DtPointer();
		// The entry id and the shown value are the texts of their targets.
		pointer.setId(textOf(view, a.get(0)));
		pointer.setValue(textOf(view, a.get(1)));
		GnValue value = new GnValue();
		value.setDatatype(DataType.POINTER);
		value.setValue(pointer);
		setTarget(view, a.get(2), value);
	}

	/**
	 * "pointer target,assignment target": adds the pointed entry to the entries of the assignment.
	 */
	public void addPointerToAssignment(WidgetDataNode action, View view) {
		List<String> a = args(action);
		GnValue pointer = valueOf(view, arg(a, 0));
		if (a.size() < 2 || pointer == null || !(pointer.getValue() instanceof DtPointer)) {
			return;
		}
		GnValue current = valueOf(view, a.get(1));
		DtAssignment assignment = new DtAssignment();
		// Entries and id of the target's current assignment are carried over, the pointer is
		// appended as a new map, and the whole assignment is written back.
		if (current != null && current.getValue() instanceof DtAssignment) {
			assignment.addAll((DtAssignment) current.getValue());
			assignment.setId(((DtAssignment) current.getValue()).getId());
		}
		assignment.add(new HashMap<String, Object>((DtPointer) pointer.getValue()));
		GnValue value = new GnValue();
		value.setDatatype(DataType.ASSIGNMENT);
		value.setValue(assignment);
		setTarget(view, a.get(1), value);
	}

	// ---------------------------------------------------------------- files

	/**
	 * "html,pdf file[,path target]": writes the HTML (a target or text) as a PDF file (a name in
	 * the app's user data folder, or a full path), puts its path into the target, then runs the
	 * screen's gn:act_onConverHtmlToPdfComplete actions.
	 */
	public void convertHtmlToPdf(WidgetDataNode action, View view) {
		List<String> a = args(action);
		if (a.size() < 2) {
			return;
		}
		String name = textOf(view, a.get(1));
		// A relative name lands in the user data folder; the parent folders are created first.
		java.io.File pdf = new java.io.File(name).isAbsolute() ? new java.io.File(name) : AppFiles.INSTANCE.getUserDataFolder().child(name);
		pdf.getParentFile().mkdirs();
		try (java.io.OutputStream out = new java.io.FileOutputStream(pdf)) {
			// The PDF's folder is the base URI, so relative links in the HTML resolve from there.
			new PdfRendererBuilder().withHtmlContent(textOf(view, a.get(0)), pdf.getParentFile().toURI().toString()).toStream(out).run();
		} catch (Exception e) {
			Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "convertHtmlToPdf: " + e.getMessage());
			// On failure nothing is written and the completion actions do not run.
			return;
		}
		if (a.size() > 2) {
			setTarget(view, a.get(2), text(pdf.getAbsolutePath()));
		}
		// The completion actions run from the screen's root after the path is in the target.
		actionResolver.runTaggedActions(view.getRootView(), "gn:act_onConverHtmlToPdfComplete", null);
	}

	// ---------------------------------------------------------------- not available in this build
	// These need parts that the tree does not hold (customer-specific
	// screens). Each logs and does nothing.

	private void notAvailable(WidgetDataNode action) {
		Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "Action not available: " + action.getName());
	}

	/**
	 * Asks the server for a report: "report id,parameters" (targets or text). The request is stored
	 * with the app's entries (ReportGeneratorRequest) and replicated like them.
	 */
	public boolean generateReport(WidgetDataNode action, View view) {
		List<String> a = args(action);
		if (a.isEmpty()) {
			return false;
		}
		try {
			// Both arguments are resolved with evaluate; a RuntimeException from the request
			// service gives false.
			StorageManager.getInstance().getRequestService(appId()).addReport(evaluate(view, a.get(0), null),
					a.size() > 1 ? evaluate(view, a.get(1), null) : null, activity().getCurrentUser());
			return true;
		} catch (RuntimeException e) {
			Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "generateReport failed: " + e.getMessage());
			return false;
		}
	}


	// ---------------------------------------------------------------- attachments

	/**
	 * Where the server keeps an entry's attachment ("entry id,attachment name"): under the URL of
	 * the database the entries replicate with (the user's replication details), as a CouchDB-shaped
	 * server serves it; null before a user with replication details has signed in.
	 */
	private static String attachmentUrl(View view, List<String> a) {
		// Needs three arguments, the third being where callers write, and replication details from
		// a signed-in user.
		if (a.size() < 3 || com.obrolio.services.ReplicationManager.replicationDetails == null) {
			return null;
		}
		// Both parts are URI-encoded, so an entry id a b appears as a%20b.
		return com.obrolio.services.ReplicationManager.replicationDetails.getUrl() + "/" + Uri.encode(textOf(view, a.get(0))) + "/" + Uri.encode(textOf(view, a.get(1)));
	}

	/**
	 * "entry id,attachment name,media target": downloads the attachment from the server (with the
	 * replication cookies) into the app's attachments folder and hands the file to the media widget.
	 */
	public void getAttachmentFromServer(WidgetDataNode action, final View view) {
		final List<String> a = args(action);
		String url = attachmentUrl(view, a);
		if (url == null) {
			return;
		}
		List<String> cookies = new ArrayList<String>();
		// The replication cookies are joined as k=v; k2=v2 into one Cookie header.
		for (Map.Entry<String, String> cookie : com.obrolio.services.ReplicationManager.replicationDetails.getReplicationCookies().entrySet()) {
			cookies.add(cookie.getKey() + "=" + cookie.getValue());
		}
		final okhttp3.Request request = new okhttp3.Request.Builder().url(url).header("Cookie", android.text.TextUtils.join("; ", cookies)).build();
		final String entryId = textOf(view, a.get(0));
		// The file is named after the attachment, inside the attachments folder.
		final java.io.File file = AppFiles.INSTANCE.getAttachmentsFolder().child(textOf(view, a.get(1)));
		ObrolioLauncherApplication.getExecutor().execute(() -> {
			boolean fetched = false;
			// The download runs on the shared pool, the response is closed by try-with-resources,
			// and a status other than success leaves fetched false.
			try (okhttp3.Response response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()) {
				if (response.isSuccessful()) {
					org.apache.commons.io.FileUtils.copyInputStreamToFile(response.body().byteStream(), file);
					fetched = true;
				}
			} catch (java.io.IOException e) {
				Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "getAttachmentFromServer: " + e.getMessage());
			}
			final boolean stored = fetched;
			// The outcome is posted to the main thread, which writes the media into the target or
			// logs the failure.
			new android.os.Handler(context().getMainLooper()).post(() -> {
				if (!stored) {
					Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "No input stream available for attachment ID " + file.getName() + " in Document " + entryId);
					return;
				}
				List<MediaAddress> media = new ArrayList<MediaAddress>();
				media.add(new MediaAddress(file.getAbsolutePath()));
				setTarget(view, a.get(2), new GnValue(new DtMedia(media)));
			});
		});
	}

	/**
	 * "entry id,attachment name,target": the server's URL of the attachment into the target.
	 */
	public void getAttachmentUrlFromServer(WidgetDataNode action, View view) {
		List<String> a = args(action);
		String url = attachmentUrl(view, a);
		if (url != null) {
			setTarget(view, a.get(2), text(url));
		}
	}

	/**
	 * "media target": opens the media's file in an app that shows its type (ACTION_VIEW through
	 * the app's file provider).
	 */
	public void openAttachmentWithExternalApp(WidgetDataNode action, View view) {
		java.io.File file = new java.io.File(mediaOf(view, arg(args(action), 0)).getMediaAddress());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file is shared through ZipStreams.getShareUri with a type taken from its name, and
		// the viewer gets read permission on that URI.
		intent.setDataAndType(com.obrolio.files.ZipStreams.getShareUri(context(), file), com.talrovik.ag.storage.couch.util.MimeTypes.mimeTypeOf(file.getName()));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "openAttachmentWithExternalApp: no app for " + file.getName());
		}
	}

	/**
	 * "media target,table,column[,entry id]": stores the media's file with the app's files (a file
	 * of the table's column, owned by the entry) and keeps the stored file's info with the media.
	 */
	public boolean storeFileInfo(WidgetDataNode action, View view) {
		List<String> a = args(action);
		GnValue value = valueOf(view, arg(a, 0));
		// Needs a media value with at least one file plus a table and a column; only the first
		// file is stored.
		if (a.size() < 3 || value == null || !(value.getValue() instanceof DtMedia) || ((DtMedia) value.getValue()).getMediaAddress().isEmpty()) {
			return false;
		}
		MediaAddress media = ((DtMedia) value.getValue()).getMediaAddress().get(0);
		java.io.File file = new java.io.File(media.getMediaAddress());
		com.talrovik.ag.storage.api.entity.Table table = StorageManager.getInstance().getTable(textOf(view, a.get(1)));
		// Saved through the app's file storage with the file name and its Base32 form, under the
		// named table column and the optional entry.
		com.talrovik.ag.storage.api.entity.FileContainer stored = StorageManager.getInstance().getFileStorage(appId()).saveAttachment(
				new com.talrovik.ag.storage.couch.stream.FileAttachmentSource(file), file.getName(),
				com.talrovik.ag.storage.couch.util.StringUtils2.encodeBase32(file.getName()), table, table.getColumnByFieldName(textOf(view, a.get(2))),
				a.size() > 3 ? textOf(view, a.get(3)) : null, new HashMap<String, Object>());
		com.obrolio.entities.FileInfo info = new com.obrolio.entities.FileInfo();
		info.setId(stored.getId());
		info.setThumbnailId(stored.getThumbnailId());
		// The stored id and thumbnail id are kept on the media, which is written back, so
		// entryValues later stores the media by its id.
		media.setFileInfo(info);
		setTarget(view, a.get(0), value);
		return true;
	}

	/**
	 * "media target,new name": renames the media's file (in its folder) and the media with it.
	 */
	public void renameMediaFile(WidgetDataNode action, View view) {
		List<String> a = args(action);
		GnValue value = valueOf(view, arg(a, 0));
		if (a.size() < 2 || value == null || !(value.getValue() instanceof DtMedia) || ((DtMedia) value.getValue()).getMediaAddress().isEmpty()) {
			return;
		}
		MediaAddress media = ((DtMedia) value.getValue()).getMediaAddress().get(0);
		java.io.File file = new java.io.File(media.getMediaAddress());
		// The new name stays in the file's folder; when renameTo fails nothing changes.
		java.io.File renamed = new java.io.File(file.getParentFile(), textOf(view, a.get(1)));
		if (!file.renameTo(renamed)) {
			Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "renameMediaFile: cannot rename " + file);
			return;
		}
		// The media's path follows the file, and it is marked renamed before the value is written
		// back.
		media.setMediaAddress(renamed.getAbsolutePath());
		media.setFileRenamed(true);
		setTarget(view, a.get(0), value);
	}



	/**
	 * The row of the company's SystemGeofences table (the system database, where ReplicatorController
	 * pulls it) whose id or a value is the given geofence (a target or text); null when none is.
	 */
	private static Map<String, GnValue> geofence(View view, String geofence) {
		String name = evaluate(view, geofence, null);
		// Without a signed-in user there is no company, so no table is looked up and null comes
		// back.
		com.talrovik.ag.storage.api.entity.Table table = GnLogin.loggedInUser == null ? null : StorageManager.getInstance()
				.getTableService("system").getTableByCompanyAndAppIdAndName(GnLogin.loggedInUser.getCompany(), "system", "SystemGeofences");
		if (name == null || table == null) {
			return null;
		}
		// Queries the documentsByTableId view of the system query store with the table's id as the
		// only key.
		List<Object> keys = new ArrayList<Object>(Collections.singletonList(table.getId()));
		for (Map<String, GnValue> row : StorageManager.getInstance().getQueryStore("system")
				.queryRows(com.obrolio.utils.ErrorCodes.couchDbTableType + "/documentsByTableId", keys).getRows()) {
			for (GnValue cell : row == null ? Collections.<GnValue>emptyList() : row.values()) {
				// The first row with any cell whose text equals the name is returned.
				if (cell != null && name.equals(cell.valueToString())) {
					return row;
				}
			}
		}
		return null;
	}

	/**
	 * Reads a geofence into the target: "geofence,target".
	 */
	public void getGeofence(WidgetDataNode action, View view) {
		List<String> a = args(action);
		Map<String, GnValue> row = geofence(view, arg(a, 0));
		List<Map<String, GnValue>> rows = new ArrayList<Map<String, GnValue>>();
		if (row != null) {
			rows.add(row);
		}
		// An unknown geofence writes empty rows, so the target is cleared.
		setTarget(view, arg(a, 1), rowsValue(rows));
	}

	/**
	 * The query's rows with a GPS value inside the geofence's polygon (its "POLYGON((lon lat,...))"
	 * value, see PolygonUtils): "geofence,query,target,key target,...".
	 */
	public void getGeofencedRows(WidgetDataNode action, View view) {
		List<String> a = args(action);
		if (a.size() < 3) {
			return;
		}
		Map<String, GnValue> geofence = geofence(view, a.get(0));
		java.util.ArrayList<DtGps> polygon = null;
		// When several cells start with POLYGON, the last one read is used.
		for (GnValue cell : geofence == null ? Collections.<GnValue>emptyList() : geofence.values()) {
			if (cell != null && cell.valueToString().startsWith("POLYGON")) {
				polygon = com.obrolio.utils.PolygonUtils.parsePolygon(cell.valueToString());
			}
		}
		List<Map<String, GnValue>> inside = new ArrayList<Map<String, GnValue>>();
		// Keys start at the fourth argument.
		for (Map<String, GnValue> row : queryRows(view, a.get(1), a, 3).getRows()) {
			for (GnValue cell : row == null ? Collections.<GnValue>emptyList() : row.values()) {
				// A row is added once when any of its GPS cells lies inside the polygon.
				if (cell != null && cell.getValue() instanceof DtGps && com.obrolio.utils.PolygonUtils.isPointInPolygon((DtGps) cell.getValue(), polygon)) {
					inside.add(row);
					break;
				}
			}
		}
		setTarget(view, a.get(2), rowsValue(inside));
	}


	public void customSearchScreenList(WidgetDataNode action, View view) { notAvailable(action); }

	public void clientsList(WidgetDataNode action, View view) { notAvailable(action); }

	public void hideVisitedClients(WidgetDataNode action, View view) { notAvailable(action); }

	public void findEarliestTour(WidgetDataNode action, View view) { notAvailable(action); }
}
