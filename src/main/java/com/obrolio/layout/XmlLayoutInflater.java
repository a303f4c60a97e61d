/*
 * Builds a live Android View tree from a layout XML string at runtime, creating each widget class
 * by name through reflection. inflateHierarchy strips comments, clears the previous results and
 * feeds the text to one reused pull parser; parseViews then walks the events and calls createView
 * for each start tag, which instantiates the class, stores and applies its attributes, builds
 * layout params from the parent's nested LayoutParams class and binds actions. parentStack holds
 * the open containers: start tags push by the view's type, and end tags pop only for names
 * isContainerTag accepts, so the two tests must agree. Numeric ids come from resolveId, kept in a
 * LayoutActivity's table when the activity is one, otherwise in localIds. The first overload hands
 * the collected viewPager, idNames, rootIds and viewsById to the activity through
 * registerWithActivity. Errors are shown in dialogs posted to the main looper, and the paths that
 * set parseFailed end the parse loop.
 */
package com.obrolio.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.storage2.AppFiles;
import com.obrolio.files.ZipStreams;
import com.obrolio.files.StorageFile;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.ToastManager;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.BitmapUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnBankDetails;
import com.obrolio.widgets.GnCaptureSignatureEmbedded;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each generic method below declares its own T, which shadows the class type parameter inside that
 * method.
 */
public class XmlLayoutInflater<T> {
	
	/**
	 * Numeric id to "android:id" string for views created while no container was open; filled by
	 * registerId and merged into the activity's table.
	 */
	Hashtable<Integer, String> idNames;
	/**
	 * Ids of the views created at top level, in creation order; built lazily in createView and
	 * nulled by resetState.
	 */
	public ArrayList<Integer> rootIds;
	/**
	 * After parseViews, holds the root view keyed by its id when it has one; passed to ViewCache
	 * and the activity's rootViews.
	 */
	public HashMap<Integer, View> viewsById = null;
	/**
	 * Holds the last FragmentViewPager that createView produced; the activity adopts it only if it
	 * has none yet.
	 */
	public FragmentViewPager viewPager;
	/**
	 * Id counter used only when the activity is not a LayoutActivity; otherwise getNextId and
	 * setNextId use the activity's counter.
	 */
	public int nextId = 0;
	/**
	 * When non-null, newly allocated ids go here instead of the shared table; the two-argument
	 * inflateHierarchy creates a fresh one on each call.
	 */
	public Hashtable<String, Integer> localIds;
	/**
	 * Maps an attribute name to a member name whose field shouldSetField accepts even when the
	 * names don't match; in shouldSetField only element 0 is compared, and the optional second
	 * element is an argument position.
	 */
	static Map<String, String[]> attributeSetters = new HashMap<String, String[]>();
	/**
	 * Static and shared by every inflater: any attribute whose name starts with one of these is
	 * reported as handled without being applied.
	 */
	static ArrayList<String> skippedAttributePrefixes = new ArrayList<String>();
	/**
	 * Containers still open at the current parse position; the top is the parent of the next view.
	 */
	Stack<ViewGroup> parentStack;
	XmlPullParser parser = null;
	/**
	 * Type name to boxed class, used by convertAttribute to cast a converted value when a cast
	 * class is given.
	 */
	static Map<String, Class> primitiveTypes;
	private Activity activity;
	private int defaultStyle;
	/**
	 * Static cache of attribute name to the public field name the slow scan in applyAttribute
	 * matched; cleared by clearViews.
	 */
	private static HashMap<String,String> reflectedFieldCache = new HashMap<String,String>();
	/**
	 * Once set, parseViews stops at its next loop test; callers read it through hasParseFailed.
	 */
	boolean parseFailed;
	/**
	 * File name of the layout being parsed, used only in error messages.
	 */
	private String currentFileName;

	/**
	 * Lists the attributes that all feed setTypeface.
	 */
	static Map<String, String[]> typefaceAttributes = new HashMap<String, String[]>();
	// maps widget classes to the container whose LayoutParams they use
	static Map<String,String> containerSubstitutes = new HashMap<String,String>();
	/**
	 * App whose strings, styles, drawables and fonts are loaded while converting attribute values.
	 */
	private String appId;
	private final static String logTag =XmlLayoutInflater.class.getName();
	static double unusedDelay=0;

	static {		
		// Margin entries name public fields of MarginLayoutParams; the layout_ prefix never
		// contains the field name, so without these the field scan would not match them.
		attributeSetters.put("android:layout_marginLeft", new String[] { "leftMargin" });
		attributeSetters.put("android:layout_marginRight", new String[] { "rightMargin" });
		attributeSetters.put("android:layout_marginTop", new String[] { "topMargin" });
		attributeSetters.put("android:layout_marginBottom", new String[] { "bottomMargin" });
		attributeSetters.put("android:background", new String[] { "setBackgroundColor" });
		attributeSetters.put("android:typeface", new String[] { "setTypeface", "0" });
		attributeSetters.put("android:textStyle", new String[] { "setTypeface", "1" });
		// The index is the argument position in setPadding(left, top, right, bottom), so
		// paddingTop is position 1.
		attributeSetters.put("android:paddingLeft", new String[] { "setPadding", "0" });
		attributeSetters.put("android:paddingTop", new String[] { "setPadding", "1" });
		attributeSetters.put("android:paddingRight", new String[] { "setPadding", "2" });
		attributeSetters.put("android:paddingBottom", new String[] { "setPadding", "3" });
		attributeSetters.put("android:checkedButton", new String[] { "check" });
		attributeSetters.put("android:layout_toRightOf", new String[] { "addRule" });		
		attributeSetters.put("android:src", new String[] { "setImageDrawable" });
		attributeSetters.put("android:shrinkColumns", new String[] { "setShrinkAllColumns", "0" });
		attributeSetters.put("android:stretchColumns", new String[] { "setStretchAllColumns", "0" });
		attributeSetters.put("android:autoLink", new String[] { "setAutoLinkMask", "0" });
		attributeSetters.put("android:textColorLink", new String[] { "setLinkTextColor", "0" });
		attributeSetters.put("android:textColorHighlight", new String[] { "setHighlightColor", "0" });
		attributeSetters.put("android:isScrollContainer", new String[] { "setScrollContainer" });
	}
	
	static {
		// CharSequence maps to String so that converted text can be cast to the type a setter
		// declares.
		primitiveTypes = new HashMap<String, Class>();
		primitiveTypes.put("int", Integer.class);
		primitiveTypes.put("long", Long.class);
		primitiveTypes.put("double", Double.class);
		primitiveTypes.put("float", Float.class);
		primitiveTypes.put("bool", Boolean.class);
		primitiveTypes.put("char", Character.class);
		primitiveTypes.put("byte", Byte.class);
		primitiveTypes.put("void", Void.class);
		primitiveTypes.put("short", Short.class);
		primitiveTypes.put(CharSequence.class.getName(), String.class);
	}
	
	static {
		typefaceAttributes.put("setTypeface",new String[]{"android:textStyle", "android:typeface", "android:fontFamily"});		
	}
	
