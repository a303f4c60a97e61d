/*
 * Composite list widget that inflates a list layout, finds a list child and a header container,
 * and feeds a `DtRows` table into a `GnListViewAdapter`. `onSetTagComplete` must run first: it
 * resolves the view's string id, creates the XML parser and reads the scroll-end action from the
 * tag. `setupWidget` then inflates and binds the layout (`loadXmlLayout`), builds columns, header
 * and adapter (`initialize`), and installs the scroll-end listener. Rows arrive through
 * `setData`/`setRowData`, which pass the sort column and order to the adapter and reapply the
 * tag's filter string. Header insertion and adapter attachment are posted to the main looper, so
 * they happen after `initialize` returns; `removeWidget` and `backLoad` detach and reattach the
 * same adapter.
 */
package com.obrolio.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.obrolio.R;
import com.obrolio.actions.Action2;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.ListViewCellConfiguration;
import com.obrolio.widgets.internal.ExpandableHeightListView;
import com.obrolio.widgets.internal.GnListViewAdapter;
import com.obrolio.widgets.internal.GnLwSort;
import com.obrolio.widgets.internal.GnTableColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * T is the type of the bound list child. The code casts it to `ListView` (and
 * `ExpandableHeightListView`), so at runtime it must be a `ListView`.
 */
public class GnListView<T> extends LinearLayout implements GnWidgetDataChanges, GnWidgetLifeCycle, GnWidgetUIChanges {

	private final static String TAG = GnListView.class.getName(); 
  
	/**
	 * Both constructors cast the context to `LayoutActivity`, so any other context type throws
	 * `ClassCastException`.
	 */
	private LayoutActivity context;
	/**
	 * Stays null until `loadXmlLayout` finds the list, either by resource id or through
	 * `bindExternalViews`.
	 */
	public T lstView;
	private FrameLayout lstHeader;
	/**
	 * Default layout file names; tag attributes can replace them in `loadXmlAttributesData` and
	 * `loadXmlLayout`.
	 */
	private String LST_HEADER_FILE = "widget_en_listview_header_container.xml";
	private String LST_ROW_FILE = "widget_en_listview_row_container.xml";
  private String LST_FILE = "widget_en_listview.xml";
	/**
	 * The odd and even row files stay null unless the tag supplies them, and they are passed to
	 * the adapter as they are.
	 */
	private String LST_ROW_ODD_FILE;
	private String LST_ROW_EVEN_FILE;
	private boolean COMPLEX_CELL_LAYOUT = false;
	/**
	 * Created in `onSetTagComplete`; `loadXmlLayout` and `initialize` need it, so that callback
	 * must precede `setupWidget`.
	 */
	private XmlLayoutInflater parser;        
	private String lstViewStringId;        
  
	/**
	 * This is the only `final` attribute key here, which is what lets it serve as a constant case
	 * label in `invokeObrolioMethod`.
	 */
	public static final String ATTRIB_COLUMN_SORT_ORDER = "gn:sortOrder";
	
  public static String ATTRIB_CUSTOM_XML = "gn:custom_xml";
  public static String ATTRIB_COMPLEX_CELL_LAYOUT = "gn:complex_cell_layout";
  public static String ATTRIB_CUSTOM_HEADER_XML = "gn:custom_header_xml";
  public static String ATTRIB_CUSTOM_ROW_XML = "gn:custom_row_xml";
  public static String ATTRIB_CUSTOM_ROW_XML_ODD = "gn:custom_row_xml_odd";
  public static String ATTRIB_CUSTOM_ROW_XML_EVEN = "gn:custom_row_xml_even";
  public static String ATTRIB_LISTVIEW_SELECTOR = "gn:s_listSelector"; // listView drawable

	private static String ATTRIB_LW_FILTERS = "gn:data_filters"; // category;con-fever;
	private static String ATTRIB_DATA_LW_COL_SORT = "gn:data_columns_sort"; // val1,asc;val2,desc;val3,asc;val4,desc;val5,asc;
	/**
	 * Same key as `ATTRIB_DATA_LW_COL_SORT`; the sorting string is read through this constant.
	 */
	private static String ATTRIB_LW_SORTING = "gn:data_columns_sort";
	
