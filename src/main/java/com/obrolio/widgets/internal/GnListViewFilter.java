/*
 * Filters the rows of a list view or table view against a text constraint and pushes the result
 * back into the owning widget. performFiltering splits the constraint into LwFilter objects with
 * parseFilters, classifies each filter's value with parseFilterValue, collects matching row
 * indexes with filterRowByFilter and folds them left to right with chainFilters. The surviving
 * indexes, in ascending order, pick rows out of originalRows, and publishResults hands them to a
 * GnListViewAdapter or a GnTableView. The per-run state (filteredRows, isDataAddedOnce,
 * filterValueType) lives in fields, so a single filtering pass must run at a time.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.view.View;
import android.widget.Filter;

import com.obrolio.R;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.resources.ResourceManager;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.DateUtils2;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.RowValueUtils;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.GnTableView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;

public class GnListViewFilter extends Filter {

	private Context context;
	/**
	 * Held as Object because it may be a GnListViewAdapter or a GnTableView; publishResults does
	 * nothing for any other type.
	 */
	private Object lvAdapter;
	private View holderView;
	private DtRows originalRows;
	/**
	 * Rebuilt on every non-null constraint and returned as the filter result.
	 */
	private DtRows filteredRows;
	private ArrayList<LwFilter> filters;
	private int orientation;
	/**
	 * Tells chainFilters whether any filter has contributed yet, so an empty result set from a
	 * first AND filter is not mistaken for the starting state.
	 */
	private boolean isDataAddedOnce = false;
	/**
	 * Type of the filter currently being evaluated, set in performFiltering before
	 * filterRowByFilter reads it.
	 */
	private ValueType filterValueType;
	/**
	 * Set as a side effect when parseFilterValue meets a "::" range, together with
	 * rangeMaxBoundType.
	 */
	private ValueType rangeMinBoundType;
	private ValueType rangeMaxBoundType;

	/**
	 * Chosen by parseFilterValue: "::" gives RANGE, a "@+id/" prefix gives WIDGET, a "#" prefix
	 * gives KEYWORD and anything else gives VALUE.
	 */
	private enum ValueType{
		/**
		 * @Warning Always specify the value in parseFilterValue method too. (if needed)
		 */
		VALUE,
		RANGE,
		WIDGET,
		KEYWORD
	}
	
	/**
	 * Matched against the filter value after every "#" is removed, so "#today" maps to TODAY.
	 */
	private enum KeyWords{
		TODAY("today");

		private final String value;
		
		private KeyWords(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		
		/**
		 * Linear search over the constants, returning null when no value matches exactly.
		 */
		public static KeyWords getEnumByValue(String value) {
			for (KeyWords e : values()) {
				if (e.getValue().equals(value)) {
					return e;
				}
			}
			return null;
		}
		
		public static boolean containsKeyword(String value) {
			return getEnumByValue(value) != null;
		}
	}
		
	/**
	 * Each value equals its constant name, which lets chainFilters use valueOf on the stored
	 * string.
	 */
	private enum FilterChainType{
		AND("AND"),
		OR("OR");

		private final String value;
		
		private FilterChainType(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		
		public static FilterChainType getEnumByValue(String value) {
			for (FilterChainType e : values()) {
				if (e.getValue().equals(value)) {
					return e;
				}	
			}
			return null;
		}
		
		public static boolean containsType(String value) {
			return getEnumByValue(value) != null;
		}
	}
	
	/**
	 * Tokens accepted when a filter is deserialized; isComparisonStatmentTrue only evaluates
	 * EQUALS, CASE_EQUALS, LIKE and GREATER_THAN.
	 */
	private enum ValueComparator{
		EQUALS("="),
		CASE_EQUALS("c="),
		GREATER_THAN(">"),
		SMALLER_THAN("<"),
		GREATER_OR_EQUAL(">="),
		SMALLER_OR_EQUAL("<="),
		NOT_EQUALS("!"),
		CASE_NOT_EQUALS("c!"),
		BETWEEN("-"),
		LIKE("LIKE");
		
		private final String value;
		
		private ValueComparator(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		
		public static ValueComparator getEnumByValue(String value) {
			for (ValueComparator e : values()) {
				if (e.getValue().equals(value)) {
					return e;
				}	
			}
			return null;
		}
		
		public static boolean containsValue(String value) {
			return getEnumByValue(value) != null;
		}
	}
	
	/**
	 * Only stores references; no filtering happens until filter is called.
	 */
	public GnListViewFilter(Context context, View holderView, Object lvAdapter, DtRows originalRows, int orientation) {
		this.context = context;
		this.originalRows = originalRows;
		this.lvAdapter = lvAdapter;
		this.holderView = holderView;
		this.orientation = orientation;
	}

	/**
	 * Filter runs this on a worker thread; a null constraint returns every original row without
	 * parsing anything.
	 */
	@Override
	protected FilterResults performFiltering(CharSequence valueConstraint) {
		FilterResults result = new FilterResults();
		if (valueConstraint == null) {
			result.count = originalRows.getRows().size();
			result.values = originalRows;
		} else {

			// Replaces the filters field, so filters from an earlier constraint do not carry over.
			parseFilters((String) valueConstraint);
			DtRows values = originalRows;

			filteredRows = new DtRows();
			isDataAddedOnce = false;
			
			// A TreeSet keeps indexes unique and ascending, so filtered rows keep their original
			// relative order.
			TreeSet<Integer> finalRowIds = new TreeSet<>();
			for (LwFilter filter : filters) {
				
				// Each filter is classified before matching, because filterRowByFilter reads the
				// type from this field.
				filterValueType = parseFilterValue(filter.getValue());
				
				TreeSet<Integer> chainingRowIds = filterRowByFilter(filter, values.getRows().size());
				finalRowIds = chainFilters(filter, chainingRowIds, finalRowIds);
				
			}
			
			if(finalRowIds.size() > 0) {
				for (Integer integer : finalRowIds) {
					// Skips -1, which a widget filter adds when it has no value to compare.
					if(integer > -1) {
						Map<String,GnValue> row = originalRows.getRows().get(integer);
						filteredRows.getRows().add(row);						
					}

				}
			}
			
			result.count = filteredRows.getRows().size();
			result.values = filteredRows;
		}
		return result;
	}
		
	/**
	 * Called on the UI thread with the result of performFiltering.
	 */
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {

		// With no matches an adapter gets the empty rows and is invalidated; otherwise it is
		// marked as filtered and receives the rows.
		if (results.count == 0) {
			if (lvAdapter instanceof GnListViewAdapter) {
				((GnListViewAdapter) lvAdapter).setAdapterDataRows((DtRows) results.values, GnLwSort.SortOrder.REGULAR.getValue());
				((GnListViewAdapter) lvAdapter).notifyDataSetInvalidated();				
			} else {
				if (lvAdapter instanceof GnTableView) {
					((GnTableView) lvAdapter).getData().setValue((DtRows) results.values);
					((GnTableView) lvAdapter).createRows(((GnTableView) lvAdapter).getData());
				}
			}

		} else {
			if (lvAdapter instanceof GnListViewAdapter) {
				((GnListViewAdapter) lvAdapter).isFiltered = true;
				((GnListViewAdapter) lvAdapter).setAdapterDataRows((DtRows) results.values, GnLwSort.SortOrder.REGULAR.getValue());

			} else {
				if (lvAdapter instanceof GnTableView) {
					((GnTableView) lvAdapter).getData().setValue((DtRows) results.values);
					((GnTableView) lvAdapter).createRows(((GnTableView) lvAdapter).getData());

				}
			}

		}

	}
	
	/**
	 * Combines one filter's matches into the running set strictly left to right, with no
	 * precedence between AND and OR. Example: A (AND) gives {1,3,5}, then B (OR) gives {2}, making
	 * {1,2,3,5}; then C (AND) gives {2,3,9}, leaving {2,3}.
	 */
	private TreeSet<Integer> chainFilters(LwFilter filter, TreeSet<Integer> chainingRowIds, TreeSet<Integer> finalRowIds) {
		
		// A filter with no chain type, such as one written with three parts, is treated as AND.
		if(filter.getChainType() == null) {
			filter.setChainType(FilterChainType.AND.getValue());
		}
		
		switch (FilterChainType.valueOf(filter.getChainType())) {
		case AND:
			
			// The first contribution seeds the set instead of intersecting with an empty one.
			if(finalRowIds.size() == 0 && !isDataAddedOnce) {
				finalRowIds.addAll(chainingRowIds);
				isDataAddedOnce = true;
			} else {
				// intersect removes the shared elements from chainingRowIds and returns a new set,
				// so the returned reference replaces the caller's set.
				finalRowIds = GnListViewFilter.<Integer>intersect(finalRowIds, chainingRowIds);
			}
			break;
			
		case OR:
			
			// OR is a plain union and also counts as the first contribution for a later AND.
			finalRowIds.addAll(chainingRowIds);
			isDataAddedOnce = true;
			break;

		default:
			break;
		}
		
		return finalRowIds;
		
	}
	
	/**
	 * Returns a new TreeSet of unique elements which are in both collections.
	 * Matching elements are removed from b.
	 * @param a the first collection
	 * @param b the second collection
	 */
	public static <T> TreeSet<T> intersect(Collection<? extends T> a, Collection<? extends T> b) {
	    TreeSet<T> ret = new TreeSet<T>();
	    for(T el : a) {
	        if(b.remove(el)) {
	            ret.add(el);
	        }
	    }
	    return ret;
	}
	
	/**
	 * Returns the indexes in 0..rowsNum-1 whose column value satisfies the filter, with matching
	 * done against originalRows.
	 */
	private TreeSet<Integer> filterRowByFilter(LwFilter filter, int rowsNum) {
				
		TreeSet<Integer> validRows = new TreeSet<Integer>();
		
		// Shows an error dialog naming the holder view's android:id and returns no set.
		if(filterValueType == null) {
			DialogHelper.showErrorDialogWithTitle(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGnListViewErrorFilterValueType") + 
					StringUtils2.getMapValue("android:id", holderView.getTag()), 
					R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorTitle"));
			return null;
		}
		
		View v;
		GnValue value;
		Object widgetValue;
		String clearedValue;
		
		switch (filterValueType) {
		case VALUE:

			for(int i = 0; i < rowsNum; i++) {
				// The guard is always true inside this loop; a row without the column yields null
				// and is skipped.
				value = i < rowsNum? RowValueUtils.getRowValue(i, originalRows, filter.getColumnId()) : null;
				if(value != null) {
					
					// Text cells compare by their text and pointer cells by their value string;
					// other types use String.valueOf.
					switch (value.getDatatype()) {
					case TEXT:
						clearedValue = value.getValue(DtText.class).getText();
						break;
					case POINTER:
						clearedValue = value.getValue(DtPointer.class).getValueAsString();
						break;
					default:
						clearedValue = String.valueOf(value.getValue());
						break;
					}
					
					// The filter value is the left operand and the cell is the right one, which
					// matters for LIKE and ">".
					if(isComparisonStatmentTrue(filter.getValue(), filter.getComparator(), clearedValue)) {
						if (!validRows.contains(i)) {
							validRows.add(i);
						}
					}

				}
			}
			
			break;

		// Range filters add no rows, so an AND with a range empties the result.
		case RANGE:
			break;
			
		case WIDGET:
			
			// The filter value names a view inside holderView whose selected data supplies the
			// comparison value.
			v = ViewUtils2.findViewByIdName(holderView, filter.getValue());
			widgetValue = ViewUtils2.getDataForSelection(v, ViewUtils2.Selection.SELECTED);
			String widgetStringValue = getWidgetValue(v, widgetValue);
			
			// A missing value or the literal "null" adds the -1 marker, which performFiltering
			// skips, so the filter matches no row.
			if (widgetStringValue == null || widgetStringValue.equals("null") ) {
				validRows.add(-1);
				break;
			}
			
			for (int j = 0; j < rowsNum; j++) {
				value = j < rowsNum ? RowValueUtils.getRowValue(j, originalRows, filter.getColumnId()) : null;
				if (value != null) {
					switch (value.getDatatype()) {
					case TEXT:
						clearedValue = value.getValue(DtText.class).getText();
						break;
					case POINTER:
						// Unlike the VALUE case, pointer cells are compared by id here, against
						// the widget's selection.
						clearedValue = value.getValue(DtPointer.class).getId();
						break;
					default:
						clearedValue = String.valueOf(value.getValue());
						break;
					}
					// Same operand order as the VALUE case, with the widget value on the left.
					if (isComparisonStatmentTrue(widgetStringValue, filter.getComparator(), clearedValue)) {
						if (!validRows.contains(j)) {
							validRows.add(j);
						}
					}
				}
			}
			break;
		case KEYWORD:
			
			for(int i = 0; i < rowsNum; i++) {
				
				// Keyword filters ignore the comparator; only keyWordFiltering decides.
				value = RowValueUtils.getRowValue(i, originalRows, filter.getColumnId()); 

				if(value != null && value.getValue() != null) {
					
					if(keyWordFiltering(filter.getValue(), value)) {
						if (!validRows.contains(i)) {
							validRows.add(i);
						}

					}
				}
			}

			break;
		}
		
		return validRows;
	}

	/**
	 * "=" is case-insensitive, "c=" is exact, LIKE is a substring test and ">" is numeric. Any
	 * other recognized comparator shows an error dialog and never matches, and a null operand or
	 * unrecognized comparator never matches.
	 */
	private boolean isComparisonStatmentTrue(String leftValue, String comparator, String rightValue) {
		

		if(leftValue == null || rightValue == null || ValueComparator.getEnumByValue(comparator) == null) {
			return false;
		}
		
		switch (ValueComparator.getEnumByValue(comparator)) {
		case EQUALS:
			if(leftValue.toLowerCase().equals(rightValue.toLowerCase())) {
				return true;
			}
			break;
		case CASE_EQUALS:
			if(leftValue.equals(rightValue)) {
				return true;
			}
			break;
		case LIKE:
			// True when the cell contains the filter value, for example filter "ab" matches cell
			// "cabin".
			if(rightValue.indexOf(leftValue) != -1) {
				return true;
			}
			break;
		case GREATER_THAN:
			if(isNumeric(leftValue) && isNumeric(rightValue)) {
				// True when the filter value exceeds the cell, so filter "10" keeps cells such as
				// "7" and drops "12".
				if(Double.valueOf(leftValue) > Double.valueOf(rightValue)) {
					return true;
				}
			}
			break;

		default:
			DialogHelper.showErrorDialogWithTitle(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGnListViewErrorFilterUnknownComparator") + comparator, 
					R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorTitle"));
			return false;
			
		}
		
		return false;
		
	}

	/**
	 * Only TODAY is handled: the cell value is read as epoch milliseconds and compared with the
	 * current day through DateUtils2.isSameDay.
	 */
	private boolean keyWordFiltering(String fullKeyword, GnValue value) {
		
		if(fullKeyword == null || value == null) {
			return false;
		}
		
		// Removes every "#", not only the leading one.
		String keyword = fullKeyword.replace("#", "");
		
		if(KeyWords.getEnumByValue(keyword) == null) {
			return false;
		}
		
		switch (KeyWords.getEnumByValue(keyword)) {
		case TODAY:
			Calendar today = Calendar.getInstance();
			switch (value.getDatatype()) {
			case DATE:
				if(DateUtils2.isSameDay(today.getTime(), 
						new Date(Long.parseLong(String.valueOf(value.getValue(DtDate.class).getDate()))))) {
					return true;
				}
				break;
			case DATETIME:
				if(DateUtils2.isSameDay(today.getTime(), 
						new Date(Long.parseLong(String.valueOf(value.getValue(DtDateTime.class).getDateTime()))))) {
					return true;
				}
				break;
			default:
				// The value's string form must parse as a long, otherwise Long.parseLong throws
				// NumberFormatException.
				if(DateUtils2.isSameDay(today.getTime(), new Date(Long.parseLong(String.valueOf(value.getValue()))))) {
					return true;
				}
				break;
			}
			break;

		default:
			return false;
			
		}
		
		return false;
		
	}

	/**
	 * Accepts anything Double.parseDouble accepts, such as "1e3" or "NaN"; callers pass non-null
	 * strings only.
	 */
	private boolean isNumeric(String str) {
		try{
			Double.parseDouble(str);
			return true;
		}
		catch(NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * The "::" test runs first, so "@+id/a::5" is a RANGE; its bounds are classified recursively,
	 * giving WIDGET and VALUE in that example.
	 */
	private ValueType parseFilterValue(String inputValue) {

		ValueType valueType = null;
		
		if(inputValue.contains("::")) {
			valueType = ValueType.RANGE;
			
			String[] splittedText = inputValue.split("::");
			if(splittedText.length > 0) {
				rangeMinBoundType = parseFilterValue(splittedText[0]);
			}
			if(splittedText.length > 1) {
				rangeMaxBoundType = parseFilterValue(splittedText[1]);
			}
			
		} else {
			// Prefix checks are case-sensitive, and the input must be non-null.
			if(inputValue.startsWith("@+id/")) {
				valueType = ValueType.WIDGET;
			} else if(inputValue.startsWith("#")) {
				valueType = ValueType.KEYWORD;
			} else {
				valueType = ValueType.VALUE;
			}			
		}
		
		return valueType;
		
	}

	/**
	 * Replaces the filters list with the filters parsed from the given text.
	 */
	private void parseFilters(String filtersText) {
		
		filters = new ArrayList<GnListViewFilter.LwFilter>();
				
		// Filters are joined with commas, as in "[AND]|[abc]|[=]|[name],[OR]|[x]|[=]|[col]";
		// splitting on "],[" leaves the outer brackets for deserializeFilter to strip.
		ArrayList<String> rawFilters = new ArrayList<String>( Arrays.asList(filtersText.split("\\],\\[")));
		
		for(String f: rawFilters) {
			LwFilter filter = new LwFilter();
			filter.deserializeFilter(f);
			
			filters.add(filter);
		}

	}

	/**
	 * Holds one parsed filter as raw strings; chainType stays null unless a four-part filter names
	 * AND or OR.
	 */
	class LwFilter {
						
		private String value;
		private String columnId;
		private String comparator;
		private String chainType;
				
		public LwFilter() {
			
		}
		
		public LwFilter(String chainType, String value, String comparator, String columnId) {
			super();
			this.chainType = chainType;
			this.value = value;
			this.columnId = columnId;
			this.comparator = comparator;
		}
		
		public LwFilter(String value, String comparator, String columnId) {
			super();
			this.value = value;
			this.columnId = columnId;
			this.comparator = comparator;
		}
		
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public String getColumnId() {
			return columnId;
		}
		public void setColumnId(String fieldId) {
			this.columnId = fieldId;
		}
		public String getComparator() {
			return comparator;
		}
		public void setComparator(String comparator) {
			this.comparator = comparator;
		}
		public String getChainType() {
			return chainType;
		}
		public void setChainType(String attribute) {
			this.chainType = attribute;
		}
		
		/**
		 * Struct: [chainType]|[value]|[comparator]|[columnId] or [value]|[comparator]|[columnId]
		 */
		public boolean deserializeFilter(String json) {
			
			// Trimming one bracket at each end and splitting on "]|[" turns "[OR]|[x]|[=]|[col]"
			// into OR, x, =, col.
			if(json.startsWith("[")) {
				json = json.substring(1);
			}
			
			if(json.endsWith("]")) {
				json = json.substring(0, json.length() -1 );
			}
			
			ArrayList<String> chainString = new ArrayList<String>( Arrays.asList(json.split("\\]\\|\\[")));

			// Four parts carry a chain type; any other count is read as value, comparator, column
			// and needs at least three parts.
			if(chainString.size() == 4){
				// An unknown chain type or comparator only shows an error dialog and leaves that
				// field null, and parsing goes on.
				if(FilterChainType.containsType(chainString.get(0))) {
					this.setChainType(chainString.get(0));
				} else {
					DialogHelper.showErrorDialogWithTitle(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGnListViewErrorBadFilterAtt") + chainString.get(0), 
							R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorTitle"));
				}
				
				this.setValue(chainString.get(1));
				
				if(ValueComparator.containsValue(chainString.get(2))) {
					this.setComparator(chainString.get(2));
				} else {
					DialogHelper.showErrorDialogWithTitle(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGnListViewErrorBadFilterAtt") + chainString.get(2), 
							R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorTitle"));				
				}
				
				this.setColumnId(chainString.get(3));
								
			} else {
				this.setValue(chainString.get(0));
					
				if(ValueComparator.containsValue(chainString.get(1))) {
					this.setComparator(chainString.get(1));
				} else {
					DialogHelper.showErrorDialogWithTitle(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxGnListViewErrorBadFilterAtt") + chainString.get(1), 
							R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorTitle"));				
				}
				this.setColumnId(chainString.get(2));
			}

			return false;
		}
		
	}
				
	/**
	 * Casts the stored context, which throws ClassCastException if it is not a LayoutActivity.
	 */
	LayoutActivity getLytActivity() {
		return (LayoutActivity) context;
	}
	
	private String getWidgetValue(View v, Object selectedItem) {
		// Widget values are not resolved yet, so widget filters match nothing
		return null;
	}
	
}
