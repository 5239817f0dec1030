/*
 * Holds one geofence as Fence fills it from each GeoFenceList item: an id, a name, a centre Lat
 * and Lng, a whole-number Radius, and Entry and Exit as text. The class only stores values and
 * checks neither the coordinates nor the radius.
 */
package com.yw.model;

public class GeoFenceModel {
    private String GeofenceID;
    public String getGeofenceID() {
        return GeofenceID;
    }
    public void setGeofenceID(String geofenceID) {
        this.GeofenceID = geofenceID;
    }
    private String FenceName;
    public String getFenceName() {
        return FenceName;
    }
    public void setFenceName(String fenceName) {
        this.FenceName = fenceName;
    }
    private double Lat;
    public double getLat() {
        return Lat;
    }
    public void setLat(double lat) {
        this.Lat = lat;
    }
    private double Lng;
    public double getLng() {
        return Lng;
    }
    public void setLng(double lng) {
        this.Lng = lng;
    }
    /**
     * Stored as an int, so getInt in Fence truncates a fractional server value such as 150.5 to
     * 150.
     */
    private int Radius;
    public int getRadius() {
        return Radius;
    }
    public void setRadius(int radius) {
        this.Radius = radius;
    }
    private String Entry;
    public String getEntry() {
        return Entry;
    }
    public void setEntry(String entry) {
        this.Entry = entry;
    }
    private String Exit;
    public String getExit() {
        return Exit;
    }
    public void setExit(String exit) {
        this.Exit = exit;
    }
}
