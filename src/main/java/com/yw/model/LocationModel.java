/*
 * Plain holder for one location record of a device. It keeps a numeric id and coordinates, and
 * text for the data type, device UTC date, battery, address and status. Nothing is parsed or
 * checked. Latitude and Longitude read 0.0 until set, and a caller cannot tell that apart from a
 * real zero coordinate.
 */
package com.yw.model;

public class LocationModel {
    private int DeviceId;
    public int getDeviceId() {
        return DeviceId;
    }
    public void setDeviceId(int deviceId) {
        this.DeviceId = deviceId;
    }
    private String DataType;
    public String getDataType() {
        return DataType;
    }
    public void setDataType(String dataType) {
        this.DataType = dataType;
    }
    private double Latitude;
    public double getLatitude() {
        return Latitude;
    }
    public void setLatitude(double latitude) {
        this.Latitude = latitude;
    }
    private double Longitude;
    public double getLongitude() {
        return Longitude;
    }
    public void setLongitude(double longitude) {
        this.Longitude = longitude;
    }
    /**
     * Kept as raw text; no time-zone conversion happens here.
     */
    private String DeviceUtcDate;
    public String getDeviceUtcDate() {
        return DeviceUtcDate;
    }
    public void setDeviceUtcDate(String deviceUtcDate) {
        this.DeviceUtcDate = deviceUtcDate;
    }
    /**
     * Battery is text, not a number.
     */
    private String Battery;
    public String getBattery() {
        return Battery;
    }
    public void setBattery(String battery) {
        this.Battery = battery;
    }
    private String Address;
    public String getAddress() {
        return Address;
    }
    public void setAddress(String address) {
        this.Address = address;
    }
    private String Status;
    public String getStatus() {
        return Status;
    }
    public void setStatus(String status) {
        this.Status = status;
    }
}
