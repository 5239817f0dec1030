/*
 * Plain bean holding a clock entry's time, switch, type and date as strings, each exposed through
 * a getter and setter that store the value unchanged.
 */
package com.yw.model;

public class ClockModel {
    private String ClockTime;
    public String getClockTime() {
        return ClockTime;
    }
    public void setClockTime(String clockTime) {
        this.ClockTime = clockTime;
    }
    private String ClockSwitch;
    public String getClockSwitch() {
        return ClockSwitch;
    }
    public void setClockSwitch(String clockSwitch) {
        this.ClockSwitch = clockSwitch;
    }
    private String ClockType;
    public String getClockType() {
        return ClockType;
    }
    public void setClockType(String clockType) {
        this.ClockType = clockType;
    }
    /**
     * ClockDate alone is initialised, so getClockDate does not return null unless null is set
     * explicitly; the other three fields start as null.
     */
    private String ClockDate="";
    public String getClockDate() {
        return ClockDate;
    }
    public void setClockDate(String clockDate) {
        this.ClockDate = clockDate;
    }
}
