/*
 * Resolves a Nominatim search URL into address text and delivers it either to a LocationService
 * listener or into widgets. An instance built with a URL, mode, listener and target id and name
 * chains two OkHttp requests: fetchDisplayAddress parses the first JSON result into an
 * EnNominatimEntity, then fetchDetails requests searchUrl of that entity's query and formats the
 * reply. The address, targetId and targetName fields are shared by both callbacks and are
 * rewritten before the result is posted to the main looper. The static lookupToWidget and
 * lookupAndFill pair runs the same two-step chain for a widget. When a trigger id is given, they
 * fire a trigger action after the result is applied or the request fails.
 */
package com.obrolio.services.address;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.Action2;
import com.obrolio.actions.ActionParser;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.WidgetDataNodeList;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EnNominatimEntity;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.services.LocationService;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.CellLocationParser;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Looks up addresses through a Nominatim search service.
 */
public class AddressLookup {
    /**
     * Every query string built by parseNominatim is appended directly to this prefix, so it must
     * keep ending in "&" for the first appended parameter to stay separate. It is the path under
     * the Nominatim server, the preference PREF_KEY_NOMINATIM_URL.
     */
    public static String baseUrl = "search?format=json&addressdetails=1&";

    /**
     * Joins the server root from preferences, baseUrl and the query with no separator of its own,
     * so the stored server URL needs its trailing slash, as in the default value.
     */
    public static String searchUrl(String query) {
        return AgPreferences.getString("PREF_KEY_NOMINATIM_URL", "https://nominatim.example/") + baseUrl + query;
    }
    private String url = "";
    /**
     * Chooses the result path: 0 delivers address text through deliverAddressResult, and any other
     * value parses coordinates and calls deliverLocation.
     */
    private int mode = 0;
    private Context context;
    /**
     * Holds the first response's display address until fetchDetails replaces it with formatted
     * text from the second response, so both callbacks of one instance write it in turn.
     */
    private String address = "";
    private LocationService listener;
    /**
     * Passed back to the listener unchanged in mode 0; in mode 1 parseXmlFields overwrites it, and
     * targetName, with the parsed latitude and longitude.
     */
    private String targetId = "";
    private String targetName = "";
    private static String TAG = "com.obrolio.services.address.AddressLookup";

    /**
     * Sends no request; fetchDisplayAddress or applyToWidgets must be called to start the lookup
     * on the stored URL.
     */
    public AddressLookup(Context context, String mUrl, int mode, LocationService listener, String id, String name) {
        this.context = context;
        url = mUrl;
        this.mode = mode;
        this.listener = listener;
        targetId = id;
        targetName = name;
    }

