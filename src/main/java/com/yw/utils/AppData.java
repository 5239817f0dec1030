/*
 * Lazily created singleton over the private "config" SharedPreferences file, where each getter
 * reads one key with a fixed default and each setter writes it with a synchronous commit. Many
 * keys are prefixed with the selected device ID from getSelectDeviceId, so the same getter returns
 * a different value after another device is selected. The add counters take an explicit device ID
 * instead and raise the count for that device. The context is taken from Application while the
 * instance is built, so Application must exist before the first GetInstance.
 */
package com.yw.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppData {

    private SharedPreferences sp;
    /**
     * Field initialisers run before the constructor body, so this context is ready when the
     * preferences are opened.
     */
    private Context context = Application.getInstance().getApplicationContext();
    private static AppData instance = null;
    /**
     * Guards the lazy creation in GetInstance across threads, such as the UI and the polling
     * service.
     */
    private static Lock lockHelper = new ReentrantLock();


    /**
     * Stays null if the package lookup fails.
     */
    public String PackageName;
    public AppData() {
        sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        try {
            PackageName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Locking around the null check makes concurrent first calls share one instance; later calls
     * still lock briefly and return it.
     */
    public static AppData GetInstance(){
        lockHelper.lock();
        if(instance==null){
            instance = new AppData();
        }
        lockHelper.unlock();
        return instance;
    }

    public String getLoginName() {
        return sp.getString("LoginName", "");
    }
    public void setLoginName(String value) {
        // commit writes synchronously, so the value is stored on disk before the setter returns.
        sp.edit().putString("LoginName", value).commit();
    }
    public String getPwd() {
        return sp.getString("Pwd", "");
    }
    public void setPwd(String value) {
        sp.edit().putString("Pwd", value).commit();
    }
    public String getLoginId() {
        return sp.getString("LoginId", "");
    }
    public void setLoginId(String value) {
        sp.edit().putString("LoginId", value).commit();
    }

    /**
     * Defaults to 0, so before any device is selected the per-device keys use the prefix "0"; with
     * device 12 selected, getNotification reads "12Notification".
     */
    public int getSelectDeviceId() {
        return sp.getInt("SelectDeviceId", 0);
    }
    public void setSelectDeviceId(int SelectDeviceId) {
        sp.edit().putInt("SelectDeviceId", SelectDeviceId).commit();
    }
    public int getUserType() {
        return sp.getInt("UserType", 0);
    }
    public void setUserType(int UserType) {
        sp.edit().putInt("UserType", UserType).commit();
    }

    public String getName() {
        return sp.getString("Name", "");
    }
    public void setName(String value) {
        sp.edit().putString("Name", value).commit();
    }

    public boolean getLoginAuto() {
        return sp.getBoolean("LoginAuto", false);
    }
    public void setLoginAuto(boolean enabled) {
        sp.edit().putBoolean("LoginAuto", enabled).commit();
    }
    public boolean getRemPwd() {
        return sp.getBoolean("RemPwd", false);
    }
    public void setRemPwd(boolean enabled) {
        sp.edit().putBoolean("RemPwd", enabled).commit();
    }
    /**
     * The notification switch and its sound and vibration switches default to true, so they stay
     * on until turned off for that device.
     */
    public boolean getNotification() {
        return sp.getBoolean(String.valueOf(getSelectDeviceId()) + "Notification", true);
    }
    public void setNotification(boolean enabled) {
        sp.edit().putBoolean(String.valueOf(getSelectDeviceId()) + "Notification", enabled).commit();
    }
    public boolean getNotificationSound() {
        return sp.getBoolean(String.valueOf(getSelectDeviceId()) + "NotificationSound", true);
    }
    public void setNotificationSound(boolean enabled) {
        sp.edit().putBoolean(String.valueOf(getSelectDeviceId()) + "NotificationSound", enabled).commit();
    }
    public boolean getNotificationVibration() {
        return sp.getBoolean(String.valueOf(getSelectDeviceId()) + "NotificationVibration", true);
    }
    public void setNotificationVibration(boolean enabled) {
        sp.edit().putBoolean(String.valueOf(getSelectDeviceId()) + "NotificationVibration", enabled).commit();
    }

    public String getLocation() {
        return sp.getString(String.valueOf(getSelectDeviceId()) + "Location", "");
    }
    public void setLocation(String value) {
        sp.edit().putString(String.valueOf(getSelectDeviceId()) + "Location", value).commit();
    }
    public boolean isLogin() {
        return sp.getBoolean("isLogin",false);
    }

    public void setIsLogin(boolean enabled) {
        sp.edit().putBoolean("isLogin", enabled).commit();
    }

    /**
     * get and set act on the selected device, while addUnReadChat raises the count for whichever
     * device ID it is given.
     */
    public int getUnReadChat() {
        return sp.getInt(String.valueOf(getSelectDeviceId())+"UnReadChat", 0);
    }

    public void setUnReadChat(int num) {
        sp.edit().putInt(String.valueOf(getSelectDeviceId()) + "UnReadChat", num).commit();
    }

    /**
     * Reads the current count, 0 when absent, and writes it plus one: an absent key becomes 1 and
     * 4 becomes 5.
     */
    public void addUnReadChat(int deviceID){
        sp.edit().putInt(String.valueOf(deviceID) + "UnReadChat", sp.getInt(String.valueOf(deviceID) + "UnReadChat", 0)+1).commit();
    }

    public int getUnReadSOS() {
        return sp.getInt(String.valueOf(getSelectDeviceId())+"UnReadSOS", 0);
    }

    public void setUnReadSOS(int num) {
        sp.edit().putInt(String.valueOf(getSelectDeviceId()) + "UnReadSOS", num).commit();
    }

    public void addUnReadSOS(int deviceID){
        sp.edit().putInt(String.valueOf(deviceID) + "UnReadSOS", sp.getInt(String.valueOf(deviceID) + "UnReadSOS", 0)+1).commit();
    }

    public int getUnReadLowPower() {
        return sp.getInt(String.valueOf(getSelectDeviceId())+"UnReadLowPower", 0);
    }

    public void setUnReadLowPower(int num) {
        sp.edit().putInt(String.valueOf(getSelectDeviceId()) + "UnReadLowPower", num).commit();
    }

    public void addUnReadLowPower(int deviceID){
        sp.edit().putInt(String.valueOf(deviceID) + "UnReadLowPower", sp.getInt(String.valueOf(deviceID) + "UnReadLowPower", 0)+1).commit();
    }

    public int getUnReadFence() {
        return sp.getInt(String.valueOf(getSelectDeviceId())+"UnReadFence", 0);
    }

    public void setUnReadFence(int num) {
        sp.edit().putInt(String.valueOf(getSelectDeviceId()) + "UnReadFence", num).commit();
    }

    public void addUnReadFence(int deviceID){
        sp.edit().putInt(String.valueOf(deviceID) + "UnReadFence", sp.getInt(String.valueOf(deviceID) + "UnReadFence", 0)+1).commit();
    }
    public int getUnReadRemove() {
        return sp.getInt(String.valueOf(getSelectDeviceId())+"UnReadRemove", 0);
    }

    public void setUnReadRemove(int num) {
        sp.edit().putInt(String.valueOf(getSelectDeviceId()) + "UnReadRemove", num).commit();
    }

    public void addUnReadRemove(int deviceID){
        sp.edit().putInt(String.valueOf(deviceID) + "UnReadRemove", sp.getInt(String.valueOf(deviceID) + "UnReadRemove", 0)+1).commit();
    }

    /**
     * Global rather than per device; MService sends it as maxExceptionId and stores the newest
     * handled ExceptionID here.
     */
    public int getMsgLastID() {
        return sp.getInt("MsgLastID", 0);
    }
    public void setMsgLastID(int value) {
        sp.edit().putInt("MsgLastID", value).commit();
    }

    /**
     * Unlike MsgLastID, the chat position is kept separately for each device.
     */
    public int getChatLastID() {
        return sp.getInt(String.valueOf(getSelectDeviceId()) + "ChatLastID", 0);
    }

    public void setChatLastID(int value) {
        sp.edit().putInt(String.valueOf(getSelectDeviceId()) + "ChatLastID", value).commit();
    }

    public String getDeviceList(){
        return sp.getString("DeviceList", "");
    }
    public void setDeviceList(String value) {
        sp.edit().putString("DeviceList", value).commit();
    }

    public String getDeviceInfo(){
        return sp.getString(String.valueOf(getSelectDeviceId()) + "DeviceInfo", "");
    }
    public void setDeviceInfo(String value) {
        sp.edit().putString(String.valueOf(getSelectDeviceId()) + "DeviceInfo", value).commit();
    }

    public String getContacts() {
        return sp.getString(String.valueOf(getSelectDeviceId()) + "Contacts", "");
    }
    public void setContacts(String value) {
        sp.edit().putString(String.valueOf(getSelectDeviceId()) + "Contacts", value).commit();
    }
    public String getDefendPhone() {
        // Falls back to the login name when no guard phone is stored for the selected device.
        return sp.getString(String.valueOf(getSelectDeviceId()) + "DefendPhone", getLoginName());
    }
    public void setDefendPhone(String value) {
        sp.edit().putString(String.valueOf(getSelectDeviceId()) + "DefendPhone", value).commit();
    }

    /**
     * Returns true only on the first call of a day: that call stores today's date, and later calls
     * on the same date find it and return false.
     */
    public boolean isHintUpdate() {
        if(sp.getString("isHintUpdate", "").equals(DateConversion.getToday())) return false;
        sp.edit().putString("isHintUpdate", DateConversion.getToday()).commit();
        return true;
    }

    public int getNewVersion() {
        // Defaults to 0 when no version has been stored.
        return sp.getInt("NewVersion", 0);
    }

    public void setNewVersion(int num) {
        sp.edit().putInt("NewVersion", num).commit();
    }
}
