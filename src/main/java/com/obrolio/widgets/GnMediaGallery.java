/*
 * Shows media thumbnails in a grid with a fixed number of columns, filled left to right and row by
 * row. setData takes a DtMedia value, clears the grid and loads each address either from a file
 * path or from the app's file storage by database entry id. Each image is scaled to a column-wide
 * thumbnail, then addElement records its path and drawable in two parallel lists and places an
 * ImageView cell. A tap adds a larger preview to the activity's top layout; a long press can
 * delete the image through a linked GnMediaAction and then rebuild the grid via
 * setData(getData()). getData turns the stored paths back into a DtMedia, and layout attributes
 * arrive through invokeObrolioMethod.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.actions.Action2;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.actions.ActionResolver;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.DimensionUtils;
import com.obrolio.utils.BitmapUtils;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.utils.NumberUtils2;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetOrientationChange;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Children are TableRows built by addCell, each holding one LinearLayout cell per column; addCell
 * and the delete path both depend on that shape.
 */
public class GnMediaGallery extends TableLayout implements GnWidgetOrientationChange, GnWidgetUIChanges, GnWidgetDataChanges, GnWidgetLifeCycle
{
	private static final String TAG = GnMediaGallery.class.getName();

	private int orientation;
	
	/**
	 * storedPaths and storedDrawables are parallel lists: index i of one belongs to index i of the
	 * other. addElement appends to both, deletion removes the same index from both, and
	 * onOrientationChange reads a path for each drawable index.
	 */
	private ArrayList<String> storedPaths;
	private ArrayList<Drawable> storedDrawables;
	
	/**
	 * An integer string is looked up as an Android view id in the parent; any other value is
	 * looked up as an Obrolio id.
	 */
	private String gnMediaActionID = null;

	private boolean isAllowPhotoDeletion = false;
	
	/**
	 * Must be a LayoutActivity, because click handling, thumbnail sizing and getLytActivity cast
	 * it to that type.
	 */
	Context context;
	/**
	 * Must be above zero, since it also divides the screen width to give the thumbnail size.
	 */
	int numberOfColumns = 3; //This will specify number of columns in the gallery and by default it 3 columns
	/**
	 * addCell turns it into pixels by building a string such as "5dp" for DimensionUtils.
	 */
	int itemHorizontalSpacing = 5; //Horizontal padding around each item, in dp
	int itemVerticalSpacing = 5; //Vertical padding around each item, in dp
	/**
	 * When true, thumbnails are cropped to SIZE×SIZE; when false, they keep width SIZE and the
	 * source aspect ratio.
	 */
	boolean itemSameSize = true; //Here will store if the item are of the same size from database or not
	boolean isClearOnNewDataAdd=false; // this property specify if gallery should be cleared every time when new data is added
	
	/**
	 * Integer.MAX_VALUE is the marker for no background; any other value is applied to each
	 * thumbnail created afterwards.
	 */
	int backgroundItemColor = Integer.MAX_VALUE;
	
	/**
	 * Resource-string keys for the delete dialog; a null key falls back to the matching default
	 * $msgBoxDeleteImage key.
	 */
	String customDeleteImageTitleStringid = null;
	String customDeleteImageContentStringId= null;
	String customDeleteImageYesStringId = null;
	String customDeleteImageNoStringId = null;
	
	public GnMediaGallery(Context context, int orientation) 
	{
        super(context);
        this.context = context;
        this.orientation=orientation;
	}
	
	/**
	 * Used for XML inflation; orientation stays 0 here.
	 */
	public GnMediaGallery(Context context, AttributeSet attrs) 
	{
		super(context,attrs);
        this.context = context;
	}
	
	/**
	 * Set it before cells are added, because addCell expects the last row to hold exactly
	 * numberOfColumns cells.
	 */
	public void setnumberOfColumns(int numberOfColumns) 
	{
		this.numberOfColumns = numberOfColumns;
	}
	
	public void setClearOnNewDataAdd(boolean isClearOnNewDataAdd)
	{
		this.isClearOnNewDataAdd=isClearOnNewDataAdd;
	}
	
	public int getNumberOfColumns() 
	{
		return numberOfColumns;
	}
	
