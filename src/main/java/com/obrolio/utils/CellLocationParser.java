/*
 * Reads a cell location XML reply with SAX: a cell element's lat and lon attributes become the
 * values the getters return, and an error element sets both to "error". Later matching elements
 * overwrite earlier ones.
 */
package com.obrolio.utils;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class CellLocationParser extends DefaultHandler {

    private String lat = "";
    private String lon = "";
    private String result = "";

    private String text;

    private Context context;

    public CellLocationParser(Context context) {
        this.context = context;
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        // result and error are matched exactly, while cell and rsp are lowercased first, so a CELL
        // element also matches.
        if (localName.equals("result")) {
            // the result value is read in endElement
        } else if (localName.equals("error")) {
            lat = "error";
            lon = "error";
        } else if (localName.toLowerCase().equals("cell")) {
            // getValue returns null for a missing attribute, so a getter can then return null.
            lat = attributes.getValue("lat");
            lon = attributes.getValue("lon");
        } else if (localName.toLowerCase().equals("rsp")) {
            // rsp elements carry no coordinates
        }

    }

    @Override
    public void characters(char ch[], int start, int length) {
        // Replaces text with the latest chunk; endElement copies it into result when a result
        // element closes.
        text = new String(ch, start, length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {

        if (localName.equalsIgnoreCase("result"))
            result = text;

        if (localName.equals("error"))
            result = "error";

    }

    public String getLatitude() {
        return lat;
    }

    public String getLongitude() {
        return lon;
    }

}
