/*
 * Carries out timer directives against the timer services and timer listeners held by
 * ServiceRegistry; only STOP is handled, and the class keeps no state of its own.
 */
package com.obrolio.services;

import android.view.View;

import com.obrolio.actions.Action2;
import com.obrolio.android.service.base.ServiceBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Timer directives, one timer service per key in the registry's TIMER map.
 */
public class TimerController {

    /**
     * STOP stops the keyed timer and drops its widget listeners; the registry entry stays, so a
     * caller may be iterating over the TIMER map meanwhile.
     */
    public static void dispatch(Action2 action2, View source, HashMap<String, String> root, TimerAction attr, String parameter, String key) {
        switch (attr) {
            case STOP:
                // Either the registry map or the key may be missing, and both cases leave nothing
                // to stop.
                Map<String, ServiceBase> timers = ServiceRegistry.getInstance().getTimerServices() != null
                        ? ServiceRegistry.getInstance().getTimerServices().get(Action2.ServiceType.TIMER) : null;
                if (timers != null && timers.get(key) != null) {
                    timers.get(key).stop();
                }
                // The key is removed from every listener map, whichever service type it is filed
                // under.
                for (Map<String, TimerController> listeners : ServiceRegistry.getInstance().getTimerListeners().values()) {
                    listeners.remove(key);
                }
                break;
        }
    }

    public enum TimerAction {
        STOP
    }
}