	/**
	 * Puts the view in the first empty cell of the last row. If that row is full, a new row of
	 * padded, equal-weight cells is made and the view goes into its first cell. With 3 columns,
	 * the fourth item finds row one full and starts row two at cell 0.
	 */
	private void addCell(View cell)
	{
		boolean inserted = false;
		
		if(getChildCount() != 0)
		{
			TableRow row = (TableRow) this.getChildAt(getChildCount() - 1);
			
			// Only the last row is scanned, since addCell fills earlier rows before it makes a new
			// one.
			for(int i = 0; i < numberOfColumns; i++)
			{
				LinearLayout cellLayout = (LinearLayout) row.getChildAt(i);
				
				if(cellLayout.getChildCount() == 0)
				{
					cellLayout.addView(cell);
					inserted = true;
					break;
				}
			}
			
			if(!inserted)
			{
				row = new TableRow(context);
				
				for(int i = 0; i < numberOfColumns; i++)
				{
					LinearLayout ll = new LinearLayout(context);
					
					ll.setPadding(
							DimensionUtils.dimensionToPixels(Integer.toString(itemHorizontalSpacing)+"dp", context.getResources().getDisplayMetrics()),
							 DimensionUtils.dimensionToPixels(Integer.toString(itemVerticalSpacing)+"dp", context.getResources().getDisplayMetrics()),
							 DimensionUtils.dimensionToPixels(Integer.toString(itemHorizontalSpacing)+"dp", context.getResources().getDisplayMetrics()),
							 DimensionUtils.dimensionToPixels(Integer.toString(itemVerticalSpacing)+"dp", context.getResources().getDisplayMetrics()));
					
					// A width of 0 with weight 1.0 splits the row width evenly between the
					// columns.
					TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
					
					
					ll.setLayoutParams(params);
	
					
					params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
					ll.setLayoutParams(params);
					ll.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					row.addView(ll, i);
				}
				
				((LinearLayout) row.getChildAt(0)).addView(cell,0);
						
				this.addView(row);
			}
		}
		else
		{
			// First item: the first row is built the same way, and the view goes into cell 0.
			TableRow row =new TableRow(context);
			
			for(int i = 0; i < numberOfColumns; i++)
			{
				LinearLayout ll = new LinearLayout(context);
							
				ll.setPadding(
						DimensionUtils.dimensionToPixels(Integer.toString(itemHorizontalSpacing)+"dp", context.getResources().getDisplayMetrics()),
						 DimensionUtils.dimensionToPixels(Integer.toString(itemVerticalSpacing)+"dp", context.getResources().getDisplayMetrics()),
						 DimensionUtils.dimensionToPixels(Integer.toString(itemHorizontalSpacing)+"dp", context.getResources().getDisplayMetrics()),
						 DimensionUtils.dimensionToPixels(Integer.toString(itemVerticalSpacing)+"dp", context.getResources().getDisplayMetrics()));
				
				TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
				
				
				ll.setLayoutParams(params);

				ll.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				row.addView(ll, i);
			}
			
			((LinearLayout) row.getChildAt(0)).addView(cell);
					
			this.addView(row);
		}		
	}
	
	/**
	 * Removes only the rows; the stored lists stay, which lets onOrientationChange rebuild from
	 * them.
	 */
	public void clearViews() 
	{
		this.removeAllViews();
	}
	
	/**
	 * Returns the live list when it is non-empty, and otherwise a new empty list, so callers never
	 * get null. Only changes made to a non-empty result reach the widget.
	 */
	public ArrayList<String> getStoredPaths()
	{	
		
		if(storedPaths != null && storedPaths.size() > 0)
			return storedPaths;
		else
			return new ArrayList<String>(); 
		
	}
	
	/**
	 * Replaces the list reference with the argument, which may be null; the caller must keep it in
	 * step with storedDrawables.
	 */
	public void setStoredPaths(ArrayList<String> stored)
	{
		if(storedPaths==null)
		{
			storedPaths=new ArrayList<String>();
		}
		
		this.storedPaths = stored;
	}
	
	private void addToStoredPath(String str)
	{	
		if (storedPaths == null)
		{
			storedPaths=new ArrayList<String>();
		}
		
		storedPaths.add(str);
	}
	
	public ArrayList<Drawable> getStoredDrawables()
	{	
		if(storedDrawables != null && storedDrawables.size() > 0)
			return storedDrawables;
		else
			return new ArrayList<Drawable>(); 
		
	}
	
	public void setStoredDrawables(ArrayList<Drawable> stored)
	{
		if(storedDrawables==null)
		{
			storedDrawables=new ArrayList<Drawable>();
		}
		
		this.storedDrawables = stored;
	}
	
