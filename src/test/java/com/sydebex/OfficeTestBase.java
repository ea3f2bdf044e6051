package com.sydebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import office.OfficeServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the office server stand-in with its default data and signs the customer in, as the app's sign-in would. */
@RunWith(RobolectricTestRunner.class)
public abstract class OfficeTestBase {
    SharedPreferences prefs;

    @Before
    public void startOffice() throws Exception {
        OfficeServer.start("stubs/office.json");
        ShadowStripe.token = null;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("usernamenamet", "Jo Bloggs").putString("usermailt", "jo@example.com")
                .putString("MOBILE_NOt", "07700900000").putString("customer_id", "1").commit();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The intent that from started last, asserted to be for the given activity. */
    static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The activity that from started last, built and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().visible().get();
    }

    /** The message of the dialog shown last, where it is the app's success layout. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.dialog_message);
        return message == null ? "" : message.getText().toString();
    }

    /** The job stored on the office server with that pickup, its own id under "id". */
    static Map<String, String> job(String pickup) {
        synchronized (OfficeServer.class) {
            for (Map.Entry<Integer, Map<String, String>> entry : OfficeServer.jobs.entrySet()) {
                if (pickup.equals(entry.getValue().get("pickup"))) {
                    Map<String, String> job = new HashMap<>(entry.getValue());
                    job.put("id", String.valueOf(entry.getKey()));
                    return job;
                }
            }
        }
        return null;
    }

    /** No log line holds the customer's email or phone number. */
    static void assertNothingPersonalLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("jo@example.com") || item.msg.contains("07700900"));
        }
    }

    static Home home() {
        return Robolectric.buildActivity(Home.class).setup().visible().get();
    }

    static <T extends Fragment> T fragment(Home home, Class<T> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type + " not shown");
    }
}
