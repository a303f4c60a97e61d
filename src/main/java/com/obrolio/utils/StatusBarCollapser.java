/*
 * Keeps the status bar panel collapsed by calling StatusBarManager's collapse method through
 * reflection every 100 ms until stopped. One shared instance looks the method up once in its
 * constructor; collapse() starts a runnable that posts itself again, and stopCollapse() clears the
 * flag it checks first.
 */
package com.obrolio.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Method;

public class StatusBarCollapser {

    private static StatusBarCollapser instance;
    /**
     * Made with the no-argument Handler constructor, so it runs on the looper of the thread that
     * first calls getInstance, which must have one.
     */
    public static Handler handler;
    Object statusBarService;
    Method collapseMethod = null;

    boolean collapsing = false;


    private StatusBarCollapser() {
    }

    private StatusBarCollapser(Context context) {
        handler = new Handler();

        // we get the statusbar service
        statusBarService = context.getSystemService("statusbar");

        Class<?> statusBarManager = null;
        try {
            statusBarManager = Class.forName("android.app.StatusBarManager");
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }
        try {
            // API 17 and up name the method collapsePanels; older versions use collapse.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                collapseMethod = statusBarManager
                        .getMethod("collapsePanels");
            } else {
                collapseMethod = statusBarManager
                        .getMethod("collapse");
            }
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        }

        // From API 31 the method is never invoked, so it is not made accessible.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            collapseMethod.setAccessible(true);
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance.
     */
    public static StatusBarCollapser getInstance(Context context) {
        if (instance == null) {
            instance = new StatusBarCollapser(context);
        }
        return instance;
    }

    public void collapse() {
        // A second call while collapsing is active posts nothing, so only one runnable chain runs.
        if (!collapsing) {
            collapsing = true;
            handler.postDelayed(new Runnable() {
                public void run() {


                    try {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            collapseMethod.invoke(statusBarService);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // keep collapsing every 100 ms until stopped
                    if (collapsing) {
                        handler.postDelayed(this, 100);
                    }

                    // Clears every pending post on the shared handler, not only this runnable.
                    if (collapsing == false) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            }, 1);

        }
    }

    // stops the repeated collapsing started by collapse()
    public void stopCollapse() {
        collapsing = false;
    }
}