	private void addToStoredDrawable(Drawable drawable)
	{	
		if (storedDrawables == null)
		{
			storedDrawables=new ArrayList<Drawable>();
		}
		
		storedDrawables.add(drawable);
	}

	public String getGnMediaActionID() 
	{
		return gnMediaActionID;
	}

	public void setGnMediaActionID(String gnMediaActionID) 
	{
		this.gnMediaActionID = gnMediaActionID;
	}

	public boolean isAllowPhotoDeletion() 
	{
		return isAllowPhotoDeletion;
	}

	public void setAllowPhotoDeletion(boolean isAllowPhotoDeletion) 
	{
		this.isAllowPhotoDeletion = isAllowPhotoDeletion;
	}
	
	/**
	 * Setup empties both lists, recycles their bitmaps and removes every row.
	 */
	@Override
	public void setupWidget() 
	{
		this.cleanWidget();
	}

	/**
	 * Rebuilds the grid in list order from the same drawables, without rescaling them to the new
	 * width. storedPaths must be at least as long as storedDrawables.
	 */
	@Override
	public void onOrientationChange() 
	{
		clearViews();
		
		if(storedDrawables != null)
		{	
			int counter = 0;
			
			for(Drawable drw : storedDrawables)
			{
				addImageViewToCell(storedPaths.get(counter), drw);
				
				++counter;
			}
		}	
	}
	
	/**
	 * Path and drawable are recorded at the same index before the view is placed, so grid order
	 * matches list order.
	 */
	public void addElement(String path, Drawable photoDrawable)
	{
		if(isClearOnNewDataAdd){
			removeWidget();
		}	
		addToStoredPath(path);
		addToStoredDrawable(photoDrawable);
		addImageViewToCell(path, photoDrawable);
	}
	
