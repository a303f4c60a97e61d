/*
 * Gets device locations, either from a GpsManager or from the mock location held by the hosting
 * LayoutActivity, and hands results to a BundleCallback as string extras. Calling
 * fireStopCallbacks starts the work: in mock mode it processes the activity's mock location
 * directly; otherwise it loads the stored providers, request tag, distance, interval and
 * single-update flag into GpsManager and starts tracking. Every fix reaches processLocation
 * through whichever listener interface is registered. There it is formatted and delivered as
 * coordinates, or as an address result when address lookup is on. firePauseCallbacks stops and
 * releases tracking, and injectMockLocation picks the activity's mock location from built-in
 * samples.
 */
package com.obrolio.services;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.android.gps.tracking.GpsManager;
import com.obrolio.android.gps.listeners.LocationChangeListener;
import com.obrolio.android.gps.listeners.LocationUpdateListener;
import com.obrolio.android.service.base.ServiceBase;
import com.obrolio.logging.Logger2;
import com.obrolio.services.address.AddressLookup;
import com.obrolio.services.async.BundleCallback;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.utils.AgPreferences;

import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.Locale;
import java.util.Random;

public class LocationService extends ServiceBase implements LocationChangeListener, LocationUpdateListener {

    private static final String logTag = "com.obrolio.services.LocationService";
    private Context context;

    private int updateCount = 0;
    private int errorCount = 0;
    private int retryCount = 0;
    private int lastErrorCode = 0;

    /**
     * When true, each fix is turned into an address result rather than plain coordinates; see
     * processLocation.
     */
    private boolean addressLookup;

    /**
     * These hold the latest fix as text and read "0.0" until the first fix is processed.
     */
    private String latitudeText = "0.0";
    private String longitudeText = "0.0";
    /**
     * Every processed fix appends its accuracy to this text instead of replacing it.
     */
    private String accuracyText = "";
    /**
     * Filled by nmeaListener from GPGSA sentences.
     */
    private String hdopText = "";
    private String vdopText = "";

    /**
     * Called without a null check for every result, including the network-error Bundle, so it must
     * be set before any fix is processed.
     */
    public BundleCallback resultListener = null;

    /**
     * When true, location data comes from the hosting LayoutActivity, so context must then be a
     * LayoutActivity or the casts below throw ClassCastException.
     */
    boolean useMockLocation = false;

    /**
     * Only stored and returned by setPendingResult and fireStartCallbacks; nothing else in this
     * class reads it.
     */
    private AbstractMap.SimpleEntry<Integer, WidgetDataNode> pendingResult = null;

    Handler handler = new Handler();
    GpsManager locationProvider;
    /**
     * Selects GpsManager's update listener when true and its change listener when false; both end
     * in processLocation.
     */
    boolean useNmeaListener = true;
    boolean singleUpdate = false;
    /**
     * The default asks only the GPS provider; the constructor replaces it with the caller's array.
     */
    String[] providers = { LocationManager.GPS_PROVIDER };