	GnListViewAdapter listAdapter;
	private String xmlRawFilters;
	private String xmlRawSorting;
	
	private GnTableColumns tblColumns;
	/**
	 * When true, `refreshListView` leaves the current filter result alone.
	 */
	private boolean refreshNoFilter = false;
	/**
	 * Read by `initialize` (`setExpanded`) and `onMeasure`. It must be set before `setupWidget`
	 * for the list itself to expand.
	 */
	private boolean isExpandToFitChildren = false;
	/**
	 * Replaced by the tag's `gn:sortOrder` value when `invokeObrolioMethod` receives that
	 * signature.
	 */
	public String xmlSortOrder = GnLwSort.SortOrder.REGULAR.getValue(); // default
	/**
	 * Only the `(Context, int)` constructor sets this; the `AttributeSet` constructor leaves it 0.
	 */
	public int orientation;
	
	@SuppressLint("NewApi")
	public GnListView(Context _context, int _orientation) {
	  super(_context);
	  context = (LayoutActivity) _context;
	  orientation = _orientation;
	}
	
	public GnListView(Context _context, AttributeSet attrs) {
	  super(_context, attrs);
	  context = (LayoutActivity)_context;
	}
	
	/**
	 * Each attribute is looked up in the tag map, and only non-null values overwrite the defaults.
	 * The complex-cell flag goes through `Boolean.parseBoolean`, so anything except "true"
	 * (ignoring case) yields false.
	 */
	private void loadXmlAttributesData(){
	  xmlRawFilters = StringUtils2.getMapValue(ATTRIB_LW_FILTERS, getTag());
	  xmlRawSorting = StringUtils2.getMapValue(ATTRIB_LW_SORTING, getTag());
	  
	  if(StringUtils2.getMapValue(ATTRIB_CUSTOM_HEADER_XML, getTag()) != null){
	    LST_HEADER_FILE = StringUtils2.getMapValue(ATTRIB_CUSTOM_HEADER_XML, getTag());
	  }
	  
	  if(StringUtils2.getMapValue(ATTRIB_CUSTOM_ROW_XML, getTag()) != null){
      LST_ROW_FILE = StringUtils2.getMapValue(ATTRIB_CUSTOM_ROW_XML, getTag());
    }
	  if(StringUtils2.getMapValue(ATTRIB_CUSTOM_ROW_XML_ODD, getTag()) != null){
      LST_ROW_ODD_FILE = StringUtils2.getMapValue(ATTRIB_CUSTOM_ROW_XML_ODD, getTag());
    }
	  
	  if(StringUtils2.getMapValue(ATTRIB_CUSTOM_ROW_XML_EVEN, getTag()) != null){
      LST_ROW_EVEN_FILE = StringUtils2.getMapValue(ATTRIB_CUSTOM_ROW_XML_EVEN, getTag());
    }
	  
	  if(StringUtils2.getMapValue(ATTRIB_COMPLEX_CELL_LAYOUT, getTag()) != null){
      COMPLEX_CELL_LAYOUT = Boolean.parseBoolean(StringUtils2.getMapValue(ATTRIB_COMPLEX_CELL_LAYOUT, getTag()));
    }
	}
	