	private void addImageViewToCell(String path, Drawable photoDrawable)
	{
		ImageView iv2 = new ImageView(context);
		// The path tag is how the click handler and the delete listener find the image's source.
		iv2.setTag(path);
		iv2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		iv2.setImageDrawable(photoDrawable);
		
		//check if background color is set
		if(backgroundItemColor != Integer.MAX_VALUE){
			iv2.setBackgroundColor(backgroundItemColor);
		}
		iv2.setAdjustViewBounds(true);
		
		iv2.setOnClickListener((View view) ->
		{
			// On API 28 and later, focus is cleared from the window before the keyboard is hidden.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				Activity activity = (Activity) context;
				activity.getWindow().getDecorView().clearFocus();
			}
			Action2.hideKeyboard();
			LayoutActivity activity = (LayoutActivity) context;
			Display display = activity.getWindowManager().getDefaultDisplay();
			// The preview is decoded at half the screen on each side; for example, a 1080×1920
			// display gives 540×960.
			final int WIDTH = display.getWidth()/2;
			final int HEIGHT = display.getHeight()/2;
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			
			ViewGroup topLayout = getLytActivity().topLayout;
			topLayout.setTag("topView");

			// The tag is first tried as a file path; a null bitmap means it could not be read as a
			// file.
			Bitmap bigPhotoBitmap = BitmapUtils.decodeSampledFile((String) view.getTag(), WIDTH, HEIGHT);
			if (bigPhotoBitmap == null){
				// so we have another source of data! try loading from database
				String itemEntryId = entryIdsByPath.containsKey((String) view.getTag()) ? entryIdsByPath.get((String) view.getTag()) : entryId;
				NamedInputStream pictureStream = getInputStreamById(itemEntryId, (String) view.getTag());
				if (pictureStream != null){
					// The stream is assumed to decode to a BitmapDrawable. The full-size bitmap is
					// recycled once the scaled copy exists.
					Bitmap bitmap = ((BitmapDrawable) Drawable.createFromStream(pictureStream, pictureStream.getName())).getBitmap();
					// here we rescale it down to be small enough
					bigPhotoBitmap = ThumbnailUtils.extractThumbnail(
							bitmap, WIDTH, HEIGHT);
					bitmap.recycle();
				}
			}
			
			// If both loads fail, the bitmap stays null and the preview shows only its black
			// background.
			ImageView bigIv2 = new ImageView(context);
			bigIv2.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			bigIv2.setBackgroundColor(Color.BLACK);
			
			bigIv2.setImageBitmap(bigPhotoBitmap);
			bigIv2.setAdjustViewBounds(true);

			ImageView imageTwo = new ImageView(context);
			imageTwo.setLayoutParams( new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT) );
			imageTwo.setBackgroundColor(Color.BLACK);
			imageTwo.setImageBitmap( bigPhotoBitmap );
			imageTwo.setAdjustViewBounds(true);
			
			bigIv2.setClickable(true);
			// The preview gets the same tag, and its listener holds the grid thumbnail, so
			// deleting from the preview also removes that grid cell.
			bigIv2.setTag(path);
			bigIv2.setOnLongClickListener(new DeletePhotoLongClickListener(view));
			
			// topLayout is tagged "topView" above; the delete handler checks that tag to close the
			// preview.
			topLayout.addView(bigIv2, layoutParams);
			
		} );
		
		// A null imgView means a long press on the grid thumbnail removes the pressed view itself.
		iv2.setOnLongClickListener(new DeletePhotoLongClickListener(null));
		
		addCell(iv2);
	}
	
	@Override
	public void enableWidget() 
	{
		// Collects every descendant view and enables only the ImageViews among them.
		List<View> viewList = new ArrayList<>();
		
		ViewUtils2.collectViews(this, viewList);
		for(View view:viewList)
		{			
			if(view instanceof ImageView)
			{
				ViewUtils.Companion.enableWidget(view);
			}
		}
		
	}

	@Override
	public void disableWidget()
	{		
		List<View> viewList = new ArrayList<>();
		ViewUtils2.collectViews(this, viewList);
		for(View view:viewList)
		{			
			if(view instanceof ImageView)
			{
				ViewUtils.Companion.disableWidget(view);
			}
		}		
	}
	
	/**
	 * imgView is the grid thumbnail to remove when the long press comes from the preview.
	 * onLongClick always returns true, so the long press is consumed even when deletion is off or
	 * no address matches.
	 */
	class DeletePhotoLongClickListener implements OnLongClickListener
	{
		public View imgView;
		
		public DeletePhotoLongClickListener(View v){
			this.imgView= v;
		}

		@Override
		public boolean onLongClick(View v) 
		{
			if(isAllowPhotoDeletion==false)
			{
				return true;
			}

			// A missing id is only logged; the lookup below still runs.
			if (gnMediaActionID == null)
			{							
				Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "Missing gn:mediaActionId attribute on widget.");							
			}
			
			Object gnMediaActionView2 = null;

			// if the target id is integer, it is assumed that it is android view, otherwise
			// we treat it as Obrolio ID
			if (NumberUtils2.isInteger(gnMediaActionID))
				gnMediaActionView2 = ((View) getParent()).findViewById(
						Integer.valueOf(gnMediaActionID));
			else
				gnMediaActionView2 = Action2.findViewByObrolioId(GnMediaGallery.this, gnMediaActionID);
			
							
			if (gnMediaActionView2 == null)
			{
				Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "GnMediaAction with id given in attribute gn:mediaActionId can not be found: " + gnMediaActionID);
				return true;
			}
			if(gnMediaActionView2 instanceof GnMediaAction)
			{
				final View view = v;
				final GnMediaAction action=(GnMediaAction)gnMediaActionView2;
				
				// Compares the pressed view's tag with the action's stored addresses. Only the
				// first match opens the dialog, and if nothing matches the long press does
				// nothing.
				for(final MediaAddress address : action.getStoredPaths().getMediaAddress() )
				{
					if(address.getMediaAddress().equals(view.getTag()))
					{						
						// The dialog is built on StorageManager's context, not this view's
						// context.
						final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(StorageManager.getInstance().getContext(), R.style.MaterialAlertDialogStyle);
					
						builder.setTitle(ResourceManager.getInstance().getStringForDefaultApp(customDeleteImageTitleStringid != null ? customDeleteImageTitleStringid : "@string/$msgBoxDeleteImageTitle"));
						builder.setMessage(ResourceManager.getInstance().getStringForDefaultApp(customDeleteImageContentStringId != null ? customDeleteImageContentStringId: "@string/$msgBoxDeleteImageContent"));
						
						builder.setPositiveButton(ResourceManager.getInstance().getStringForDefaultApp(customDeleteImageYesStringId != null ? customDeleteImageYesStringId : "@string/$msgBoxDeleteImageYes"),
								(DialogInterface.OnClickListener)
								(DialogInterface dialog, int which) -> 
								{
									// On confirm, the address is first removed from the action,
									// which then updates its count and is notified.
									action.getStoredPaths().getMediaAddress().remove(address);
									action.updateCountOfStoredPaths();
									action.onGalleryPhotoDeleted();
																									
									// Walks the addresses rebuilt by getData. For the first tag
									// match, the same index is removed from both stored lists and
									// the view is detached from its cell.
									for(MediaAddress addres2 : ((DtMedia)getData().getValue()).getMediaAddress() )
									{
										if(addres2.getMediaAddress().equals(view.getTag()))
										{
											((DtMedia)getData().getValue()).getMediaAddress().remove(addres2);
											
											for(int i=0; i<storedPaths.size();++i)
											{
												if(storedPaths.get(i).equals(view.getTag()))
												{
													storedPaths.remove(i);
													storedDrawables.remove(i);

													if(imgView != null){
														((ViewGroup) imgView.getParent()).removeView(imgView);
													}else{
														
														((ViewGroup) view.getParent()).removeView(view);
													}
													
													break;
												}
											}
											
											break;
										}
									}
									
									// If the pressed view is inside the preview layer tagged
									// "topView", that top view is closed.
									if(view.getParent()!= null && ((View)view.getParent()).getTag()!= null &&((View)view.getParent()).getTag().equals("topView"))
										getLytActivity().closeTopView();
									
									// The grid is cleared and rebuilt from getData(), which no
									// longer holds the removed path, and setData reloads every
									// remaining image from its source.
									clearViews();
									setData(getData());
								});
						
						// The negative button has no action and only dismisses the dialog.
						builder.setNegativeButton(ResourceManager.getInstance().getStringForDefaultApp(customDeleteImageNoStringId != null ? customDeleteImageNoStringId : "@string/$msgBoxDeleteImageNo"), new DialogInterface.OnClickListener() 
								{
								    public void onClick(DialogInterface dialog, int id) 
								    {	
								    	
								    }
								}
								);

						builder.create().show();
					
						break;
					}
				}		
			}
			else
			{
				Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "View with id given in attribute gn:mediaActionId is not GnMediaAction: " + gnMediaActionID);	
			}		
			
			return true;
			
		}
		
	}
	
	/**
	 * Throws ClassCastException if the context is not a LayoutActivity.
	 */
	private LayoutActivity getLytActivity()
	{
		return (LayoutActivity) this.context;
	}
	
	// new variable to keep track of the current id
		String entryId;
		
		// database entry id of each database-sourced item, keyed by its path
		private Map<String, String> entryIdsByPath = new HashMap<String, String>();
		
		
		/**
		 * @param entryId the entryId to set
		 */
		public void setEntryId(String entryId) {
			this.entryId = entryId;
		}
		
		/**
		 * Reads from the current app's file storage by entry id and path; callers check the result
		 * for null.
		 */
		private NamedInputStream getInputStreamById(String id, String path){
			String appId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
			return StorageManager.getInstance().getFileStorage(appId).getFileById(id, path);
		}	
	
	/**
	 * Each stored drawable is cast to BitmapDrawable and its bitmap recycled; both add methods
	 * create BitmapDrawables. storedDrawables becomes null while storedPaths is only emptied, and
	 * getStoredDrawables then returns an empty list.
	 */
	public void cleanWidget() 
	{
		if(storedPaths!=null)
			storedPaths.clear();
		
		if (storedDrawables != null) {
			for (Drawable d : storedDrawables) {
				if (((BitmapDrawable) d).getBitmap() != null) {
					((BitmapDrawable) d).getBitmap().recycle();
				}
			}
			storedDrawables.clear();
			storedDrawables = null;
		}
		
		clearViews();
	}
	
	/**
	 * SIZE is the screen width divided by the column count; for example, 1080 / 3 gives 360. A
	 * file that cannot be decoded ends in the catch block, and that item is skipped.
	 */
	public void addImageToGalleryFromFile(MediaAddress mediaAddress){
		try {
			
			LayoutActivity activity = (LayoutActivity) context;
			
			int width = activity.getWindowManager().getDefaultDisplay().getWidth();	
			int SIZE = width/getNumberOfColumns();
	
			
			Bitmap photoBitmap = BitmapUtils.decodeSampledFile(
					mediaAddress.getMediaAddress(), 
					SIZE, 
					SIZE );
			
			if(isItemSameSize())
			{
				photoBitmap = ThumbnailUtils.extractThumbnail(
						photoBitmap, SIZE, SIZE);
			}
			else
			{
				// The aspect ratio is kept: a 400×600 source gives a ratio of 1.5 and a 360×540
				// thumbnail.
				double ratio = (double)photoBitmap.getHeight() / photoBitmap.getWidth();
	
				photoBitmap = ThumbnailUtils.extractThumbnail(
						photoBitmap, SIZE, (int)(SIZE * ratio)
						);
			}
			
			BitmapDrawable finalPhoto = new BitmapDrawable(
					context.getResources(),
					photoBitmap
					);
			
			addElement(mediaAddress.getMediaAddress(), finalPhoto);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The entry id is recorded both as entryId and per path before loading, so a later click and
	 * getData can find the image again.
	 */
	public void addImageToGalleryFromDatabase(MediaAddress mediaAddress){
		
		LayoutActivity activity = (LayoutActivity) context;
		
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		final int SIZE = width/this.getNumberOfColumns();
		
		this.setEntryId(mediaAddress.getDbEntryId());
		entryIdsByPath.put(mediaAddress.getMediaAddress(), mediaAddress.getDbEntryId());
		
		Bitmap photoBitmap;
		try {
			NamedInputStream pictureStream = getInputStreamById(mediaAddress.getDbEntryId(), mediaAddress.getMediaAddress());
			if(pictureStream!=null)
			{
				Drawable photoDrawableTmp = Drawable.createFromStream(pictureStream, pictureStream.getName());
				
				// A NinePatchDrawable cannot be cast to BitmapDrawable, so it is drawn onto an
				// ARGB_8888 bitmap at its minimum size.
				if(photoDrawableTmp instanceof NinePatchDrawable)
				{
					 Bitmap bm = Bitmap.createBitmap(photoDrawableTmp.getMinimumWidth(),
							photoDrawableTmp.getMinimumHeight(), Bitmap.Config.ARGB_8888);

					Canvas c = new Canvas(bm);
					
					photoDrawableTmp.setBounds(0, 0, c.getWidth(), c.getHeight());
					photoDrawableTmp.draw(c);
					
					photoBitmap  = bm;
				}
				else
				{
					photoBitmap = ((BitmapDrawable)photoDrawableTmp).getBitmap();					
				}
					
				if(isItemSameSize())
				{
					photoBitmap = ThumbnailUtils.extractThumbnail(
							photoBitmap, SIZE, SIZE);
				}
				else
				{
					double ratio = (double)photoBitmap.getHeight() / photoBitmap.getWidth();

					photoBitmap = ThumbnailUtils.extractThumbnail(
							photoBitmap, SIZE, (int)(SIZE * ratio)
							);
				}
				
				BitmapDrawable finalPhoto = new BitmapDrawable(
						context.getResources(),
						photoBitmap
						);
				
				addElement(mediaAddress.getMediaAddress(), finalPhoto);	
				
				// A hidden gallery is made visible once a database image has been added.
				if(this.getVisibility() == View.GONE)
				{
					this.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//<editor-fold desc="Unsupported methods">
	@Override
	public boolean addData(GnValue value) {
		return false;
	}

	@Override
	public void backLoad() {
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	//</editor-fold>

	@Override
	public void onAllMethodsInvoked(View widget) {
		
	}

	/**
	 * Maps a layout attribute key to a setting and returns true when the key is handled, false
	 * otherwise. parseInt throws NumberFormatException on a non-number, and parseBoolean gives
	 * false for anything but "true" in any case.
	 */
	@Override
	public boolean invokeObrolioMethod(String methodName, View widget, String key, String value, XmlLayoutInflater xmlLayoutInflater) {
		switch (key) {
			case "gn:mediaActionId":
				gnMediaActionID = value;
				return true;
			case "gn:allowPhotoDeletion":
				isAllowPhotoDeletion = Boolean.parseBoolean(value);
				return true;
			case "gn:numberOfColumns":
				this.setnumberOfColumns(Integer.parseInt(value));
				return true;
			case "gn:itemHorizontalSpacing":
				setitemHorizontalSpacing(Integer.parseInt(value));
				return true;
			case "gn:itemVerticalSpacing":
				setitemVerticalSpacing(Integer.parseInt(value));
				return true;
			case "gn:itemSameSize":
				setitemSameSize(Boolean.parseBoolean(value));
				return true;
			case "gn:clearOnNewDataAdd":
				setClearOnNewDataAdd(Boolean.parseBoolean(value));
				return true;
			case "gn:customDeleteImageTitle":
				this.customDeleteImageTitleStringid = value;
				return true;
			case "gn:customDeleteImageContent":
				this.customDeleteImageContentStringId = value;
				return true;
			case "gn:customDeleteImageYes":
				this.customDeleteImageYesStringId = value;
				return true;
			case "gn:customDeleteImageNo":
				this.customDeleteImageNoStringId = value;
				return true;
		}

		return false;
	}

	public int getitemHorizontalSpacing() 
	{
		return itemHorizontalSpacing;
	}

	public void setitemHorizontalSpacing(int itemHorizontalSpacing) 
	{
		this.itemHorizontalSpacing = itemHorizontalSpacing;
	}

	public int getitemVerticalSpacing() 
	{
		return itemVerticalSpacing;
	}

	public void setitemVerticalSpacing(int itemVerticalSpacing) 
	{
		this.itemVerticalSpacing = itemVerticalSpacing;
	}

	public boolean isItemSameSize() 
	{
		return itemSameSize;
	}

	public void setitemSameSize( boolean itemSameSize )
	{
		this.itemSameSize = itemSameSize;
	}
	
	public int getbackgroundItemColor(){
		return backgroundItemColor;
	}
	
	public void setbackgroundItemColor(int color){
		backgroundItemColor=color;
	}

	@Override
	public void setGlobalEventHandlerReference(
			ActionResolver eventHandlerInterface) {

	}

	@Override
	public void removeWidget() {

	}

	@Override
	public void onSetTagComplete(Object sender) {

	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	/**
	 * A null value or a non-DtMedia value clears the widget. A non-empty DtMedia clears the grid
	 * and loads each address by its source type, skipping other types. An empty DtMedia leaves the
	 * current grid as it is. The method always returns false.
	 */
	@Override
	public boolean setData(GnValue data) {
		if (data == null) {
			Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", this.getTag()) + ", type: NULL): NULL");
		} else {
			Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", this.getTag()) + ", type: " + data.getDatatype() + "): " + data.valueToString());
		}
		DtMedia document = new DtMedia();
		if (data != null && data.getValue() instanceof DtMedia)
		{
			document = (DtMedia)data.getValue();
		}
		else
		{
			this.cleanWidget();
		}
		
		if (document.getMediaAddress().size() > 0)
		{
			cleanWidget();
			
			for(MediaAddress mediaAddress : document.getMediaAddress())
			{
				switch (mediaAddress.getMediaSourceType())
				{
					case PATH:
						addImageToGalleryFromFile(mediaAddress);
						break;
					case DATABASE:
						addImageToGalleryFromDatabase(mediaAddress);
						break;
					default:
						break;
				}
			}
			
			
		}
		else
		{
			Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "Document that contains image ID is null");
		}
		
		return false;
		
	}

	/**
	 * The datatype comes from the gn:dataType tag entry, defaulting to PICTURES. A new DtMedia is
	 * built on every call, so changing the result does not change the widget.
	 */
	@Override
	public GnValue getData() {
		GnValue gnValue = new GnValue();
		
		// check for tags
		String type=StringUtils2.getMapValue("gn:dataType", this.getTag());
		if(type==null)
		{
			// if no tag is found, the default one is PICTURES
			gnValue.setDatatype(DataType.PICTURES);
			
		}
		else
		{
			gnValue.setDatatype(DataType.getDataTypeByValue(type));
		}
		
		DtMedia document = new DtMedia();
		
		if (storedPaths != null)
		{
			MediaAddress aux;
			
			// Addresses are rebuilt from the stored path strings; a database-sourced one gets its
			// entry id back, so it reloads from the database.
			for(String address : storedPaths)
			{
				// For example, a path that was loaded from the database with entry id "e1" becomes
				// new MediaAddress(path, "e1"), while a file path gets the single-argument form.
				aux = entryIdsByPath.containsKey(address) ? new MediaAddress(address, entryIdsByPath.get(address)) : new MediaAddress(address);
				document.getMediaAddress().add(aux);
			}
		}
		
		gnValue.setValue(document);
		
		Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", this.getTag()) + ", type: " + gnValue.getDatatype() + "): " + gnValue.getValue());	
		
		return gnValue;
	}
}
