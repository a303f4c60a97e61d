/*
 * Dispatches GPS directives from layout actions onto one shared LocationService. The service sits
 * in the ServiceRegistry timer-service map under ServiceType.GPS, with a null inner key. execute()
 * picks a case by GpsAction, and most cases go through getOrCreateGps, which builds the map and
 * the service on demand, so configuration directives can arrive before START. Each widget that
 * starts GPS is registered as a secondary listener, paired with its own GpsService holding that
 * widget's showAddress and triggerAction settings. When the location service finishes, the
 * callback from createFinishListener walks those listeners and pushes either an address text or a
 * coordinate pair into each widget. It may then run that widget's trigger action.
 */
package com.obrolio.services;

import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.obrolio.actions.Action2;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.android.service.base.ServiceBase;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.logging.Logger2;
import com.obrolio.services.async.BundleCallback;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.AgPreferences;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class GpsService {

    /**
     * When true, the finish callback sends this widget the address text instead of coordinates; a
     * new instance starts with false.
     */
    private boolean showAddress;
    private static final String TAG = "com.obrolio.services.GpsService";

    /**
     * Layout id paired with the action node to run; the finish callback runs the node only while
     * that id is the current layout id.
     */
    private AbstractMap.SimpleEntry<Integer, WidgetDataNode> triggerAction = null;

    public AbstractMap.SimpleEntry<Integer, WidgetDataNode> getTriggerAction() {
        return triggerAction;
    }

    public void setTriggerAction(AbstractMap.SimpleEntry<Integer, WidgetDataNode> triggerAction) {
        this.triggerAction = triggerAction;
    }

    public boolean getShowAddress() {
        return showAddress;
    }

    public void setShowAddress(boolean showAddress) {
        this.showAddress = showAddress;
    }

    /**
     * parameter is split on commas for PROVIDERS, TRIGGER and FAILOVER, so it must be non-null for
     * those cases; root is not read here.
     */
    public static void execute(final View source, final Action2 action2, HashMap<String, String> root, GpsAction attr, String parameter) {
        switch (attr) {
            case START:
                if (source instanceof GnWidgetDataChanges) {
                    // A fresh GpsService per START, so the widget starts with address display off
                    // and no trigger action.
                    ServiceRegistry.getInstance().addSecondaryListener((GnWidgetDataChanges) source, new GpsService());
                }
                // On a false result from notifyResume the stop callbacks are fired; on true the
                // directive is only logged. The second getOrCreateGps call returns the same
                // registry entry as the first.
                if (!getOrCreateGps(source, action2).notifyResume()) {
                    getOrCreateGps(source, action2).fireStopCallbacks();
                } else {
                    Logger2.logGroup(Logger2.LogGroup.SERVICE, TAG, "GPS service already working, ignoring START parameter.");
                }
                break;
            case STOP:
                // Returns early when there is no GPS entry, or when the service is neither resumed
                // nor in mock mode.
                if (!isGpsRunning()) {
                    return;
                }

                getGpsHandler().firePauseCallbacks();
                // Re-checked after pausing: secondary listeners are cleared only if the pause left
                // the service reported as not running.
                if(!isGpsRunning()) {
                    ServiceRegistry.getInstance().getSecondaryListeners().clear();
                    Logger2.logGroup(Logger2.LogGroup.SERVICE, TAG, "GPS service stopped and all listeners cleared.");
                }

                // Dropping the entry means the next getOrCreateGps builds a new LocationService
                // with default settings, losing providers, trigger and failover values set
                // earlier.
                ServiceRegistry.getInstance().getTimerServices().remove(Action2.ServiceType.GPS);
                break;
            case PROVIDERS:
                // For example "gps,network" gives two provider names; no trimming is done, so
                // "gps, network" keeps the leading space in the second name.
                String providers[] = parameter.split(",");

                getOrCreateGps(source, action2).setProviders(providers);
                break;
            case MOCKLOCATION:
                getOrCreateGps(source, action2).setUseMockLocation(true);
                break;
            case GPSPRECISION:
                getOrCreateGps(source, action2).setUseNmeaListener(true);
                break;
            case SHOWADDRESS:
                // Only the exact string "false" turns lookup off; null or any other text, such as
                // "False", turns it on.
                if(parameter != null && parameter.equals("false"))
                    getOrCreateGps(source, action2).setAddressLookup(false);
                else
                    getOrCreateGps(source, action2).setAddressLookup(true);

                break;
            case TRIGGER:
                // Expects "guid,dataNodeName". With no comma, params[1] throws
                // ArrayIndexOutOfBoundsException, and extra fields are ignored.
                String[] params = parameter.split(",");
                String guid = params[0];
                String dataNodeName = params[1];

                final WidgetDataNode node = new WidgetDataNode();
                node.setName("gn:act_trigger");
                node.setValue(guid + "," + dataNodeName);

                // The context must be a LayoutActivity or this cast throws; the node is stored
                // with the current layout id.
                getOrCreateGps(source, action2).setPendingResult(new AbstractMap.SimpleEntry<>(((LayoutActivity)StorageManager.getInstance().getContext()).getCurrentLayoutId(), node));
                break;
            case FAILOVER:
                // Expects "tag,minDistance,minInterval". For example "backup,50,10000" sets tag
                // "backup", distance 50 and interval 10000. A non-numeric field throws
                // NumberFormatException after the earlier setters have already run.
                String[] vals = parameter.split(",");

                getOrCreateGps(source, action2).setRequestTag(vals[0]);
                getOrCreateGps(source, action2).setMinDistance(Integer.parseInt(vals[1]));
                getOrCreateGps(source, action2).setMinInterval(Long.parseLong(vals[2]));
                break;
            case DISABLEMINDISTANCECHECK:
                getOrCreateGps(source, action2).setSingleUpdate(true);
                break;
        }
    }

    /**
     * Reports false when the map is null, the GPS entry is missing, or the service returns false
     * from notifyResume while mock location is off; mock mode alone counts as running.
     */
    private static boolean isGpsRunning() {
        if(ServiceRegistry.getInstance().getTimerServices() == null ||
                ServiceRegistry.getInstance().getTimerServices().get(Action2.ServiceType.GPS) == null ||
                (!((LocationService)ServiceRegistry.getInstance().getTimerServices().get(Action2.ServiceType.GPS).get(null)).notifyResume() &&
                        !((LocationService)ServiceRegistry.getInstance().getTimerServices().get(Action2.ServiceType.GPS).get(null)).useMockLocation))
        {
            Logger2.logGroup(Logger2.LogGroup.SERVICE, TAG, "Service GPS not running");
            return false;
        }
        return true;
    }

    /**
     * Assumes the map and GPS entry exist; otherwise the chained get calls throw
     * NullPointerException.
     */
    private static LocationService getGpsHandler() {
        return (LocationService)ServiceRegistry.getInstance().getTimerServices().get(Action2.ServiceType.GPS).get(null);
    }

    /**
     * Creates only what is missing: first the outer map, then a GPS entry whose LocationService
     * starts with the GPS provider alone and mock mode taken from the PREF_KEY_GPS_MOCK
     * preference.
     */
    private static LocationService getOrCreateGps(final View source, final Action2 action2) {
        if (ServiceRegistry.getInstance().getTimerServices() == null) {
            Logger2.logGroup(Logger2.LogGroup.SERVICE, TAG, "Currently no services are running, instancing services.");
            ServiceRegistry.getInstance().setTimerServices(new HashMap<Action2.ServiceType, Map<String, ServiceBase>>());
        }

        if (ServiceRegistry.getInstance().getTimerServices().get(Action2.ServiceType.GPS) == null) {
            // The source and action2 from this first creating call are captured by the finish
            // listener; later calls with other views do not replace them.
            LocationService gps = new LocationService(StorageManager.getInstance().getContext(),
                    false,
                    createFinishListener(source, action2), true,
                    AgPreferences.getBoolean("PREF_KEY_GPS_MOCK", false),
                    new String[]{LocationManager.GPS_PROVIDER},
                    null,
                    null,
                    null,
                    false);

            HashMap<String, ServiceBase> map = new HashMap<String, ServiceBase>();
            map.put(null, gps);
            ServiceRegistry.getInstance().getTimerServices().put(Action2.ServiceType.GPS, map);
        }

        return getGpsHandler();
    }

    private static BundleCallback createFinishListener(final View source, final Action2 action2) {
        return new BundleCallback() {
            @Override
            public void processFinish(Bundle output) {
                // Iterates a copy, so listeners added or cleared during the loop do not disturb
                // iteration.
                LinkedHashMap tmp = new LinkedHashMap(ServiceRegistry.getInstance().getSecondaryListeners());
                Set entrySet = tmp.entrySet();

                for (Object aEntrySet : entrySet) {
                    Map.Entry mEntry = (Map.Entry) aEntrySet;

                    GnWidgetDataChanges widget = (GnWidgetDataChanges) mEntry.getKey();
                    GpsService gps = (GpsService) mEntry.getValue();
                    GnValue data = new GnValue();

                    if(gps.getShowAddress()) {
                        data.setDatatype(DataType.TEXT);
                        // ASYNC_ADDRESS is read without a default, so a bundle lacking it gives
                        // the widget null text.
                        data.setValue(new DtText(output.getString("ASYNC_ADDRESS")));
                    }
                    else {
                        data.setDatatype(DataType.GPS);
                        DtGps current = new DtGps();
                        // Both strings must be non-empty; for example "52.1" and "4.3" become a
                        // DtGps with those doubles. Otherwise the widget gets a GPS-typed value
                        // with no value set.
                        if(!output.getString("ASYNC_LATITUDE", "").equals("") && !output.getString("ASYNC_LONGITUDE", "").equals("")) {
                            current.setLatitude(Double.valueOf(output.getString("ASYNC_LATITUDE")));
                            current.setLongitude(Double.valueOf(output.getString("ASYNC_LONGITUDE")));

                            data.setValue(current);
                        }
                    }

                    widget.setData(data);

                    // The boxed key is unboxed for the int comparison. The action runs with the
                    // source captured at creation, not the widget being looped over.
                    if(gps.getTriggerAction() != null && gps.getTriggerAction().getKey() == ((LayoutActivity) StorageManager.getInstance().getContext()).getCurrentLayoutId())
                        action2.executeAction(gps.getTriggerAction().getValue(), source);
                }
            }
        };
    }

    /**
     * Maps directive strings to cases; matching in fromValue is exact and case-sensitive, and an
     * unknown string gives null, which makes switch(attr) in execute throw NullPointerException.
     */
    public enum GpsAction {
        START("start"),
        STOP("stop"),
        MOCKLOCATION("mockLocation"),
        GPSPRECISION("gpsPrecision"),
        TRIGGER("triggerActionSet"),
        SHOWADDRESS("showAddress"),
        PROVIDERS("providers"),
        FAILOVER("failover"),
        DISABLEMINDISTANCECHECK("disableMinDistanceCheck");

        private final String value;

        GpsAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static GpsAction fromValue(String v) {

            for (GpsAction c : GpsAction.values()) {
                if (c.getValue().equals(v))
                    return c;
            }

            return null;
        }
    }
}
