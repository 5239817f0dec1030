/*
 * Holds app-wide constants (the app name, broadcast action strings and server base URLs) and
 * decides which map to use from the device country and whether Google Maps is installed.
 */
package com.yw.utils;

import android.content.pm.PackageManager;
import android.content.res.Configuration;

public class Contents {
	public final static String APPName = "Deest";
	public final static String BrodcastForNewLocation = "Deest.BrodcastForNewLocation";
	public final static String BrodcastForUnreadChat = "Deest.BrodcastForUnreadChat";
	public final static String BrodcastForChat = "Deest.BrodcastForChat";

	// The system property deest.server points the app at another server (the stand-in in tests and runs)
	public final static String Ip = System.getProperty("deest.server", "http://203.0.113.45:8081/");
	/**
	 * Reads the same property with the same default as Ip, so image and voice requests share one
	 * base URL unless the property is set.
	 */
	public final static String IMAGEVIEW_URL = System.getProperty("deest.server", "http://203.0.113.45:8081/");
	public final static String VOICE_URL = System.getProperty("deest.server", "http://203.0.113.45:8081/");

    /**
     * Computed for each new Contents instance, which needs the Application instance to exist
     * already.
     */
    public boolean mapType = checkMapType();

    /**
     * Returns true for the country code "CN"; for any other country, such as "US", it returns true
     * only when Google Maps is not installed.
     */
    public static boolean checkMapType() {
        boolean mapType = false ;
        Configuration configuration = Application.getInstance().getResources().getConfiguration();
        String country = configuration.locale.getCountry();
        if(country.equals("CN")) {
            // Only for China.
            mapType = true ;
        } else {
            // Else use the local map only when Google Maps is not installed.
            mapType = !isGoogleMapsInstalled();
        }

        return mapType;
    }

    private static boolean isGoogleMapsInstalled() {
        String googleMapsPackage = "com.google.android.apps.maps" ;
        try {
            // Flags 0 asks only whether the package exists; NameNotFoundException means it is not
            // installed.
            Application.getInstance().getPackageManager().getApplicationInfo(googleMapsPackage, 0) ;
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
