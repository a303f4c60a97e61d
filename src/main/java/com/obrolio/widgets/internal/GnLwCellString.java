/*
 * Text cell that shows one value in a TextView found in its inflated layout. The superclass
 * constructor inflates the layout and records its local ids, and only then does bindExternalViews
 * look up the view tagged "tvDisplayView" through those ids. setData and clearData write to that
 * view, so they need the binding to have found it.
 */
package com.obrolio.widgets.internal;

import android.view.View;
import android.widget.TextView;

import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;

import java.util.ArrayList;
import java.util.Hashtable;

public class GnLwCellString extends GnLwCell {


	private String cellValue;
	private TextView tvDisplayView;

	/**
	 * Binding relies on the view tree that the superclass constructor has already inflated.
	 */
	public GnLwCellString(GnTableColumns tblColumns, GnTableColumn tblColumnData, XmlLayoutInflater parser, String lwId) {
		super(tblColumns, tblColumnData, parser, lwId);
		bindExternalViews();
	}
	
	
	public String getCellValue() {
		return cellValue;
	}

	public void setCellValue(String cellValue) {
		this.cellValue = cellValue;
	}
	
	@Override
	public<T> void setData(T data) {
		super.setData(data);
		// Any object is shown through its toString, and null leaves the cell value null.
		cellValue = data == null ? null : data.toString();
		tvDisplayView.setText(cellValue);
	}


	@Override
	public void clearData() {
		super.clearData();
		// Clears only the displayed text; cellValue keeps its last value.
		tvDisplayView.setText("");
	}
	
	/**
	 * Walks every descendant view, maps each tagged android:id through allIds and keeps the one
	 * named tvDisplayView.
	 */
	private void bindExternalViews() {
		
		Hashtable<String, Integer> allIds = getAllIds();
		
		ArrayList<View> allViews = (ArrayList<View>) (ArrayList) ViewUtils2.collectAllViews(this, new ArrayList());
		
		String tmpId;
		View tmpView;
	
		for(View v : allViews) {

			// Only views whose tag holds an "android:id" entry take part.
			if(v.getTag() != null && StringUtils2.hasMapKey("android:id", v.getTag())) {
				
				// Strips the "@+id/" prefix so the name matches the keys stored in allIds.
				tmpId = StringUtils2.getMapValue("android:id", v.getTag()).replace("@+id/", "");
				
					if(allIds.containsKey(tmpId)) {
						tmpView = this.findViewById(allIds.get(tmpId));
						
						// A name in allIds whose id is not found under this cell is skipped.
						if(tmpView != null && tmpId.equals("tvDisplayView")) {
							tvDisplayView = (TextView) tmpView;
						}
						
					}
				
			}
			
		}		
		
	}

}
