/*
 * A plain mutable holder for one location, filled through setters: coordinates start at 0.0 and
 * the label at null. Nothing here checks the ranges or splits the label.
 */
package com.obrolio.services;

/**
 * A fixed location for mock GPS mode: its coordinates and its address label (several address
 * candidates separated by "|||").
 */
public class GpsEntry {
    private double latitude;
    private double longitude;
    private String label;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