	/**
	 * Fills the static skip list, fills the static container substitutes, takes the current app's
	 * id and creates the parser that every later inflation reuses.
	 */
	public XmlLayoutInflater(Activity context) {		
		
		
		// The list is static, so it is filled only while empty; filling it in every constructor
		// would add each prefix again.
		if (skippedAttributePrefixes.size() == 0) {
			skippedAttributePrefixes.add("gn:data_");
			skippedAttributePrefixes.add("gn:act_");
			skippedAttributePrefixes.add("gn:alias");
			skippedAttributePrefixes.add("gn:event_");
			skippedAttributePrefixes.add("gn:dataType");
			skippedAttributePrefixes.add("android:layout_");
			skippedAttributePrefixes.add("xmlns:");
			skippedAttributePrefixes.add("gn:disableSwipe");
			skippedAttributePrefixes.add("gn:imeActionSend");
			skippedAttributePrefixes.add("gn:imeActionNext");
			skippedAttributePrefixes.add("gn:imeActionDone");
			skippedAttributePrefixes.add("gn:imeActionGo");
			skippedAttributePrefixes.add("gn:setBackgroundPressed");
			
			skippedAttributePrefixes.add("gn:serverTableGenerator");
			
			skippedAttributePrefixes.add("gn:keepInMemory");
			
			skippedAttributePrefixes.add(GnListView.ATTRIB_CUSTOM_XML);
			skippedAttributePrefixes.add(GnListView.ATTRIB_CUSTOM_HEADER_XML);
			skippedAttributePrefixes.add(GnListView.ATTRIB_CUSTOM_ROW_XML);
			skippedAttributePrefixes.add(GnListView.ATTRIB_CUSTOM_ROW_XML_ODD);
			skippedAttributePrefixes.add(GnListView.ATTRIB_CUSTOM_ROW_XML_EVEN);
			skippedAttributePrefixes.add(GnListView.ATTRIB_COMPLEX_CELL_LAYOUT);
			skippedAttributePrefixes.add(GnCaptureSignatureEmbedded.ATTRIB_MERGE_WITH_BACKGROUND);
		}
		// ScrollView declares no LayoutParams of its own, so createChildView would find no nested
		// class containing its name; the substitute makes it pick the inherited
		// FrameLayout$LayoutParams instead.
		containerSubstitutes.put("android.widget.ScrollView", "FrameLayout");		
		containerSubstitutes.put("android.widget.HorizontalScrollView", "FrameLayout");
		containerSubstitutes.put("com.obrolio.widgets.GnScrollView", "FrameLayout");		
		
		// Children placed under these obrolio widgets get LinearLayout or RadioGroup layout
		// params, chosen by the same substring match.
		containerSubstitutes.put("com.obrolio.widgets.GnEditText", "LinearLayout");
		containerSubstitutes.put("com.obrolio.widgets.GnPhoneNumber", "LinearLayout");
		containerSubstitutes.put("com.obrolio.widgets.GnEmail", "LinearLayout");
		containerSubstitutes.put("com.obrolio.widgets.GnRadioGroup", "RadioGroup");
		containerSubstitutes.put("com.obrolio.widgets.GnRadioButton", "RadioGroup");
		
		this.appId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
		this.activity = context;
		this.defaultStyle = defaultStyle;

		// Creating the parser fails only if no pull parser implementation is available; the dialog
		// is posted to the main looper so it shows even when the constructor runs on another
		// thread.
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			new Handler(context.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					DialogHelper.showErrorDialogWithTitle(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserError"), R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorParserTitle"));					
				}
			});
			parseFailed = true;
			abort();
		}
	}
	
	

	/**
	 * A null appId keeps the current app's id, the same value the delegated constructor already
	 * set.
	 */
	public XmlLayoutInflater(Activity context,String appId) {
		this(context);
		if (appId != null) {
			this.appId = appId;
		} else {
			this.appId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
		}
	}

	/**
	 * Parses one layout and registers its ids, root ids and root view with a LayoutActivity;
	 * returns null for missing text, duplicate ids or a failed parse. Unlike the two-argument
	 * overload it leaves localIds as they are, so with a LayoutActivity new ids go into the
	 * activity's shared table.
	 */
	public View inflateHierarchy(String fileName, String xmlLayout,
			boolean originalLayout)  {

		long start = System.currentTimeMillis();
		Logger2.logGroup(Logger2.LogGroup.SPEED,logTag, "START inflateHierarchy "+fileName+": " + (((double) start) / 1000));
		
		try {
			
			if(xmlLayout!=null) {
				xmlLayout = stripComments(xmlLayout);
			} else {
				Logger2.logGroup(Logger2.LogGroup.EXCEPTION,logTag, "File " + fileName + " doesn't exist!!!");
				return null;
			}
			
			// The check runs on the comment-stripped text, so an id that appears twice only inside
			// an XML comment does not count.
			if(hasDuplicateIds(fileName, xmlLayout)) {
				return null;
			}
			
			resetState();

			// Cleared per call because the flag outlives earlier inflations on the same instance.
			parseFailed = false;
			currentFileName = fileName;
			parentStack = new Stack<ViewGroup>();
			parser.setInput(new StringReader(xmlLayout));
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			new Handler(activity.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					DialogHelper.showErrorDialogWithTitle(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorInput")+fileName+"\n"+ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorTitle"), R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorParserTitle"));
				}
			});
			parseFailed = true;
			abort();
		}
		// Result fields are nulled just before parsing; parseViews and createView rebuild them
		// lazily, so each inflation starts without the previous file's ids.
		resetState();
		// Reset so that the first view of this file that has an id names the screen under which
		// ViewRegistry stores every later view.
		ViewRegistry.lastScreenId=null;
			View inflatedView = parseViews(parser);
			long time = (System.currentTimeMillis() - start);
			Logger2.logGroup(Logger2.LogGroup.SPEED,logTag, "END inflateHierarchy "+fileName+": " +( (double) time / 1000));
			
		// Runs after parsing so that the activity receives the fields this parse filled.
		registerWithActivity(originalLayout);
		return inflatedView;
	}
	
	private boolean hasDuplicateIds(String fileName, String xmlLayout) {
		ArrayList<String> ids=new ArrayList<String>();
		Pattern pattern = Pattern.compile("android:id=\"@\\+id\\/\\w+\"");
		Matcher matcher = pattern.matcher(xmlLayout);
		while(matcher.find()) {
			if(ids.contains(matcher.group())) {
				DialogHelper.showErrorDialog(String.format(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorDuplicateIds"), fileName, matcher.group()));
				return true;
			} else {
				ids.add(matcher.group());
			}
		}
		return false;
	}
	
	/**
	 * Parses a layout into a standalone tree: every call gets a fresh localIds, there is no
	 * duplicate-id check, ViewRegistry's screen id is not reset, and nothing is registered with
	 * the activity.
	 */
	public View inflateHierarchy(String fileName, String xmlLayout) {
		try {
			if(xmlLayout!=null) {
				xmlLayout = stripComments(xmlLayout);
			} else {
				Logger2.logGroup(Logger2.LogGroup.EXCEPTION,logTag, "File " + fileName + " doesn't exist!!!");
				return null;				
			}
			// A non-null localIds makes resolveId put new ids here, so ids of this tree stay out
			// of the activity's table while still being numbered from its counter.
			localIds = new Hashtable<String, Integer>();			
			resetState();
			
			parseFailed = false;
			currentFileName = fileName;
			parentStack = new Stack<ViewGroup>();
			parser.setInput(new StringReader(xmlLayout));
		} catch (final XmlPullParserException e) {
			e.printStackTrace();
			new Handler(activity.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					DialogHelper.showErrorDialogWithTitle(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorInput")+fileName+"\n"+ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorTitle")+"\n"+e.getMessage(), R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorParserTitle"));
				}
			});
			parseFailed = true;
			abort();
		}
		resetState();
		return parseViews(parser);

	}

	/**
	 * Nulls the four result fields; the code that fills them creates each one again on first use.
	 */
	private void resetState() {
		if (viewPager != null) {
			viewPager = null;
		}
		if (idNames != null) {
			idNames = null;
		}
		if (rootIds != null) {
			rootIds = null;
		}
		
		if(viewsById!=null) {
			viewsById= null;
		}
		
	}

	/**
	 * Does nothing unless the activity is a LayoutActivity. Its viewPager is set only when empty,
	 * id names are merged or adopted, and the root view is put into both ViewCache and rootViews.
	 */
	private void registerWithActivity(boolean originalLayout) {
		LayoutActivity layoutActivity = null;
		if (activity instanceof LayoutActivity) {
			layoutActivity = (LayoutActivity) activity;
		}
		if (layoutActivity == null) {
			return;
		}
		if (layoutActivity.viewPager== null) {
			layoutActivity.viewPager = viewPager;
		}
		if (layoutActivity.idNames != null) {
			if(idNames!=null) {
				layoutActivity.idNames.putAll((Hashtable) idNames);
			}
		} else {
			// With no table of its own, the activity takes this map object itself, so later putAll
			// calls from other inflations add to the same map.
			layoutActivity.idNames = (Hashtable<String, String>) (Hashtable) idNames;
		}
		if (rootIds != null) {
			if(layoutActivity.rootIds!=null) {				
				// When the activity already has root ids, those of an original layout are not
				// appended; only additional layouts add theirs.
				if (!originalLayout) {
					layoutActivity.rootIds.addAll(rootIds);				
				}
			} else {
				layoutActivity.rootIds = rootIds;
			}
		}
		if(viewsById!=null) {
			ViewCache.addViews(viewsById);
			layoutActivity.rootViews.putAll(viewsById);
		}
		
	}

	/**
	 * Walks the parser events and returns the first created view as the root, or null when nothing
	 * was created or an exception was caught. The literals 0, 1 and 4 are XmlPullParser's
	 * START_DOCUMENT, END_DOCUMENT and TEXT.
	 */
	protected View parseViews(XmlPullParser parser) {

		try {
			int eventType;
			View rootView = null;
			parentStack.clear();
			// collects the text content of each open tag
			Stack<StringBuffer> textStack = new Stack<StringBuffer>();
			eventType = parser.getEventType();
			// The loop also ends as soon as any callee sets parseFailed, so an error partway
			// through returns the part of the tree built so far.
			for (; eventType != 1 && !parseFailed; eventType = parser.next()) {

				switch (eventType) {
				case 0: // '\0'
					textStack.clear();
					break;

				case XmlPullParser.START_TAG: // '\002'
					// A buffer is pushed for every start tag, even one that yields no view, so the
					// pop at the matching end tag stays balanced.
					textStack.push(new StringBuffer());
					long start = System.currentTimeMillis();
					View newView = createView(parser);
					
					if(newView!=null) {
						// The id string comes from the attribute map that storeTag put in the
						// view's tag during createView.
						String resourceId = StringUtils2.getMapValue("android:id", newView.getTag());
						if(resourceId!=null) {
							//only the first view determines the screen ID
							if(ViewRegistry.lastScreenId==null) {
								ViewRegistry.lastScreenId=resourceId;
							}						
							ViewRegistry.registerView(ViewRegistry.lastScreenId, resourceId, newView);
						}
					}
					
					// A tag that yields no view is skipped; its child tags are attached to
					// whichever container is open.
					if(newView==null) {
						break; // handle unknown tag
					}
					long createViewTime = (System.currentTimeMillis() - start);
					Logger2.logGroup(Logger2.LogGroup.SPEED,logTag,"createView "+newView.getClass().getName()+": " + ((double) createViewTime/ 1000));

					// The first created view becomes the root; a container root gets layout params
					// built from its own class, because it has no parent; every later view is added
					// to the innermost open container.
					if (rootView == null) {
						if (newView instanceof ViewGroup) {
							newView.setLayoutParams(createLayoutParams(Xml.asAttributeSet(parser),(ViewGroup) newView,newView));
						}
						rootView = newView;
					} else {
						// If the root is not a container, nothing was pushed, so a second element
						// makes peek throw EmptyStackException, which the generic catch below
						// reports.
						ViewGroup parent = parentStack.peek();
						parent.addView(newView);
					}

					if (newView instanceof ViewGroup) {
						// Only platform ViewGroups, RadioGroups and GnScrollView open a new parent
						// level; other obrolio composite widgets are leaves, so their XML children
						// go to the enclosing container.
						if(!newView.getClass().getName().contains("com.obrolio") || newView instanceof RadioGroup || 
								newView.getClass().getName().equals("com.obrolio.widgets.GnScrollView") ) {
							parentStack.push((ViewGroup) newView);
						}
						
					}

					break;

				case XmlPullParser.END_TAG: // '\003'
					// Pops for a container name only; for example, a LinearLayout is a platform
					// ViewGroup and its tag ends with "Layout", so it is pushed at its start and
					// popped at its end.
					textStack.pop();
					if (isContainerTag(parser.getName())) {
						parentStack.pop();
					}
					break;

				case 4: // '\004'
					StringBuffer stringBuffer = textStack.peek();
					stringBuffer.append(parser.getText());

					break;
				default:
					break;
				}
			}//for

			if (viewsById == null) {
				viewsById = new HashMap<Integer, View>();
			}
			// A file with no creatable element shows this dialog and the method returns null.
			if(rootView==null) {
				DialogHelper.showErrorDialog(currentFileName+ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorParsingFileError"));
			}
			// The root is stored only when it has an id; for a file marked keep-in-memory,
			// ViewCache also retains that id.
			if (rootView != null && rootView.getId() != View.NO_ID) {
				if(ViewUtils2.isKeptInMemory(currentFileName)) {
					ViewCache.retainId(rootView.getId());
				}
				viewsById.put(rootView.getId(), rootView);
			}
			return rootView;

		} catch (final XmlPullParserException ex) {
			ex.printStackTrace();

			new Handler(activity.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					DialogHelper.showErrorDialogFull(currentFileName+ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorParsing")+ex.getMessage(), R.drawable.indicator_input_error, "Parser XML file error",true,true);
				}
			});
			parseFailed = true;
			abort();
		} catch (final IOException ex) {
			ex.printStackTrace();
			new Handler(activity.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					DialogHelper.buildErrorDialog(currentFileName+ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorFile")+ex.getMessage(), R.drawable.indicator_input_error, "Parser XML file error", true);
				}
			});
			parseFailed = true;
			abort();
		} catch (final Exception ex) {
			ex.printStackTrace();
			new Handler(activity.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					DialogHelper.buildErrorDialog(currentFileName+" "+ex.getMessage(), R.drawable.indicator_input_error, "Parser XML file error", true);
				}
			});
			parseFailed = true;
			abort();
		}
		// Reached only after one of the catches above.
		return null;
	}

	/**
	 * Decides by tag name alone whether an end tag closes a container. Names ending in "Layout" or
	 * "RadioGroup", the listed names, and dotted ViewPager classes outside com.obrolio all
	 * qualify; for example, "com.obrolio.widgets.GnRadioGroup" qualifies by its suffix.
	 */
	protected boolean isContainerTag(String name) {
		return name.endsWith("Layout") || name.endsWith("RadioGroup")
				|| name.equals("TableRow") || name.equals("ScrollView")
				|| name.equals("DatePicker") || name.equals("TimePicker")
				|| name.equals("Spinner") || name.equals("ViewPager")
				|| name.equals("ListView") || name.equals("com.obrolio.widgets.GnScrollView")
				|| name.equals("HorizontalScrollView") || name.equals("GridView")
				|| (name.endsWith(".ViewPager") && !name.contains("com.obrolio"));
	}

	/**
	 * Builds the LayoutParams type that the given parent uses and copies the element's layout_
	 * attributes into it.
	 */
	protected ViewGroup.LayoutParams createLayoutParams(AttributeSet attributeSet,

	ViewGroup parent, View view) {

		return applyLayoutAttributes(((ViewGroup.LayoutParams) createChildView(parent)),
				attributeSet, view);

	}

	/**
	 * Uses the element's own attributes plus, when gn:style resolves to a GnStyle, the attributes
	 * AttributeApplier collects from that style into the merged map. Only keys containing
	 * "layout_" are applied, first as public fields by reflection and then, for RelativeLayout
	 * params, as rules.
	 */
	private <T> T applyLayoutAttributes(T obj, AttributeSet attributeSet,View view) {
		HashMap<String, String> map = new HashMap<String, String>();

		for (int i = 0; i < attributeSet.getAttributeCount(); i++) {
			map.put(attributeSet.getAttributeName(i), attributeSet.getAttributeValue(i));
		}

		HashMap<String, String> merged = new HashMap<String, String>();

		merged.putAll(map);

		if (map.containsKey("gn:style")) {
			Object styleObj = convertAttribute(obj, "gn:style", map.get("gn:style"), null);

			if (styleObj != null && styleObj instanceof GnStyle) {
				GnStyle style = (GnStyle) styleObj;
				AttributeApplier.collectStyleAttributes(appId, merged, map, style, this);

			}
		}
		for (Map.Entry<String, String> entry : merged.entrySet()) {

			if (entry.getKey().contains("layout_")) {
				obj = applyAttribute(obj, entry.getKey(), entry.getValue(), view);
				// Called for every layout_ key, including width and height; only keys that match a
				// RelativeLayout constant add a rule.
				applyRelativeRule(obj, entry.getKey(), entry.getValue());
			}
		}
		return obj;
	}

	/**
	 * Turns a layout_ key into a RelativeLayout rule: "android:layout_centerInParent" becomes
	 * "CENTERINPARENT", which contains the field name CENTER_IN_PARENT with its underscores
	 * removed. The value "true" passes toResourceId without a dialog, and resolveId returns -1
	 * because it has no "/"; -1 equals RelativeLayout.TRUE. Keys that match no field get -10 and
	 * add no rule.
	 */
	private <T> void applyRelativeRule(T obj, String key, String value) {

		if (obj instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) obj;
			int rule;
			Class c = RelativeLayout.class;
			key = key.replace("android:layout_", "").toUpperCase();
			if (findDeclaredConstant(c, key, "_") != null) {
				rule = (Integer) findDeclaredConstant(RelativeLayout.class, key, "_");
			} else {
				rule = -10;
			}

			if (rule > -10) {
				lp.addRule(rule, toResourceId(value));
			}

		}

	}

	/**
	 * Returns the value of the first declared field, private ones included, whose name,
	 * upper-cased or with the prefix removed, is contained in the upper-cased name. A field that
	 * cannot be read is logged and the scan moves on; null means no field matched. Reading a
	 * static field ignores the object passed to get.
	 */
	private <T> T findDeclaredConstant(Class c, String name, String prefix) {
		for (Field f : c.getDeclaredFields()) {
			String fieldName = f.getName().toUpperCase();

			name = name.toUpperCase();
			if (prefix != null) {
				fieldName = f.getName().replace(prefix, "");
			}
			if (name.contains(fieldName)) {
				try {
					return (T) f.get(c.getClass());
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		return null;

	}

	/**
	 * Sets public fields of a LayoutParams-like object from one attribute. Names that are cached
	 * or contain "gn:" go straight to getField with the cached name. Otherwise every public field
	 * that shouldSetField accepts is set, not only the first; for example, "android:layout_width"
	 * contains WIDTH, so field width is set. "android:layout_marginLeft" does not contain
	 * LEFTMARGIN, so it matches leftMargin only through attributeSetters.
	 */
	private <T> T applyAttribute(T obj, String attributeName, String attributeValue, View view) {

		Field field = null;

		if (reflectedFieldCache.containsKey(attributeName) || attributeName.contains("gn:")) {
			try {
				field = obj.getClass().getField(reflectedFieldCache.get(attributeName));
				// The converted value goes into the field without a cast class, so
				// convertAttribute returns its own type; a value that does not fit the field type
				// raises IllegalArgumentException, which is reported in a dialog.
				field.set(obj, convertAttribute(obj, attributeName, attributeValue, null));
				Logger2.logGroup(Logger2.LogGroup.PARSING,logTag,"Reflected field fast : " + field.getName());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();				
				new Handler(activity.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						DialogHelper.buildErrorDialog("Class:\n"+view.getClass().getName()+"\n\n"+ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorParsingAtt")+"\n"+attributeName+"="+attributeValue+"\n\n"+ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorParsingAttFile")+currentFileName+"\n\n XmlElement attributes: \n"+view.getTag().toString(), R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorParsingAttTitle"), true);		
					}
				});
				parseFailed = true;
				abort();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				new Handler(activity.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						DialogHelper.buildErrorDialog("Class:\n"+view.getClass().getName()+"\n\n"+ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorParsingNoAtt")+"\n"+attributeName+"="+attributeValue+"\n\n"+ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorParsingAttFile")+currentFileName+"\n\n XmlElement attributes: \n"+view.getTag().toString(), R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorParsingAttTitle"), true);		
					}
				});
				parseFailed = true;
				abort();
				
			}
			return obj;
		} else {
			Logger2.logGroup(Logger2.LogGroup.PARSING,logTag,"Checked field : " + attributeName);
			Field[] fields = obj.getClass().getFields();
			for (Field f : fields) {

				if (shouldSetField(obj, attributeName.toUpperCase().contains(f.getName().toUpperCase()), attributeName, f.getName())) {

					try {
						field = f;
						field.set(obj, convertAttribute(obj, attributeName, attributeValue, null));

						// The cache is keyed by attribute name alone and holds the last matching
						// field, so the next object of any class is looked up by that field name
						// through the fast path.
						reflectedFieldCache.put(attributeName, f.getName());

						Logger2.logGroup(Logger2.LogGroup.PARSING,logTag,"SLOW INVOKE : " + f.getName());
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						new Handler(activity.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								DialogHelper.buildErrorDialog(String.format(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorAttributeParseFailed"), view.getClass().getName(), attributeName, attributeValue, currentFileName,view.getTag().toString()), R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorAttributeParseFailedTitle"), true);		
							}
						});
						parseFailed = true;
						abort();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} 
					catch (Exception e1) {
						e1.printStackTrace();						
					}
				}
			}

			return obj;
		}
	}
 
	/**
	 * A field is accepted when its name appears in the attribute name, when the background rule
	 * applies, or when attributeSetters names exactly this field.
	 */
	private <T> boolean shouldSetField(T obj, boolean defaultResult, String attributeName, String field) {

		defaultResult = checkBackgroundOverride(obj, defaultResult, attributeName, field);
		if (attributeSetters.get(attributeName) != null) {

			if (field.equals(attributeSetters.get(attributeName)[0])) {
				defaultResult = true;
			}
		}
		return defaultResult;
	}

	/**
	 * For android:background, a GnEditText matches only a member named exactly setBackground,
	 * while any other object matches every member whose name contains setBackground.
	 */
	private <T> boolean checkBackgroundOverride(T obj, boolean defaultResult, String name, String field) {
		if (name.equals("android:background")){
			
			boolean isEditText = (obj instanceof GnEditText);
			
			if (isEditText&& field.equals("setBackground")) {
				defaultResult = true;
			}  else if ((!isEditText)&& field.contains("setBackground")) {
				defaultResult = true;
			} 
		}
		return defaultResult;
	}

	/**
	 * Finds, among the public member classes of the parent's class (getClasses includes inherited
	 * ones), one whose name contains the parent's class name or its substitute. It is built with a
	 * no-argument or an (int, int) constructor. For LinearLayout,
	 * "android.widget.LinearLayout$LayoutParams" matches and is built as (0, 0); layout_width and
	 * layout_height then overwrite both values. Returns null when no class matches or construction
	 * fails.
	 */
	private <T> T createChildView(ViewGroup rootViewGroup) {
		Class rootClazz = rootViewGroup.getClass();
		T container = null;
		Class clazz = rootViewGroup.getClass();
		Class[] childClasses = clazz.getClasses();
		for (Class childClass : childClasses) {
			boolean found=false;
			
			if(containerSubstitutes.containsKey(rootClazz.getName()) && childClass.getName().contains(containerSubstitutes.get(rootClazz.getName()))) {
				found=true;
			}
			if (childClass.getName().contains(rootClazz.getName()) || found) {
				
				Constructor[] constructors = childClass.getConstructors();
				try {

					// The first constructor that fits, in getConstructors order, is used; any
					// other signature is skipped.
					for (Constructor c : constructors) {
						if (c.getParameterTypes().length == 0) {
							container = (T) childClass.newInstance();
							break;
						} else if (c.getParameterTypes().length == 2
								&& c.getParameterTypes()[0].getName().equals("int")
								&& c.getParameterTypes()[1].getName().equals("int")) {

							container = (T) c.newInstance(0, 0);
							break;
						}
					}

				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

				if (container != null) {
					break;
				}
			}
		}

		return container;
	}

	/**
	 * Looks up a public static constant by a case-insensitive partial name, with no prefix
	 * stripping.
	 */
	public <T> T getConstant(Class c, String name) {
		return findPublicConstant(c, name, null);
	}

	/**
	 * Returns the public field whose name equals the upper-cased value, else the first whose name
	 * contains it; with prefix "_", e.g. "fitCenter" matches ScaleType.FIT_CENTER as "FITCENTER".
	 */
	private <T> T findPublicConstant(Class c, String name, String prefix) {
		Field match = null;
		for (Field f : c.getFields()) {
			String fieldName = f.getName().toUpperCase();
			if (prefix != null) {
				// With a prefix the field name is not upper-cased, so only field names that are
				// already upper case can match the upper-cased value.
				fieldName = f.getName().replace(prefix, "");
			}
			name = name.toUpperCase();

			// An exact name replaces an earlier partial match: for Typeface and "serif",
			// SANS_SERIF contains SERIF, but the field SERIF equals it and wins.
			if (fieldName.contains(name) && (match == null || fieldName.equals(name))) {
				match = f;
			}
		}
		if (match != null) {
			try {
				return (T) match.get(c.getClass());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Converts a raw attribute string to the value a field or setter needs, choosing the branch by
	 * attribute name in this order, so earlier tests win. For example, "android:textColorLink"
	 * contains ":textColor" and takes the colour branch. Values that no branch handles become an
	 * int, a float or a Boolean. A ClassCastException returns obj unchanged.
	 */
	public <T> Object convertAttribute(T obj, String attributeName, String attributeValue, Class cast) {
		try {			
			
			if (cast != null) {
				// Class.toString gives "int" for int.class, which maps to Integer; for any
				// non-primitive class it gives "class ..." and no key matches, so cast becomes
				// null and values are returned uncast.
				cast = primitiveTypes.get(cast.toString());
			}
			if (attributeName.equals("android:id")) {				
				
				// Allocates the numeric id on first use of a "@+id/" name; the raw id text also
				// becomes the content description of the view and of the inner edit field of a
				// GnEditText.
				Integer id = toResourceId(attributeValue);
					
				if(obj instanceof View) {
					((View)obj).setContentDescription(attributeValue);
					if(obj instanceof GnEditText) {
						GnEditText editText = (GnEditText)obj;
						
						editText.getEditText().setContentDescription(attributeValue);
					}
				}				
				
				Logger2.logGroup(Logger2.LogGroup.PARSING,logTag, "ID : " + id.toString());
				if (cast != null) {
					return cast.cast(id);
				}
				return id;
			}else if (attributeName.equals("android:shrinkColumns")) {
				// Only "*" means all columns; a column list such as "0,2" gives false.
				Boolean allColumns = attributeValue.equals("*");
				if (cast != null) {
					return cast.cast(allColumns);
				}
				return allColumns;
			} else if (attributeName.equals("android:stretchColumns")) {
				Boolean allColumns = attributeValue.equals("*");
				if (cast != null) {
					return cast.cast(allColumns);
				}
				return allColumns;
			} else if (attributeName.equals("android:visibility")) {				

				// "gone" is upper-cased to GONE and matches View.GONE exactly.
				return getConstant(View.class, attributeValue);
			}else if (attributeName.equals("gn:imeOptions")) {			
				return attributeValue;
			}
			 else if (attributeName.equals("gn:nfcStartSequence") || attributeName.equals("gn:nfcSequence")) {				
				return attributeValue;
			}
			else if (attributeName.equals("android:text") || attributeName.equals("android:textOn") || attributeName.equals("android:textOff")) {
				Object retobj = null;
				// A string resource reference is resolved for the app first; if it does not
				// resolve, the literal text is used. Either way it goes through Html.fromHtml, so
				// markup becomes styled spans.
				String resolvedString = ResourceManager.getInstance().loadString(new ObrolioApp(appId), attributeValue);
				if(resolvedString!=null) {
					retobj = Html.fromHtml(resolvedString );
				}
				if(retobj==null) {
					retobj = (Html.fromHtml(attributeValue));
				}
				if (cast != null) {
					return cast.cast(retobj);
				}
				return retobj;
			}
			else if (attributeName.equals("gn:style")) {

				// A missing style falls back to its bare name as a String, which the callers
				// ignore because they test for GnStyle; a value without "@style/" shows a dialog
				// and returns null.
				if (attributeValue.startsWith("@style/")) {
					Object retobj = ResourceManager.getInstance().loadStyle(new ObrolioApp(appId), attributeValue);
					if (retobj == null) {
						retobj = attributeValue.replace("@style/", "");
					}
					if (cast != null) {
						return cast.cast(retobj);
					}

					return retobj;
				} else {
					final String styleValue = attributeValue;
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							DialogHelper.showErrorDialog(String.format(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxIncorrectStyleDefinition"), currentFileName, styleValue));
						}
					});
					return null;
				}
			} else if (attributeName.contains("gn:s_") || attributeName.contains("android:hint")) {
				Object retobj = null;
				String resolvedString = ResourceManager.getInstance().loadString(new ObrolioApp(appId), attributeValue);
				if(resolvedString!=null) {				
					retobj = Html.fromHtml(resolvedString);
				}
				if(retobj==null) {
					retobj = Html.fromHtml(attributeValue);
				}				
				
				if (cast != null) {
					return cast.cast(retobj);
				}
				return retobj;
			} else if (attributeName.equals("gn:inputType")) {
				int result = 0;
				String[] splittedInput = null;
				// Every part of a "|" list is ORed in; without "|" the InputType constant is
				// returned directly.
				if (attributeValue.contains("|")) {
					splittedInput = attributeValue.split("\\|");
				}

				if (splittedInput != null) {

					for (String inputPart : splittedInput) {
						Integer constant = getConstant(InputType.class, inputPart);
						if (constant != null) {
							result |= constant;
						}
					}
					Logger2.logGroup(Logger2.LogGroup.PARSING,logTag, "DONE INPUTTYPE : " + result);
					return result;
				} else {
					return getConstant(InputType.class, attributeValue);
				}
			} else if (attributeName.contains(":textSize")) {
				if(cast!=null) {
					Integer size = parseDimension(attributeValue);
					if (size == null) {
						size = (int) Float.parseFloat(attributeValue.replace("px", ""));
					}
					return cast.cast(size.intValue() / 1.0f);
				} else {
				return -1.0f;
				}
			} else if (attributeName.contains(":background")
					|| attributeName.contains(":textColor")) {
				Object result = null;
				// A colour string such as "#FF0000" gives an int from Color.parseColor. If parsing
				// throws, the value is loaded as a drawable, and a new instance from its constant
				// state is returned so that views don't share one drawable object. A value that is
				// neither gives null.
				attributeValue = ValueConverter.resolveText(attributeValue);
				try {

					result = Integer.valueOf(Color.parseColor(attributeValue));
					result = Color.parseColor(attributeValue);
				} catch (Exception e) {
					GnDrawable gnDrawable = ResourceManager.getInstance().loadDrawable(new ObrolioApp(appId), new String(attributeValue));
					if (gnDrawable != null) {
						if (gnDrawable.getNinePatchDrawable() == null) {
							return gnDrawable.getDrawable().getConstantState().newDrawable();
						} else {
							return (NinePatchDrawable) gnDrawable.getNinePatchDrawable().getConstantState().newDrawable();
						}
					}
				}
				
				if (cast != null) {
					return cast.cast(result);
				}
				return result;
			} else if (attributeName.contains("android:src")||attributeName.contains("gn:src")) {
				Object result = null;
				attributeValue =  ValueConverter.resolveText(attributeValue);
				GnDrawable gnDrawable = ResourceManager.getInstance().loadDrawable(new ObrolioApp(appId), new String(attributeValue));
				if (gnDrawable != null) {

					if (gnDrawable.getNinePatchDrawable() == null) {
						result = gnDrawable.getDrawable().getConstantState().newDrawable();
					} else {
						result = ((NinePatchDrawable) gnDrawable.getNinePatchDrawable().getConstantState().newDrawable());
					}
				}
				return result;

			} else if (attributeName.contains("android:scaleType")) {
				return findPublicConstant(ImageView.ScaleType.class, attributeValue, "_");
			} else if (attributeName.equals("android:layout_width") ||
					   attributeName.equals("android:layout_height")|| attributeName.equals("android:minHeight")) {
				// "match_parent" matches the MATCH_PARENT constant inherited by the LayoutParams
				// class; otherwise the value must be a dp or sp dimension, and parseDimension
				// gives null for anything else.
				Object constantValue = getConstant(obj.getClass(), attributeValue);
				if (constantValue == null) {
					if(cast!=null) {
						return cast.cast(parseDimension(attributeValue));
					}
					return parseDimension(attributeValue);
				} else {
					if (cast != null) {
						return cast.cast(constantValue);
					} else {
						return constantValue;
					}
				}
			} else if (attributeName.equals("android:layout_toRightOf")) {
				return getConstant(obj.getClass(), attributeName);
			} else if (attributeName.equals("android:orientation")) {
				return getConstant(obj.getClass(), attributeValue);
					
			} else if (attributeName.contains("typeface")){

				// A name that is not a Typeface constant is treated as a font file in the assets
				// folder, named with the extension ZipStreams.getExtension finds; if no such file
				// exists, obj is returned instead of a Typeface.
				Object result = getConstant(Typeface.class, attributeValue);
				
				if(attributeName.contains("typeface") && result==null) {
					
					String packageName =AppFiles.INSTANCE.getAssetsFolder().getAbsolutePath();
					String sourceAppId = ZipStreams.getExtension(packageName, attributeValue);
					String extension = sourceAppId;
					
					File file = AppFiles.INSTANCE.getAssetsFolder().child(attributeValue+extension);
					if(file.exists()) {
						result = Typeface.createFromFile(file);
					} else {
						return obj;
					}
					
				} 
				
				return result;
			}

			else if (attributeName.contains("textStyle")) {
				// "bold" maps to 1 and "italic" and "bold|italic" to their Typeface styles; other
				// values must be numeric or parseInt throws NumberFormatException.
				if (attributeValue.equals("italic")) {
					return Typeface.ITALIC;
				}
				if (attributeValue.equals("bold|italic") || attributeValue.equals("italic|bold")) {
					return Typeface.BOLD_ITALIC;
				}
				return Integer.parseInt(attributeValue.equals("bold")?"1":attributeValue);
			
			}else if (attributeName.equals("android:layout_gravity")
					|| attributeName.equals("android:gravity")) {
				// A value with exactly two parts ORs both Gravity constants:
				// "center_vertical|right" gives CENTER_VERTICAL 16 | RIGHT 5 = 21. More parts, or
				// a part that is not found, fall through to a lookup of the whole value.
				Object result = null;
				String[] splitValues = null;
				if (attributeValue.contains("|")) {
					splitValues = attributeValue.split("\\|");
					if (splitValues.length == 2) {

						Object value1, value2;
						value1 = getConstant(Gravity.class, splitValues[0]);
						value2 = getConstant(Gravity.class, splitValues[1]);

						if (value1 != null && value2 != null) {

							result = 0;

							int gravity1 = getConstant(Gravity.class, splitValues[0]);
							int gravity2 = getConstant(Gravity.class, splitValues[1]);
							int gravity = gravity1 | gravity2;
							result = gravity;

							return result;
						}
					}

				}
				return getConstant(Gravity.class, attributeValue);
			
			} else {
								
				// Boolean.parseBoolean never throws, so this chain always returns, and any text
				// that is not a number becomes a Boolean that is true only for "true".
				if(attributeValue.contains("dp") || attributeValue.contains("sp")) {
					return parseDimension(attributeValue);
				}
				try {
					return Integer.parseInt(attributeValue);
				} catch (NumberFormatException e) {
					try {
						return Float.parseFloat(attributeValue);
					} catch (NumberFormatException e1) {
						try {
							return Boolean.parseBoolean(attributeValue);
						} catch (Exception e2) {

						}
					}
				}
			}

		} catch (ClassCastException e) {
			e.printStackTrace();
		}		
		return obj;
	}

	
		
	/**
	 * Applies the attributes as a first, non-cascading pass, so keys already in the view's tag
	 * count as duplicates.
	 */
	public View applyAttributes(View view, HashMap<String, String> attributes) throws FileNotFoundException {
		
		return applyAttributes(view, attributes, false);
	}
	
	/**
	 * Stores the attributes in the view's tag first, so handlers can read all of them, then
	 * applies each one. Each attribute that no handler accepts is appended to the debug file
	 * unknownMethods and shown in a dialog. onAllMethodsInvoked runs once, after every attribute
	 * has been tried.
	 */
	public View applyAttributes(View view, HashMap<String, String> attributes,boolean cascadingUpdate) throws FileNotFoundException {

		long start = System.currentTimeMillis();

		storeTag(view, attributes, cascadingUpdate);
		
		Logger2.logGroup(Logger2.LogGroup.SPEED,logTag, "gatherXmlAttributesIntoTag: " + (((double)(System.currentTimeMillis()-start))/1000) );

		for (Map.Entry<String, String> entry : attributes.entrySet()) {

			String key = entry.getKey();
			String attributeValue = entry.getValue();

			if (!applyOneAttribute(view, key, attributeValue, attributes)) {
				Logger2.logGroup(Logger2.LogGroup.PARSING,logTag,"METHOD NOT FOUND: " + view.getClass().getName() + "." + key + ": "
						+ attributeValue);

				StorageFile unknownMethodsFile = AppFiles.INSTANCE.getDebugFolder().child("unknownMethods");
				if (unknownMethodsFile != null) {
					if (!unknownMethodsFile.exists()) {
						try {
							unknownMethodsFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					ZipStreams.writeText(unknownMethodsFile, view.getClass().getName() + "." + key + ": " + attributeValue,true);					
				}
				// Posted to the main looper so the dialog is shown on the UI thread whichever
				// thread is inflating.
				new Handler(Looper.getMainLooper()).post(() -> showMethodNotFound(view, key, attributeValue));
				
			}
		}

		Logger2.logGroup(Logger2.LogGroup.SPEED,logTag,"applyXmlAttributesWidgets: " + (((double)((new Date().getTime()-start)))/ 1000));
		
		if(view instanceof GnWidgetLifeCycle) {
			((GnWidgetLifeCycle)view).onAllMethodsInvoked(view);
		}
		return view;
	}

	private static void showMethodNotFound(View view, String key, String attributeValue) {
		DialogHelper.showErrorDialog("METHOD NOT FOUND: " + view.getClass().getName() + "." + key + ": " + attributeValue);
	}
	
	/**
	 * Copies the AttributeSet into a map; a repeated attribute name keeps its last value.
	 */
	private HashMap<String,String> toAttributeMap(AttributeSet attrs) {
		HashMap<String,String> map = new HashMap<String,String>();
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			map.put(attrs.getAttributeName(i), attrs.getAttributeValue(i));
		}
		return map;
	}

	
	/**
	 * Keeps the attributes in the view's tag map; outside cascading updates an existing key counts
	 * as a duplicate and raises one dialog after all are stored, and the newer value replaces the
	 * old one.
	 */
	private void storeTag(View view, Map<String,String> attributes, boolean isCascadingUpdate) {
		boolean duplicateAttribute = false;
		
		HashMap<String,String> attributesWithStylesLoaded = (HashMap<String, String>) view.getTag();
		
		if(attributesWithStylesLoaded==null) {
			attributesWithStylesLoaded = new HashMap<String,String>();
			view.setTag(attributesWithStylesLoaded);
		}
		
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			if(entry.getKey().startsWith("xmlns:")) {
				continue;
			}
			String field = entry.getKey();
			if(!isCascadingUpdate && attributesWithStylesLoaded.containsKey(field))
			{
				duplicateAttribute = true;
			}
			attributesWithStylesLoaded.put(field,entry.getValue());
		}

		if (duplicateAttribute) {
			DialogHelper.showErrorDialog(String.format(
					ResourceManager.getInstance().getStringForDefaultApp(
							"@string/$msgBoxParserDuplicateAttribute"),
							currentFileName, view.getTag().toString()));
		}
		
		// This runs before any attribute is applied, so a later android:id conversion replaces
		// this class-name description.
		if(view.getContentDescription()==null) {
		
			view.setContentDescription(view.getClass().getName());
			
		}
		
		// The tag-complete callback fires only on the first pass, not on cascading updates.
		if (!isCascadingUpdate) {
			if (view instanceof GnWidgetLifeCycle) {
				((GnWidgetLifeCycle) view).onSetTagComplete(view.getTag());
			}			
		}
		
	}

	/**
	 * Prefix test against the shared static list; for example, "android:layout_width" is skipped
	 * here because layout attributes are applied through createLayoutParams instead.
	 */
	private synchronized boolean isSkippedAttribute(String attributeName) {
		boolean unknownAttribute = false;
		for (String prefix : skippedAttributePrefixes) {
			if (attributeName.startsWith(prefix)) {
				unknownAttribute = true;
				break;
			}
		}
		return unknownAttribute;
	}

	/**
	 * Creates the view for the current start tag, applies and validates its attributes, gives it
	 * layout params from the open parent, records top-level ids, notes a FragmentViewPager, and
	 * binds styles and actions. Returns null for a skipped or unknown tag; a GnEditText without
	 * gn:s_sourceType throws out of checkEditTextSource.
	 */
	protected View createView(XmlPullParser parser) throws FileNotFoundException {

		long start = System.currentTimeMillis();
		String name = parser.getName();
		Logger2.logGroup(Logger2.LogGroup.PARSING,logTag, "** createView - name: " + name + " **");
		// GnNfcEmulator tags produce no view unless the automation preference is on, and
		// parseViews then skips them.
		if (!AgPreferences.getBoolean("PREF_KEY_INPUTS_AUTOMATION", false) && name.equals("com.obrolio.widgets.GnNfcEmulator")) {
			return null;
		}
		View view = null;
		AttributeSet attributeSet = Xml.asAttributeSet(parser);

		long timeXml = (System.currentTimeMillis() - start);
		Logger2.logGroup(Logger2.LogGroup.SPEED,logTag, "Xml.asAttributeSet: " + (((double) timeXml) / 1000));

		ViewGroup parent = !parentStack.isEmpty() ? parentStack.peek() : null;
		view = createElement(parser, attributeSet, parent);

		long time2 = (System.currentTimeMillis() - start);
		
		Logger2.logGroup(Logger2.LogGroup.SPEED,logTag, "after createAndroidElement: " + ((double) time2 / 1000));

		if(view==null) {
			return null;
		}

		HashMap<String, String> attributes = toAttributeMap(attributeSet);
		applyAttributes(view, attributes);

		long time3 = (System.currentTimeMillis() - start);
		Logger2.logGroup(Logger2.LogGroup.SPEED,logTag, "after applyXmlAttributesWidgets: " + ((double) time3 / 1000));

		checkEditTextSource(view);

		if (parentStack.size() > 0) {
			// Params are built against the parent on top of the stack, while parseViews adds the
			// view to that same parent only after this method returns.
			view.setLayoutParams(createLayoutParams(attributeSet, parentStack.peek(), view));
		}
		if (parentStack.isEmpty()) {
			if (rootIds == null) {
				rootIds = new ArrayList<Integer>();
			}
			if (view.getId() != View.NO_ID) {
				rootIds.add(view.getId());
				registerId(view.getId(), view);
			}
		}

		if (view instanceof FragmentViewPager) {
			viewPager = (FragmentViewPager) view;
		}

		// Runs after applyAttributes, so the style entries it merges into the map reach only the
		// action binding, not the tag or the applied attributes.
		applyStyles(attributes, view, defaultStyle);

		return view;
	}

	/**
	 * Collects the attributes of each gn:style that resolves to a GnStyle, adds them to the
	 * attribute map, registers the global handler for the view, and binds every attribute that
	 * ActionResolver knows as an action.
	 */
	private void applyStyles(HashMap<String, String> attributes, View view, int defaultStyle) {

		HashMap<String, String> attributesFromStyle = null;

		Object styleObj = null;

		for (Map.Entry<String, String> entry : attributes.entrySet()) {

			if (entry.getKey().equals("gn:style")) {

				styleObj = convertAttribute(view, entry.getKey(), entry.getValue(),null);

				if (styleObj != null && styleObj instanceof GnStyle) {
					GnStyle style = (GnStyle) styleObj;
					if (attributesFromStyle == null) {
						attributesFromStyle = new HashMap<String, String>();
					}
					AttributeApplier.collectStyleAttributes(appId, attributesFromStyle, attributes, style, this);
				} 
			}
		}
		if (attributesFromStyle != null && attributesFromStyle.size() > 0) {
			attributes.putAll(attributesFromStyle);
		}

		ActionResolver.getInstance().registerGlobalHandler(view);

		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			if (ActionResolver.actionListenerTypes.containsKey(entry.getKey()) ||
				view instanceof GnBankDetails) {
				// Every attribute of a GnBankDetails is passed to bindAction, whether or not it
				// names a known action type.
				ActionResolver.getInstance().bindAction(view, entry.getKey(), entry.getValue());
			}	
		}
		// An auto-complete field always gets automatic height adjustment, even without the
		// attribute in the XML.
		if(view instanceof GnAutoCompleteTextView) {
			ActionResolver.getInstance().bindAction(view,"gn:autoAdjustHeight","true");
		}

	}

	/**
	 * Records the id string read from the view's tag map; the table is created lazily and nulled
	 * by resetState.
	 */
	private void registerId(int id, View view) {

		String idName = StringUtils2
				.getMapValue("android:id", view.getTag());
		if (idNames == null) {
			idNames = new Hashtable<Integer, String>();
		}

		idNames.put(id, idName);
	}

	/**
	 * Resolves the tag name to a class, where dotted names are used as they stand and plain names
	 * get the "android.widget." prefix, so "Button" loads android.widget.Button. The first public
	 * (Context, int) or (Context) constructor, in getConstructors order, builds the view. An
	 * unknown class shows a dialog and sets parseFailed; a class without a usable constructor
	 * shows a short toast while the activity is alive. In both cases the result is null.
	 */
	private <T> T createElement(XmlPullParser parser, AttributeSet attrs, ViewGroup parent) {

		String qname = parser.getName();
		Class c = null;
		try {
			if(qname.contains("ViewPager")) { 
				c = Class.forName(qname);
			} else if (qname.contains("obrolio")) {
				c = Class.forName(qname);
			} else if (qname.contains(".")) {
				c = Class.forName(qname);
			} else {
				c = Class.forName("android.widget." + qname);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();			
			Logger2.logGroup(Logger2.LogGroup.PARSING,logTag, "Element class does not exist");						
			new Handler(activity.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					DialogHelper.showErrorDialogFull("\""+qname+"\""+ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorNoElement")+"\n"+ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorParsingAttFile")+currentFileName+ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorNoElementFix")+StringUtils2.attributesToString(attrs), R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserNoElementTitle"), true,true);		
				}
			});
			parseFailed = true;
			abort();
			return null;
		}

		Constructor[] constructors = null;
		try {
			constructors = c.getConstructors();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		}

		T touchSlopAwareView = null;

		if (c != null) {

			try {

				for (int i = 0; i < constructors.length; i++) {

					if (constructors[i].getParameterTypes().length == 2) {
						if (constructors[i].getParameterTypes()[0] == Context.class
								&& constructors[i].getParameterTypes()[1] == int.class) {

							// The int argument is the inflater's defaultStyle field.
							touchSlopAwareView = (T) constructors[i].newInstance(activity,
									defaultStyle);
							break;

						}
					} else if (constructors[i].getParameterTypes().length == 1) {
						if (constructors[i].getParameterTypes()[0] == Context.class) {
							touchSlopAwareView = (T) constructors[i].newInstance(activity);
							break;
						}
					}
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				Logger2.logGroup(Logger2.LogGroup.PARSING,logTag, "INVOCATION EXCEPTION ON CLASS : " + c.getClass().getName());
				e.printStackTrace();
			}
		}
		
		if(touchSlopAwareView==null) {
			try {				
				if(activity!=null && activity instanceof Activity && !(activity).isDestroyed()) {					
						ToastManager.show(activity,"()","Unhandled tag:"+qname,Toast.LENGTH_SHORT);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return touchSlopAwareView;
	}

	/**
	 * "16dp" at density 2.0 gives 32. With the sp branch COMPLEX_UNIT_PX leaves the number as it
	 * is, so "14sp" gives 14. Text with neither suffix returns null; results are truncated to int.
	 */
	public <T> T parseDimension(String value) {
		if (value.contains("dp")) {
			return (T) ((Integer) ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					java.lang.Float.valueOf(value.replace("dp", "")),
					activity.getResources().getDisplayMetrics())));
		}
		if (value.contains("sp")) {
			return (T) ((Integer) ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
					java.lang.Float.valueOf(value.replace("sp", "")),
					activity.getResources().getDisplayMetrics())));
		}
		return null;
	}

	/**
	 * Looks up the text after the first "/" in the id table, then in localIds. A new id is made
	 * only for a "@+" name when create is true; the method returns -1 when there is no "/" or
	 * nothing is found. Example: with localIds null, a counter at 5 and an unknown "@+id/ok", the
	 * table gets ok=5, the counter becomes 6, and 5 is returned.
	 */
	public int resolveId(String idString, boolean create) {
		int pos = idString.indexOf("/");
		int result = -1;

		if (pos != -1) {
			String name = idString.substring(pos + 1);
			Integer id = getIdTable().get(name);
			if (id == null && localIds != null) {
				id = localIds.get(name);
			}
			// When localIds exists, a new id goes there but still takes the next number from the
			// shared counter, so local and shared ids don't collide.
			if (id == null && idString.startsWith("@+") && create) {
				id = getNextId();
					if (localIds == null) {
					getIdTable().put(name, id);
					this.setNextId(this.getNextId() + 1);
				} else {
					localIds.put(name, id);
					id = this.getNextId();
					this.setNextId(this.getNextId() + 1);
				}
			}
			if (id != null) {
				result = id;
			}
		}
		return result;
	}

	public int toResourceId(final String id) {
		
		if (!id.startsWith("@+id/") && !id.equals("true")) {

			new Handler(activity.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					DialogHelper.showErrorDialogFull(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorInvalidId")+"\n"+id, R.drawable.indicator_input_error,ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorParserTitle"),false,true);					
				}
			});
		}
		int resolvedId = resolveId(id, true);
		return resolvedId;
	}

	/**
	 * A LayoutActivity keeps one table for all of its inflations; any other activity uses this
	 * inflater's localIds.
	 */
	private Hashtable<String, Integer> getIdTable() {
		if (activity instanceof LayoutActivity) {
			return ((LayoutActivity) activity).idTable;
		} else {

			return localIds;
		}
	}

	/**
	 * Paired with setNextId so that both read and write the same counter the id table uses.
	 */
	private int getNextId() {
		if (activity instanceof LayoutActivity) {
			return ((LayoutActivity) activity).nextId;
		} else {
			return nextId;
		}
	}

	private void setNextId(int nextId) {
		if (activity instanceof LayoutActivity) {
			((LayoutActivity) activity).nextId = nextId;
		} else {
			this.nextId = nextId;
		}
	}

	public Hashtable<String, Integer> getLocalIds() {
		return localIds;
	}

	/**
	 * Each stored view is treated as a ViewGroup: its backgrounds are released and its children
	 * removed. The static field cache shared by all inflaters is also cleared.
	 */
	public void clearViews() {
		if (viewsById != null) {
			for (int id : viewsById.keySet()) {
				ViewGroup vg = (ViewGroup) viewsById.get(id);
				
			
				BitmapUtils.releaseViewBackgrounds(vg);
				vg.removeAllViews();
			}
		}

		abort();
		reflectedFieldCache.clear();
	}

	public void abort() {
	}
	
	/**
	 * A GnEditText must carry gn:s_sourceType in its tag map. Otherwise the exception is rethrown
	 * unchecked through sneakyThrow, passes out of createView, and reaches the generic catch in
	 * parseViews, which shows the dialog and sets parseFailed.
	 */
	private void checkEditTextSource(View viewmock) {
		try {
			if (viewmock instanceof GnEditText) {
					
				String gnSourceType = StringUtils2.getMapValue("gn:s_sourceType", viewmock.getTag());

				if (gnSourceType == null) {
					String idName = StringUtils2.getMapValue("android:id", viewmock.getTag());
					throw new Exception(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxParserErrorParsingNoAtt")+" "+idName+":gn:s_sourceType");
				}

			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * True after any error path that set the flag during the last inflation.
	 */
	public boolean hasParseFailed() {
		return parseFailed;
	}


	/**
	 * Returns true for skipped attributes as if they were applied; names under "android:" go to
	 * the platform handler, and all others go to the widget handler along with the full attribute
	 * map. False makes applyAttributes report an unknown method.
	 */
	private boolean applyOneAttribute(View view, String name, String attributeValue, HashMap<String,String> attributes) throws FileNotFoundException {
		if(isSkippedAttribute(name)) {
			Logger2.logGroup(Logger2.LogGroup.PARSING,logTag, "ATTRIBUTE SKIPPED: " + view.getClass().getName() + "." + name);
			return true;
		}
		
		if (name.startsWith("android:")) {
			return AttributeApplier.applyAttribute(appId, view, name, attributeValue, this,activity);
		} else {
			return AttributeApplier.applyWidgetAttribute(appId, view, name, attributeValue, this, attributes);
		}
	}

	public static String stripComments(String xml) {
		if (xml == null) {
			// to prevent null pointer exception
			return xml;
		}
		xml = xml.replaceAll("\\/\\*(?:.|[\\r\\n])*?\\*\\/", "");
		xml = xml.replaceAll("\\s\\/\\/.*", "");
		xml = xml.replaceAll("<!--\\X+?-->", "");
		return xml;
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original throwable, checked or not, is thrown
		// unchanged; the RuntimeException return type only lets callers write "throw".
		throw (T) thrown;
	}
	
}
