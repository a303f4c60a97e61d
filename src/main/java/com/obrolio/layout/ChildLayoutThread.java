/*
 * Walks every file in the app's layout folder and preloads the layouts marked to be kept in
 * memory. When the walk finishes it marks the activity's child layouts as loaded and sends
 * MODE_SECONDARY to the result handler. Although this class is a Thread, run only posts that work
 * to the main Looper, so the loop runs on the UI thread. interrupt sets a flag that the loop
 * checks before each layout, and a cancelled walk returns without setting childLayoutsLoaded or
 * sending the message.
 */
package com.obrolio.layout;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obrolio.actions.ModeEvent;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.ViewUtils2;

public class ChildLayoutThread extends Thread {

	public static String TAG = "com.obrolio.layout.ChildLayoutThread";
	private LayoutActivity activity;
	private Handler resultHandler;
	public Handler uiHandler = null;
	private boolean cancelled = false;

	public ChildLayoutThread(LayoutActivity activity,Handler resultHandler, Handler uiHandler) {
		this.resultHandler = resultHandler;
		this.activity = activity;
		this.uiHandler = uiHandler;
		
	}

	@Override
	public void run() {
		// This names the worker thread, not the main thread that later runs the posted loop.
		this.setName("child");
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {

			@Override
			public void run() {
				for (String layoutName : AppFiles.INSTANCE.getLayoutFolder().list()) {
					if (cancelled) {
						return;
					}

					if (!ViewCache.containsView(ViewUtils2.getIdAfterSlash(ViewUtils2.getViewIdFromLayout(activity, layoutName), activity.idTable)) && ViewUtils2.getIdAfterSlash(ViewUtils2.getViewIdFromLayout(activity, layoutName), activity.idTable) == -1) {
						if (ViewUtils2.isKeptInMemory(layoutName)) {
							ViewUtils2.preloadLayout(ViewUtils2.getViewIdFromLayout(activity, layoutName), activity.getResources().getConfiguration().orientation, true);
						}
					}
				}
				activity.childLayoutsLoaded = true;
				Message msg2 = resultHandler.obtainMessage();
				msg2.obj = ModeEvent.MODE_SECONDARY;
				resultHandler.sendMessage(msg2);
			}
		});

	}

	@Override
	public void interrupt() {
		super.interrupt();
		cancelled = true;
	}

}
