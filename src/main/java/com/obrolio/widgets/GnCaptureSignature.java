/*
 * An image widget that starts the signature activity and shows its result. A click registers this
 * widget on the hosting LayoutActivity and starts CaptureSignature for a result. The result
 * arrives in processFinish as a Bundle, which becomes a DtMedia that setPathToFile shows. The
 * configured action then runs through the ActionResolver given by setGlobalEventHandlerReference.
 * setData and getData read and write the same pathToFile field.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.activities.CaptureSignature;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.services.async.BundleCallback;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.Map;

/**
 * Shows a signature. A click opens CaptureSignature; the file it returns (SIGNATURE_DATA) becomes
 * the widget's SIGNATURES value and is shown, and gn:act_setAfterSignatureTaken runs.
 */
public class GnCaptureSignature extends AppCompatImageView implements BundleCallback, GnWidgetDataChanges, GnWidgetLifeCycle, GnWidgetUIChanges {

	private static String TAG = GnCaptureSignature.class.getName();
	/**
	 * Tag key whose value is the action run after a signature arrives.
	 */
	public static final String ACTION_SET_AFTER_SIGNATURE_TAKEN = "gn:act_setAfterSignatureTaken";
	/**
	 * Kept to start the activity; the click casts it to LayoutActivity and Activity, so any other
	 * kind of context throws ClassCastException there.
	 */
	private Context context;
	/**
	 * Set by setGlobalEventHandlerReference; while it is null, no action runs after a signature.
	 */
	private ActionResolver glEvHandler;
	/**
	 * The current value; it is null until a value is set or a signature arrives.
	 */
	private DtMedia pathToFile = null;

	public GnCaptureSignature(Context context) {
		super(context);
		this.context = context;
		createView();
	}

	public GnCaptureSignature(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		createView();
	}

	private void createView() {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((LayoutActivity) context).setSignatureWidget(GnCaptureSignature.this);
				Intent signIntent = new Intent(context, CaptureSignature.class);
				// SINGLE_TOP reuses an instance already on top of the task instead of starting
				// another one.
				signIntent = signIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				((Activity) context).startActivityForResult(signIntent, 6);
			}
		});
	}

	public DtMedia getPathToFile() {
		return pathToFile;
	}

	/**
	 * Shows the last signature of the value; null or an empty value clears the picture.
	 */
	public void setPathToFile(DtMedia pathToFile) {
		this.pathToFile = pathToFile;
		// Only the last address is shown; with three addresses that is the one at index 2.
		// decodeFile returns null for a file it cannot read, which leaves the image empty.
		if (pathToFile != null && !pathToFile.getMediaAddress().isEmpty()) {
			MediaAddress last = pathToFile.getMediaAddress().get(pathToFile.getMediaAddress().size() - 1);
			setImageBitmap(BitmapFactory.decodeFile(last.getMediaAddress()));
		} else {
			setImageDrawable(null);
		}
	}

	@Override
	public void processFinish(Bundle bundle) {
		// Without a SIGNATURE_DATA string nothing changes: the old value stays and no action runs.
		if (bundle != null && bundle.getString("SIGNATURE_DATA") != null) {
			DtMedia signature = new DtMedia();
			// A fresh DtMedia with one address replaces the whole former value, so earlier
			// addresses are dropped.
			signature.getMediaAddress().add(new MediaAddress(bundle.getString("SIGNATURE_DATA")));
			setPathToFile(signature);
			// The action runs only when the tag names it and a handler has been set. The tag's
			// value goes with the action name into a WidgetDataNode, with this widget as the
			// source.
			if (StringUtils2.hasMapKey(ACTION_SET_AFTER_SIGNATURE_TAKEN, getTag()) && glEvHandler != null) {
				glEvHandler.runAction(new WidgetDataNode(ACTION_SET_AFTER_SIGNATURE_TAKEN,
						StringUtils2.getMapValue(ACTION_SET_AFTER_SIGNATURE_TAKEN, getTag())), this);
			}
		}
	}

	@Override
	public boolean setData(GnValue data) {
		// Null or a value of the wrong type returns false. Only a missing value (null data or a
		// null inner value) clears the picture; a value of another type leaves the picture and
		// pathToFile as they are.
		if (data == null || !(data.getValue() instanceof DtMedia)) {
			Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
			if (data == null || data.getValue() == null) {
				setPathToFile(null);
			}
			return false;
		}
		Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + data.getDatatype() + "): " + data.valueToString());
		setPathToFile((DtMedia) data.getValue());
		return true;
	}

	@Override
	public boolean addData(GnValue gnValue) {
		return false;
	}

	@Override
	public GnValue getData() {
		GnValue value = new GnValue();
		// Reported as SIGNATURES even while pathToFile is null.
		value.setDatatype(DataType.SIGNATURES);
		value.setValue(pathToFile);
		Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.getValue());
		return value;
	}

	@Override
	public void setGlobalEventHandlerReference(ActionResolver gleHandler) {
		this.glEvHandler = gleHandler;
	}

	@Override
	public boolean invokeObrolioMethod(String widgetId, View parentView, String name, String value, XmlLayoutInflater xml) {
		return false;
	}

	@Override
	public void enableWidget() {
		ViewUtils.Companion.enableWidget(this);
	}

	@Override
	public void disableWidget() {
		ViewUtils.Companion.disableWidget(this);
	}

	@Override
	public void setupWidget() {
	}

	@Override
	public void backLoad() {
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public void onSetTagComplete(Object parentView) {
	}

	@Override
	public void onAllMethodsInvoked(View parentView) {
	}

	@Override
	public void removeWidget() {
	}
}
