/*
 * Checks the Upcoming tab of Home, which lists the trips that OfficeServer's customer_mytrips
 * matches by mobile number and email. Tests add a trip as the office would, by copying a job in
 * OfficeServer.jobs under the class lock the server answers under. They then switch the ViewPager
 * away and back so the tab loads again. Other tests cover the empty panel, a fragment recreated
 * while off screen, no network, and driver tracking. For tracking, the server's answer decides
 * between a toast and DriverLocationActivity.
 */
package com.sydebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;

import office.OfficeServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class UpcomingTest extends OfficeTestBase {

    /**
     * Requires a filled list with one row per trip, so that rows can be read by index.
     */
    static UpcomingsFragment loaded(Home home) throws Exception {
        UpcomingsFragment upcoming = fragment(home, UpcomingsFragment.class);
        waitFor(() -> !upcoming.listData.isEmpty() && upcoming.list.getChildCount() == upcoming.listData.size());
        return upcoming;
    }

    /** A trip the office books for that phone number, then Upcoming shown again. */
    static void bookedByTheOffice(Home home, String mobile, String date) {
        // Copies the job stored under id 2 so the original is left unchanged. The copy keeps that
        // job's email, which customer_mytrips also matches.
        HashMap<String, String> trip = new HashMap<>(OfficeServer.jobs.get(2));
        trip.put("mobile_no", mobile);
        trip.put("job_date", date);
        // handle() answers under this same lock on the server's threads, so the map and nextId are
        // not changed partway through an answer.
        synchronized (OfficeServer.class) {
            OfficeServer.jobs.put(OfficeServer.nextId++, trip);
        }
        ViewPager pager = home.findViewById(R.id.pager);
        // Moving to the second tab and back is what shows Upcoming again.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
    }

    /**
     * Each date is followed by a semicolon, so two trips give "01 Jun 2099;08 Jun 2099;".
     */
    static String dates(UpcomingsFragment upcoming) {
        StringBuilder dates = new StringBuilder();
        for (Trip trip : upcoming.listData) {
            dates.append(trip.getJobDate()).append(";");
        }
        return dates.toString();
    }

    @Test
    public void listsFutureTripsFromTheFirst() throws Exception {
        UpcomingsFragment upcoming = loaded(home());
        // The customer's trips must come earliest first.
        assertEquals("01 Jun 2099;08 Jun 2099;", dates(upcoming));
        assertEquals("10 High Street to Airport Terminal 2",
                ((TextView) upcoming.list.getChildAt(0).findViewById(R.id.trip_route)).getText().toString());
        assertNothingPersonalLogged();
    }

    @Test
    public void withoutTripsShowsTheBookPanelUntilATripComes() throws Exception {
        // This is a mobile number no job has, so the first load finds no trips.
        prefs.edit().putString("MOBILE_NOt", "07700900999").commit();
        Home home = home();
        UpcomingsFragment upcoming = fragment(home, UpcomingsFragment.class);
        waitFor(() -> upcoming.noitem.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, upcoming.list.getVisibility());
        // A trip booked for that number must replace the panel with the list once the tab is shown
        // again.
        bookedByTheOffice(home, "07700900999", "15 Jun 2099");
        waitFor(() -> upcoming.list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, upcoming.noitem.getVisibility());
    }

    @Test
    public void madeOffscreenItWaitsToBeShown() throws Exception {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup().visible();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        controller.recreate();
        assertNotEquals("Check Internet Connection", dialogMessage());
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(0);
        assertEquals("01 Jun 2099;08 Jun 2099;", dates(loaded(controller.get())));
    }

    @Test
    public void withoutNetworkSaysSo() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Home must show the connection dialog.
        shadowOf(manager).setActiveNetworkInfo(null);
        home();
        assertEquals("Check Internet Connection", dialogMessage());
    }

    @Test
    public void reloadsWhenTheTabIsShownAgain() throws Exception {
        Home home = home();
        UpcomingsFragment upcoming = loaded(home);
        bookedByTheOffice(home, "07700900000", "15 Jun 2099");
        // The third trip is the one just booked.
        waitFor(() -> upcoming.listData.size() == 3);
        // The main looper runs a further second before the dates are read, so the check covers
        // work posted with a delay after the third trip arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01 Jun 2099;08 Jun 2099;15 Jun 2099;", dates(upcoming));
    }

    @Test
    public void tracksTheDriverOrSaysNoneIsAssigned() throws Exception {
        Home home = home();
        UpcomingsFragment upcoming = loaded(home);
        // Row 1's job has no driver position, so track_driver answers with the no-driver message,
        // which must appear as a toast.
        upcoming.list.getChildAt(1).findViewById(R.id.trip_track).performClick();
        waitFor(() -> "No driver assigned yet".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (OfficeServer.class) {
            // With the job removed, track_driver answers RESULT OK with no DATA, which the app
            // must report as an error.
            OfficeServer.jobs.remove(upcoming.listData.get(1).getJobId());
        }
        upcoming.list.getChildAt(1).findViewById(R.id.trip_track).performClick();
        waitFor(() -> "Some thing went wrong please try again".equals(ShadowToast.getTextOfLatestToast()));
        // Row 0's job has a latitude and longitude, so tracking opens DriverLocationActivity
        // showing them.
        upcoming.list.getChildAt(0).findViewById(R.id.trip_track).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        DriverLocationActivity location = next(home, DriverLocationActivity.class);
        assertEquals("Latitude: 51.5074\nLongitude: -0.1278", ((TextView) location.findViewById(R.id.page_text)).getText().toString());
    }
}
