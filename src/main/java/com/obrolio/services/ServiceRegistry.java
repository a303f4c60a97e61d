/*
 * Process-wide registry, reached through a lazily created singleton. It keeps per-widget listener
 * maps for NFC, GPS, QR and timer services, plus a map of timer services by service type and name.
 * The NFC, GPS and QR maps share the same add, remove and replace rules keyed by
 * GnWidgetDataChanges. LinkedHashMap keeps their entries in insertion order. stopAllServices sends
 * STOP to every service kind, then discards all registrations.
 */
package com.obrolio.services;

import com.obrolio.actions.Action2;
import com.obrolio.android.service.base.ServiceBase;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceRegistry {

    /**
     * Null until setTimerServices is called. stopAllServices reads its TIMER entry to find which
     * timers to stop, then resets it to null.
     */
    private Map<Action2.ServiceType, Map<String, ServiceBase>> timerServices = null;

    // ALL LISTENERS
    private LinkedHashMap<GnWidgetDataChanges, NfcService> primaryListeners = new LinkedHashMap<>();
    private LinkedHashMap<GnWidgetDataChanges, GpsService> secondaryListeners = new LinkedHashMap<>();
    private LinkedHashMap<GnWidgetDataChanges, QrController> tertiaryListeners = new LinkedHashMap<>();
    /**
     * Has no add or remove helpers; callers change the returned map directly.
     */
    private LinkedHashMap<GnWidgetDataChanges, Map<String, TimerController>> timerListeners = new LinkedHashMap<>();

    // singleton
    private static ServiceRegistry instance = null;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ServiceRegistry getInstance() {
        if (instance == null) {
            instance = new ServiceRegistry();

        }
        return instance;
    }

    public Map<Action2.ServiceType, Map<String, ServiceBase>> getTimerServices() {
        return timerServices;
    }

    public void setTimerServices(Map<Action2.ServiceType, Map<String, ServiceBase>> timerServices) {
        this.timerServices = timerServices;
    }

    /**
     * Getters hand out the live maps, so callers' edits land in the registry until stopAllServices
     * swaps the maps out.
     */
    public LinkedHashMap<GnWidgetDataChanges, NfcService> getPrimaryListeners() {
        return primaryListeners;
    }

    public LinkedHashMap<GnWidgetDataChanges, GpsService> getSecondaryListeners() {
        return secondaryListeners;
    }

    public LinkedHashMap<GnWidgetDataChanges, QrController> getTertiaryListeners() {
        return tertiaryListeners;
    }

    public LinkedHashMap<GnWidgetDataChanges, Map<String, TimerController>> getTimerListeners() {
        return timerListeners;
    }

    /**
     * A second add for an existing key is ignored and the first listener stays; use replace to
     * change it.
     */
    public void addSecondaryListener(GnWidgetDataChanges key, GpsService gpsListener) {
        if(!secondaryListeners.containsKey(key)) {
            secondaryListeners.put(key, gpsListener);
        }
    }

    public void removeSecondaryListener(GnWidgetDataChanges key) {
        if(secondaryListeners.containsKey(key)) {
            secondaryListeners.remove(key);
        }
    }

    /**
     * Replace only updates a key that is already present and never adds a new one.
     */
    public void replaceSecondaryListener(GnWidgetDataChanges key, GpsService gpsListener) {
        if(secondaryListeners.containsKey(key)) {
            secondaryListeners.put(key, gpsListener);
        }
    }

    public void addPrimaryListener(GnWidgetDataChanges key, NfcService nfcService) {
        if(!primaryListeners.containsKey(key)) {
            primaryListeners.put(key, nfcService);
        }
    }

    public void removePrimaryListener(GnWidgetDataChanges key) {
        if(primaryListeners.containsKey(key)) {
            primaryListeners.remove(key);
        }
    }

    public void replacePrimaryListener(GnWidgetDataChanges key, NfcService nfcService) {
        if(primaryListeners.containsKey(key)) {
            primaryListeners.put(key, nfcService);
        }
    }

    public void addTertiaryListener(GnWidgetDataChanges key, QrController qrService) {
        if(!tertiaryListeners.containsKey(key)) {
            tertiaryListeners.put(key, qrService);
        }
    }

    public void removeTertiaryListener(GnWidgetDataChanges key) {
        if(tertiaryListeners.containsKey(key)) {
            tertiaryListeners.remove(key);
        }
    }

    public void replaceTertiaryListener(GnWidgetDataChanges key, QrController qrService) {
        if(tertiaryListeners.containsKey(key)) {
            tertiaryListeners.put(key, qrService);
        }
    }

    /**
     * Clears the NFC, GPS and QR entries for the key; timer listeners are left untouched.
     */
    public void removeAllListeners(GnWidgetDataChanges key){
        removeSecondaryListener(key);
        removePrimaryListener(key);
        removeTertiaryListener(key);
    }

    // STOP ALL SERVICES
    public void stopAllServices() {
        // Each STOP is dispatched with every other argument null.
        GpsService.execute(null, null, null, GpsService.GpsAction.STOP, null);
        NfcService.execute(null, null, null, NfcService.NfcAction.STOP, null);
        QrController.dispatch(null, null, null, QrController.QrAction.STOP, null);
        if(ServiceRegistry.getInstance().getTimerServices() != null && ServiceRegistry.getInstance().getTimerServices().get(Action2.ServiceType.TIMER) != null) {
            // Sends one STOP per timer name registered under ServiceType.TIMER; other service
            // types in the map are not stopped here.
            for (String key : ServiceRegistry.getInstance().getTimerServices().get(Action2.ServiceType.TIMER).keySet()) {
                TimerController.dispatch(null, null, null, TimerController.TimerAction.STOP, null, key);
            }
        }
        // Fresh empty maps are assigned instead of calling clear(), so maps handed out earlier
        // keep their old entries but no longer belong to the registry.
        timerServices = null;
        // initialize listeners
        primaryListeners = new LinkedHashMap<>();
        secondaryListeners = new LinkedHashMap<>();
        tertiaryListeners = new LinkedHashMap<>();
        timerListeners = new LinkedHashMap<>();
    }
}
