/*
 * Plain bean for one point of a location history: an ID, a device UTC date string, coordinates, a
 * data type and a speed, each with a getter and setter that store the value unchanged.
 */
package com.yw.model;

public class HistoryPointModel {
    private String LocationID;
    public String getLocationID() {
        return LocationID;
    }
    public void setLocationID(String locationID) {
        LocationID = locationID;
    }
    private String DeviceUtcDate;
    public String getDeviceUtcDate() {
        return DeviceUtcDate;
    }
    public void setDeviceUtcDate(String deviceUtcDate) {
        DeviceUtcDate = deviceUtcDate;
    }
    /**
     * Lat and Lng are primitive doubles, so an unset point reads as 0.0, 0.0, while the string
     * fields read as null; Speed is kept as text, not as a number.
     */
    private double Lat;
    public double getLat() {
        return Lat;
    }
    public void setLat(double lat) {
        Lat = lat;
    }
    private double Lng;
    public double getLng() {
        return Lng;
    }
    public void setLng(double lng) {
        Lng = lng;
    }
    private String DataType;
    public String getDataType() {
        return DataType;
    }
    public void setDataType(String dataType) {
        DataType = dataType;
    }
    private String Speed;
    public String getSpeed() {
        return Speed;
    }
    public void setSpeed(String speed) {
        Speed = speed;
    }

}
