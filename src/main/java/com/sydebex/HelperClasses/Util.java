package com.sydebex.HelperClasses;

import android.content.Context;
import android.content.SharedPreferences;

import com.sydebex.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Util {

    public static boolean checkInternetConnection(Context context) {
        return Constants.isNetworkAvailable(context);
    }

    public static String convertDateFormat(String date, String from, String to) {
        try {
            return new SimpleDateFormat(to).format(new SimpleDateFormat(from).parse(date));
        } catch (ParseException e) {
            return "";
        }
    }

    // Reads a job's date and time as the bookings send them, e.g. "16 Dec 2026 14:30"
    public static long getMilliFromDate(String date) {
        try {
            return new SimpleDateFormat("dd MMM yyyy HH:mm").parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    // Removes the booking draft that SelectLocation writes; returnYes stays for the return leg
    public static void clearBookingData(SharedPreferences prefs) {
        prefs.edit()
                .remove("pickupt")
                .remove("dropofft")
                .remove("DATEt")
                .remove("timet")
                .remove("selectedVehiclet")
                .remove("pos")
                .commit();
    }
}
