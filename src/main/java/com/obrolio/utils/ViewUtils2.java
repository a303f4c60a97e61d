/*
 * Static helpers for screens built by the app's XML layout inflater. They load a layout file,
 * preload the styles, drawables and strings it refers to, inflate it and wire its actions. They
 * also walk view trees to collect, find, hide, show, reset, disable and re-enable views. Several
 * lookups cast the StorageManager context to LayoutActivity and combine its rootIds and idTable
 * with ViewCache to reach the layout root around a view. Shared static state is the startTime that
 * loadLayout resets on each call, the fixed widgetClasses list and the atomic counter behind
 * nextUniqueId.
 */
package com.obrolio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.layout.ViewCache;
import com.obrolio.layout.XmlLayoutInflater;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.resources.ResourceCache;
import com.obrolio.resources.ResourceManager;
import com.obrolio.resources.ResourcePaths;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage2.AppFiles;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnCalendar;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnDatePicker;
import com.obrolio.widgets.GnDateTimePicker;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnDropDownSelection;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnEmail;
import com.obrolio.widgets.GnExpandableListView;
import com.obrolio.widgets.GnImageView;
import com.obrolio.widgets.GnListOfMedia;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnMediaGallery;
import com.obrolio.widgets.GnPhoneNumber;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.GnTimePicker;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ExpandableHeightListView;
import com.obrolio.widgets.internal.TimePicker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;

public class ViewUtils2 {

	/**
	 * Reset to the current millis at the start of each loadLayout call; the speed logs divide the
	 * elapsed millis by 1000.0 to print seconds.
	 */
	public static long	startTime;

	private static String	logTag	= "com.obrolio.utils.ViewUtils2";

	// widget classes whose children are not collected as separate views
	private static ArrayList<Class>			widgetClasses	= new ArrayList<>();
	/**
	 * Counter read and advanced only through the compare-and-set loop in nextUniqueId, so
	 * concurrent callers never receive the same value before it wraps.
	 */
	private static final AtomicInteger		nextId			= new AtomicInteger(1000000);

	static {
		// collectTaggedViews tests membership with contains on the exact runtime class, so a
		// subclass of one of these widgets is not matched and is treated as an ordinary group.
		widgetClasses.add(GnEditText.class);
		widgetClasses.add(GnDropDown.class);
		widgetClasses.add(GnDatePicker.class);
		widgetClasses.add(GnDateTimePicker.class);
		widgetClasses.add(GnTimePicker.class);
		widgetClasses.add(GnMediaAction.class);
		widgetClasses.add(DatePicker.class);
		widgetClasses.add(TimePicker.class);
		widgetClasses.add(GnPhoneNumber.class);
		widgetClasses.add(GnEmail.class);
	}

