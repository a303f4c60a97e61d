/*
 * Turns column settings held in a layout tag map into column metadata, then builds table header
 * and row cells from it. The constructor parses the comma-separated name, id, type, width,
 * settings and source-field attributes of lwTag into GnTableColumn objects keyed by column id.
 * addHeaderColumns and addRowColumns then walk columnIds in declared order and add one
 * GnLwCellString for each column whose data type is "text". parseXmlDefinition resolves a layout
 * file through ResourceManager and inflates it with the shared XmlLayoutInflater.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.resources.ResourcePaths;
import com.obrolio.entities.DataType;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

public  class GnTableColumns {

    private static String TAG = GnTableColumn.class.getName();
    private static String ATTRIB_DATA_LW_COL_NAME = "gn:data_columns_name";
    private static String ATTRIB_DATA_LW_COL_WIDTH = "gn:data_columns_width";
    private static String ATTRIB_DATA_LW_COL_ID = "gn:data_columns_id";
    private static String ATTRIB_DATA_LW_COL_TYPE = "gn:data_columns_type";
    private static String ATTRIB_DATA_LW_COL_SETTINGS = "gn:data_columns_settings";
    Context context;
    XmlLayoutInflater parser;

    public Hashtable<String, Integer> getAllIds() {
        return allIds;
    }

    public Hashtable<String, Integer> allIds;

    public ArrayList<String> columnIds;
    public ArrayList<String> columnDataTypes;
    public ArrayList<String> columnSettings;
    ArrayList<String> columnSourceFields;
    View rowContainer;

    /**
     * Maps column id to its metadata; created on the first built column, so it stays null when no
     * column ids are defined.
     */
    HashMap<String, GnTableColumn> tblMetaColumns = null;

    Object lwTag;

    /**
     * Metadata is parsed here, so lwTag must already hold the column attributes before
     * construction.
     */
    public GnTableColumns(Context context, XmlLayoutInflater lwInflater, Object lwTag) {
        this.context = context;
        this.parser = lwInflater;
        this.lwTag = lwTag;
        allIds = new Hashtable<>();
        generateTableColumnsMetaData();
    }

    /**
     * Looks the layout up by bare file name and returns the path ResourceManager gives, or null
     * when it has none.
     */
    private String checkIfAlternativeXmlExists(String xmlPath) {
        String newPath = StringUtils2.getFileName(xmlPath);
        String alternativeLayoutInternalElementPath = ResourceManager.getInstance().loadLayout(newPath);
        if (alternativeLayoutInternalElementPath != null) {
            return alternativeLayoutInternalElementPath;
        }
        return null;
    }

    /**
     * Tries the datasource-prefixed name first, then the base name; on a hit, style resources are
     * applied before inflation, and on a miss the problem is logged and null is returned.
     */
    public View parseXmlDefinition(String datasourceAlias, String file) {
        String filePath;
        //try with the datasource name matching the resource id suffix
        filePath = checkIfAlternativeNamedXmlExists(datasourceAlias + StringUtils2.stripIdPrefix(file));
        //try with the base name
        if (filePath == null) filePath = checkIfAlternativeXmlExists(file);
        if (filePath != null) {
            ViewUtils2.applyStyleResources(filePath);
            return parser.inflateHierarchy(StringUtils2.getFileName(file), filePath, false);
        } else {
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "File " + file + " doesn't exist!!!");
            return null;
        }
    }

    // no alternatively named layouts are available, so this always returns null
    private String checkIfAlternativeNamedXmlExists(String xmlName) {
        return null;
    }

    /**
     * Header cells follow columnIds order and carry the column display name; columns of any type
     * other than "text" get no header cell.
     */
    public void addHeaderColumns(ViewGroup ll, String datasourceAlias) {
        if (columnIds != null && columnIds.size() > 0) {
            if (allIds == null) allIds = ((LayoutActivity) context).idTable;
            for (String columnId : columnIds) {
                ViewUtils2.getIdAfterSlash(columnId, allIds);
                GnTableColumn column = this.tblMetaColumns.get(columnId);
                if (column.getDataType().equals("text")) {
                    GnLwCellString gnCellHead = new GnLwCellString(this, tblMetaColumns.get(columnId), parser, datasourceAlias);
                    gnCellHead.setData(column.getDisplayName());
                    ll.addView(gnCellHead);
                }
            }
        }
    }

    /**
     * Same walk as the header, but the cells are added without data so each row gets one empty
     * text cell per text column.
     */
    public void addRowColumns(ViewGroup rowContainer, String datasourceAlias) {
        if (columnIds != null && columnIds.size() > 0) {
            for (String columnId : columnIds) {
                ViewUtils2.getIdAfterSlash(columnId, allIds);
                GnTableColumn column = this.tblMetaColumns.get(columnId);
                if (column.getDataType().equals("text")) {
                    GnLwCellString tblCell = new GnLwCellString(this, tblMetaColumns.get(columnId), parser, datasourceAlias);
                    rowContainer.addView(tblCell);
                }
            }
        }
    }

    public void clearAllColumns(ViewGroup linearLayout) {
        linearLayout.removeAllViews();
    }

    public void removeColumn(int columnIdx) {

    }

    /**
     * Lists are split on commas except settings, which split on "|"; e.g. names "Name,Age" with
     * ids "c1,c2" give two columns, c1 shown as Name and c2 as Age.
     */
    private void generateTableColumnsMetaData() {
        ArrayList<String> colDisplayNames = null;
        ArrayList<String> colIds = null;
        ArrayList<String> colDataTypes = null;
        ArrayList<String> colSettings = null;
        ArrayList<Integer> colWidths = null;

        // This variable is reused as a scratch holder for each raw attribute string read below,
        // not only for names.
        String columnDisplayNames = StringUtils2.getMapValue(ATTRIB_DATA_LW_COL_NAME, lwTag);
        // the column ids are only read when display names are defined
        if (columnDisplayNames != null) {
            colDisplayNames = new ArrayList<>(Arrays.asList(columnDisplayNames.split(",")));
            columnDisplayNames = StringUtils2.getMapValue(ATTRIB_DATA_LW_COL_ID, lwTag);
        }

        if (columnDisplayNames != null) {
            colIds = new ArrayList<>(Arrays.asList(columnDisplayNames.split(",")));
            this.columnIds = colIds;
        }

        columnDisplayNames = StringUtils2.getMapValue(ATTRIB_DATA_LW_COL_TYPE, lwTag);
        if (columnDisplayNames != null) {
            colDataTypes = new ArrayList<>(Arrays.asList(columnDisplayNames.split(",")));
            this.columnDataTypes = colDataTypes;
        }

        columnDisplayNames = StringUtils2.getMapValue(ATTRIB_DATA_LW_COL_SETTINGS, lwTag);
        if (columnDisplayNames != null) {
            // Splitting on the pipe lets a single column's settings contain commas.
            colSettings = new ArrayList<>(Arrays.asList(columnDisplayNames.split("\\|")));
            this.columnSettings = colSettings;
        }

        columnDisplayNames = StringUtils2.getMapValue(ATTRIB_DATA_LW_COL_WIDTH, lwTag);
        ArrayList<String> colWidthsDl = null;
        if (columnDisplayNames != null)
            colWidthsDl = new ArrayList<>(Arrays.asList(columnDisplayNames.split(",")));

        // Source fields are kept only as a list and take no part in building the column metadata.
        columnDisplayNames = StringUtils2.getMapValue("gn:data_source_field", lwTag);
        if (columnDisplayNames != null) {
            this.columnSourceFields = new ArrayList<>(Arrays.asList(columnDisplayNames.split(",")));
        }

        boolean columnsHaveWeight = false;
        // Settings and source fields alone do not count; with none of names, ids, types or widths
        // set, nothing is built.
        if (colDisplayNames == null && colIds == null && colDataTypes == null && colWidthsDl == null)
            return;
        if (colWidthsDl != null && colWidthsDl.size() > 0) {
            // The first width decides the mode for every column: "120dp,80" makes all columns
            // WIDTH, while "2,1" makes all of them WEIGHT.
            columnsHaveWeight = colWidthsDl.get(0).contains("dp") ? false : true;
            colWidths = prepareColumnWidths(colWidthsDl);
        }
        // Column ids drive the loop, so when names, types or widths are set but ids are not,
        // no columns are built; colDisplayNames is read without a null check.
        for (int i = 0; colIds != null && i < colIds.size(); i++) {
            GnTableColumn col = new GnTableColumn();
            col.setId(colIds.get(i));
            // A type is set only when its index is in range and DataType recognises the value;
            // otherwise the column keeps its default type.
            if (colDataTypes != null && i < colDataTypes.size() && DataType.getDataTypeByValue(colDataTypes.get(i)) != null)
                col.setDataType(colDataTypes.get(i));
            if (i < colDisplayNames.size()) {
                String colDisplayName = colDisplayNames.get(i);
                // Names that start with the string resource prefix are replaced by the resolved
                // string from the default app.
                if (colDisplayName.startsWith(ResourcePaths.stringPrefix))
                    colDisplayName = ResourceManager.getInstance().getStringForDefaultApp(colDisplayName);
                col.setDisplayName(colDisplayName);
            }
            // A width is applied only when both a display name and a parsed width exist at this
            // index.
            if (i < colDisplayNames.size() && colWidths != null && i < colWidths.size())
                col.setWidth(colWidths.get(i));
            if (columnsHaveWeight)
                col.setWidthType(GnTableColumn.WidthType.WEIGHT);
            else
                col.setWidthType(GnTableColumn.WidthType.WIDTH);
            if (tblMetaColumns == null)
                tblMetaColumns = new HashMap<>();
            // A repeated id overwrites the earlier entry here, yet columnIds still lists it twice,
            // so both add methods build two cells from the same metadata.
            tblMetaColumns.put(col.getId(), col);
        }
    }

    /**
     * Strips "dp" and surrounding spaces and then parses, so " 120dp" becomes 120; a non-numeric
     * entry throws NumberFormatException out of the constructor.
     */
    private ArrayList<Integer> prepareColumnWidths(ArrayList<String> cWidths) {
        ArrayList<Integer> colWidths = new ArrayList<>();
        for (String width : cWidths) {
            if (width.contains("dp"))
                width = width.replace("dp", "").trim();
            width = width.trim();
            colWidths.add(Integer.valueOf(width));
        }
        return colWidths;
    }
}
