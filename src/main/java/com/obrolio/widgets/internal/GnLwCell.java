/*
 * Builds one list view cell as a FrameLayout for a table column, inflating its content only for
 * "text" columns. The content layout comes from ResourceManager.loadLayout when a stored layout
 * exists, inflated through the XmlLayoutInflater, which also fills allIds with the layout's local
 * ids; otherwise it comes from the packaged Android layout resource of the same name. The inflated
 * view's size and the column's width settings then decide this cell's LinearLayout parameters.
 * Data methods are empty here and are filled in by subclasses.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obrolio.resources.ResourceManager;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.configuration.ListViewCellConfiguration;

import java.util.Hashtable;

public class GnLwCell extends FrameLayout implements ListViewCellConfiguration {

	/**
	 * Layout file used for text columns; its name without the extension is also used to find a
	 * packaged layout.
	 */
	private static String CELL_TYPE_STRING = "widget_en_listview_column_string.xml";

	/**
	 * Local ids from the inflater, set only when a stored layout was inflated, otherwise left
	 * null.
	 */
	private Hashtable<String, Integer> allIds;
	private GnTableColumn tblColumnData;
	private GnTableColumns tblColumns;
	private Context context;
	private XmlLayoutInflater parser;
	private String lwId;

	/**
	 * Inflation happens inside the constructor, so subclass constructors can bind child views
	 * right after super returns.
	 */
	public GnLwCell(GnTableColumns tblColumns, GnTableColumn tblColumnData, XmlLayoutInflater parser, String lwId) {
		super(tblColumns.context);
		this.context = tblColumns.context;
		this.tblColumnData = tblColumnData;
		this.tblColumns = tblColumns;
		this.parser = parser;
		this.lwId = lwId;
		createView();
	}

	/**
	 * Used for XML inflation; the column fields stay null and createView is not run.
	 */
	public GnLwCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void createView() {

		// Gets or registers an id for the column id in the shared tblColumns.allIds table.
		this.setId(ViewUtils2.getOrAddId(this.tblColumnData.getId(), this.tblColumns.allIds, true));
		// Only text columns are supported
		if (tblColumnData.getDataType().equals("text")) {
			addViewToContainer(parseXmlDefinition(lwId, CELL_TYPE_STRING));
		}
	}

	private void addViewToContainer(View view) {
		// Width -1 copies the inflated view's width and height; otherwise the width type picks
		// weight or fixed width.
		if (tblColumnData.getWidth() == -1) {
			this.setLayoutParams(new LinearLayout.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height));
		} else {
			// Example: weight 2 gives LinearLayout.LayoutParams(0, height, 2), so the parent
			// LinearLayout shares space by weight.
			if (tblColumnData.getWidthType().equals(GnTableColumn.WidthType.WEIGHT)) {
				this.setLayoutParams(new LinearLayout.LayoutParams(0, view.getLayoutParams().height, tblColumnData.getWidth()));
			} else if (tblColumnData.getWidthType().equals(GnTableColumn.WidthType.WIDTH)) {
				// The width is passed as a string to ViewUtils2.dimenToPx and cast to whole
				// pixels; any other width type leaves the layout params unset.
				this.setLayoutParams(new LinearLayout.LayoutParams((int) ViewUtils2.dimenToPx(context, String.valueOf(tblColumnData.getWidth())),
						view.getLayoutParams().height));
			}
		}


		this.addView(view, view.getLayoutParams());
	}

	private String checkIfAlternativeXmlExists(String alternativeXmlPath) {

		// Looks up a stored layout by the file name.
		String savedLayout = ResourceManager.getInstance().loadLayout(StringUtils2.getFileName(alternativeXmlPath));

		if (savedLayout != null) {
			return savedLayout;
		}

		return null;
	}

	private String checkIfAlternativeNamedXmlExists(String alternativeXmlPath) {
		// Named alternative layouts are not looked up
		return null;
	}

	/**
	 * @param filename
	 *            string in form filename.xml
	 */
	private View parseXmlDefinition(String idPrefix, String filename) {
		// The named lookup returns null, so the plain file name lookup always decides.
		String layoutFile = null;

		// Original try to check the layout with id. After check with file name.
		layoutFile = checkIfAlternativeNamedXmlExists(idPrefix + StringUtils2.stripIdPrefix(filename));
		if (layoutFile != null) {
		} else {
			layoutFile = checkIfAlternativeXmlExists(filename);
		}

		View temp = null;
		// A stored layout has its style resources applied before inflation, and its local ids are
		// kept for child binding.
		if (layoutFile != null) {
			ViewUtils2.applyStyleResources(layoutFile);
			temp = parser.inflateHierarchy(StringUtils2.getFileName(filename), layoutFile);
			allIds = parser.getLocalIds();
		}else {
			if (StringUtils2.getFileName(filename) != null) {
				// Falls back to the packaged layout resource and inflates it without attaching it,
				// so addViewToContainer can read its layout params first.
				int id = context.getResources().getIdentifier(StringUtils2.getFileName(filename), "layout", context.getPackageName());
				temp = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(id, this, false);
			}
		}
		return temp;
	}

	/**
	 * Exposes the column id as the cell's string id.
	 */
	@Override
	public String getStringId() {
		return this.tblColumnData.getId();
	}

	/**
	 * Empty here; GnLwCellString overrides it and calls this first.
	 */
	@Override
	public <T> void setData(T data) {

	}

	@Override
	public <T> T getData() {
		return null;
	}

	@Override
	public void clearData() {

	}

	public Hashtable<String, Integer> getAllIds() {
		return allIds;
	}
}
