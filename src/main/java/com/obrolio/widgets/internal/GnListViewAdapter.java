/*
 * Shows the rows of a DtRows table as views in a GnListView and lets them be sorted and filtered.
 * Data comes in through setAdapterData or setAdapterDataRows, which sort the rows and tell the
 * list to redraw. getView then fills each row view in one of two ways: simple layouts fill
 * ListViewCellConfiguration cells found by column id; complex layouts cache each row view's data
 * widgets in rowsWithElements, write values through ValueConverter and run the row's tagged
 * actions through the ActionResolver. getFilter keeps a copy of the full rows in originaltableRows
 * and puts them back before each new GnListViewFilter is built.
 */
package com.obrolio.widgets.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.logging.Logger2;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.ValueConverter;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.ListViewCellConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GnListViewAdapter extends BaseAdapter implements Filterable {
	 private static String TAG = "com.obrolio.widgets.internal.GnListViewAdapter";
	/**
	 * Rows the list shows now; getCount and getView read them, and filtering and appending change
	 * this same list in place.
	 */
	public	DtRows  tableRows;
	LayoutActivity context;
	GnTableColumns tblColumns;
	private String lwIdName;
	private String rowXmlDefinition;
	private String rowXmlDefinitionOdd;
	private String rowXmlDefinitionEven;
	GnListView lstView = null;
	int orientation;
	/**
	 * Full row set saved by getFilter; setAdapterData sets it to null so the next filter saves the
	 * new data instead of old rows.
	 */
	DtRows originaltableRows;
	boolean complexCellLayout;
	String rowXmlFile;
	/**
	 * Together with isFiltered, decides in getCount whether any rows are shown.
	 */
	public boolean lwHasFilters = false;
	public boolean isFiltered = false;
	/**
	 * Keyed by the row View object itself; each value maps a widget id, without its "@+id/"
	 * prefix, to that widget. rowToHashMap fills an entry once per view, and setAdapterData clears
	 * the whole map.
	 */
	private HashMap<Object, HashMap<String, Object>> rowsWithElements = new HashMap<Object, HashMap<String,Object>>();
	/**
	 * While true, getView skips the beforeLoad, afterLoad and onRowCreated actions.
	 */
	public boolean resizeActive = false;
	/**
	 * Sort column saved by setAdapterData so that setAdapterDataRows can sort by the same column
	 * later.
	 */
	private String sortKey = null;
	private ActionResolver glEvHandler;

	/**
	 * parContext must be a LayoutActivity, or the cast below throws ClassCastException.
	 */
	public GnListViewAdapter(Context parContext, GnListView lwsView, GnTableColumns tablesColumns ,String parViewIdName, String parRowXmlDefinition,  String parRowXmlDefinitionOdd, String parRowXmlDefinitionEven,  boolean hasFilters, final int orientation,  boolean cmplxLtLayout, ActionResolver evhandler) {
		context = (LayoutActivity) parContext;
		tblColumns = tablesColumns;
		lwIdName = parViewIdName;
		rowXmlDefinition = parRowXmlDefinition;
		rowXmlDefinitionOdd = parRowXmlDefinitionOdd;
		rowXmlDefinitionEven = parRowXmlDefinitionEven;
		lstView = lwsView;
		lwHasFilters = hasFilters;
		this.orientation = orientation;
		complexCellLayout = cmplxLtLayout;
		this.glEvHandler = evhandler;
	}

	//Sets the data array
	public void setAdapterData(DtRows data, String sortBy, String sortOrder) {
		// New data makes both the cached row widgets and the saved filter rows stale.
		rowsWithElements.clear();
		originaltableRows = null;
		tableRows = data;
		final GnLwSort sorter = new GnLwSort();
		// With no sort column given, rows are sorted by their "name" column.
		if (sortBy == null) {
			sortBy = "name";
		}
		sortKey = sortBy;

		sorter.sortRowsByTextColumn(data, GnLwSort.SortOrder.getEnumByValue(sortOrder), sortBy);
		notifyDataSetChanged();
	}

	/**
	 * When response is true and rows are already held, the incoming rows are added to them instead
	 * of replacing them.
	 */
	public void setAdapterData(DtRows data, String sortBy, String sortOrder, boolean response) {
		rowsWithElements.clear();
		originaltableRows = null;
		DtRows tmpData = new DtRows();
		// append the new rows to the existing ones when requested, otherwise replace them
		if(this.tableRows != null && response) {
			// Appending mutates the list already held, so rows added by earlier calls stay in
			// it and the new ones are added after them before the whole list is sorted.
			this.tableRows.getRows().addAll(data.getRows());
		} else {
			tableRows = data;
		}
		final GnLwSort sorter = new GnLwSort();
		if (sortBy == null) {
			sortBy = "name";
		}
		sortKey = sortBy;
		// The sort runs on the rows held by the adapter; when the incoming rows were appended,
		// the combined list is sorted as a whole.
		sorter.sortRowsByTextColumn(tableRows, GnLwSort.SortOrder.getEnumByValue(sortOrder), sortBy);
		notifyDataSetChanged();
	}

	/**
	 * Picks numeric or text sorting from the column's data type. Example: if the first row that
	 * has "price" holds a NUMBER, sortRowsByNumber runs. Rows without the column are skipped while
	 * looking, and if no row has it, text sorting is used.
	 */
	public void sortData(String sortOrder, String sortBy) {
		final GnLwSort sorter = new GnLwSort();
		boolean colFound = false;
		if (this.tableRows != null && this.tableRows.getRows().size()> 0) {
			Iterator<Map<String, GnValue>> rowIterator = this.tableRows.getRows().iterator();
			while (rowIterator.hasNext()) {
				Map<String, GnValue> pair = rowIterator.next();
				// the first row holding the column decides between numeric and text sorting
				if (pair.containsKey(sortBy)) {
					colFound = true;
					if (pair.get(sortBy).getDatatype() == DataType.NUMBER) {
						sorter.sortRowsByNumber(this.tableRows, GnLwSort.SortOrder.getEnumByValue(sortOrder), sortBy);
					} else {
						sorter.sortRowsByTextColumn(this.tableRows, GnLwSort.SortOrder.getEnumByValue(sortOrder), sortBy);
					}
					break;
				}
			}
		}

		if (!colFound) {
			sorter.sortRowsByTextColumn(this.tableRows, GnLwSort.SortOrder.getEnumByValue(sortOrder), sortBy);
		}
		notifyDataSetChanged();
	}


	/**
	 * Unlike setAdapterData, leaves rowsWithElements and originaltableRows as they are and reuses
	 * the saved sortKey.
	 */
	public void setAdapterDataRows(DtRows data, String sortOrder) {
		final GnLwSort sorter = new GnLwSort();

		tableRows = data;
		if (sortKey == null) {
			sortKey = "name";
		}
		sorter.sortRowsByTextColumn(data, GnLwSort.SortOrder.getEnumByValue(sortOrder), sortKey);

		notifyDataSetChanged();

	}

	public void setOriginalAdapterRows(DtRows data) {
		originaltableRows = data;
	}

	public DtRows getOriginalAdapterRows() {
		return originaltableRows;
	}


	/**
	 * When filters are configured, no rows are shown until isFiltered is true. Example:
	 * lwHasFilters true and isFiltered false gives 0 even with 20 rows; without filters, the full
	 * row count is returned.
	 */
	public int getCount() {
    	if (this.tableRows == null) {
    		return 0;
    	}
    	else if (lwHasFilters && isFiltered) {
    		return this.tableRows.getRows().size();
    	}
    	else if (!lwHasFilters) {
    		return this.tableRows.getRows().size();
    	}
    	else
    		return 0;


	}

	@Override
	public Object getItem(final int position) {
    	return null;
	}

	@Override
	public long getItemId( final int arg0) {
    	return 0;
	}
	
	// builds the row view for the given position
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View row, final ViewGroup parent) {
			// Even positions use the even layout and odd positions the odd one, when set;
			// otherwise the base layout is used. Example: position 3 with only an even layout set
			// gets the base layout.
			String _rowXmlDefinition = rowXmlDefinition;
			if (position % 2 == 0 && rowXmlDefinitionEven != null) {
				_rowXmlDefinition = rowXmlDefinitionEven;
			} else if (position % 2 != 0 && rowXmlDefinitionOdd != null) {
				_rowXmlDefinition = rowXmlDefinitionOdd;
			}

		if (!complexCellLayout) { 
		if (row == null) {
				// inflate the row layout
				row = tblColumns.parseXmlDefinition(lwIdName, _rowXmlDefinition);
				// The list needs AbsListView.LayoutParams on its children, so the parsed width and
				// height are moved into that type.
				row.setLayoutParams(new AbsListView.LayoutParams(row.getLayoutParams().width, row.getLayoutParams().height));

				tblColumns.addRowColumns((ViewGroup) row, lwIdName);
				row.setClickable(true);
			} else {
				// recycle the already inflated view
				cleanDataRecursive(tblColumns, row);
			}

			if (tableRows != null) {
				// update the item view
				ListViewCellConfiguration colScnCfg;
				for (final String colId : tblColumns.columnIds) {
					// Each column id is turned into a view id through the shared allIds map, and
					// the view found there is used as a cell.
					colScnCfg = (ListViewCellConfiguration) row.findViewById(ViewUtils2.getOrAddId(colId, tblColumns.allIds, false));
					// A cell is only filled when the row has that column; otherwise it keeps the
					// blank state that cleanDataRecursive or inflation left.
					if (colScnCfg != null && this.getRowColumnByColName(position, colScnCfg.getStringId()) != null) {
						colScnCfg.setData(this.getRowColumnValueByColumnName(position, colScnCfg.getStringId()));
					}
				}
			}

		return row;
		} else {
			// Will hold the table row whose _id matches the id now shown in the row's rowId
			// widget, so the widget values can be copied back into that row before they are
			// replaced.
			Map<String, GnValue> _rowData = null;
			if (row == null) {
				// inflate the row layout
				row = tblColumns.parseXmlDefinition(lwIdName, _rowXmlDefinition);
				if (row == null) {
					Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG ,"View " + lwIdName + " doesn't exist!");
					return null;
				}
				if(row != null) {
					row.setLayoutParams(new AbsListView.LayoutParams(row.getLayoutParams().width, row.getLayoutParams().height));
				}
				row.setClickable(true);
			} else {
				// recycle the already inflated view 
				cleanDataRecursive(tblColumns, row);
			}
			
			// Builds this view's id-to-widget map only the first time the view is seen; recycled
			// views reuse it.
			rowToHashMap(row);
			
			if (tableRows != null) {
				// update the item view
				ViewGroup vwrow = (ViewGroup) row;
			
                DataType datatype = null;
	
				View rowIndex = null;
				// A widget with id rowIndex, if present, shows the list position.
				rowIndex = (View) rowsWithElements.get(row).get("rowIndex");
				if (rowIndex != null) {
					if (rowIndex instanceof TextView) {
						((TextView)rowIndex).setText(Integer.toString(position));
					}
				}

				View rowId = null;
				rowId = (View) rowsWithElements.get(row).get("rowId");
				if (rowId != null) {
					if (rowId instanceof  TextView) {
						// Reads the id the rowId widget holds before it is set for this position.
						String id = (((DtText) ((GnWidgetDataChanges) rowsWithElements.get(row).get("rowId")).getData().getValue()).getText());
						if (!id.equals("")) {
							
							// Linear search for the row whose _id text equals that id; the first
							// match wins.
							Iterator<Map<String, GnValue>> rowIterator = tableRows.getRows().iterator();
							while (rowIterator.hasNext()) {
								Map<String, GnValue> pair = rowIterator.next();
								if (pair.get("_id") != null && pair.get("_id").getValue() instanceof DtText) {
									if (((DtText) (pair.get("_id").getValue())).getText().equals(id)) {
										_rowData = pair;
										break;
									}
								}
							}
							
							// After the search, the rowId widget shows the _id of the row at this
							// position, or is cleared when that _id is not text.
							GnValue tmpRowId = getRowColumnValueByColumnName(position, "_id");
							if(tmpRowId != null && tmpRowId.getDatatype() == DataType.TEXT) {
								try {
									if (tmpRowId.getValue() instanceof DtText) {
										((TextView)rowId).setText(tmpRowId.getValue(DtText.class).getText());
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								((TextView)rowId).setText(null);
							}
						}
						
					}
				}

				// Only rows tagged with something other than a ListView get their view tree set up
				// and their beforeLoad actions run.
				if (vwrow != null && vwrow.getTag() != null && !(vwrow.getTag() instanceof ListView)) {
					glEvHandler.setupViewTree(vwrow);

					if(!resizeActive) {
						glEvHandler.runTaggedActions((View) vwrow, "gn:act_beforeLoad", (WidgetDataNode) null);
					}


				}

			for (Integer colIndx = 0; colIndx < tblColumns.columnIds.size(); colIndx ++) {
				// columnDataTypes is read at the same index as columnIds, so both lists must be in
				// the same order.
				datatype = DataType.getDataTypeByValue(tblColumns.columnDataTypes.get(colIndx));

					String colSize = "";
					if (tblColumns.columnSettings !=null && tblColumns.columnSettings.size() > 0) {
						colSize = tblColumns.columnSettings.get(colIndx);
					}

					// A column type that can't be resolved makes the whole row view null.
					if (datatype == null) {
						return null;
					}

						View column = (View) rowsWithElements.get(row).get(tblColumns.columnIds.get(colIndx));
						if (column != null) {
							// Copies back: when the matched row has this column and its type
							// equals the widget's data type, the widget's current value is stored
							// in that row map. This keeps edits made in a reused view before it is
							// filled with another row.
							if (_rowData != null && _rowData.get(tblColumns.columnIds.get(colIndx)) != null) {
								DataType colType = _rowData.get(tblColumns.columnIds.get(colIndx)).getDatatype();
								GnWidgetDataChanges gnwd = (GnWidgetDataChanges) column;
								if ((colType == gnwd.getData().getDatatype()) && column instanceof GnWidgetDataChanges) {
									_rowData.put(tblColumns.columnIds.get(colIndx), gnwd.getData());
								}
							}
							GnValue colVal = getRowColumnValueByColumnName(position, tblColumns.columnIds.get(colIndx));
							// A rowId column with no value of its own falls back to the row's _id.
							if (colVal == null && tblColumns.columnIds.get(colIndx).equals("rowId")) {
								colVal = getRowColumnValueByColumnName(position, "_id");
							}
							// Pointer values are shown as their string form, and only in
							// TextViews.
							if (datatype.getValue().equals("pointer")) {
								if (colVal != null && colVal.getValue(DtPointer.class).getValueAsString() != null) {
									if (column instanceof TextView) {
										((TextView)column).setText(colVal.getValue(DtPointer.class).getValueAsString());
									}
								}
							} else {
								if (tblColumns.columnIds.get(colIndx).equals("rowId") == false) {
									// A missing value becomes empty text for text and edit
									// widgets, so they don't keep the previous row's content.
									if (colVal == null || colVal.getValue() == null) {
										if (column instanceof GnTextView || column instanceof GnEditText) {
											colVal = new GnValue();
											colVal.setDatatype(DataType.TEXT);
											colVal.setValue(new DtText(""));
										}
									} 

								   // Dropdowns select the matching item rather than taking the
								   // value directly.
								   if (column instanceof GnDropDown) {
									((GnDropDown) column).setSelectedItem(colVal);
								   } else {
									ValueConverter.setValueToTarget(column, colVal);
								   }
								} else {
									// The rowId column is only written when a value exists.
									if (colVal != null) {
										ValueConverter.setValueToTarget(column, colVal);
									}
								}
							}
						}
				

			}

				// These actions run after every column has its value.
				if (vwrow.getTag() != null) {
					if(!resizeActive) {
						glEvHandler.runTaggedActions((View) vwrow, "gn:act_afterLoad", (WidgetDataNode) null);
						glEvHandler.runTaggedActions((View) vwrow, "gn:event_onRowCreated", (WidgetDataNode) null);
					}
				}
			}
		}
			return row;
	}
	
	
	// Here we invoke filtering process
    @Override
    public Filter getFilter() {
        // Resetting isFiltered makes getCount return 0 until a filter result sets it again.
        if (lwHasFilters) {
            isFiltered = false;
        }
            if (tableRows == null) {
                return null;
            }
            // The first call saves the row references; later calls refill tableRows from the saved
            // copy so every filter starts from the full set. Example: 10 rows filtered down to 3
            // are refilled to 10 before the next filter.
            if (originaltableRows == null) {
                originaltableRows = new DtRows();
                for (Map<String, GnValue> row : tableRows.getRows()) {
                    originaltableRows.getRows().add(row);
                }
            } else {
                if (tableRows != null) {
                    tableRows.getRows().clear();
                }
                if (originaltableRows != null) {
                    for (Map<String, GnValue> row : originaltableRows.getRows()) {
                        tableRows.getRows().add(row);
                    }
                }
            }
            // The filter gets the adapter's own tableRows object, so its results change the list
            // the adapter shows.
            return new GnListViewFilter(context, this.lstView, this, tableRows, orientation);
    }

	public LayoutActivity getLytActivity() {
		return context;
	}

	/**
	 * Strips the "@+id/" prefix and scans the row's entries in order for that key. Example:
	 * "@+id/price" looks up "price". It returns the map entry itself so callers can change the
	 * value in place, and returns null after logging when the index is out of range or the key is
	 * missing.
	 */
	public Map.Entry<String, GnValue> getRowColumnByColName(int rowIdx, String colnm) {
		Map.Entry<String, GnValue> coldData = null;
		Map<String, GnValue> rowData = null;
		if (tableRows != null && tableRows.getRows().size() > 0) {
			if (colnm.contains("@+id/")) {
				colnm = colnm.replace("@+id/", "");
			}

			if (rowIdx < tableRows.getRows().size()) {
				rowData = tableRows.getRows().get(rowIdx);
			} else {
				Logger2.logGroup(Logger2.LogGroup.ACTION, TAG , "Invalid row index");
			}
			        
			if (rowData != null) {
				Iterator rowIterator = rowData.entrySet().iterator();
				while (rowIterator.hasNext()) {
					Map.Entry<String,GnValue> pair = (Map.Entry<String, GnValue>) rowIterator.next();
					if (pair.getKey() != null && pair.getKey().equals(colnm)){
						coldData = pair;
						return coldData;
					}
				}

			}
		}
		
		Logger2.logGroup(Logger2.LogGroup.ACTION, TAG ,"Row " + rowIdx + " no matching field found for field name :" + colnm);
		return null;
	}

	public GnValue getRowColumnValueByColumnName(int rowIdx, String colnm) {
		GnValue gnval = null;
		Map.Entry<String, GnValue> cldata = getRowColumnByColName(rowIdx, colnm);
		if (cldata != null) {
			gnval = cldata.getValue();
		}
		return gnval;
	}
	
	/**
	 * Writes through the entry's setValue into the row map; does nothing when the column is
	 * missing.
	 */
	public void setRowColumnValueByColumnName(int rowIdx, String colnm, GnValue newValue) {
		Map.Entry<String, GnValue> cldata = getRowColumnByColName(rowIdx, colnm);
		if (cldata != null) {
			cldata.setValue(newValue);
		}
	}

	
	/**
	 * Walks the view tree depth first and clears every ListViewCellConfiguration it meets without
	 * going inside it. rowParent must be a ViewGroup.
	 */
	public static void cleanDataRecursive(GnTableColumns tblColumns, View rowParent) {
		ViewGroup vwrow = (ViewGroup) rowParent;
		Integer rchildCount = vwrow.getChildCount();
		View childv = null;
		if (rchildCount != null) {
			for (Integer index = 0; index < rchildCount; index ++) {
				childv = vwrow.getChildAt(index);
				if (childv instanceof ListViewCellConfiguration) {
					((ListViewCellConfiguration)childv).clearData();
				} else if (childv instanceof ViewGroup) {
					cleanDataRecursive(tblColumns, childv);
				}
			}
		} 

	}
	
	private void rowToHashMap(View row) {
		if (rowsWithElements.get(row) == null) {
			HashMap<String, Object> tmpHT = getChildElements(row);
			rowsWithElements.put(row, tmpHT);
		}
	}
	
	/**
	 * Collects data widgets under rowParent, keyed by the "android:id" entry of their tag with the
	 * prefix stripped. It searches nested groups but not inside data widgets, and widgets without
	 * that tag entry are left out. When ids repeat, a widget found later in the walk replaces an
	 * earlier one, and a null parent gives an empty map.
	 */
	public static HashMap<String, Object> getChildElements(View rowParent) {
		
		HashMap<String, Object> elementsHt = new HashMap<String, Object>();

		ViewGroup vwrow = (ViewGroup) rowParent;
		if (vwrow != null) {
			Integer rchildCount = vwrow.getChildCount();
			View childv = null;
			String tag = null;
			for (Integer index = 0; index < rchildCount; index ++) {
				childv = vwrow.getChildAt(index);

				if (childv instanceof GnWidgetDataChanges) {
					tag = StringUtils2.getMapValue("android:id", childv.getTag());
					
					if (tag != null) {
						elementsHt.put(StringUtils2.stripIdPrefix(tag), ((GnWidgetDataChanges) childv));
					}	
				} else if (childv instanceof ViewGroup) {
					elementsHt.putAll(getChildElements(childv));
				}
			}
		} 

		return elementsHt;
	}
}