    // Reads the DOP values (fields 15 and 16) from GPGSA sentences
    GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            if (nmea.contains("GPGSA")) {
                String[] parts = nmea.split(",");
                if (parts.length > 0) {
                    hdopText = parts[15];
                    vdopText = parts[16];
                }
            }
        }
    };

    private String requestTag;
    /**
     * Boxed values, passed unchanged to GpsManager.setRequestOptions together with requestTag.
     */
    private Integer minDistance;
    private Long minInterval;

    /**
     * Stores the settings but starts nothing. GpsManager is built on the application context, not
     * the given one, and only the listener matching useNmeaListener is registered.
     */
    public LocationService(Context context, boolean addressLookup, BundleCallback listener, boolean useNmeaListener, boolean useMockLocation, String[] providers, String requestTag, Integer minDistance, Long minInterval, boolean singleUpdate) {
        super(context, "");
        this.context = context;
        this.addressLookup = addressLookup;
        this.resultListener = listener;
        this.useNmeaListener = useNmeaListener;
        this.useMockLocation = useMockLocation;
        this.providers = providers;
        this.requestTag = requestTag;
        this.minDistance = minDistance;
        this.minInterval = minInterval;
        this.singleUpdate = singleUpdate;
        locationProvider = new GpsManager(ObrolioLauncherApplication.getInstance().getApplicationContext());

        if(useNmeaListener) {
            locationProvider.setUpdateListener((LocationUpdateListener) this);
        } else {
            locationProvider.setChangeListener((LocationChangeListener) this);
        }
    }

    public void setUseMockLocation(boolean useMockLocation) {
        this.useMockLocation = useMockLocation;
    }

    /**
     * Unlike the constructor, this also clears the other listener, so after a switch exactly one
     * delivery path stays registered.
     */
    public void setUseNmeaListener(boolean useNmeaListener) {
        if(useNmeaListener) {
            locationProvider.setUpdateListener((LocationUpdateListener) this);
            locationProvider.setChangeListener((LocationChangeListener) null);
        } else {
            locationProvider.setUpdateListener((LocationUpdateListener) null);
            locationProvider.setChangeListener((LocationChangeListener) this);
        }
        this.useNmeaListener = useNmeaListener;

    }

    /**
     * Returns the stored pending result and starts nothing; tracking begins in fireStopCallbacks.
     */
    public AbstractMap.SimpleEntry<Integer, WidgetDataNode> fireStartCallbacks() {
        return pendingResult;
    }

    public void setPendingResult(AbstractMap.SimpleEntry<Integer, WidgetDataNode> result) {
        this.pendingResult = result;
    }

    /**
     * Starts delivery. In mock mode with no mock location set, processLocation only logs and the
     * callback is never called.
     */
    public void fireStopCallbacks() {
        if (useMockLocation) {
            processLocation(getMockLocation());
        } else {
            startGpsListening();
        }
    }

    /**
     * Copies only latitude and longitude into a new Location whose provider is "mock"; the label
     * stays on the activity's entry. Returns null when the activity has no mock location.
     */
    private Location getMockLocation() {
        if (((LayoutActivity) context).mockLocation == null) {
            return null;
        }

        Location location = new Location("mock");
        location.setLatitude(((LayoutActivity) context).mockLocation.getLatitude());
        location.setLongitude(((LayoutActivity) context).mockLocation.getLongitude());
        return location;
    }

    /**
     * Only reports whether GpsManager is tracking; it does not restart anything.
     */
    public boolean notifyResume() {
        if (locationProvider.isTracking()) {
            return true;
        }
        return false;
    }

    /**
     * Tracking is stopped first, then GpsManager is released.
     */
    public void firePauseCallbacks() {
        Logger2.logGroup(Logger2.LogGroup.SERVICE, logTag, "STOPPING GPS TRACKING");
        if (locationProvider != null) {
            locationProvider.stopTracking();
            locationProvider.release();
        }
    }

    /**
     * Settings are copied into GpsManager on every start, so setter changes made since the last
     * start take effect here.
     */
    private void startGpsListening() {
        locationProvider.setProviders(providers);
        locationProvider.setRequestOptions(requestTag, minDistance, minInterval);
        locationProvider.setSingleUpdate(singleUpdate);
        locationProvider.startTracking();
    }

    /**
     * Shared sink for fixes from both listener interfaces and for mock data. A null location is
     * logged and dropped without notifying resultListener.
     */
    private void processLocation(Location location) {

        if (location == null) {
            Logger2.logGroup(Logger2.LogGroup.SERVICE, logTag, "readLocation(): location is NULL!");
            return;
        }
        // The US locale with exactly eight fraction digits always gives a dot separator: 48.1
        // becomes "48.10000000" and -16.45 becomes "-16.45000000". The same strings feed the
        // lookup URL and the result Bundle.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(8);
        nf.setMinimumFractionDigits(8);

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        latitudeText = nf.format(lat);
        longitudeText = nf.format(lng);

        accuracyText += location.getAccuracy();

        Logger2.logGroup(Logger2.LogGroup.SERVICE, logTag, "GPS provider: LAT=" + latitudeText + ", LON=" + longitudeText);
        if (addressLookup) {
            // Mock data is never looked up. After 100 ms on the main thread, the activity's raw
            // mock coordinates and label are delivered instead of the formatted strings.
            if (useMockLocation) {
                Handler handler = new Handler(context.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deliverAddressResult(String.valueOf(((LayoutActivity) context).mockLocation.getLatitude()), String.valueOf(((LayoutActivity) context).mockLocation.getLongitude()), ((LayoutActivity) context).mockLocation.getLabel());
                    }
                }, 100);
            } else {

                // With no active or connecting network, the caller gets a Bundle holding only
                // ASYNC_ADDRESS_ERROR=true and no coordinates.
                if (isNetworkAvailable()) {
                    String URL_string = buildNominatimUrl(latitudeText, longitudeText);

                    // The lookup receives this service and the formatted coordinates;
                    // deliverAddressResult is the public entry for returning an address.
                    AddressLookup api = new AddressLookup(context, URL_string, 0, LocationService.this, latitudeText, longitudeText);
                    api.fetchDisplayAddress();
                } else {
                    Bundle locationBundle = new Bundle();
                    locationBundle.putBoolean("ASYNC_ADDRESS_ERROR", true);
                    resultListener.processFinish(locationBundle);
                }
            }

        } else {

            deliverLocation(latitudeText, longitudeText);

        }
    }

    /**
     * The base URL comes from the PREF_KEY_NOMINATIM_URL preference and must end with a slash,
     * because "reverse" is appended directly. zoom=18 and addressdetails=1 are fixed.
     */
    private String buildNominatimUrl(String latitude, String longitude) {
        return AgPreferences.getString("PREF_KEY_NOMINATIM_URL", "https://nominatim.geo.example/") + "reverse?format=json&lat=" + latitude + "&lon=" + longitude + "&zoom=18&addressdetails=1";
    }

    /**
     * getActiveNetworkInfo returns null when there is no network. A connecting network also counts
     * as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * The address and both coordinates go into a single Bundle under ASYNC_ADDRESS, ASYNC_LATITUDE
     * and ASYNC_LONGITUDE.
     */
    public void deliverAddressResult(String latitude, String longitude, String address) {
        Bundle bundle = new Bundle();
        bundle.putString("ASYNC_ADDRESS", address);

        bundle.putString("ASYNC_LATITUDE", latitude);
        bundle.putString("ASYNC_LONGITUDE", longitude);

        resultListener.processFinish(bundle);
    }

    /**
     * In mock mode the arguments are ignored. After 50 ms the activity's mock entry is read again;
     * if it has been cleared by then, an empty Bundle is still delivered.
     */
    public void deliverLocation(String latitude, String longitude) {
        Bundle bundle = new Bundle();
        if(useMockLocation) {
            Handler handler = new Handler(context.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getMockLocation() != null) {
                        bundle.putString("ASYNC_LATITUDE", String.valueOf(getMockLocation().getLatitude()));
                        bundle.putString("ASYNC_LONGITUDE", String.valueOf(getMockLocation().getLongitude()));
                        bundle.putString("ASYNC_ADDRESS", String.valueOf(((LayoutActivity) context).mockLocation.getLabel()));
                    }
                    resultListener.processFinish(bundle);
                }
            }, 50);

        } else {
            bundle.putString("ASYNC_LATITUDE", latitude);
            bundle.putString("ASYNC_LONGITUDE", longitude);

            resultListener.processFinish(bundle);
        }
    }

    public void setAddressLookup(boolean addressLookup) {
        this.addressLookup = addressLookup;
    }

    public boolean getAddressLookup() {
        return addressLookup;
    }

    /**
     * Both listener callbacks lead into processLocation, so the result does not depend on which
     * one GpsManager calls.
     */
    @Override
    public void onLocationUpdated(Location location) {
        processLocation(location);
    }

    @Override
    public void onLocationChanged(Location location) {
        processLocation(location);
    }

    /**
     * Left empty; tracking is driven by fireStopCallbacks and firePauseCallbacks instead.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * Acts only when the PREF_KEY_GPS_MOCK preference is true. Otherwise it logs and leaves the
     * activity's current mock location unchanged.
     */
    public static void injectMockLocation(LayoutActivity context) {
        boolean enableMock = AgPreferences.getBoolean("PREF_KEY_GPS_MOCK", false);

        if (enableMock){
            Random randomGenerator = new Random();
            // nextInt(10) + 1 yields 1 to 10, so one case always matches; for example, nextInt
            // returning 0 selects case 1.
            int rand = randomGenerator.nextInt(10) + 1;

            GpsEntry location = new GpsEntry();
            switch (rand) {
                case 1:
                    // A label may hold several address variants joined by "|||". It is passed on
                    // unchanged as ASYNC_ADDRESS.
                    location.setLabel("Nollendorfstraße, 23, 10777,Schöneberg, Sunbeam Energy Shop, Tempelhof-Schöneberg, Berlin, Deutschland|||Nollendorfstraße, 23, 10777,Schöneberg, Rent-A-Trainer-Berlin Gym, Tempelhof-Schöneberg, Berlin, Deutschland|||Nollendorfstraße, 23, 10777,Schöneberg, Ventriga GmbH, Tempelhof-Schöneberg, Berlin, Deutschland|||Nollendorfstraße, 23, 10777,Schöneberg, Tempelhof-Schöneberg, Berlin, Deutschland");
                    location.setLatitude(52.49738);
                    location.setLongitude(13.35033);
                    break;
                case 2:
                    location.setLabel("Frankfurter Straße, 200, 51147,Köln,Wahn, Eiscafé Forum, Porz, Köln, Regierungsbezirk Köln, Nordrhein-Westfalen, Deutschland|||Frankfurter Straße, 200, 51147,Köln,Wahn, Day & Night Fashion, Porz, Köln, Regierungsbezirk Köln, Nordrhein-Westfalen, Deutschland|||Frankfurter Straße, 200, 51147,Köln,Wahn, Groove Bar & Lounge, Porz, Köln, Regierungsbezirk Köln, Nordrhein-Westfalen, Deutschland|||Frankfurter Straße, 200, 51065,Köln,Buchheim, TÜV, Mülheim, Köln, Regierungsbezirk Köln, Nordrhein-Westfalen, Deutschland");
                    location.setLatitude(50.85793);
                    location.setLongitude(7.08597);
                    break;
                case 3:
                    location.setLabel("Leystraße, 87-93, 1200,KG Brigittenau, Brigittenau, Wien, Österreich|||Leystraße, 87-93, 1200,KG Brigittenau, Fuhrhof MA48, Brigittenau, Wien, Österreich");
                    location.setLatitude(48.23555);
                    location.setLongitude(16.38655);
                    break;
                case 4:
                    location.setLabel("Schillerstraße, 2, 15366,Neuenhagen, Märkisch-Oderland, Brandenburg, Deutschland|||Schillerstraße, 2, 15345,Rehfelde-Siedlung,Rehfelde, Rehfelde-Siedlung, Märkische Schweiz, Märkisch-Oderland, Brandenburg, Deutschland|||Schillerstraße, 2, 15370,Fredersdorf-Nord,Fredersdorf-Vogelsdorf, Fredersdorf-Nord, Märkisch-Oderland, Brandenburg, Deutschland|||Schillerstraße, 2, 15344,Strausberg, Märkisch-Oderland, Brandenburg, Deutschland");
                    location.setLatitude(52.51835);
                    location.setLongitude(13.70561);
                    break;
                case 5:
                    location.setLabel("Eichenbühler Straße, 79, 63927,Miltenberg,Bürgstadt, Franken-Garage, Miltenberg, Verwaltungsgemeinschaft Erftal, Landkreis Miltenberg, Unterfranken, Bayern, Deutschland|||Eichenbühler Straße, 79, 63927,Miltenberg,Bürgstadt, Miltenberg, Verwaltungsgemeinschaft Erftal, Landkreis Miltenberg, Unterfranken, Bayern, Deutschland");
                    location.setLatitude(49.70596);
                    location.setLongitude(9.27597);
                    break;
                case 6:
                    location.setLabel("Calle Jacaranda, 8, 38360,Urbanizacion Los Naranjos,El Sauzal, Urbanizacion Los Naranjos, Santa Cruz de Tenerife, Canarias, España");
                    location.setLatitude(28.46721);
                    location.setLongitude(-16.45042);
                    break;
                case 7:
                    location.setLabel("Meckenheimer Straße, 55, 53919,Pfingstmühle,Weilerswist, Pfingstmühle, Metternich, Kreis Euskirchen, Regierungsbezirk Köln, Nordrhein-Westfalen, Deutschland");
                    location.setLatitude(50.73406);
                    location.setLongitude(6.89141);
                    break;
                case 8:
                    location.setLabel("東京都庁, ふれあい通り, 新宿区, 東京都, 163-8001, 日本");
                    location.setLatitude(35.6894875);
                    location.setLongitude(139.6917063);
                    break;
                case 9:
                    location.setLabel("Grand Parade, City Centre, Cape Town, City of Cape Town, Western Cape, 8001, South Africa");
                    location.setLatitude(-33.9248685);
                    location.setLongitude(18.42405529);
                    break;
                case 10:
                    location.setLabel("Celery Drive, Oakes Field, New Providence, 242, The Bahamas");
                    location.setLatitude(25.0479835);
                    location.setLongitude(-77.355413);
                    break;
            }
            // Replaces any earlier mock entry; each call draws a new random sample.
            context.mockLocation = location;
        } else {
            Logger2.logGroup(Logger2.LogGroup.SERVICE, logTag, "Please enable mock location checkbox in obrolio launcher preferences.");
        }
    }

    /**
     * These setters only store values, which reach GpsManager on the next startGpsListening.
     */
    public void setProviders(String[] providers) {
        this.providers = providers;
    }

    public void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    public void setMinDistance(Integer minDistance) {
        this.minDistance = minDistance;
    }

    public void setMinInterval(Long intervalMs) {
        this.minInterval = intervalMs;
    }

    public void setSingleUpdate(boolean singleUpdate) {
        this.singleUpdate = singleUpdate;
    }
}
