/*
 * Carries one device's profile as plain get/set pairs, with no validation or conversion. DeviceId
 * is the only numeric field and reads 0 until set. Every other field, including Birthday, Height
 * and Weight, is stored as text and reads null until set.
 */
package com.yw.model;

public class DeviceModel {
    private String DeviceName;
    public String getDeviceName() {
        return DeviceName;
    }
    public void setDeviceName(String deviceName) {
        this.DeviceName = deviceName;
    }
    private int DeviceId;
    public int getDeviceId() {
        return DeviceId;
    }
    public void setDeviceId(int deviceId) {
        this.DeviceId = deviceId;
    }
    private String SerialNumber;
    public String getSerialNumber() {
        return SerialNumber;
    }
    public void setSerialNumber(String serialNumber) {
        this.SerialNumber = serialNumber;
    }
    /**
     * Birthday is kept as raw text; nothing here parses it or checks its format.
     */
    private String Birthday;
    public String getBirthday() {
        return Birthday;
    }
    public void setBirthday(String birthday) {
        this.Birthday = birthday;
    }
    private String Gender;
    public String getGender() {
        return Gender;
    }
    public void setGender(String gender) {
        this.Gender = gender;
    }
    /**
     * Height and Weight stay strings, so whatever number format a caller sets is kept exactly as
     * given.
     */
    private String Height;
    public String getHeight() {
        return Height;
    }
    public void setHeight(String height) {
        this.Height = height;
    }
    private String Weight;
    public String getWeight() {
        return Weight;
    }
    public void setWeight(String weight) {
        this.Weight = weight;
    }
    private String Relationship;
    public String getRelationship() {
        return Relationship;
    }
    public void setRelationship(String relationship) {
        this.Relationship = relationship;
    }
    private String PhotoUrl;
    public String getPhotoUrl() {
        return PhotoUrl;
    }
    public void setPhotoUrl(String photoUrl) {
        this.PhotoUrl = photoUrl;
    }
    private String CellPhone;
    public String getCellPhone() {
        return CellPhone;
    }
    public void setCellPhone(String cellPhone) {
        this.CellPhone = cellPhone;
    }
}
