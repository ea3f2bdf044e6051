/*
 * Holds app-wide mutable state as static fields shared between screens, plus the network check
 * that Util.checkInternetConnection calls.
 */
package com.sydebex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public class Constants {
    public static String FARE = "";
    public static String isWheel = "no";
    public static String notes = "";
    public static String MILES = "";
    public static String OtherRef = "";
    public static String hours = "";
    public static boolean IS_DURATION = false;
    public static boolean isMapPickup = false;
    public static boolean isMapdropoff = false;
    public static boolean isPayment = false;
    /**
     * Set by SelectLocation.next to the spinner position of the chosen vehicle.
     */
    public static int IMAGE_INDEX = 0;
    // The return journey's booking data, written by SelectLocation
    public static Bundle bundleReturn = new Bundle();
    // The office server's request type for a driver's position
    public static final String TRACK_DRIVER = "track_driver";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which returns false here
        // instead of throwing.
        return info != null && info.isConnected();
    }
}