    /**
     * Fetches the display address and then requests the address details.
     */
    public void fetchDisplayAddress() {
        // Runs asynchronously, and the listener only hears back through fetchDetails, so any
        // failure in this first step ends the lookup silently.
        Request request = new Request.Builder().url(url).build();
        Call nominatimCall = ObrolioLauncherApplication.getHttpClient().newCall(request);

        nominatimCall.enqueue(new Callback() {

            // No listener call is made on a network failure, so a caller waiting for
            // deliverAddressResult or deliverLocation gets nothing.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                // isSuccessful already means a 2xx code, so this only narrows it to exactly 200; a
                // 204, for example, is ignored like a failure.
                if (response.isSuccessful() && response.code() == 200) {
                    InputStream is;
                    try {
                        EnNominatimEntity place;
                        is = response.body().byteStream();
                        // Both modes read the JSON search result before requesting the details.
                        if (mode == 0) {
                            String suggestionsJson = readStream(is);
                            place = parseNominatim(suggestionsJson);
                        } else {
                            place = parseNominatim(readStream(is));
                        }
                        // Set before the details request so the display address stays as the
                        // result if the details reply cannot be parsed or holds no entries.
                        address = place.getDisplayAddress();
                        fetchDetails(searchUrl(place.getSearchUrl()));
                    } catch (Exception e) {
                        // Catches JSON errors from parseNominatim and a null place address, which
                        // also stops the chain without notifying the listener.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Second request of the chain. It formats the reply into address, in mode 1 extracts
     * coordinates from the same text, then hands the result to the listener on the main thread.
     */
    private void fetchDetails(String detailsUrl) {

        Request request = new Request.Builder().url(detailsUrl).build();
        Call nominatimCall = ObrolioLauncherApplication.getHttpClient().newCall(request);

        nominatimCall.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                if (response.isSuccessful() && response.code() == 200) {
                    InputStream is;

                    is = response.body().byteStream();
                    // readStream consumes the stream to the end and closes it, so the XML parse
                    // below reads the text that was already read.
                    final String finalDetails = readStream(is);
                    // Must run before the Runnable is posted, because the posted code reads the
                    // address field that this call rewrites.
                    parseAddressArray(finalDetails);
                    // The bytes come from the already-read string, since the response stream was
                    // consumed and closed by readStream.
                    if (mode == 1) parseXmlFields(new ByteArrayInputStream(finalDetails.getBytes()));
                    is.close();
                    // Listener calls are posted to the main looper of the stored context because
                    // OkHttp runs onResponse on a background thread.
                    Handler resultHandler = new Handler(context.getMainLooper());
                    resultHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reads targetId and targetName when the Runnable runs on the main
                            // thread, after parseXmlFields may have replaced them with coordinate
                            // strings.
                            if (mode == 0) {
                                listener.deliverAddressResult(targetId, targetName, address);
                            } else {
                                listener.deliverLocation(targetId, targetName);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies the whole stream into memory 4096 bytes at a time and closes it. On an IOException it
     * prints the trace and returns whatever bytes were read before the error.
     */
    private static String readStream(InputStream is) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = is.read(buffer)) != -1) {
                bo.write(buffer, 0, len);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Decodes with the platform default charset, not a charset taken from the response
        // headers.
        return bo.toString();
    }

    /**
     * Builds an EnNominatimEntity from one JSON object and a query string of the form
     * name=value&name=value. Callers use that query with searchUrl to ask for structured results.
     */
    private static EnNominatimEntity parseNominatim(String details) throws JSONException {

        // Throws JSONException when the text is not a single JSON object; each caller catches it
        // in its own catch block.
        JSONObject suggestion = new JSONObject(details);
        EnNominatimEntity place = new EnNominatimEntity();

        String url = "";

        // Without the PLACE key nothing is read, and the entity gets an empty search query.
        if (suggestion.has(EnNominatimEntity.PLACE)) {

            if (suggestion.has(EnNominatimEntity.DISPLAY_ADDRESS)) {
                place.setDisplayAddress(suggestion.getString(EnNominatimEntity.DISPLAY_ADDRESS));
            }

            if (suggestion.has(EnNominatimEntity.ADDRESS)) {
                JSONObject address = suggestion.getJSONObject(EnNominatimEntity.ADDRESS);

                if (address.has(EnNominatimEntity.COUNTRY)) {
                    Object countryJsonObj = address.get(EnNominatimEntity.COUNTRY);
                    place.setCountry(countryJsonObj.toString());
                }

                if (address.has(EnNominatimEntity.COUNTY)) {
                    Object countyJsonObj = address.get(EnNominatimEntity.COUNTY);
                    place.setCounty(countyJsonObj.toString());
                }

                if (address.has(EnNominatimEntity.POST_CODE)) {
                    Object postCodejsonObj = address.get(EnNominatimEntity.POST_CODE);
                    place.setPostCode(postCodejsonObj.toString());
                }

                String fieldName;

                // Walks every address key in the JSON object's own order; only keys listed in
                // ALL_TYPES add to the query.
                for (Iterator<String> iter = address.keys(); iter.hasNext(); ) {

                    fieldName = iter.next();

                    String obj = address.get(fieldName).toString();

                    if (place.checkIfTagExists(EnNominatimEntity.ALL_TYPES, fieldName)) {
                        // When several place-type keys are present, each one calls setCity, so the
                        // last one in iteration order becomes the city.
                        if (place.checkIfTagExists(EnNominatimEntity.PLACE_TYPES, fieldName)) {
                            Object cityJsonObj = address.get(fieldName);
                            obj = cityJsonObj.toString();
                            place.setCity(obj);
                        }
                        if (place.checkIfTagExists(EnNominatimEntity.STREET_TYPES, fieldName)) {
                            String houseNumber = "";
                            if (address.has(EnNominatimEntity.HOUSE_NUMBER)) {
                                // The house number has to be a JSON string here; a numeric value
                                // makes the cast throw, and the whole parse fails in the caller's
                                // catch.
                                houseNumber = (String) address.get(EnNominatimEntity.HOUSE_NUMBER);
                                place.setHouseNumber(houseNumber);
                            }
                            // For a street-type key with value "Main St" and house number "5" this
                            // appends "street=5+Main St"; with no house number it appends
                            // "street=+Main St".
                            url += "street=" + houseNumber + "+" + obj;
                            place.setStreet(obj);
                        } else {
                            // Other types go in under their own key name, so an entry
                            // city=Springfield becomes "city=Springfield".
                            url += fieldName + "=" + obj;
                        }
                        if (url != null) {
                            url += "&";
                        }
                    }

                }
            }
        }

        // Drop the trailing separator and encode spaces
        url = StringUtils2.replaceLast(url, "&", "");
        // Only spaces are encoded; other reserved characters such as "&" inside a value are
        // appended as they are and would split the query.
        url = url.replace(" ", "+");
        place.setSearchUrl(url);
        return place;
    }

    /**
     * Formats the details reply into the address field. Several entries are joined with "|||", a
     * single entry is formatted alone, and an empty array leaves the earlier display address in
     * place.
     */
    private void parseAddressArray(String details) {

        JSONObject addresObj;

        String dispAddr = "";

        try {
            JSONArray addressArray = new JSONArray(details);
            // Only in this branch are entries without PLACE or DISPLAY_ADDRESS skipped; two usable
            // entries A and B give "A|||B".
            if (addressArray.length() > 1) {
                for (int i = 0; i < addressArray.length(); i++) {

                    addresObj = addressArray.getJSONObject(i);

                    if (addresObj.has(EnNominatimEntity.PLACE)) {

                        if (addresObj.has(EnNominatimEntity.DISPLAY_ADDRESS)) {

                            String thisitem = formatAddress(addresObj);

                            if (thisitem != null) {
                                dispAddr += thisitem + "|||";
                            } else {
                                dispAddr += addresObj.getString(EnNominatimEntity.DISPLAY_ADDRESS) + "|||";
                            }
                        }
                    }
                }
                dispAddr = StringUtils2.replaceLast(dispAddr, "|||", "");
                // Assigned only after the loop, so a JSONException part way through leaves address
                // at its earlier value.
                address = dispAddr;
            } else {
                // Runs at most once here. An entry lacking DISPLAY_ADDRESS makes formatAddress
                // fail on its first read and return "", so address becomes empty.
                for (int i = 0; i < addressArray.length(); i++) {

                    addresObj = addressArray.getJSONObject(i);
                    dispAddr = formatAddress(addresObj);
                    address = dispAddr;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds one entry's address in the order street, house number, postcode and place, then
     * appends the other pieces of the comma-separated display address. On a JSONException it
     * returns the text built up to that point.
     */
    private static String formatAddress(JSONObject addressObj) {

        String dispAddr = "";
        try {

            String dispString = addressObj.getString(EnNominatimEntity.DISPLAY_ADDRESS);
            // The display address pieces are kept so that parts not covered by the structured
            // fields can be appended at the end.
            ArrayList<String> arr = new ArrayList<String>(
                    Arrays.asList(dispString.split(",")));

            JSONObject addresFields = addressObj
                    .getJSONObject(EnNominatimEntity.ADDRESS);
            boolean streetExist = false;
            boolean houseNumberExist = false;
            boolean postCodeExist = false;
            boolean placeExist = false;
            String street = null;
            String streetValue = null;
            String placeValue = null;
            String postCodeValue = null;
            String houseNumberValue = null;
            String placeExistKey = null;


            // Each street type present is appended with no separator between them, and only the
            // last one found is kept in street and streetValue.
            for (int i = 0; i < EnNominatimEntity.STREET_TYPES.length; i++) {
                if (addresFields.has(EnNominatimEntity.STREET_TYPES[i])) {
                    dispAddr += addresFields
                            .getString(EnNominatimEntity.STREET_TYPES[i]);
                    street = EnNominatimEntity.STREET_TYPES[i];
                    streetValue = addresFields.getString(EnNominatimEntity.STREET_TYPES[i]);
                    streetExist = true;
                 }
            }

            // A leading ", " is added only when text already precedes it, so "Main St" plus house
            // number 5 gives "Main St, 5".
            if (addresFields.has(EnNominatimEntity.HOUSE_NUMBER)) {
                if (streetExist) {
                    dispAddr += ", " + addresFields.getString(EnNominatimEntity.HOUSE_NUMBER);
                } else {
                    dispAddr += addresFields.getString(EnNominatimEntity.HOUSE_NUMBER);
                }
                houseNumberExist = true;
                houseNumberValue = addresFields.getString(EnNominatimEntity.HOUSE_NUMBER);
            }

            // The postcode follows the same rule, with ", " added only after a street or house
            // number.
            if (addresFields.has(EnNominatimEntity.POST_CODE)) {
                if (!streetExist && !houseNumberExist) {
                    dispAddr += addresFields
                            .getString(EnNominatimEntity.POST_CODE);
                } else {
                    dispAddr += ", "
                            + addresFields
                            .getString(EnNominatimEntity.POST_CODE);
                }
                postCodeExist = true;
                postCodeValue = addresFields.getString(EnNominatimEntity.POST_CODE);
            }
            // Place values are joined with "," and no space, and the check ignores earlier place
            // types, so two place types with nothing before them run together.
            for (int i = 0; i < EnNominatimEntity.PLACE_TYPES.length; i++) {
                if (addresFields.has(EnNominatimEntity.PLACE_TYPES[i])) {
                    if (!streetExist && !houseNumberExist && !postCodeExist) {
                        dispAddr += addresFields
                                .getString(EnNominatimEntity.PLACE_TYPES[i]);
                    } else {
                        dispAddr += ","
                                + addresFields
                                .getString(EnNominatimEntity.PLACE_TYPES[i]);
                    }
                    placeValue = addresFields.getString(EnNominatimEntity.PLACE_TYPES[i]);
                    placeExist = true;
                    placeExistKey = EnNominatimEntity.PLACE_TYPES[i];
                 }
            }
            String key1;
            for (Iterator<String> iter = addresFields.keys(); iter.hasNext(); ) {
                key1 = iter.next();

                if (street != null && key1.equals(street) && streetExist == false) {
                    dispAddr += ", " + addresFields.getString(key1);
                } else if (key1.equals(EnNominatimEntity.HOUSE_NUMBER) && houseNumberExist == false) {
                    dispAddr += ", " + addresFields.getString(key1);
                } else if (key1.equals(EnNominatimEntity.POST_CODE) && postCodeExist == false) {
                    dispAddr += ", " + addresFields.getString(key1);
                } else if (key1.equals(placeExistKey) && placeExist == false) {
                    dispAddr += ", " + addresFields.getString(key1);
                }
            }
            // add any unprocessed remainder from the display address
            if (arr.size() > 0) {
                String remainder = "";
                for (String key : arr) {
                    key = key.trim();
                    if (key.equals(streetValue) && streetExist == false) {
                        remainder += ", " + key;
                    } else if (key.equals(placeValue) && placeExist == false) {
                        remainder += ", " + key;
                    } else if (key.equals(postCodeValue) && postCodeExist == false) {
                        remainder += ", " + key;
                    } else if (key.equals(houseNumberValue) && houseNumberExist == false) {
                        remainder += ", " + key;
                    } else if (!key.equals(streetValue) && !key.equals(placeValue) && !key.equals(postCodeValue) && !key.equals(houseNumberValue)) {
                        remainder += ", " + key;
                    }
                }
                dispAddr += remainder;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return dispAddr;
    }

    /**
     * Parses the details text with a SAX reader and CellLocationParser as the content handler,
     * then copies its latitude and longitude into targetId and targetName.
     */
    private void parseXmlFields(InputStream xmlInStr) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(xmlInStr));
            InputSource xmlSource = new InputSource(reader);
            // The handler is given the instance's context and collects values while the reader
            // drives it through the document.
            CellLocationParser parser = new CellLocationParser(context);
            XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // Do not resolve external entities from the response
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.setContentHandler(parser);
            xmlReader.parse(xmlSource);
            // Skipped when parsing throws, so the constructor's id and name are then delivered as
            // they were.
            targetId = parser.getLatitude();
            targetName = parser.getLongitude();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the wrapped stream; the finally block runs whether or
            // not the parse succeeded.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Parses the first response of this.url into an entity, then for each "fieldName,widgetId"
     * entry posts an update of that widget to the main thread. TEXT widgets get the named field,
     * and ROWSCOLUMN widgets start a separate lookupToWidget chain on the same URL.
     */
    public void applyToWidgets(final ActionResolver actionResolver, final View view, final DtGps gps, final String[] fields, final String triggerId, final String triggerValue) {
        Request request = new Request.Builder().url(this.url).build();
        Call nominatimCall = ObrolioLauncherApplication.getHttpClient().newCall(request);

        nominatimCall.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on the OkHttp callback thread, unlike the success path, which posts its
                // widget work to the main looper first.
                if (triggerId != null) {
                    WidgetDataNodeList actionList = ActionParser.parseActionsWithDefault("[gn:act_trigger]|[" + triggerId + "," + triggerValue + "]", null, null, null);
                    actionResolver.runActions(actionList, view);
                }
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                // A non-200 reply skips every widget and only fires the trigger in the else branch
                // below.
                if (response.isSuccessful() && response.code() == 200) {
                    InputStream is;
                    try {
                        EnNominatimEntity place;
                        is = response.body().byteStream();
                        String suggestionsJson = readStream(is);
                        place = parseNominatim(suggestionsJson);
                        // Each entry must contain a comma; without one the [1] index throws, and
                        // the catch fires the trigger even though Runnables for earlier fields are
                        // already posted.
                        for (String field : fields) {
                            String fieldName = field.split(",")[0];
                            final String id = field.split(",")[1];
                            final String tmpfieldName = fieldName;
                            final EnNominatimEntity tmpPlace = place;
                            Handler resultHandler = new Handler(context.getMainLooper());
                            resultHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The widget is looked up inside the Runnable, on the main
                                    // thread, by the id from the field entry.
                                    GnWidgetDataChanges widget = (GnWidgetDataChanges) Action2.findWidget(view, id);
                                    // Widgets of this type ignore the field name; they get the
                                    // full list of formatted addresses from a new request chain,
                                    // which fires the trigger itself when done.
                                    if (widget.getData().getDatatype() == DataType.ROWSCOLUMN) {
                                        AddressLookup.lookupToWidget(StorageManager.getInstance().getContext(), AddressLookup.this.url, gps, widget, actionResolver, view, triggerId, triggerValue);
                                    } else if (widget.getData().getDatatype() == DataType.TEXT) {
                                        // A field name outside the seven handled here leaves the
                                        // DtText at its default, and that value is still written
                                        // to the widget.
                                        DtText text = new DtText();
                                        if (tmpfieldName.equals("street")) {
                                            text.setText(tmpPlace.getStreet());
                                        } else if (tmpfieldName.equals("city")) {
                                            text.setText(tmpPlace.getCity());
                                        } else if (tmpfieldName.equals("county")) {
                                            text.setText(tmpPlace.getCounty());
                                        } else if (tmpfieldName.equals("country")) {
                                            text.setText(tmpPlace.getCountry());
                                        } else if (tmpfieldName.equals("postCode")) {
                                            text.setText(tmpPlace.getPostCode());
                                        } else if (tmpfieldName.equals("houseNumber")) {
                                            text.setText(tmpPlace.getHouseNumber());
                                        } else if (tmpfieldName.equals("address")) {
                                            text.setText(tmpPlace.getDisplayAddress());
                                        }

                                        GnValue value = new GnValue();
                                        value.setDatatype(DataType.TEXT);
                                        value.setValue(text);
                                        widget.setData(value);
                                        // Fires once for each TEXT widget updated, so a field list
                                        // with three text widgets fires the trigger three times.
                                        if (triggerId != null) {
                                            WidgetDataNodeList actionList = ActionParser.parseActionsWithDefault("[gn:act_trigger]|[" + triggerId + "," + triggerValue + "]", null, null, null);
                                            actionResolver.runActions(actionList, view);
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The same trigger string is fired on parse errors, on the failure
                        // callback and on non-200 replies, so the trigger runs whether the lookup
                        // succeeded or not.
                        if (triggerId != null) {
                            WidgetDataNodeList actionList = ActionParser.parseActionsWithDefault("[gn:act_trigger]|[" + triggerId + "," + triggerValue + "]", null, null, null);
                            actionResolver.runActions(actionList, view);
                        }

                    }

                } else {
                    // The trigger action text is "[gn:act_trigger]|[" followed by triggerId, a
                    // comma and triggerValue, then "]"; with id t1 and value ok this gives
                    // "[gn:act_trigger]|[t1,ok]".
                    if (triggerId != null) {
                        WidgetDataNodeList actionList = ActionParser.parseActionsWithDefault("[gn:act_trigger]|[" + triggerId + "," + triggerValue + "]", null, null, null);
                        actionResolver.runActions(actionList, view);
                    }
                }
            }
        });
    }

    /**
     * First step of the static widget chain: turns the search reply into a query and passes it to
     * lookupAndFill, or fires the trigger when the request or parse fails.
     */
    public static void lookupToWidget(final Context context, final String url, final DtGps gps, final GnWidgetDataChanges widget, final ActionResolver actionResolver, final View view, final String triggerId, final String triggerValue) {
        Request request = new Request.Builder().url(url).build();
        Call nominatimCall = ObrolioLauncherApplication.getHttpClient().newCall(request);
        nominatimCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (triggerId != null) {
                    WidgetDataNodeList actionList = ActionParser.parseActionsWithDefault("[gn:act_trigger]|[" + triggerId + "," + triggerValue + "]", null, null, null);
                    actionResolver.runActions(actionList, view);
                }
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                if (response.isSuccessful() && response.code() == 200) {
                    try {
                        EnNominatimEntity place;
                        InputStream is = response.body().byteStream();
                        String suggestionsJson = readStream(is);
                        place = parseNominatim(suggestionsJson);
                        // Passes the built query through searchUrl, so the second request goes to
                        // the preference server with format=json and addressdetails=1 added.
                        lookupAndFill(gps, context, searchUrl(place.getSearchUrl()), widget, actionResolver, view, triggerId, triggerValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (triggerId != null) {
                            WidgetDataNodeList actionList = ActionParser.parseActionsWithDefault("[gn:act_trigger]|[" + triggerId + "," + triggerValue + "]", null, null, null);
                            actionResolver.runActions(actionList, view);
                        }
                    }
                } else {
                    if (triggerId != null) {
                        WidgetDataNodeList actionList = ActionParser.parseActionsWithDefault("[gn:act_trigger]|[" + triggerId + "," + triggerValue + "]", null, null, null);
                        actionResolver.runActions(actionList, view);
                    }
                }
            }
        });
    }

    /**
     * Second step of the widget chain. It formats every entry of the reply and, on the main
     * thread, hands the text to an edit-text widget or appends it as rows to a row-column widget,
     * then fires the trigger.
     */
    private static void lookupAndFill(final DtGps gps, final Context context, String url, final GnWidgetDataChanges widget, final ActionResolver actionResolver, final View view, final String triggerId, final String triggerValue) {
        Request request = new Request.Builder().url(url).build();
        Call nominatimCall = ObrolioLauncherApplication.getHttpClient().newCall(request);
        nominatimCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (triggerId != null) {
                    WidgetDataNodeList actionList = ActionParser.parseActionsWithDefault("[gn:act_trigger]|[" + triggerId + "," + triggerValue + "]", null, null, null);
                    actionResolver.runActions(actionList, view);
                }
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                if (response.isSuccessful() && response.code() == 200) {
                    InputStream is;
                    is = response.body().byteStream();
                    // Holds an empty string when the reply is not a JSON array or has no entries.
                    final String address = formatAddressList(readStream(is));
                    is.close();
                    Handler resultHandler = new Handler(context.getMainLooper());
                    resultHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (widget instanceof GnEditText) {
                                // The US locale keeps "." as the decimal mark, and eight fixed
                                // decimals turn 52.5 into "52.50000000".
                                NumberFormat formatter = NumberFormat.getInstance(Locale.US);
                                formatter.setMaximumFractionDigits(8);
                                formatter.setMinimumFractionDigits(8);
                                double mlatitude = gps.getLatitude();
                                double mlongitude = gps.getLongitude();
                                String latitude = formatter.format(mlatitude);
                                String longitude = formatter.format(mlongitude);

                                Bundle resultBundle = new Bundle();
                                resultBundle.putString("ASYNC_ADDRESS", address);
                                resultBundle.putString("ASYNC_LATITUDE", latitude);
                                resultBundle.putString("ASYNC_LONGITUDE", longitude);
                                resultBundle.putString("ASYNC_ADDRESS_LEGACY", "");
                                ((GnEditText) widget).processFinish(resultBundle);
                            } else if (widget.getData().getDatatype() == DataType.ROWSCOLUMN) {
                                GnValue value = new GnValue();
                                value.setDatatype(DataType.ROWSCOLUMN);
                                DtRowsColumn rowColData;
                                // Rows are appended to any rows the widget already holds, so
                                // repeated lookups build up rows rather than replacing them.
                                if (widget.getData().getValue() == null) {
                                    rowColData = new DtRowsColumn();
                                } else {
                                    rowColData = widget.getData().getValue(DtRowsColumn.class);
                                }
                                // Splits on the literal "|||" joiner from formatAddressList; an
                                // empty address still yields one empty row.
                                String[] lines = address.split("\\|\\|\\|");
                                for (String line : lines) {
                                    GnValue lineValue = new GnValue();
                                    lineValue.setDatatype(DataType.TEXT);
                                    lineValue.setValue(new DtText(line));
                                    rowColData.addRow(lineValue);
                                }
                                value.setValue(rowColData);
                                widget.setData(value);
                            }
                            // Fires for every widget kind, including those neither branch above
                            // updated.
                            if (triggerId != null) {
                                WidgetDataNodeList actionList = ActionParser.parseActionsWithDefault("[gn:act_trigger]|[" + triggerId + "," + triggerValue + "]", null, null, null);
                                actionResolver.runActions(actionList, view);
                            }
                        }
                    });
                } else {
                    if (triggerId != null) {
                        WidgetDataNodeList actionList = ActionParser.parseActionsWithDefault("[gn:act_trigger]|[" + triggerId + "," + triggerValue + "]", null, null, null);
                        actionResolver.runActions(actionList, view);
                    }
                }
            }
        });
    }

    /**
     * Static version of parseAddressArray that returns the text instead of storing it. It gives ""
     * for an empty array or bad JSON, the single formatted entry for one element, and a
     * "|||"-joined list for more.
     */
    private static String formatAddressList(String details) {
        JSONObject addresObj;

        String dispAddr = "";

        try {
            JSONArray addressArray = new JSONArray(details);
            // Entries lacking PLACE or DISPLAY_ADDRESS are skipped only when there is more than
            // one entry.
            if (addressArray.length() > 1) {
                for (int i = 0; i < addressArray.length(); i++) {

                    addresObj = addressArray.getJSONObject(i);

                    if (addresObj.has(EnNominatimEntity.PLACE)) {

                        if (addresObj.has(EnNominatimEntity.DISPLAY_ADDRESS)) {

                            String thisitem = formatAddress(addresObj);

                            if (thisitem != null) {
                                dispAddr += thisitem + "|||";
                            } else {
                                dispAddr += addresObj.getString(EnNominatimEntity.DISPLAY_ADDRESS) + "|||";
                            }
                        }
                    }
                }
                dispAddr = StringUtils2.replaceLast(dispAddr, "|||", "");
            } else {
                // A single entry is formatted without the PLACE and DISPLAY_ADDRESS checks used in
                // the loop above.
                if (addressArray.length() > 0) {
                    addresObj = addressArray.getJSONObject(0);
                    dispAddr = formatAddress(addresObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // After a JSONException part way through the loop, the partly joined text is returned with
        // its trailing "|||" still attached, because the replaceLast call is skipped.
        return dispAddr;
    }

}
