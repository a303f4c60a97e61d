/*
 * Exposes nearby iBeacons found by a continuous Bluetooth LE scan as a widget value. Each
 * constructor creates a BleLocationService and registers an inner listener, setupWidget starts the
 * scan, and removeWidget stops and resets it. Every scan result replaces the shared fingerPrint
 * list and is copied as rows into a target GnListView if one is named. It then triggers the bound
 * setOnBLE action. getData reads fingerPrint on demand, sorts it by the configured column and
 * order, maps each beacon to one chosen attribute and trims the list to the row limit, while
 * configuration arrives as gn: attributes through invokeObrolioMethod.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.android.blelocationservice.BleLocationService;
import com.obrolio.android.blelocationservice.DeviceEntry;
import com.obrolio.android.blelocationservice.DeviceList;
import com.obrolio.android.service.base.ServiceResult;
import com.obrolio.android.service.base.ServiceResultListener;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.ToastManager;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This widget returns some information about visible iBeacons.
 */
public class GnIBeacon extends View implements GnWidgetLifeCycle, GnWidgetDataChanges {

    /**
     * Log tag used by getData.
     */
    private static String TAG = GnIBeacon.class.getName();

    /*
     * ATTRIBUTES
     */
    public static enum ReturnedResultType {
        /**
         * invokeObrolioMethod resolves these by constant name through valueOf, so the strings in
         * parentheses play no part in that lookup. In getData the same constants select both the
         * sort key and the attribute returned for each beacon.
         */
        MAC("MAC"), UUID("UUID"), MAJOR("major"), MINOR("minor"), TX_POWER("txPower"), RSSI("rssi"), DISTANCE("distance");

        private String returnedResultType;

        private ReturnedResultType(String returnedResultType) {
            this.returnedResultType = returnedResultType;
        }
    }

    /**
     * default = infinity, imposed limit of rows
     */
    Long returnedResult = Long.MAX_VALUE;
    /**
     * column to sort by: MAC, UUID, major, minor, txPower, rssi or distance
     */
    ReturnedResultType sortColumn = null;
    /**
     * "asc"/"regular" or "desc"/"reverse"
     */
    String sortOrder = null;
    /**
     * value returned for each beacon by getData()
     */
    ReturnedResultType returnedResultType = ReturnedResultType.MAC;

    /**
     * id of the GnListView that receives the beacon rows
     */
    String targetWidgetId = null;

    /*
     * VARIABLES
     */
    BleLocationService bleLocationService;
    /**
     * Latest scan result, replaced by every listener callback and also by a sorted getData call
     * with its reordered copy, so the sorted order persists until the next scan arrives. While it
     * is null, getData returns an empty row set.
     */
    DeviceList fingerPrint;

    /**
     * Null until setGlobalEventHandlerReference is called; until then scan results still update
     * the target list but fire no action.
     */
    ActionResolver globalEvent;
    Context context;
    /**
     * Set only by the first constructor; the inflation constructor leaves it at 0.
     */
    int orientation;

    public GnIBeacon(final Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
        // The service and its listener exist as soon as the widget is built, but the scan itself
        // only starts in setupWidget.
        createView();
    }

