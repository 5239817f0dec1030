/*
 * Holds one device message or alert: ids, device time, notification type, address, text, creation
 * time, coordinates and a read flag. Because it is Serializable, it can travel whole through an
 * Intent extra or a Bundle. Every field is a String, double or boolean, and all of those
 * serialize.
 */
package com.yw.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class shape; adding,
 * removing or renaming fields makes copies serialized earlier unreadable.
 */
public class MsgModel implements Serializable {
    private String DeviceID;
    public String getDeviceID() {
        return DeviceID;
    }
    public void setDeviceID(String deviceID) {
        this.DeviceID = deviceID;
    }
    private String ExceptionID;
    public String getExceptionID() {
        return ExceptionID;
    }
    public void setExceptionID(String exceptionID) {
        this.ExceptionID = exceptionID;
    }
    private String DeviceTime;
    public String getDeviceTime() {
        return DeviceTime;
    }
    public void setDeviceTime(String deviceTime) {
        this.DeviceTime = deviceTime;
    }
    private String NotificationType;
    public String getNotificationType() {
        return NotificationType;
    }
    public void setNotificationType(String notificationType) {
        this.NotificationType = notificationType;
    }
    private String Address;
    public String getAddress() {
        return Address;
    }
    public void setAddress(String address) {
        this.Address = address;
    }
    private String Message;
    public String getMessage() {
        return Message;
    }
    public void setMessage(String message) {
        this.Message = message;
    }
    private String Created;
    public String getCreated() {
        return Created;
    }
    public void setCreated(String created) {
        this.Created = created;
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
     * Read is false until set.
     */
    private boolean Read;
    public boolean isRead() {
        return Read;
    }
    public void setRead(boolean read) {
        this.Read = read;
    }
}