	/**
	 * Returns false and shows an error dialog when no adapter exists yet, i.e. before
	 * `setupWidget` has run. The last adapter argument tells it whether scroll-end paging is
	 * configured.
	 */
	public boolean setRowData(DtRows _obrolioDataTable) {
      if (listAdapter != null) {
          // Size is captured before the new data is applied. Example: with 20 rows before the
          // update, the list is later moved to index 19, the row that was last.
          int oldAdapterSize = listAdapter.getCount();
          
          listAdapter.setAdapterData(_obrolioDataTable, xmlRawSorting, xmlSortOrder, 
              (onScrollEndAction != null ? true : false)
              );
          
          if (onScrollEndAction != null) {
              ((ListView) lstView).postDelayed(new Runnable() {
                  public void run() {
                      ((ListView) lstView).setSelection(oldAdapterSize - 1);
                  }                                                   
              }, 100L);   
          }
          
          // The tag's filter string is applied again after every data load, but only when the
          // adapter exposes a filter.
          if (xmlRawFilters != null && listAdapter.getFilter() != null) {
              listAdapter.getFilter().filter(xmlRawFilters);
          }
          return true;
      } else {
          DialogHelper.buildErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGnListViewErrorNoDataSet"),
          R.drawable.indicator_input_error, "Error", false);                              
          return false;  
      }  
	}
	
	public void setlstRefreshNoFilter(boolean _refreshNoFilter) {
		this.refreshNoFilter = _refreshNoFilter;
	}
	
    public void setlstExpandToFitChildren(boolean lstExpandToFitChildren) {
      this.isExpandToFitChildren = lstExpandToFitChildren;
    }
    
	/* set listView Selector */
	String listViewselector;
	/**
	 * A null argument keeps the previous selector string.
	 */
	public void sets_listSelector(SpannableStringBuilder _listViewselector) {
		if (_listViewselector != null)
			this.listViewselector = _listViewselector.toString();
	}
	
	/**
	 * Does nothing when there is no adapter, no tag filter, no filter object, or when
	 * `refreshNoFilter` is set.
	 */
	public void refreshListView(){
		if (listAdapter != null && xmlRawFilters != null && listAdapter.getFilter() != null && !refreshNoFilter) {
  		listAdapter.getFilter().filter(this.xmlRawFilters);      
    }
	}
	
  /**
   * `loadXmlLayout` must come before `initialize`, because `initialize` casts `lstView` and uses
   * `lstHeader`.
   */
  @Override
  public void setupWidget() {
	    loadXmlLayout();
	    initialize();
	    if (listAdapter != null) {
	        // With filters configured, the filter call in `setRowData` refreshes the list instead,
	        // so the explicit notify is only needed without them.
	        if(xmlRawFilters == null) {
	          listAdapter.notifyDataSetChanged();
	        }
	    }
	    if (onScrollEndAction != null) {
	        ((ListView) lstView).setOnScrollListener(new AbsListView.OnScrollListener() {				
	            @Override
	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	                GnListView.this.scrollState = scrollState;
	            }    				
	            @Override
	            public void onScroll(AbsListView view, int firstVisibleItem, final int visibleItemCount,  
	                final int totalItemCount) {
	                // `lastItem` is one past the last visible position. Example: first 30 plus 10
	                // visible gives 40, which equals a total of 40 when the bottom is shown.
	                final int lastItem = firstVisibleItem + visibleItemCount;    			
	                        // Only user or fling scrolling counts, so the initial layout at rest
	                        // never fires the action.
	                        if(scrollState != SCROLL_STATE_IDLE){	    				
	                            if(lastItem == totalItemCount){	
	                                // `preLastItem` makes the action fire once per new bottom
	                                // count. If the list shrank below the recorded value, the
	                                // counter is reset so it can fire again.
	                                if(preLastItem > lastItem){
	                                preLastItem = 0;
	                                }
	                                
	                                if(preLastItem < lastItem){
	                                    preLastItem = lastItem;
	                                    
	                                    // The action string is wrapped in a node named after its
	                                    // tag attribute and run through the global handler, with
	                                    // this widget as the source.
	                                    WidgetDataNode _wdn = new WidgetDataNode();
                                        _wdn.setName("gn:act_setOnScrollEnd");
                                        _wdn.setValue(onScrollEndAction); 
                                        glEvHandler.runAction(_wdn, (View)GnListView.this);
                                        
                                        listAdapter.notifyDataSetChanged();
	                            }
	                        }
	                    }        			
	            }
	        }); 		    	 
		}
  }
  
  /**
   * Resolves the string id lazily when `onSetTagComplete` has not done so, then rebuilds columns,
   * adapter and header from the current tag.
   */
  public void initialize() {
    if(lstViewStringId == null)
    	lstViewStringId = ViewUtils2.getKeyByValue(getId(), context.idTable);
    
    loadXmlAttributesData();
    tblColumns = new GnTableColumns(context, parser, getTag());
    listAdapter = new GnListViewAdapter(
    	    context, 
    	    GnListView.this,  
    	    tblColumns,	     
    	    lstViewStringId, 
    	    LST_ROW_FILE,
    	    LST_ROW_ODD_FILE, 
    	    LST_ROW_EVEN_FILE,
    	    xmlRawFilters != null ? true : false,
    	    orientation,
    	    COMPLEX_CELL_LAYOUT,    	    
    	    glEvHandler
    	    );
    
    // build lstHeader
    final LinearLayout header = (LinearLayout) tblColumns.parseXmlDefinition(lstViewStringId, LST_HEADER_FILE);
    AbsListView.LayoutParams wrapPr = new AbsListView.LayoutParams(header.getLayoutParams().width, header.getLayoutParams().height);
    header.setLayoutParams(wrapPr);
    
    tblColumns.addHeaderColumns(header, lstViewStringId);
    
    // Skipped when the layout has no header container; otherwise the header is added on the main
    // looper.
    if(lstHeader != null) {
	    new Handler(context.getMainLooper()).post(new Runnable(){
	        @Override
	        public void run() {	       	    
	          lstHeader.addView(header, header.getLayoutParams());                      
	        } 
	    });
    }    
    
    // For pointer columns, `gn:data_source_keys` is split by ';' into one entry per column, and
    // each entry is split by ','. Example: "a,b;c" gives ids [a,b] for column 0 and [c] for column
    // 1. `get(i)` requires at least as many entries as columns.
    if(tblColumns.columnDataTypes != null && tblColumns.columnDataTypes.contains("pointer")) {
    	String act_data_source_keysStr = StringUtils2.getMapValue("gn:data_source_keys", getTag());
    	ArrayList<String> act_data_source_keys = null;
    	if(act_data_source_keysStr != null) {
    		act_data_source_keys = new ArrayList<String>(Arrays.asList(act_data_source_keysStr.split(";")));
    	}
    	
    	for(int i = 0; i < tblColumns.columnDataTypes.size(); i++) {
		    String act_data_source_requestStr = StringUtils2.getMapValue("gn:data_source_request", getTag());
		    
		    ArrayList<String> act_data_sourceRequests = null;
		    if(act_data_source_requestStr != null) {
		    	act_data_sourceRequests = new ArrayList<String>(Arrays.asList(act_data_source_requestStr.split(",")));
		    }
		    
		    String act_data_source_tablesStr = StringUtils2.getMapValue("gn:data_source_table", getTag());
		    // Stays null when "gn:data_source_table" is missing.
		    ArrayList<String> act_data_source_tables = act_data_source_tablesStr != null
		        ? new ArrayList<String>(Arrays.asList(act_data_source_tablesStr.split(","))) : null;
		    ArrayList<String> act_data_source_ids = null;
		    if(act_data_source_keys != null) {		    	
		    	act_data_source_ids = new ArrayList<String>(Arrays.asList(act_data_source_keys.get(i).split(",")));
		    }
		    
		    // fill actions var with dataSources if they exist
		    if(tblColumns.columnDataTypes.get(i).equals("pointer") && act_data_sourceRequests != null) {
		    	// One action list is created per data source id of this column through
		    	// `Action2.createDataSourceActions`.
		    	ArrayList<ArrayList<Object>> act_data_source_datas = new ArrayList<ArrayList<Object>>();
		    	
		    	if(act_data_source_ids != null) {		    		
		    		for(String dataSourceId: act_data_source_ids) {
		    			ArrayList<Object> actions2Run = Action2.createDataSourceActions(context, orientation, this, dataSourceId);		    			
		    			act_data_source_datas.add(actions2Run);
			    	}
			    }
	    	}
    	}
    }       
   
    // While the adapter is attached, the enclosing `ScrollView` blocks focus to its descendants;
    // it is switched back to after-descendants afterwards.
    if(lstView instanceof ExpandableHeightListView) { 
      if(isExpandToFitChildren) {
    	  ((ExpandableHeightListView) lstView).setExpanded(true);
      }
      
      new Handler(context.getMainLooper()).post(new Runnable(){
          @Override
          public void run() {
            View layoutView = ViewUtils2.findLayoutView(context, GnListView.this);
            boolean isScrollView = layoutView instanceof ScrollView;
            
            if(isScrollView) {
              ((ScrollView)layoutView).setDescendantFocusability(ScrollView.FOCUS_BLOCK_DESCENDANTS);
            }
            ((ExpandableHeightListView)lstView).setAdapter(listAdapter);
            if(isScrollView) {
              ((ScrollView)layoutView).setDescendantFocusability(ScrollView.FOCUS_AFTER_DESCENDANTS);
            }
            
          }
      });
      
    } else if(lstView instanceof ListView) {
      new Handler(context.getMainLooper()).post(new Runnable(){
          @Override
          public void run() {
              ((ListView)lstView).setAdapter(listAdapter);
          }
      });
    }

  
    ((ListView) lstView).setOnTouchListener(new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                //if parent is default touched, 
                //block parent not to intercept touch event
                v.getParent().requestDisallowInterceptTouchEvent(true);
                break;

                case MotionEvent.ACTION_UP:
                //reset restriction for default behavior
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
            //for default behavior
            v.onTouchEvent(event);
            return true;
        }
    });
    
    // Sets the scrollbar size to 15 px; exceptions are only printed.
    try {
    	((View) lstView).setScrollBarSize(15);
    } catch (Exception e) {
		e.printStackTrace();
	}
  }
  
  private void onColumnHeaderClickSortingSetup(){
	  for(String colId: tblColumns.columnIds) {
		  // get current column
		  final ListViewCellConfiguration _lvcc = (ListViewCellConfiguration)lstHeader.findViewById(ViewUtils2.getOrAddId(colId, tblColumns.allIds, false));
 		}		  
	}
  
    /**
     * Only the list's adapter is cleared; `listAdapter` is kept so that `backLoad` can reattach
     * it.
     */
    @Override
    public void removeWidget() {
        if(lstView instanceof ExpandableHeightListView) {
            new Handler(context.getMainLooper()).post(new Runnable(){
                @Override
                public void run() {         
                    ((ExpandableHeightListView)lstView).setAdapter((GnListViewAdapter) null);
                }
            });
        } else if(lstView instanceof ListView) {
            new Handler(context.getMainLooper()).post(new Runnable(){
                @Override
                public void run() {         
                    ((ListView)lstView).setAdapter((GnListViewAdapter) null);
                }
            });		    	 
        }
    }
  
  	/**
  	 * Reattaches the existing adapter 100 ms later on the main looper; no data is reloaded.
  	 */
  	@Override
  	public void backLoad() {
  		if(lstView instanceof ExpandableHeightListView) {
            
            new Handler(context.getMainLooper()).postDelayed(new Runnable(){
                @Override
                public void run() {         
                    ((ExpandableHeightListView)lstView).setAdapter(listAdapter);
                }
            }, 100L);   
          } else if(lstView instanceof ListView) {
            new Handler(context.getMainLooper()).postDelayed(new Runnable(){
                @Override
                public void run() {         
                    ((ListView)lstView).setAdapter(listAdapter);
                }
            }, 100L);                 
          }		
	}
  	
  	/**
  	 * Used for custom layouts: each view's tag `android:id`, with "@+id/" stripped, is looked up
  	 * in the parser's local id table. The ids "lstHeader" and "lstListView" bind the header and
  	 * the list.
  	 */
  	private void bindExternalViews() {
      Hashtable<String, Integer> gnWidgetMap = parser.getLocalIds();
      ArrayList<View> collection = (ArrayList<View>) ViewUtils2.collectAllViews(this, new ArrayList<View>());
      
      for(View v: collection) {
	    String idToken = null;
      	  
  		if(v.getTag() != null && StringUtils2.hasMapKey("android:id", v.getTag())) {
  		  idToken = StringUtils2.getMapValue("android:id", v.getTag()).replace("@+id/", "");
  			  
  		  if(gnWidgetMap.containsKey(idToken) ) {
    		  View v2 = this.findViewById(gnWidgetMap.get(idToken));
    		  if(v2 != null) {
                if(idToken.equals("lstHeader")) { 
                  lstHeader = (FrameLayout)v2;
                } else if (idToken.equals("lstListView")) {
                  lstView = (T)v2;
                }
      		  }
  		  }
  		}  			
      }
    }
  	
	/**
	 * Inflates only when this layout has no children yet. If the standard list id is then
	 * reachable, both views are found by resource id; otherwise the inflated view is added and
	 * bound by tag ids.
	 */
	private void loadXmlLayout() {			
	  if(StringUtils2.getMapValue(ATTRIB_CUSTOM_XML, getTag()) != null){
	     LST_FILE = StringUtils2.getMapValue(ATTRIB_CUSTOM_XML, getTag());
	  }
	  
	  if(this.getChildCount() == 0){      
      View v = ViewUtils2.inflateLayout(this.parser, lstViewStringId, LST_FILE, this);
      
      if(this.findViewById(R.id.lstListView) == null) {
        this.addView(v);
        bindExternalViews();
      } else {
        lstView = (T)this.findViewById(R.id.lstListView);
        lstHeader = (FrameLayout)this.findViewById(R.id.lstHeader);
      }
    }
    
    if(lstView != null){
       loadAttsAfterListViewExists();         
    } 
  }	

	/**
	 * Applies the selector only when the tag has the attribute. The colour comes from
	 * `listViewselector` through `Color.parseColor`, and an unparsable value is caught and
	 * printed.
	 */
	private void loadAttsAfterListViewExists() {
	    if (StringUtils2.getMapValue(ATTRIB_LISTVIEW_SELECTOR, getTag()) != null) {
		      try {    	
                  ColorDrawable d = new ColorDrawable(Color.parseColor(listViewselector));
                  ((ListView)lstView).setSelector(d);
		      } catch(Exception e) {
		          e.printStackTrace();
		      }
	      
		}
	}
	
	@Override
    public void setGlobalEventHandlerReference(ActionResolver glEvHandler) {
        this.glEvHandler = glEvHandler;        
    }
	
	ActionResolver glEvHandler;
	String onScrollEndAction;
	/**
	 * Updated by the scroll listener and checked in `onScroll`.
	 */
	int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	
	boolean isDisablePreloadActionsDuringListViewResize = false;
	/**
	 * Bottom count at which the scroll-end action last fired.
	 */
	int preLastItem = 0;	

    /**
     * Besides resolving the id, this creates a new parser; the scroll-end action is then read from
     * `getTag()` when a tag was passed in.
     */
    @Override
    public void onSetTagComplete(Object tag) {
        lstViewStringId = ViewUtils2.getKeyByValue(getId(), context
                .idTable);    
        parser = new XmlLayoutInflater<>(context); 
        
        try {
            if(tag != null){
                onScrollEndAction = StringUtils2.getMapValue("gn:act_setOnScrollEnd", getTag());
            }    
        } catch (Exception e) {
          e.printStackTrace();
        }
    }

    public XmlLayoutInflater getParser() {
        return parser;
    }
	
    /**
     * Returns true for a handled signature and false otherwise. `gn:sortOrder` takes its value
     * from the tag rather than `methodValue`, and the nested-scrolling case enables it whatever
     * `methodValue` holds.
     */
    @Override
    public boolean invokeObrolioMethod(
        String name,
        View widget, 
        String methodSignature,
        String methodValue,
        XmlLayoutInflater parser
    ) {
      switch(methodSignature) {
      case "gn:lstRefreshNoFilter": {
          setlstRefreshNoFilter(Boolean.parseBoolean(methodValue));
          break;
      }
      case "gn:lstExpandToFitChildren": {
          setlstExpandToFitChildren(Boolean.parseBoolean(methodValue));
          break;
      }
      case "gn:s_listSelector": 
        sets_listSelector(new SpannableStringBuilder(methodValue));  
        break;
      case ATTRIB_COLUMN_SORT_ORDER:
          ((GnListView)this).xmlSortOrder = StringUtils2.getMapValue("gn:sortOrder", getTag());
          break;
      case "gn:disablePreloadActionsDuringListViewResize":
          ((GnListView)this).isDisablePreloadActionsDuringListViewResize = Boolean.parseBoolean(methodValue);
          break;
      case "android:nestedScrollingEnabled":
          ((ListView)lstView).setNestedScrollingEnabled(true);
          break;
      default: return false;
      } 
      return true;
    }

    @Override
    public void onAllMethodsInvoked(View gnWidget) {
      // nothing yet
    }

  @Override
  public Map layoutConfiguration() {
    return null;
  }

  @Override
  public Map storageConfiguration() {
    return null;
  }
  
  /**
   * Null returns false; any other value is cast to `DtRows`, so a different payload type throws
   * `ClassCastException`.
   */
  @Override
  public boolean setData(GnValue value) {
    Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, 
        "setData() "
        + "(id: " + StringUtils2.getMapValue("android:id", getTag()) + ", "
        + "type: "+(value == null ? "NULL": value.getDatatype())+"): "
        + (value == null ? "NULL": value.valueToString()));
    
    if(value == null) {
      return false;
    } else {
      return setRowData((DtRows)value.getValue());
    }
    
  }
  
  /**
   * Appending is not supported; the call always returns false.
   */
  @Override
  public boolean addData(GnValue value) {
    return false;
  }
  
  public GnListViewAdapter getListAdapter() {
    return this.listAdapter;
  }

    /**
     * Returns a `ROWS` value wrapping the adapter's current rows, or null when there is no adapter
     * or no rows yet.
     */
    @Override
    public GnValue getData() {
        GnValue value = new GnValue();
        value.setDatatype(DataType.ROWS);
        
        if(listAdapter != null && listAdapter.tableRows != null) {
            value.setValue(listAdapter.tableRows);
            
            Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, 
                "getData() "
                + "(id: " + StringUtils2.getMapValue("android:id", getTag()) + ", "
                + "type: "+value.getDatatype()+"): "
                + value.getValue());
            return value;
        }
        
        Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, 
            "getData() "
            + "(id: " + StringUtils2.getMapValue("android:id", getTag()) + ", "
            + "type: NULL): NULL");
        return null;
    }

    /**
     * When expanding to fit, `resizeActive` is true on the adapter only during this measure pass,
     * so adapter code can see that it is running inside it. On an exception the measure is
     * repeated so a size is still set.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      try {
        if (isExpandToFitChildren) {
          if (listAdapter != null) {
            listAdapter.resizeActive = true;
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
            listAdapter.resizeActive = false;
          } else {
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
          }
      } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } catch(Exception e) {
        e.printStackTrace();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
        
    }

  /**
   * Enabled states of the child views, recorded by `disableWidget` and restored by `enableWidget`;
   * each disable clears the previous record.
   */
  HashMap<View, Boolean> hmOriginalChildrenState = new HashMap<View, Boolean>();
  @Override
  public void disableWidget() {
    hmOriginalChildrenState.clear();  
    ViewUtils2.saveAndDisable(this, hmOriginalChildrenState);    
  }

  @Override
  public void enableWidget() {
    ViewUtils2.restoreEnabled(this, hmOriginalChildrenState);
  }
}
