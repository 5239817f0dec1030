/*
 * Holds a quiet-time window as start and end time strings, plus an on/off value that is also kept
 * as text, with no parsing or checks.
 */
package com.yw.model;

public class NoDisturbModel {
    private String StartTime;
    public String getStartTime() {
        return StartTime;
    }
    public void setStartTime(String startTime) {
        this.StartTime = startTime;
    }
    private String EndTime;
    public String getEndTime() {
        return EndTime;
    }
    public void setEndTime(String endTime) {
        this.EndTime = endTime;
    }
    private String Switch;
    public String getSwitch() {
        return Switch;
    }
    /**
     * The parameter is named aSwitch because switch is a Java keyword.
     */
    public void setSwitch(String aSwitch) {
        this.Switch = aSwitch;
    }
}
