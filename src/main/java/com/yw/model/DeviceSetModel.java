/*
 * Private fields for SMS alert settings and a numeric device ID.
 */
package com.yw.model;

public class DeviceSetModel {
    private String SMSIsFence;
    private String SMSIsLowbat;
    private String SMSIsRemove;
    private String SMSPhone;
    private int DeviceID;
}