	/**
	 * The string must be a bare number such as "16", because Float.valueOf throws
	 * NumberFormatException on "16dp". It is read as density-independent pixels, so "16" on a
	 * screen with density 2.0 gives 32.0.
	 */
	public static float dimenToPx(Context context, String dimen) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.valueOf(dimen), context.getResources()
				.getDisplayMetrics());
	}

	/**
	 * Looks up the view index registered for the part of the id after the first slash.
	 * 
	 * @param id
	 *            string to check if it contains the slash
	 * @param viewIds
	 *            collected view ids
	 * @return the requested id after the slash, or -1
	 */
	public static int getIdAfterSlash(String id, Hashtable<String, Integer> viewIds) {
		// A null id or table yields -1, the same value as an id that is not found.
		if ( id == null || viewIds == null ) {
			return -1;
		}
		// For "@+id/title" the slash is at index 4 and "title" is looked up. An id without a slash
		// returns -1 even if the whole string is a key.
		int indexOfSlash = id.indexOf("/");
		if ( indexOfSlash != -1 ) {
			Integer result = viewIds.get(id.substring(indexOfSlash + 1));
			if ( result != null )
				return result;
		}
		return -1;
	}

	/**
	 * A new entry gets the current table size as its index: a table with 3 entries stores a new id
	 * under 3. So indices stay 0..n-1 as long as entries are only added here. With add false, a
	 * missing id returns -1. Hashtable throws on a null id.
	 */
	public static int getOrAddId(String id, Hashtable<String, Integer> viewIds, boolean add) {
		Integer resultViewIndex = viewIds.get(id);
		if ( resultViewIndex == null && add ) {
			int currentViewIndex = viewIds.size();
			resultViewIndex = new Integer(currentViewIndex);
			viewIds.put(id, resultViewIndex);
		}
		if ( resultViewIndex == null ) {
			return -1;
		}
		else {
			return resultViewIndex;
		}
	}

	/**
	 * Linear scan over the table. If several keys share the value, the key returned depends on
	 * Hashtable iteration order. Returns null when no entry matches.
	 */
	public static String getKeyByValue(Integer value, Hashtable<String, Integer> viewIds) {
		for ( Map.Entry<String, Integer> entry : viewIds.entrySet() ) {
			if ( value.intValue() == entry.getValue().intValue() ) {
				return entry.getKey();
			}
			else if ( entry.getValue().toString().equals(String.valueOf(value)) ) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Same as the three-argument form with the flag off, so only groups and tagged views are taken
	 * below the first level.
	 */
	public static List<View> collectViews(ViewGroup v, List<View> views) {
		return collectViews(v, views, false);
	}

	/**
	 * Collects the direct children of the group and, below them, the tagged views. With the flag set every
	 * descendant is collected.
	 * 
	 * @return already collected views
	 */
	public static List<View> collectViews(ViewGroup v, List<View> views, boolean excludeCalendarConstraints) {
		// Direct children are always added, and every child group is then searched, even one whose
		// class is in widgetClasses. The widget filter only takes effect from the second level
		// down. The same list is filled and returned.
		if ( v != null ) {
			for ( int i = 0; i < v.getChildCount(); i++ ) {
				View view = v.getChildAt(i);
				if ( view instanceof ViewGroup ) {
					views.add(view);
					collectTaggedViews((ViewGroup) view, views, excludeCalendarConstraints);
				}
				else {
					views.add(view);
				}
			}
		}
		return views;
	}

	/**
	 * Collect all views that have tags
	 */
	private static List<View> collectTaggedViews(ViewGroup viewGroup, List<View> collectedViews,
			boolean excludeCalendarConstraints) {
		if ( viewGroup != null ) {
			for ( int i = 0; i < viewGroup.getChildCount(); i++ ) {
				View view = viewGroup.getChildAt(i);

				// A group is added and descended into when its exact class is not a listed widget,
				// or when the flag is set. A listed widget, or any leaf, is added only if it has a
				// tag or the flag is set, and a listed widget's inner views are never visited.
				boolean isCustomViewGroup = (view instanceof ViewGroup) && !widgetClasses.contains(view.getClass());
				boolean isViewGroupAndNeedsToBeIncluded = ((view instanceof ViewGroup) && excludeCalendarConstraints);
				if ( isCustomViewGroup || isViewGroupAndNeedsToBeIncluded ) {
					// only taken for non-widget and some specific widget types
					collectedViews.add(view);
					collectTaggedViews((ViewGroup) view, collectedViews, excludeCalendarConstraints);
				}
				else {
					if ( (view.getTag() != null) || excludeCalendarConstraints ) {
						collectedViews.add(view);
					}
				}
			}
		}
		return collectedViews;
	}

	/**
	 * The root is put first, then its descendants. Example: a root with group A holding a tagged
	 * leaf B and an untagged leaf C gives [root, A, B].
	 */
	public static List<View> collectAllViews(ViewGroup v, List<View> allViews) {
		if ( v != null ) {
			allViews.add(v);
		}
		allViews = collectViews(v, allViews);
		return allViews;
	}

	/**
	 * GnEditText records its visibility settings before being set GONE, which is what showViews
	 * later restores. Focus is cleared so a hidden view does not keep input focus.
	 */
	public static void hideViews(List<View> views) {
		for ( View v : views ) {
			if ( v instanceof GnEditText ) {
				((GnEditText) v).savelastVisibilitySettings();
			}
			v.setVisibility(View.GONE);
			v.clearFocus();
		}
	}

	/**
	 * Restores a GnEditText's saved settings first. The view itself still ends up VISIBLE,
	 * whatever was saved.
	 */
	public static void showViews(List<View> views) {
		for ( View v : views ) {
			if ( v instanceof GnEditText ) {
				((GnEditText) v).setLastVisibilitySettings();
			}
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts each view back to an empty or default state. The branches are tested in order and only
	 * the first matching type runs, so a view that matches several types gets the earliest branch
	 * only.
	 */
	public static void resetViews(List<View> views) {

		for ( View view : views ) {
			if ( view instanceof EditText ) {
				if ( view.getTag() != null ) {
					// Text of a tagged EditText is cleared only when its id lies outside
					// 16900000..16909999. The error is cleared for every EditText.
					if ( view.getId() > 16909999 || view.getId() < 16900000 )
						((EditText) view).setText("");
				}
				((EditText) view).setError(null);
			}
			else if ( view instanceof GnEditText ) {
				((GnEditText) view).stopLocationService();
				((GnEditText) view).getEditText().setText("");
				((GnEditText) view).getEditText().setError(null);
				// Location updates are stopped before the text is cleared and restarted afterwards
				// only for GPS widgets.
				if ( ((GnEditText) view).isGPSWidget() )
					((GnEditText) view).startLocationService();
				if ( ((GnEditText) view).getAddressSpinner() != null ) {
					((GnEditText) view).getButton().setVisibility(View.INVISIBLE);
				}
			}
			else if ( view instanceof GnDropDownSelection ) {
				((GnDropDownSelection) view).clearDataSelection();
				// After the selection is cleared, onDetachedFromWindow is posted to the main
				// looper to run 50 ms later. The runnable captures the loop variable, which is
				// effectively final per iteration.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						((GnDropDownSelection) view).onDetachedFromWindow();
					}
				}, 50);
			}
			else if ( view instanceof GnDropDown ) {
				((GnDropDown) view).clearDropdownData();
			}
			else if ( view instanceof ScrollView ) {
				((ScrollView) view).scrollTo(0, 0);
			}
			else if ( view instanceof GnImageView ) {
				((GnImageView) view).setData(null);
			}
			else if ( view instanceof ImageView ) {
				if ( view.getTag() != null ) {
					// Only images whose tag has both gn:data_request and gn:data_field are
					// cleared. The bitmap is recycled first, then the drawable is dropped so the
					// view no longer draws the recycled bitmap.
					String src = StringUtils2.getMapValue("gn:data_request", view.getTag());
					String field = StringUtils2.getMapValue("gn:data_field", view.getTag());
					// only images bound to data are cleared
					if ( src != null && field != null ) {
						if ( ((ImageView) view).getDrawable() instanceof BitmapDrawable
								&& ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null ) {
							((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().recycle();
						}
						((ImageView) view).setImageDrawable(null);
						((ImageView) view).setImageBitmap(null);
					}
				}
			}
			else if ( view instanceof GnMediaAction ) {
				((GnMediaAction) view).setStoredPaths(new DtMedia());
			}
			else if ( view instanceof GnPhoneNumber ) {
				((GnPhoneNumber) view).setPhoneNumbers(new ArrayList<>());
			}
			else if ( view instanceof GnEmail ) {
				((GnEmail) view).setEmails(new DtEmail());
			}
			else if ( view instanceof GnMediaGallery ) {
				((GnMediaGallery) view).cleanWidget();
			}
			else if ( view instanceof DatePicker ) {
				// Time.month is 0-based, like the month argument of DatePicker.updateDate, so the
				// picker is set to today's date without adjustment.
				Time today = new Time();
				today.setToNow();
				((DatePicker) view).updateDate(today.year, today.month, today.monthDay);
			}
			else if ( view instanceof GnDateTimePicker ) {
				((GnDateTimePicker) view).setValue(System.currentTimeMillis());
			}
			else if ( view instanceof GnListView ) {
				((GnListView) view).setRowData(new DtRows());
			}
			else if ( view instanceof GnExpandableListView ) {
				((GnExpandableListView) view).clearData();
			}
			else if ( view instanceof GnTableView ) {
				((GnTableView) view).clearData();
			}
			else if ( view instanceof TimePicker ) {
				// The internal TimePicker is set to the current hour and minute.
				Time today = new Time();
				today.setToNow();
				((TimePicker) view).setCurrentHour(today.hour);
				((TimePicker) view).setCurrentMinute(today.minute);
			}
			else if ( view instanceof GnCaptureSignature ) {
				((GnCaptureSignature) view).setPathToFile(null);
			}
			else if ( view instanceof GnCheckBox ) {
				// Defaults to unchecked. parseBoolean returns true only for "true" in any case, so
				// any other android:checked value also leaves the box unchecked.
				Boolean checkState = false;
				if ( StringUtils2.hasMapKey("android:checked", view.getTag()) ) {
					String checked = StringUtils2.getMapValue("android:checked", view.getTag());
					try {
						checkState = Boolean.valueOf(Boolean.parseBoolean(checked));
					}
					catch (Exception e) {
					}
				}
				((GnCheckBox) view).setChecked(checkState);
			}
			else if ( view instanceof GnRadioGroup ) {
				((GnRadioGroup) view).isEventTrigger = false;
				((GnRadioGroup) view).clearCheck();
			}
			else if ( view instanceof GnAutoCompleteTextView ) {
				((GnAutoCompleteTextView) view).clearSelection();
				((GnAutoCompleteTextView) view).clearData();
			}
			else if ( view instanceof GnCalendar ) {
				((GnCalendar) view).setData(null);
			}
			else if ( view instanceof GnListOfMedia ) {
				((GnListOfMedia) view).setData(null);
			}
		}
	}

	/**
	 * Chooses what getDataForSelection returns.
	 */
	public enum Selection {
		ALL,
		SELECTED;
	}

	/**
	 * The result is cast unchecked to the caller's type, so a wrong T fails with
	 * ClassCastException at the caller. GnDropDown with ALL returns its dropdown data. GnEditText
	 * returns its text for either selection. Every other case returns null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getDataForSelection(View view, Selection selection) {
		if ( view instanceof GnDropDown ) {
			switch (selection) {
				case ALL:
					return ((T) ((GnDropDown) view).getDropdownData());
				case SELECTED:
					break;
			}
		}
		else if ( view instanceof GnEditText ) {
			return (T) ((GnEditText) view).getText();
		}
		return null;
	}

	/**
	 * Requires the StorageManager context to be a LayoutActivity. It finds the nearest registered
	 * root ancestor of the view, then calls findViewById on that root with the idTable index for
	 * the part after the slash. For "@+id/title" that is idTable.get("title"), so views must carry
	 * those indices as their ids. Returns null when the ancestor is not in the cache.
	 */
	public static View findViewByIdName(View view, String idString) {
		long time = System.currentTimeMillis();
		LayoutActivity layoutActivity = (LayoutActivity) StorageManager.getInstance().getContext();

		ArrayList<Integer> aids = layoutActivity.rootIds;

		// find nearest ancestor
		int aid = findAncestorId(aids, view);
		View ancestor = ViewCache.getView(aid);
		if ( ancestor != null ) {
			return ancestor.findViewById(getIdAfterSlash(idString, layoutActivity.idTable));
		}
		return null;
	}

	/**
	 * Checks the view itself, then its parent, then climbs recursively, returning the first id
	 * contained in aids. Only parents that are Views are considered, so the climb stops at the top
	 * of the hierarchy and returns -1. A null list also returns -1.
	 */
	public static int findAncestorId(ArrayList<Integer> aids, View view) {
		View parent = null;
		if ( view.getParent() != null && view.getParent() instanceof View ) {
			parent = (View) view.getParent();
		}
		if ( aids == null ) {
			return -1;
		}
		else if ( aids.contains(view.getId()) ) {
			return view.getId();
		}
		else if ( parent == null ) {
			return -1;
		}
		else if ( aids.contains(parent.getId()) ) {
			return parent.getId();
		}
		else {
			return findAncestorId(aids, parent);
		}
	}

	/**
	 * Same nearest-root search as findViewByIdName, but with the given context. The root is
	 * returned from ViewCache without a null check on the id found.
	 */
	public static View findLayoutView(Context ac, View view) {
		LayoutActivity layoutActivity = (LayoutActivity) ac;
		ArrayList<Integer> aids = layoutActivity.rootIds;

		// find nearest ancestor
		int ancestorId = findAncestorId(aids, view);
		View ancestorView = ViewCache.getView(ancestorId);
		return ancestorView;
	}

	/**
	 * The group itself counts if it is a RelativeLayout, a LinearLayout or a FrameLayout other
	 * than a ScrollView. Otherwise the children are searched depth-first. At child level a
	 * ScrollView is accepted, because only the instanceof FrameLayout test applies there. Returns
	 * null when nothing matches.
	 */
	public static ViewGroup findLayoutContainer(ViewGroup g) {
		if ( g != null ) {
			if ( (g instanceof RelativeLayout) || (g instanceof LinearLayout)
					|| ((g instanceof FrameLayout) && !(g instanceof ScrollView)) ) {
				return g;
			}
			else {
				for ( int i = 0; i < g.getChildCount(); i++ ) {
					View c = g.getChildAt(i);
					if ( (c instanceof RelativeLayout) || (c instanceof LinearLayout) || (c instanceof FrameLayout) ) {
						return (ViewGroup) c;

					}
					else if ( c instanceof ViewGroup ) {
						// Searches deeper groups and returns the first container found there; leaf
						// children are skipped.
						ViewGroup found = findLayoutContainer((ViewGroup) c);
						if ( found != null ) {
							return found;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Collects from the nearest registered root ancestor. If none is found, it collects from the
	 * top ViewGroup of the view's tree instead.
	 */
	public static List<View> collectViewsFromAncestor(ArrayList<Integer> aids, View view) {
		List<View> allViews = new ArrayList<View>();
		int ancestorId = findAncestorId(aids, view);

		if ( ancestorId != -1 ) {

			View ancestorView = ViewCache.getView(ancestorId);
			allViews = collectAllViews((ViewGroup) ancestorView, allViews);
		}
		else {
			allViews = collectAllViews(ViewUtils2.getRootGroup(view), allViews);

		}
		return allViews;

	}

	/**
	 * Unwraps the ContextWrapper chain until an Activity is found. Returns null when the chain
	 * ends in a base context that is not a wrapper.
	 */
	private static Activity getActivity(View v) {
		if ( v == null ) {
			Logger2.logGroup(LogGroup.EXCEPTION, logTag, "View is null. Can not get activity by view. Aborting");
			return null;
		}
		Context c = v.getContext();
		while ( (c instanceof ContextWrapper) ) {
			if ( c instanceof Activity ) {
				return (Activity) c;
			}
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	/**
	 * A null activity passes through as null. A non-null activity that is not a LayoutActivity
	 * throws ClassCastException.
	 */
	public static LayoutActivity getLayoutActivity(View v) {
		Activity a = getActivity(v);
		return (LayoutActivity) a;
	}

	public static View getViewByResId(int resId) {
		return ViewCache.getView(resId);
	}

	/**
	 * Returns the nearest ListView or ExpandableHeightListView ancestor. If there is none, the
	 * recursion ends at the topmost ViewGroup and returns that. Example: g inside LinearLayout A
	 * inside top group R: A is not a list, so the recursion moves on to R, whose parent is not a
	 * ViewGroup, and R is returned. g itself comes back only when g has no ViewGroup parent.
	 */
	public static ViewGroup getParentContainer(ViewGroup g) {

		ViewGroup v = (g.getParent() instanceof ViewGroup) ? (ViewGroup) g.getParent() : null;
		// walks up until the parent is a list view or the top is reached
		if ( v != null ) {
			if ( !(v instanceof ExpandableHeightListView) && !(v instanceof ListView) ) {
				v = getParentContainer(v);
			}
		}
		// fix if v is null
		if ( v == null ) {
			// A group without a ViewGroup parent is returned as its own container.
			return g;
		}
		return v;
	}

	/**
	 * Loads every style the layout refers to, together with its parent chain, and records which
	 * app each style came from. Styles of the current app have their appId nulled for the parent
	 * lookup, but the current app id is still added to the set. All cached styles of those apps
	 * are then scanned for further resource references, and drawables and strings are preloaded. A
	 * null reference set ends the method early.
	 */
	public static void applyStyleResources(String layoutXml) {

		long styleTime = System.currentTimeMillis();
		HashSet<String> refs = XmlUtils.parseLayoutReferences(layoutXml);
		if ( refs == null )
			return;
		HashSet<String> appIds = new HashSet<>();
		for ( String reference : refs ) {
			if ( reference.contains("style") ) {
				GnStyle s = ResourceManager.getInstance().loadStyle(reference);
				if ( s != null ) {
					// save appId so those apps can be only included from which the styles have come
					String appId = ResourcePaths.getAppIdFromPath(reference);
					if ( appId != null && appId.equals(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()) ) {
						appId = null;
						appIds.add(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
					}
					else {
						appIds.add(appId);
					}
					applyParentStyle(appId, s);
				}
			}

		}
		for ( String appId : appIds ) {
			if ( ResourceCache.getInstance().getStylesFor(appId) != null ) {
				for ( GnStyle style : (Collection<GnStyle>) ResourceCache.getInstance().getStylesFor(appId).values() ) {
					HashMap<String, String> attrs = style.getAttributeValues();
					if ( attrs != null )
						for ( Map.Entry<String, String> entry : attrs.entrySet() ) {
							String key = entry.getKey();
							String value = entry.getValue();
							// collect further resource references, skipping targets, queries, layout, action and data
							// attributes
							if ( value != null && !key.contains("gn:to") && !key.contains("gn:query") ) {
								// The pattern requires an '@' followed by at least one character
								// and then a '/', so "@drawable/icon" is added and "12dp" is not.
								// Values already in refs are skipped.
								if ( value != null && value.matches(".*@.+?/.*") && !key.contains("android:layout_")
										&& !key.contains("gn:act_") && !value.contains("]|[") && !key.contains("gn:data_")
										&& !key.contains("gn:imeActionNext") && !refs.contains(entry.getValue()) ) {
									refs.add(entry.getValue());
								}
							}
						}
				}
			}
		}

		Logger2.logGroup(LogGroup.SPEED, logTag, "before for: " + (System.currentTimeMillis() - styleTime) / 1000.0);
		refreshResources(refs);
		Logger2.logGroup(LogGroup.SPEED, logTag, "after for: " + (System.currentTimeMillis() - styleTime) / 1000.0);
	}

	private static void refreshResources(HashSet<String> refs) {
		// A reference containing "drawable" is handled as a drawable, even if it also contains
		// "string". A drawable is loaded only when no path for it is known yet. References of
		// other kinds are left alone here.
		for ( String reference : new HashSet<String>(refs) ) {
			if ( reference.contains("drawable") ) {
				String drawable = ResourceManager.getInstance().getPath(reference);
				if ( drawable == null ) {
					ResourceManager.getInstance().loadDrawable(reference);
				}
			}
			else if ( reference.contains("string") ) {
				ResourceManager.getInstance().getStringForDefaultApp(reference);
			}
		}
	}

	private static void applyParentStyle(final String appId, GnStyle style) {
		if ( style.getParent() != null ) {
			String parentStyle = null;
			// in case of different apps in a layout, the parent style is looked up within the app
			if ( appId != null ) {
				parentStyle = "@style/" + appId + "/" + style.getParent();
			}
			else {
				parentStyle = "@style/" + style.getParent();
			}
			GnStyle s = ResourceManager.getInstance().loadStyle(parentStyle);
			if ( s != null ) {
				applyParentStyle(appId, s);
			}
		}
	}

	/**
	 * Inflates a view from the stored layout XML or, if there is none, from the installed layout resources.
	 * 
	 * @param inflater
	 * @param applyTo
	 * @param layoutPath
	 * @param parent
	 * @return the inflated view or null
	 */
	public static View inflateLayout(XmlLayoutInflater inflater, String applyTo, String layoutPath, ViewGroup parent) {
		// Stored layout text is preferred, and its style resources are loaded before inflation so
		// the inflater can resolve them. Otherwise a packaged layout resource is looked up by the
		// path's base name: "layouts/main.xml" gives "main". getIdentifier returns 0 when there is
		// no such layout, and null results. The packaged layout is inflated without attaching, so
		// the parent only supplies layout params.
		View v = null;
		String fileXml = ResourceManager.getInstance().loadLayout(layoutPath);
		if ( fileXml != null ) {
			applyStyleResources(fileXml);
			String fileName = StringUtils2.getFileName(layoutPath);
			v = inflater.inflateHierarchy(fileName, fileXml);
		}
		else {
			int layoutId = StorageManager
					.getInstance()
					.getContext()
					.getResources()
					.getIdentifier(FilenameUtils.getBaseName(layoutPath), "layout",
							StorageManager.getInstance().getContext().getPackageName());
			if ( layoutId != 0 ) {
				LayoutInflater layoutInflater = (LayoutInflater) StorageManager.getInstance().getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = layoutInflater.inflate(layoutId, parent, false);
			}
			else {
				v = null;
			}
		}
		return v;
	}

	/**
	 * Searches the group recursively for a view whose normalized android:id equals the given id.
	 * 
	 * @param viewGroup
	 * @param viewId
	 * @return the found view or null
	 */
	public static View findViewWithId(ViewGroup viewGroup, String viewId) {
		// Depth-first, returning the first match. A GnEditText is matched on its own tag and not
		// searched inside. Other groups are searched inside, but their own tag is never compared.
		// Ids are compared after stripIdPrefix.
		for ( int i = 0; i < viewGroup.getChildCount(); ++i ) {
			View nextChild = viewGroup.getChildAt(i);
			if ( nextChild instanceof GnEditText ) {
				if ( nextChild.getTag() != null
						&& StringUtils2.getMapValue("android:id", nextChild.getTag()) != null
						&& StringUtils2.stripIdPrefix(StringUtils2.getMapValue("android:id", nextChild.getTag())).equals(viewId) ) {
					return nextChild;
				}
			}
			else if ( nextChild instanceof ViewGroup ) {
				View ret = findViewWithId((ViewGroup) nextChild, viewId);
				if ( ret != null ) {
					return ret;
				}
			}
			else {
				if ( nextChild.getTag() != null
						&& StringUtils2.getMapValue("android:id", nextChild.getTag()) != null
						&& StringUtils2.stripIdPrefix(StringUtils2.getMapValue("android:id", nextChild.getTag())).equals(viewId) ) {
					return nextChild;
				}
			}
		}
		return null;
	}

	/**
	 * Both sides have their prefix stripped before comparing. A view without a tag or without
	 * android:id never matches.
	 */
	public static boolean hasViewId(String id, View v) {
		id = StringUtils2.stripIdPrefix(id);
		if ( v.getTag() == null ) {
			return false;
		}
		if ( StringUtils2.hasMapKey("android:id", v.getTag()) ) {
			String viewId = StringUtils2.getMapValue("android:id", v.getTag());
			if ( viewId != null && StringUtils2.stripIdPrefix(viewId).equals(id) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Climbs while the parent is a ViewGroup and returns the highest one. A view with no parent is
	 * cast to ViewGroup itself, which throws if it is a plain View.
	 */
	public static ViewGroup getRootGroup(View view) {
		if ( view.getParent() != null ) {
			ViewGroup parent = (ViewGroup) view.getParent();
			while ( (parent.getParent() != null) && (parent.getParent() instanceof ViewGroup) ) {
				parent = (ViewGroup) parent.getParent();
			}
			return parent;
		}
		else {
			return (ViewGroup) view;
		}
	}

	/**
	 * Returns true only when it aborts, on a null name or a failed parse, and false otherwise,
	 * including when no file matches. The name is first resolved through the first android:id of
	 * each layout file; a name ending in ".xml" is otherwise used as the file name directly.
	 */
	public static boolean loadLayout(String layoutName, int appId, boolean isDialog) {

		startTime = System.currentTimeMillis();

		if ( layoutName == null ) {
			Logger2.logGroup(LogGroup.EXCEPTION, logTag, "loadLayout(): layoutId is NULL! Aborting...");
			return true;
		}

		LayoutActivity layoutActivity = (LayoutActivity) StorageManager.getInstance().getContext();
		String filename = findLayoutNameById(layoutName);
		if ( filename == null && layoutName.endsWith(".xml") ) {
			filename = layoutName;
		}

		// Only the first file with the resolved name is processed. Styles are loaded before
		// inflation. Actions are wired by setupViewTree after the tree exists. The view pager
		// receives the root ids only for non-dialog layouts.
		for ( String f : AppFiles.INSTANCE.getLayoutFolder().list() ) {
			if ( f.equals(filename) ) {

				String xml = ResourceManager.getInstance().loadLayout(f);

				applyStyleResources(xml);
				Logger2.logGroup(LogGroup.SPEED, logTag, "after loadXmlLayoutResourceData: "
						+ (System.currentTimeMillis() - startTime) / 1000.0);
				XmlLayoutInflater inflater = new XmlLayoutInflater(layoutActivity);
				View root = inflater.inflateHierarchy("@layout/" + f, xml, isDialog);

				if ( inflater.hasParseFailed() ) {
					return true;
				}
				ActionResolver.getInstance().setupViewTree(root);

				Logger2.logGroup(LogGroup.SPEED, logTag, "LAYOUT " + filename + " PARSED IN: "
						+ (System.currentTimeMillis() - startTime) / 1000.0);

				if ( layoutActivity.viewPager != null && !isDialog ) {
					try {
						layoutActivity.viewPager.setRootIds(layoutActivity.rootIds);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}

				break;
			}
		}

		return false;
	}

	/**
	 * Reads every layout file and compares the value of the first "android:id" occurrence in its
	 * text. For text with android:id="@+id/home" that value is "@+id/home", so the argument must
	 * use the same form. The match expects exactly android:id=" with no spaces around the '='.
	 */
	private static String findLayoutNameById(String layoutId) {
		for ( String f : AppFiles.INSTANCE.getLayoutFolder().list() ) {
			String xml = ResourceManager.getInstance().loadLayout(f);
			if ( xml != null ) {
				int startIndex = xml.indexOf("android:id");
				if ( startIndex != -1 ) {
					// skip android:id="
					startIndex += "android:id=\"".length();
					String tmp = xml.substring(startIndex);
					if ( tmp != null && tmp.substring(0, tmp.indexOf("\"")).equals(layoutId) ) {
						return f;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the value of the first android:id in the layout text, taken the same way as in
	 * findLayoutNameById, or null when the layout cannot be loaded or has none.
	 */
	public static String getViewIdFromLayout(LayoutActivity layoutActivity, String layoutName) {
		String xml = ResourceManager.getInstance().loadLayout(layoutName);
		if ( xml != null ) {
			int startIndex = xml.indexOf("android:id");
			if ( startIndex != -1 ) {
				// skip android:id="
				startIndex += "android:id=\"".length();
				String tmp = xml.substring(startIndex);
				return tmp.substring(0, tmp.indexOf("\""));
			}
		}

		return null;
	}

	public static boolean isKeptInMemory(String layoutName) {
		layoutName = layoutName.replace("@layout/", "");
		String xml = ResourceManager.getInstance().loadLayout(layoutName);
		if ( xml != null ) {
			return xml.contains("gn:keepInMemory=\"true\"");
		}
		return false;
	}

	/**
	 * Inflates the layout with this first android:id into the view cache without showing it; a
	 * layout kept in memory is retained there.
	 */
	public static void preloadLayout(String viewId, int orientation, boolean keepInMemory) {
		// The id goes to loadLayout as its layout name, so it resolves through the first
		// android:id of the layout files. The cached root is retained under the idTable index of
		// the part after the slash, which is -1 for an id without a slash.
		loadLayout(viewId, 0, false);
		if ( keepInMemory ) {
			LayoutActivity layoutActivity = (LayoutActivity) StorageManager.getInstance().getContext();
			ViewCache.retainId(getIdAfterSlash(viewId, layoutActivity.idTable));
		}
	}

	/**
	 * Resolves an attribute value: view references become views, variable references become the variable values,
	 * string and drawable references are returned as they are.
	 * 
	 * @param viewContext
	 * @param attributeValue
	 * @return the resolved value or null
	 */
	public static Object resolveValue(View viewContext, String attributeValue) {
		// A value containing ")(" is cut at its first '(': "@+id/a(x)(y)" becomes "@+id/a". A view
		// reference is tried only with a non-null context; if that view is not found, null is
		// returned without trying the other branches. With a null context the value goes on to the
		// variable check. For a variable, every occurrence of the prefix is removed before the
		// lookup.
		if ( attributeValue == null ) {
			return null;
		}
		if ( attributeValue.contains(")(") ) {
			attributeValue = attributeValue.substring(0, attributeValue.indexOf("("));
		}
		if ( attributeValue.contains("@+id/") && viewContext != null ) {
			// gn:value=@+id/viewName
			View view = ViewUtils2.findViewByIdName(viewContext, attributeValue);
			if ( view != null ) {
				return view;
			}
		}
		else if ( attributeValue.contains(ResourcePaths.variablePrefix) ) {
			return StorageManager.getInstance().getVariables()
					.get(attributeValue.replace(ResourcePaths.variablePrefix, ""));
		}
		else if ( attributeValue.contains(ResourcePaths.stringPrefix)
				|| attributeValue.contains(ResourcePaths.drawablePrefix) ) {
			return attributeValue;
		}
		return null;
	}

	/**
	 * Reads the layout text to its end and logs where it is not well-formed XML; returns false
	 * then.
	 */
	public static boolean validateXml(String xml) {
		// Pulls every event to the end of the document. Any parser or I/O exception, and the
		// NullPointerException that a null string causes in StringReader, is caught and logged,
		// and false is returned.
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
			}
			return true;
		} catch (Exception e) {
			Logger2.logGroup(LogGroup.PARSING, logTag, "Invalid layout XML: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Generate a value that can be used as a view ID.
	 * 
	 * @return a generated ID value.
	 */
	public static int nextUniqueId() {
		// Compare-and-set loop: if another thread changed the counter between the read and the
		// update, the loop retries with the new value. The value from before the increment is
		// returned, so the first call returns 1000000. Once 0xFFFFFF has been handed out, the next
		// value is 1.
		for ( ;; ) {
			final int result = nextId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if ( newValue > 0xFFFFFF )
				newValue = 0x000001; // Roll over to 1, not 0.
			if ( nextId.compareAndSet(result, newValue) ) {
				return result;
			}
		}
	}

	/**
	 * Searches the enclosing list or table view for a child with the given android:id.
	 * 
	 * @param v
	 *            a view inside the list or table view
	 * @param viewId
	 *            the android:id to look for
	 * @return the found view with that id
	 */
	public static View findInListById(View v, String viewId) {
		// A leaf is replaced by its parent first. The loop climbs until v is a ListView or
		// GnTableView. adapterView then holds the group just below the list, so the search covers
		// the row that contains v, not the whole list. If the climb reaches a group whose parent
		// is ViewRootImpl, null is returned. A detached tree with no list is searched from its top
		// group. A starting view that is itself a list gives null.
		if ( ViewGroup.class.isAssignableFrom(v.getClass()) == false ) {
			/*
			 * Views which are not ViewGroups don't store childs so ViewGroup for adapterview searching will be
			 * getParent() view.
			 */
			v = (View) v.getParent();
		}
		ViewGroup adapterView = null;
		while ( !((v instanceof ListView) || (v instanceof GnTableView)) || v == null ) {
			if ( v instanceof ViewGroup ) {
				adapterView = (ViewGroup) v;
				if ( adapterView.getParent() != null ) {
					if ( adapterView.getParent().getClass().getName().equals("android.view.ViewRootImpl") ) {
						return null;
					}
					v = (ViewGroup) adapterView.getParent();
				}
				else {
					break;
				}
			}
			else {
				break;
			}
		}
		if ( adapterView == null ) {
			return null;
		}
		return findChildById(adapterView, viewId);
	}

	/**
	 * Depth-first. Groups that implement GnWidgetDataChanges are matched on their own tag instead
	 * of being searched inside. The android:id is compared exactly, prefix included, unlike
	 * findViewWithId, which strips it.
	 */
	private static View findChildById(ViewGroup adapterView, String viewId) {
		for ( int i = 0; i < adapterView.getChildCount(); i++ ) {
			View child = adapterView.getChildAt(i);
			if ( ViewGroup.class.isAssignableFrom(child.getClass()) == true && !(child instanceof GnWidgetDataChanges) ) {
				View result = findChildById((ViewGroup) child, viewId);
				if ( result != null ) {
					return result;
				}
			}
			else {
				if ( child.getTag() != null ) {
					if ( StringUtils2.getMapValue("android:id", child.getTag()) != null ) {
						if ( StringUtils2.getMapValue("android:id", child.getTag()).equals(viewId) ) {
							return child;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Finds views inside a a ViewGroup container by this views android:id values 
	 * @param vg the container
	 * @param ids set of viewIds
	 * @return a mapping between android:id without the @+id/ prefix and View
	 */
	public static Map<String,View> getViewsByIds(ViewGroup vg, Set<String> ids){
		// Null comes back for a null group or for a null or empty id set. Only the views that
		// collectAllViews gathers are candidates, and only the "@+id/" prefix is removed. If two
		// views share an id, the later one in the collected list replaces the earlier one.
		if(vg == null){
			return null;
		}
		if(ids == null || ids.isEmpty()){
			return null;
		}
		Map<String,View> views = new HashMap<String, View>();
		List<View> result = collectAllViews(vg, new ArrayList<View>());
		for(View v : result){
			String id = null;
			if(v.getTag() != null && StringUtils2.hasMapKey("android:id", v.getTag())){
				id = StringUtils2.getMapValue("android:id", v.getTag()).replace("@+id/", "");
			}
			if(id != null && ids.contains(id)){
				views.put(id, v);
			}
		}
		return views;
	}

	/**
	 * Expects the map that saveAndDisable filled for this same tree, since every child visited
	 * here is unboxed from it. A widget is re-enabled through enableWidget and not searched
	 * inside. A group is re-enabled if it was enabled before and is always searched. Other views
	 * are left as they are, matching saveAndDisable, which does not disable them.
	 */
	public static void restoreEnabled(ViewGroup viewGroup, HashMap<View, Boolean> changes) {
		for ( int i = 0; i < viewGroup.getChildCount(); ++i ) {
			View nextChild = viewGroup.getChildAt(i);
			if ( nextChild instanceof GnWidgetUIChanges ) {
				if ( changes.get(nextChild) ) {
					((GnWidgetUIChanges) nextChild).enableWidget();
				}
			}
			else if ( nextChild instanceof ViewGroup ) {
				if ( changes.get(nextChild) ) {
					nextChild.setEnabled(true);
				}
				restoreEnabled(((ViewGroup) nextChild), changes);
			}
		}

	}

	/**
	 * Each child's enabled state is stored before any change is made. Calling this twice on the
	 * same map would overwrite the stored states with false, and restoreEnabled would then keep
	 * everything disabled. Widgets are disabled through disableWidget without descending into
	 * them, and plain groups are disabled and searched.
	 */
	public static void saveAndDisable(ViewGroup viewGroup, HashMap<View, Boolean> changes) {
		for ( int i = 0; i < viewGroup.getChildCount(); ++i ) {
			View nextChild = viewGroup.getChildAt(i);
			changes.put(nextChild, nextChild.isEnabled());
			if ( nextChild instanceof GnWidgetUIChanges ) {
				((GnWidgetUIChanges) nextChild).disableWidget();
			}
			else if ( nextChild instanceof ViewGroup ) {
				nextChild.setEnabled(false);
				saveAndDisable(((ViewGroup) nextChild), changes);
			}
		}
	}
}
