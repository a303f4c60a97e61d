/*
 * Stores a coordinate pair as map entries under the latitude and longitude keys, rounding each to
 * eight decimals when set, and prints it through a replaceable format string. The getters read
 * those map entries, so any Number placed under the keys is read back as a double.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public class DtGps extends HashMap<String, Object> implements DtDataType, DtWithFormat {
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    private static final String DEFAULT_FORMAT = "%1$s:%2$s";
    private static final long serialVersionUID = -6223501037001153206L;
    private String format = DEFAULT_FORMAT;
    NumberFormat nf;

    public DtGps() {
        super();
        // The US locale keeps a dot as the decimal separator, so Double.parseDouble in the setters
        // can read the formatted text back.
        nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(8);
        nf.setMinimumFractionDigits(8);
    }

    public void setLatitude(Double latitude) {
        // Rounds to eight fraction digits: 52.123456789 is formatted as "52.12345679" and stored
        // as that double.
        put(LATITUDE, Double.parseDouble(nf.format(latitude)));
    }

    public void setLongitude(Double longitude) {
        put(LONGITUDE, Double.parseDouble(nf.format(longitude)));
    }

    /**
     * Returns 0 when the key is absent.
     */
    public double getLatitude() {
        if (get(LATITUDE) != null) {
            return ((Number) (get(LATITUDE))).doubleValue();
        } else {
            return 0;
        }
    }

    public double getLongitude() {
        if (get(LONGITUDE) != null) {
            return ((Number) (get(LONGITUDE))).doubleValue();
        } else {
            return 0;
        }
    }

    @Override
    public void setFormat(String _format) {
        if (_format.equals("default")) {
            this.format = DEFAULT_FORMAT;
        } else {
            this.format = _format;
        }
    }

    /**
     * With the default format, latitude 52.5 and longitude 13.4 give "52.5:13.4"; if formatting
     * throws, the stack trace is printed and the map's own text is returned.
     */
    @Override
    public String toString() {
        try {
            return String.format(format, getLatitude(), getLongitude());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }

    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtGps.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
