/*
 * Collects finger strokes into one Path drawn with a black, round stroke. Touch events extend the
 * path and mark the pad as drawn. onDraw paints the path on screen, and getSignatureBitmap paints
 * the same path into a new bitmap. onSetTagComplete reads the merge setting from the tag, so the
 * bitmap uses the background only after the tag has been set.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obrolio.actions.ActionResolver;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.Map;

/**
 * A pad on which a signature is drawn with the finger; CaptureSignature shows one. With
 * gn:mergeWithBackground="true" the signature's picture is drawn over the pad's background,
 * otherwise over white.
 */
public class GnCaptureSignatureEmbedded extends View implements GnWidgetLifeCycle {

	public static final String ATTRIB_MERGE_WITH_BACKGROUND = "gn:mergeWithBackground";
	public static final String ACTION_SET_AFTER_SIGNATURE_NOT_TAKEN = "gn:act_setAfterSignatureNotTaken";

	/**
	 * All strokes share this one path, and nothing in this class resets it, so strokes accumulate.
	 */
	private Path path = new Path();
	private Paint paint = new Paint();
	/**
	 * A touch down alone leaves this true; any move or lift sets it false, so even a single tap
	 * counts as drawn.
	 */
	private boolean empty = true;
	private boolean mergeWithBackground = false;

	public GnCaptureSignatureEmbedded(Context context) {
		super(context);
		createView();
	}

	public GnCaptureSignatureEmbedded(Context context, AttributeSet attrs) {
		super(context, attrs);
		createView();
	}

	private void createView() {
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// The width of 5 is in pixels and is not scaled by screen density.
		paint.setStrokeWidth(5f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getAction is compared without masking, so second-finger events carry pointer bits and
		// fall to default; only the first finger draws.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				path.lineTo(event.getX(), event.getY());
				empty = false;
				break;
			default:
				// Other events, such as a cancel, return false without a redraw and stay unhandled
				// by this view.
				return false;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	/**
	 * @return true while nothing has been drawn.
	 */
	public boolean isEmpty() {
		return empty;
	}

	/**
	 * @return the signature as a picture of the pad's size.
	 */
	public Bitmap getSignatureBitmap() {
		// Width and height must be above zero, so this works only after layout; createBitmap
		// throws for a zero size.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (mergeWithBackground && getBackground() != null) {
			getBackground().draw(canvas);
		} else {
			// The white fill makes the picture opaque, since a new ARGB_8888 bitmap starts
			// transparent.
			canvas.drawColor(Color.WHITE);
		}
		canvas.drawPath(path, paint);
		return bitmap;
	}

	@Override
	public void onSetTagComplete(Object parentView) {
		// parseBoolean gives true only for "true" in any letter case; any other value, or null,
		// gives false.
		mergeWithBackground = Boolean.parseBoolean(StringUtils2.getMapValue(ATTRIB_MERGE_WITH_BACKGROUND, getTag()));
	}

	@Override
	public boolean invokeObrolioMethod(String widgetId, View parentView, String name, String value, XmlLayoutInflater xml) {
		return false;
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
	public void setGlobalEventHandlerReference(ActionResolver gleHandler) {
	}

	@Override
	public void onAllMethodsInvoked(View parentView) {
	}

	@Override
	public void removeWidget() {
	}
}
