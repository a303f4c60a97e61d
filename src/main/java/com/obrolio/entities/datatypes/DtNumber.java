/*
 * Wraps a numeric value held as a Double together with a display format, and produces its text
 * through NumberUtils2 using that format. Integer, Long and String inputs are converted to Double
 * at construction, and the value round-trips through the shared JSON mapper.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.utils.NumberUtils2;

public class DtNumber implements DtDataType, DtWithFormat{
    private Double number;
    private boolean isTrim;
    public static final String DEFAULT_FORMAT = "#.###############";
    private String format = DEFAULT_FORMAT;

    public DtNumber() {
        number = 0.0;
    }

    public DtNumber(double number) {
        this.number = number;
    }

    public DtNumber(Integer number) {
        this.number = Double.valueOf(number);
    }

    public DtNumber(Long number) {
        this.number = Double.valueOf(number);
    }

    public DtNumber(Double number, String format) {
        this.number = number;
        this.format = format;
    }

    /**
     * If the text does not parse, the exception is printed and number stays null.
     */
    public DtNumber(String value) {
        try {
            this.number = Double.parseDouble(value);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public double getNumber() {
        return number;
    }

    public void setNumber(Double number) {
        this.number = number;
    }

    public boolean isTrim() {
        return isTrim;
    }

    public void setTrim(boolean trim) {
        isTrim = trim;
    }

    public String getFormat() {return format;}

    /**
     * The word "default" restores DEFAULT_FORMAT; any other text becomes the format exactly as
     * given.
     */
    public void setFormat(String format) {
        if(format.equals("default")) {
            this.format = DEFAULT_FORMAT;
        } else {
            this.format = format;
        }
    }

    /**
     * Passes the value as its Double text, so 2.5 becomes "2.5", together with the format; with a
     * null number it falls back to Object's toString.
     */
    @Override
    public String toString() {
        if(number != null) {
            return NumberUtils2.formatNumber(format, number + "");
        }
        return super.toString();
    }
    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtNumber.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
