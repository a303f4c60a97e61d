/*
 * Repeats a list of actions on the main thread. start schedules the first run one interval later;
 * each run executes the actions through the ActionResolver against the view and then reposts
 * itself. stop clears the running flag and removes the pending post, so the flag and the handler
 * tie the three calls together.
 */
package com.obrolio.services;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.WidgetDataNodeList;

/**
 * A service listener (gn:act_addServiceListener): runs its actions on the main looper every
 * interval until it is stopped.
 */
public class ActionRunnerTask implements Runnable {
	private final String id;
	private long interval;
	private final WidgetDataNodeList actions;
	private final View view;
	private final ActionResolver actionResolver;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running = false;

	public ActionRunnerTask(String id, long interval, WidgetDataNodeList actions, View view, ActionResolver actionResolver) {
		this.id = id;
		this.interval = interval;
		this.actions = actions;
		this.view = view;
		this.actionResolver = actionResolver;
	}

	public String getId() {
		return id;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void start() {
		running = true;
		handler.postDelayed(this, interval);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		// stop's removeCallbacks drops pending posts. This check also ends the chain if a run
		// still gets here after stop.
		if (!running) {
			return;
		}
		actionResolver.runActions(actions, view);
		// The interval is read again at each repost, so setInterval takes effect after the current
		// wait. The next run follows the actions' own duration plus the interval.
		handler.postDelayed(this, interval);
	}
}