    /**
     * Inflation constructor. Both constructors have to reach createView(), so the location service
     * exists before setupWidget() or invokeObrolioMethod() use it.
     */
    public GnIBeacon(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    /**
     * Builds the scan service in continuous mode and registers the listener here, while starting
     * the scan is left to setupWidget.
     */
    private void createView() {
        bleLocationService = new BleLocationService(context, "obrolioLauncher");
        bleLocationService.setContinuousMode(true);
        bleLocationService.addResultListener(new BLELocationListener() );
    }

    /**
     * Scan callback: stores the result, pushes it to the target list, then fires the action, so
     * the target list is updated before the action runs.
     */
    class BLELocationListener implements ServiceResultListener {

        @Override
        public void onServiceResult(ServiceResult result) {
            // The service value is cast to DeviceList, so a result of another type throws
            // ClassCastException at this point.
            fingerPrint = (DeviceList)result.getValue();
            setTargetWidget();
            // fires the setOnBLE action if one is bound to this widget
            if ((globalEvent != null) && (StringUtils2.hasMapKey("gn:act_setOnBLE", getTag()))) {
                // The action is looked up by the same key checked above; the data node carries no
                // value, and runAction gets this widget as the source view.
                WidgetDataNode widgetDataNode = new WidgetDataNode("gn:act_setOnBLE", null);
                try {
                    globalEvent.runAction(widgetDataNode, GnIBeacon.this);
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Copies every beacon of fingerPrint into one row with the keys mac, uuid, major, minor,
         * txPower and rssi; distance is not included here. Only mac is typed IBEACON, the others
         * are TEXT, and mac and uuid are lowercased. Without a targetWidgetId nothing is built;
         * with a null fingerPrint an empty row set is still sent to the list.
         */
        private void setTargetWidget() {
            if (targetWidgetId!=null) {
                DtRows dtRows = new DtRows();
                if (fingerPrint != null) {
                    for (DeviceEntry deviceEntry : fingerPrint) {
                        Map<String, GnValue> row = new HashMap<>();
                        GnValue gnValue = new GnValue(new DtIBeacon(deviceEntry.beacon.getAddress().toLowerCase()));
                        gnValue.setDatatype(DataType.IBEACON);
                        row.put("mac", gnValue);

                        GnValue uuidValue = new GnValue( new DtText(deviceEntry.beacon.getUuid().toLowerCase()));
                        uuidValue.setDatatype(DataType.TEXT);
                        row.put("uuid",uuidValue);

                        // Numbers are stored as decimal text, e.g. major 12 becomes "12".
                        GnValue majorValue = new GnValue( new DtText(Integer.toString(deviceEntry.beacon.getMajor())));
                        majorValue.setDatatype(DataType.TEXT);
                        row.put("major",majorValue);

                        GnValue minorValue = new GnValue( new DtText(Integer.toString(deviceEntry.beacon.getMinor())));
                        minorValue.setDatatype(DataType.TEXT);
                        row.put("minor",minorValue);

                        GnValue txPowerValue = new GnValue( new DtText(Integer.toString(deviceEntry.beacon.getTxPower())));
                        txPowerValue.setDatatype(DataType.TEXT);
                        row.put("txPower",txPowerValue);

                        GnValue rssiValue = new GnValue( new DtText(Integer.toString(deviceEntry.beacon.getRssi())));
                        rssiValue.setDatatype(DataType.TEXT);
                        row.put("rssi",rssiValue);

                        dtRows.getRows().add(row);
                    }
                }

                // The target is looked up by its id name through ViewUtils2, starting from this
                // widget; if it is missing or not a GnListView the rows are dropped without
                // notice.
                View widget = ViewUtils2.findViewByIdName(GnIBeacon.this, targetWidgetId);
                if ((widget!=null) && (widget  instanceof GnListView))
                {
                    GnListView listView = (GnListView)widget;
                    listView.setData(new GnValue(dtRows));
                }
            }
        }
    };

    /**
     * Starts the scan. If the service reports it is not running right after start, a short toast
     * is shown, but only when the context is an Activity that is not destroyed, and any error
     * while showing it is printed rather than thrown.
     */
    @Override
    public void setupWidget() {
        if (bleLocationService!=null) {
            bleLocationService.start();

            if (!bleLocationService.isRunning()) {
                try {
                    if ((context != null) && (context instanceof Activity) && (!((Activity) context).isDestroyed()))
                        ToastManager.show(context, "()", "bluetooth LE is not active!", Toast.LENGTH_SHORT);
                } catch (Exception t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops the scan first and then resets the service.
     */
    @Override
    public void removeWidget() {
        if (bleLocationService!=null) {
            bleLocationService.stop();
            bleLocationService.reset();
        }
    }

    /**
     * Stores the resolver the listener needs to fire the setOnBLE action.
     */
    @Override
    public void setGlobalEventHandlerReference(ActionResolver globalEventHandlerConfiguration) {
        globalEvent = globalEventHandlerConfiguration;
    }

    /**
     * Applies one gn: attribute and returns true when the name is known, false otherwise. Numeric
     * attributes go through Long.parseLong, so non-numeric text throws NumberFormatException, and
     * an unknown enum name throws IllegalArgumentException from valueOf; neither is caught here.
     * maxDistance, scanDuration and scanTimeout go straight to the service, with scanTimeout
     * setting its scan interval.
     */
    @Override
    public boolean invokeObrolioMethod(String ref, View view, String obrolioMethod, String methodParam, XmlLayoutInflater xmlLayoutInflater) {
        switch (obrolioMethod) {
            // sortColumn is split at camel case and uppercased before valueOf, so "txPower" maps
            // to TX_POWER. Note that
            // returnedResultType below is not uppercased, so it needs the exact constant name, for
            // example "TX_POWER".
            case "gn:sortColumn": sortColumn = ReturnedResultType.valueOf(methodParam.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase()); return true;
            case "gn:sortOrder": sortOrder = methodParam; return true;
            case "gn:targetWidgetId": targetWidgetId = methodParam; return true;
            case "gn:maxDistance": bleLocationService.setMaxDistance(Long.parseLong(methodParam)); return true;
            case "gn:returnedResult": returnedResult = Long.parseLong(methodParam); return true;
            case "gn:scanDuration":bleLocationService.setScanDuration(Long.valueOf(Long.parseLong(methodParam))); return  true;
            case "gn:scanTimeout":bleLocationService.setScanInterval(Long.valueOf(Long.parseLong(methodParam))); return  true;
            case "gn:returnedResultType":returnedResultType = ReturnedResultType.valueOf(methodParam); return true;
        }
        return false;
    }

    /**
     * Values can't be pushed into this widget: addData and setData both return false and change
     * nothing.
     */
    @Override
    public boolean addData(GnValue gnValue) {
        return false;
    }

    @Override
    public boolean setData(GnValue value) {
        return false;
    }

    /**
     * Builds the value in three steps: an optional sort, mapping each beacon to the
     * returnedResultType attribute, then trimming to returnedResult entries. Sorting runs only
     * when both sortColumn and sortOrder are set.
     */
    @Override
    public GnValue getData() {
        List valueList = new ArrayList<>();
        if (fingerPrint != null) {
            if ((sortColumn != null) && (sortOrder != null)) {
                // Sorted entries are gathered here and then replace fingerPrint; descending order
                // is the ascending list reversed.
                DeviceList tempFP = new DeviceList();
                switch (sortColumn) {
                    case MAC:
                        // Each sort puts entries into a TreeMap keyed by the chosen column.
                        // For MAC and UUID, beacons with equal keys collapse into one: the last one
                        // iterated wins. For the numeric columns, beacons with equal keys are all
                        // kept. For example, three beacons with major 1, 1 and 2 produce three entries.
                        SortedMap<String, DeviceEntry> iBA = new TreeMap<>();
                        for (DeviceEntry bb : fingerPrint) {
                            iBA.put(bb.beacon.getAddress().toLowerCase(), bb);
                        }
                        if (sortOrder != null) {
                            if ((sortOrder.equals("asc")) || (sortOrder.equals("regular"))) {
                                for (DeviceEntry bb : iBA.values()) {
                                    tempFP.add(bb);
                                }
                            } else if ((sortOrder.equals("desc")) || (sortOrder.equals("reverse"))) {
                                for (DeviceEntry bb : iBA.values()) {
                                    tempFP.add(bb);
                                }
                                Collections.reverse(tempFP);
                            }
                        }
                        fingerPrint = tempFP;
                        break;
                    case UUID:
                        // Unlike the MAC case, UUIDs are keyed as returned, without lowercasing,
                        // so the same UUID in upper and lower case gives two separate keys.
                        SortedMap<String, DeviceEntry> uIBA = new TreeMap<>();
                        for (DeviceEntry bb : fingerPrint) {
                            uIBA.put(bb.beacon.getUuid(), bb);
                        }
                        if (sortOrder != null) {
                            if ((sortOrder.equals("asc")) || (sortOrder.equals("regular"))) {
                                for (DeviceEntry bb : uIBA.values()) {
                                    tempFP.add(bb);
                                }
                            } else if ((sortOrder.equals("desc")) || (sortOrder.equals("reverse"))) {
                                for (DeviceEntry bb : uIBA.values()) {
                                    tempFP.add(bb);
                                }
                                Collections.reverse(tempFP);
                            }
                        }
                        fingerPrint = tempFP;
                        break;
                    case MAJOR:
                        SortedMap<Integer, List<DeviceEntry>> mIBA = new TreeMap<>();
                        for (DeviceEntry bb : fingerPrint) {
                            putEntry(mIBA, bb.beacon.getMajor(), bb);
                        }
                        if (sortOrder != null) {
                            if ((sortOrder.equals("asc")) || (sortOrder.equals("regular"))) {
                                for (List<DeviceEntry> bb : mIBA.values()) {
                                    tempFP.addAll(bb);
                                }
                            } else if ((sortOrder.equals("desc")) || (sortOrder.equals("reverse"))) {
                                for (List<DeviceEntry> bb : mIBA.values()) {
                                    tempFP.addAll(bb);
                                }
                                Collections.reverse(tempFP);
                            }
                        }
                        fingerPrint = tempFP;
                        break;
                    case MINOR:
                        SortedMap<Integer, List<DeviceEntry>> miIBA = new TreeMap<>();
                        for (DeviceEntry bb : fingerPrint) {
                            putEntry(miIBA, bb.beacon.getMinor(), bb);
                        }
                        if (sortOrder != null) {
                            if ((sortOrder.equals("asc")) || (sortOrder.equals("regular"))) {
                                for (List<DeviceEntry> bb : miIBA.values()) {
                                    tempFP.addAll(bb);
                                }
                            } else if ((sortOrder.equals("desc")) || (sortOrder.equals("reverse"))) {
                                for (List<DeviceEntry> bb : miIBA.values()) {
                                    tempFP.addAll(bb);
                                }
                                Collections.reverse(tempFP);
                            }
                        }
                        fingerPrint = tempFP;
                        break;
                    case TX_POWER:
                        SortedMap<Integer, List<DeviceEntry>> tpIBA = new TreeMap<>();
                        for (DeviceEntry bb : fingerPrint) {
                            putEntry(tpIBA, bb.beacon.getTxPower(), bb);
                        }
                        if (sortOrder != null) {
                            if ((sortOrder.equals("asc")) || (sortOrder.equals("regular"))) {
                                for (List<DeviceEntry> bb : tpIBA.values()) {
                                    tempFP.addAll(bb);
                                }
                            } else if ((sortOrder.equals("desc")) || (sortOrder.equals("reverse"))) {
                                for (List<DeviceEntry> bb : tpIBA.values()) {
                                    tempFP.addAll(bb);
                                }
                                Collections.reverse(tempFP);
                            }
                        }
                        fingerPrint = tempFP;
                        break;
                    case RSSI:
                        SortedMap<Integer, List<DeviceEntry>> rIBA = new TreeMap<>();
                        for (DeviceEntry bb : fingerPrint) {
                            putEntry(rIBA, bb.beacon.getRssi(), bb);
                        }
                        if (sortOrder != null) {
                            if ((sortOrder.equals("asc")) || (sortOrder.equals("regular"))) {
                                for (List<DeviceEntry> bb : rIBA.values()) {
                                    tempFP.addAll(bb);
                                }
                            } else if ((sortOrder.equals("desc")) || (sortOrder.equals("reverse"))) {
                                for (List<DeviceEntry> bb : rIBA.values()) {
                                    tempFP.addAll(bb);
                                }
                                Collections.reverse(tempFP);
                            }
                        }
                        fingerPrint = tempFP;
                        break;
                    case DISTANCE:
                        // Distances are keyed as Double, so they sort in numeric order.
                        SortedMap<Double, List<DeviceEntry>> dIBA = new TreeMap<>();
                        for (DeviceEntry bb : fingerPrint) {
                            putEntry(dIBA, bb.beacon.getDistance(), bb);
                        }
                        if (sortOrder != null) {
                            if ((sortOrder.equals("asc")) || (sortOrder.equals("regular"))) {
                                for (List<DeviceEntry> bb : dIBA.values()) {
                                    tempFP.addAll(bb);
                                }
                            } else if ((sortOrder.equals("desc")) || (sortOrder.equals("reverse"))) {
                                for (List<DeviceEntry> bb : dIBA.values()) {
                                    tempFP.addAll(bb);
                                }
                                Collections.reverse(tempFP);
                            }
                        }
                        fingerPrint = tempFP;
                        break;
                    default:
                        break;
                }
            }

            // Only MAC is lowercased in the output. For returnedResultType DISTANCE, the distance
            // is added as text.
            for (DeviceEntry iB : fingerPrint) {
                // Every chosen attribute, numeric or not, is wrapped in a DtIBeacon as a string.
                switch (returnedResultType) {
                    case MAC:
                        valueList.add(new DtIBeacon(iB.beacon.getAddress().toLowerCase()));
                        break;
                    case UUID:
                        valueList.add(new DtIBeacon(iB.beacon.getUuid()));
                        break;
                    case MAJOR:
                        valueList.add(new DtIBeacon(Integer.toString(iB.beacon.getMajor())));
                        break;
                    case MINOR:
                        valueList.add(new DtIBeacon(Integer.toString(iB.beacon.getMinor())));
                        break;
                    case TX_POWER:
                        valueList.add(new DtIBeacon(Integer.toString(iB.beacon.getTxPower())));
                        break;
                    case RSSI:
                        valueList.add(new DtIBeacon(Integer.toString(iB.beacon.getRssi())));
                        break;
                    case DISTANCE:
                        valueList.add(new DtIBeacon(String.valueOf(iB.beacon.getDistance())));
                        break;
                }
            }
        }

        // Keeps the first returnedResult values and drops the rest from the end: with 5 beacons
        // and returnedResult 2, three removals leave the first two in sorted order. The default
        // Long.MAX_VALUE never trims, and 0 empties the list.
        while (valueList.size() > returnedResult) {
            valueList.remove(valueList.size() - 1);
        }
        // The result is always typed ROWS, and its rows are empty when there is no scan result
        // yet.
        GnValue gnValue = new GnValue();
        gnValue.setDatatype(DataType.ROWS);
        DtRows dtRows = new DtRows();
        dtRows.getRows().addAll(valueList);
        gnValue.setValue(dtRows);
        Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "getData() " +
                "(id: "+ StringUtils2.getMapValue("android:id",getTag())+", type: "+gnValue.getDatatype()+"): "+
                gnValue.getValue());
        return gnValue;
    }

    /**
     * Groups entries under their key in arrival order, creating the list on first use. Because
     * descending order reverses the whole ascending list, ties come out reversed as well: beacons
     * A and B with major 1 and C with major 2 give A, B, C ascending and C, B, A descending.
     */
    private static <K> void putEntry(SortedMap<K, List<DeviceEntry>> map, K key, DeviceEntry entry) {
        List<DeviceEntry> entries = map.get(key);
        if (entries == null) {
            entries = new ArrayList<>();
            map.put(key, entries);
        }
        entries.add(entry);
    }

    /**
     * Loads nothing; beacon data reaches this widget only through the scan listener.
     */
    @Override
    public void backLoad() {
        // n. a.
    }

    /**
     * No layout or storage configuration is supplied; both of these return null.
     */
    @Override
    public Map layoutConfiguration() {
        // n. a.
        return null;
    }

    @Override
    public Map storageConfiguration() {
        // n. a.
        return null;
    }

    /**
     * Nothing is left to do here, since each attribute handled in invokeObrolioMethod takes effect
     * at once.
     */
    @Override
    public void onAllMethodsInvoked(View widget) {
        // n. a.
    }

    @Override
    public void onSetTagComplete(Object tag) {
        // n. a.
    }
}
