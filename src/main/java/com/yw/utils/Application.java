/*
 * Holds process-wide state as a single instance, reachable through the static getInstance once
 * onCreate has run, and sets up crash handling and the image loader at startup. Device, location
 * and contact data are parsed from JSON strings held by AppData the first time a getter finds its
 * field null, and the result is then cached. Setters or clear() replace or drop those cached
 * values, so the next getter rebuilds them from AppData. Clock, fence and no-disturb lists are
 * only stored and returned. It also keeps a list of open activities so they can be finished
 * together.
 */
package com.yw.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yw.deest.R;
import com.yw.model.ClockModel;
import com.yw.model.ContactModel;
import com.yw.model.DeviceModel;
import com.yw.model.GeoFenceModel;
import com.yw.model.LocationModel;
import com.yw.model.NoDisturbModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends android.app.Application{
    /**
     * Assigned in onCreate, so static getInstance and getmInstance return null until the platform
     * has created the application.
     */
    private static Application mInstance = null;
    private Context context;
    private boolean isChatShow = false;
    /**
     * Filled by addActivity and emptied by removeActivity; finishAll walks this list but does not
     * remove anything from it.
     */
    private List<Activity> activities = new ArrayList<>();
    private boolean isShow;
    /**
     * Keyed by device id as a string (id 42 becomes "42"); null means the list has not been parsed
     * yet or was dropped by clear().
     */
    private Map<String,DeviceModel> deviceMap;
    private DeviceModel deviceModel;
    private LocationModel locationModel;
    private List<ClockModel> clockList;
    private List<GeoFenceModel> fenceList;
    private List<ContactModel> familyList;
    private List<ContactModel> otherList;
    private List<NoDisturbModel> noDisturbList;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the rest of startup, so code that runs later in this method, and any
        // caller afterwards, can reach the instance statically.
        mInstance = this;
        context = getApplicationContext();
        // 初始化
        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(getApplicationContext());

        // 初始化imageLoader
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.pin_icon)
                .showImageOnFail(R.drawable.pin_icon)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        // The disc cache is capped at 50 * 1024 * 1024 = 52,428,800 bytes and 100 files, and an
        // empty URI or failed load shows the pin icon.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileCount(100)
                .writeDebugLogs()
                .build();
        // The Universal Image Loader singleton must be initialised once, before any display call
        // elsewhere in the app.
        ImageLoader.getInstance().init(config);
    }

    public Context getContext() {
        return context;
    }

    public static Application getInstance() {
        return mInstance;
    }

    /**
     * Drops only the device and location caches, so their getters parse AppData again on the next
     * call; the contact, clock, fence and no-disturb lists are kept.
     */
    public void clear() {
        deviceMap = null;
        deviceModel = null;
        locationModel = null;
    }

    public boolean isChatShow() {
        return isChatShow;
    }

    public void setChatShow(boolean isChatShow) {
        this.isChatShow = isChatShow;
    }

    public int getActivitiesSize(){
        return activities.size();
    }

    public void addActivity(Activity activity){
        activities.add(activity);
    }

    public void removeActivity(Activity activity){
        activities.remove(activity);
    }

    /**
     * Skips activities that are already finishing; a call to finish() alone does not take an entry
     * out of the list.
     */
    public void finishAll(){
        for (Activity activity:activities
             ) {
            if (!activity.isFinishing()){
                activity.finish();
            }
        }
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    /**
     * Parses AppData's device list once and caches the map, which getDeviceModel also uses to look
     * up the selected device.
     */
    public Map<String, DeviceModel> getDeviceMap() {
        if (deviceMap == null){
            try {
                // The stored string must be a JSON object with a "DeviceList" array; each element
                // needs every key read below, or getString/getInt throws.
                JSONArray jsonArray = new JSONObject(AppData.GetInstance().getDeviceList()).getJSONArray("DeviceList");
                DeviceModel mDeviceModel;
                deviceMap = new HashMap<String, DeviceModel>();
                for (int i = 0;i<jsonArray.length();i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    mDeviceModel = new DeviceModel();
                    mDeviceModel.setDeviceName(jsonObject.getString("DeviceName"));
                    mDeviceModel.setDeviceId(jsonObject.getInt("DeviceId"));
                    mDeviceModel.setSerialNumber(jsonObject.getString("SerialNumber"));
                    mDeviceModel.setBirthday(jsonObject.getString("Birthday"));
                    mDeviceModel.setGender(jsonObject.getString("Gender"));
                    mDeviceModel.setHeight(jsonObject.getString("Heigth"));
                    mDeviceModel.setWeight(jsonObject.getString("Weight"));
                    mDeviceModel.setRelationship(jsonObject.getString("Relation"));
                    mDeviceModel.setPhotoUrl(jsonObject.getString("HeadImg"));
                    mDeviceModel.setCellPhone(jsonObject.getString("CellPhone"));
                    // A later element with the same DeviceId replaces the earlier one in the map.
                    deviceMap.put(String.valueOf(mDeviceModel.getDeviceId()), mDeviceModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return deviceMap;
    }

    public void setDeviceMap(Map<String, DeviceModel> deviceMap) {
        this.deviceMap = deviceMap;
    }

    /**
     * Prefers the single-device JSON from AppData; when that string is empty, it falls back to the
     * entry in getDeviceMap for the selected device id.
     */
    public DeviceModel getDeviceModel() {
        if (deviceModel == null){
            if (TextUtils.isEmpty(AppData.GetInstance().getDeviceInfo())){
                // The int id is turned into a string to match the map's keys, so a selected id of
                // 42 looks up "42".
                deviceModel = getDeviceMap().get(String.valueOf(AppData.GetInstance().getSelectDeviceId()));
            }else {
                try {
                    JSONObject jsonObject = new JSONObject(AppData.GetInstance().getDeviceInfo());
                    deviceModel = new DeviceModel();
                    deviceModel.setDeviceName(jsonObject.getString("DeviceName"));
                    deviceModel.setDeviceId(jsonObject.getInt("DeviceId"));
                    deviceModel.setSerialNumber(jsonObject.getString("SerialNumber"));
                    deviceModel.setBirthday(jsonObject.getString("Birthday"));
                    deviceModel.setGender(jsonObject.getString("Gender"));
                    deviceModel.setHeight(jsonObject.getString("Heigth"));
                    deviceModel.setWeight(jsonObject.getString("Weight"));
                    deviceModel.setRelationship(jsonObject.getString("Relation"));
                    deviceModel.setPhotoUrl(jsonObject.getString("HeadImg"));
                    deviceModel.setCellPhone(jsonObject.getString("CellPhone"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return deviceModel;
    }

    public void setDeviceModel(DeviceModel deviceModel) {
        this.deviceModel = deviceModel;
    }

    public List<GeoFenceModel> getFenceList() {
        return fenceList;
    }

    public void setFenceList(List<GeoFenceModel> fenceList) {
        this.fenceList = fenceList;
    }

    /**
     * Returns null when nothing is cached and the stored location string is empty; the device id
     * comes from the selected device, not from the JSON.
     */
    public LocationModel getLocationModel() {
        if (locationModel == null && !TextUtils.isEmpty(AppData.GetInstance().getLocation())){
            try {
                JSONObject object = new JSONObject(AppData.GetInstance().getLocation());
                locationModel = new LocationModel();
                locationModel.setDeviceId(AppData.GetInstance().getSelectDeviceId());
                locationModel.setDataType(object.getString("DataType"));
                locationModel.setLatitude(object.getDouble("Latitude"));
                locationModel.setLongitude(object.getDouble("Longitude"));
                locationModel.setDeviceUtcDate(object.getString("DeviceUtcDate"));
                locationModel.setBattery(object.getString("Battery"));
                locationModel.setAddress(object.getString("Address"));
                locationModel.setStatus(object.getString("status"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return locationModel;
    }

    public void setLocationModel(LocationModel locationModel) {
        this.locationModel = locationModel;
    }

    public List<ClockModel> getClockList() {
        return clockList;
    }

    public void setClockList(List<ClockModel> clockList) {
        this.clockList = clockList;
    }

    public static Application getmInstance() {
        return mInstance;
    }

    public static void setmInstance(Application mInstance) {
        Application.mInstance = mInstance;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }

    public List<NoDisturbModel> getNoDisturbList() {
        return noDisturbList;
    }

    public void setNoDisturbList(List<NoDisturbModel> noDisturbList) {
        this.noDisturbList = noDisturbList;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The stored contacts object has three fixed slots (PhoneName1..3 / PhoneNum1..3), so the list
     * holds at most three entries.
     */
    public List<ContactModel> getFamilyList() {
        if (familyList == null) {
            try {
                JSONObject jsonObject = new JSONObject(AppData.GetInstance().getContacts());
                familyList = new ArrayList<>();
                // A slot is added only when both its name and its number are non-empty, so
                // half-filled slots are skipped.
                if (!TextUtils.isEmpty(jsonObject.getString("PhoneName1")) && !TextUtils.isEmpty(jsonObject.getString("PhoneNum1"))){
                    ContactModel mContactModel = new ContactModel();
                    mContactModel.setRelation(jsonObject.getString("PhoneName1"));
                    mContactModel.setPhone(jsonObject.getString("PhoneNum1"));
                    familyList.add(mContactModel);
                }
                if (!TextUtils.isEmpty(jsonObject.getString("PhoneName2")) && !TextUtils.isEmpty(jsonObject.getString("PhoneNum2"))){
                    ContactModel mContactModel = new ContactModel();
                    mContactModel.setRelation(jsonObject.getString("PhoneName2"));
                    mContactModel.setPhone(jsonObject.getString("PhoneNum2"));
                    familyList.add(mContactModel);
                }
                if (!TextUtils.isEmpty(jsonObject.getString("PhoneName3")) && !TextUtils.isEmpty(jsonObject.getString("PhoneNum3"))){
                    ContactModel mContactModel = new ContactModel();
                    mContactModel.setRelation(jsonObject.getString("PhoneName3"));
                    mContactModel.setPhone(jsonObject.getString("PhoneNum3"));
                    familyList.add(mContactModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return familyList;
    }

    public void setFamilyList(List<ContactModel> familyList) {
        this.familyList = familyList;
    }

    /**
     * Builds contacts from the single "CellPhone" string, in which each entry is "phone,relation"
     * and entries are joined by "-".
     */
    public List<ContactModel> getOtherList() {
        if (otherList == null){
            try {
                JSONObject jsonObject = new JSONObject(AppData.GetInstance().getContacts());
                otherList = new ArrayList<>();
                // For example, "111,Mom-222,Dad" splits into "111,Mom" and "222,Dad", which gives
                // two contacts with phones 111 and 222.
                if (jsonObject.getString("CellPhone").contains("-")){
                    String str[] = jsonObject.getString("CellPhone").split("-");
                    for (int i=0;i<str.length;i++){
                        ContactModel mContactModel = new ContactModel();
                        // Each entry must contain a comma, since index 1 of the comma split is
                        // read as the relation.
                        mContactModel.setPhone(str[i].split(",")[0]);
                        mContactModel.setRelation(str[i].split(",")[1]);
                        otherList.add(mContactModel);
                    }
                }else if (!TextUtils.isEmpty(jsonObject.getString("CellPhone"))) {
                    ContactModel mContactModel = new ContactModel();
                    mContactModel.setPhone(jsonObject.getString("CellPhone").split(",")[0]);
                    mContactModel.setRelation(jsonObject.getString("CellPhone").split(",")[1]);
                    otherList.add(mContactModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return otherList;
    }

    public void setOtherList(List<ContactModel> otherList) {
        this.otherList = otherList;
    }
}
