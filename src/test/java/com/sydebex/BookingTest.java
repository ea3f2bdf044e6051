/*
 * Drives the booking flow through Robolectric: Home, its Book button, the SelectLocation form and
 * the BookingFinal confirm screen. It then checks what the office server stored or what the user
 * was told. Each test varies the vehicle index, the pay_time preference and the server's failure
 * predicate before tapping Book, and waitFor idles the main looper until asynchronous replies
 * arrive.
 */
package com.sydebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.worldpay.ResponseCard;
import com.worldpay.ResponseError;

import java.util.Map;

import office.OfficeServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BookingTest extends OfficeTestBase {

    /** Home → Book → the form filled in → Next: the confirm screen, for a customer with no trips yet. */
    SelectLocation form(int vehicle, boolean withReturn) throws Exception {
        // Replaces the mobile number the base setup stored, before Home starts, so the upcoming
        // list loads for this number.
        prefs.edit().putString("MOBILE_NOt", "07700900999").commit();
        Home home = home();
        UpcomingsFragment upcoming = fragment(home, UpcomingsFragment.class);
        // Waits until upcoming.noitem shows, so the trip load has finished before Book is tapped.
        waitFor(() -> upcoming.noitem.getVisibility() == View.VISIBLE);
        upcoming.book.performClick();
        SelectLocation form = next(home, SelectLocation.class);
        form.pickup.setText("1 Station Road");
        form.dropoff.setText("Airport");
        form.date.setText("24/12/2099");
        form.time.setText("07:45");
        // Indexes follow the raw vehicle list: these tests use 0 for Saloon, 1 for MPV, 2 for a
        // car totalling 45.5 one way and 4 for Sixteen Seater.
        form.vehicles.setSelection(vehicle);
        form.returnJourney.setChecked(withReturn);
        // Filled even without a return; SelectLocation reads them only when the box is checked.
        form.returnDate.setText("31/12/2099");
        form.returnTime.setText("21:00");
        return form;
    }

    BookingFinal confirm(int vehicle, boolean withReturn) throws Exception {
        SelectLocation form = form(vehicle, withReturn);
        // Next saves the draft and starts the activity whose intent next() then consumes.
        form.findViewById(R.id.select_next_btn).performClick();
        return next(form, BookingFinal.class);
    }

    @Test
    public void formOpensTheConfirmScreenWithBothLegsAndTheSummedFare() throws Exception {
        BookingFinal booking = confirm(0, true);
        assertEquals("24/12/2099 , 07:45", booking.time.getText().toString());
        assertEquals("1 Station Road", booking.pickup.getText().toString());
        assertEquals("Airport", booking.drop.getText().toString());
        assertEquals("Saloon", booking.clas.getText().toString());
        assertEquals("Ford Mondeo or similar", booking.type.getText().toString());
        assertEquals("max. 4", booking.seats.getText().toString());
        assertEquals("max. 2", booking.luggage.getText().toString());
        assertEquals("max. 2", booking.small_luggage.getText().toString());
        assertEquals(R.drawable.saloon, shadowOf(booking.imageFinal.getDrawable()).getCreatedFromResId());
        assertEquals("£ 50.00", booking.fare.getText().toString());
        assertEquals(View.VISIBLE, booking.linearReturnLayout.getVisibility());
        assertEquals("31/12/2099 , 21:00", booking.time_return.getText().toString());
        assertEquals("Airport", booking.pickup_return.getText().toString());
        assertEquals("1 Station Road", booking.drop_return.getText().toString());
    }

    @Test
    public void formWithoutPickupIsRefused() throws Exception {
        SelectLocation form = form(0, false);
        form.pickup.setText("");
        form.findViewById(R.id.select_next_btn).performClick();
        assertEquals("Please enter pickup and drop-off", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void noPriceCarIsBookedThroughTheOffice() throws Exception {
        // Vehicle 4 has no price, so the fare reads N.A, and Book stores the job under the
        // pay_time default from Home.
        BookingFinal booking = confirm(4, false);
        assertEquals("N.A", booking.fare.getText().toString());
        booking.book.performClick();
        waitFor(() -> dialogMessage().contains("Thank you"));
        assertEquals("Sixteen Seater", job("1 Station Road").get("vehicle_type"));
        ShadowDialog.getLatestDialog().findViewById(R.id.success_back).performClick();
        started(booking, Home.class);
    }

    @Test
    public void payLaterStoresTheJobMarkedPayInCar() throws Exception {
        BookingFinal booking = confirm(1, false);
        // Set after the screen is built and still honoured, so Book reads pay_time when tapped.
        prefs.edit().putString("pay_time", "paylater").commit();
        booking.book.performClick();
        waitFor(() -> dialogMessage().contains("Thank you"));
        Map<String, String> job = job("1 Station Road");
        assertEquals("MPV", job.get("vehicle_type"));
        // The form's numeric day/month/year date is stored with a short month name.
        assertEquals("24 Dec 2099", job.get("job_date"));
        assertEquals("Pay in car", job.get("payment_type"));
        // A successful booking clears the draft, and no log line may carry the customer's email or
        // phone.
        assertFalse(prefs.contains("pickupt"));
        assertNothingPersonalLogged();
    }

    @Test
    public void refusedOrFailedBookingIsToldAndTheButtonFreed() throws Exception {
        // Each row is vehicle index, pay_time and date: a no-price car with no pay_time, an MPV
        // paying later, and an MPV with a past date.
        String[][] cases = {{"4", "", "24/12/2099"}, {"1", "paylater", "24/12/2099"}, {"1", "paylater", "24/12/2020"}};
        for (String[] booking : cases) {
            OfficeServer.failing = q -> false;
            SelectLocation form = form(Integer.parseInt(booking[0]), false);
            form.date.setText(booking[2]);
            form.findViewById(R.id.select_next_btn).performClick();
            BookingFinal confirm = next(form, BookingFinal.class);
            prefs.edit().putString("pay_time", booking[1]).commit();
            // Home and the form load with no failures; only the booking request then fails, never
            // for the past-date row, whose server refusal reaches the toast as raw JSON.
            OfficeServer.failing = q -> !booking[2].endsWith("2020") && "customer_makebooking".equals(q.get("type"));
            // Clearing toasts makes waitFor wait for this booking's toast, not one from an earlier
            // row.
            ShadowToast.reset();
            confirm.book.performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(booking[2].endsWith("2020") ? "{\"msg\":\"A booking can't be in the past\"}" : "Booking Unsuccessful. Try again or Call office",
                    ShadowToast.getTextOfLatestToast());
            // After a failure Book is clickable again and the progress bar hidden, so the user can
            // retry.
            assertTrue(confirm.book.isClickable());
            assertEquals(View.INVISIBLE, confirm.mProgressBar.getVisibility());
        }
    }

    @Test
    public void failedReturnLegIsTold() throws Exception {
        BookingFinal booking = confirm(0, true);
        // Only the return leg's booking carries job_id, so the outbound succeeds and the return
        // fails.
        OfficeServer.failing = q -> q.containsKey("job_id") && "customer_makebooking".equals(q.get("type"));
        booking.book.performClick();
        // button2 is the options dialog's negative button, which picks pay in car.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        waitFor(() -> "Return booking unsuccessful. Please call office".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, booking.mProgressBar.getVisibility());
    }

    @Test
    public void payInCarFromTheOptionsBooksTheReturnLegAfterTheOutbound() throws Exception {
        BookingFinal booking = confirm(0, true);
        booking.book.performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        waitFor(() -> dialogMessage().contains("Thank you"));
        Map<String, String> outbound = job("1 Station Road"), back = job("Airport");
        assertEquals("Pay in car", outbound.get("payment_type"));
        assertEquals("Pay in car", back.get("payment_type"));
        assertEquals("31 Dec 2099", back.get("job_date"));
        // The return job links to the outbound by carrying the outbound's stored id as job_id.
        assertEquals(outbound.get("id"), back.get("job_id"));
    }

    @Test
    public void payNowOpensPaymentWithTheTotal() throws Exception {
        BookingFinal booking = confirm(2, false);
        prefs.edit().putString("pay_time", "paynow").commit();
        booking.book.performClick();
        // Vehicle 2 one way totals 45.5; the float extra is compared within 0.001.
        assertEquals(45.5f, started(booking, PaymentActivity.class).getFloatExtra("totalPrice", 0), 0.001);
    }

    @Test
    public void cardScreenResultsAreRead() throws Exception {
        BookingFinal booking = confirm(0, false);
        // Calls onActivityResult directly with request code 847; result 10000 carries a card
        // response whose token and country code are kept.
        booking.onActivityResult(847, 10000, new Intent().putExtra("com.worldpay.ResponseCard", new ResponseCard("tok_1", "Jo Bloggs", "Visa", "GB")));
        assertEquals("tok_1", booking.token);
        assertEquals("GB", booking.countryCode);
        // Results 10001 and 10002 each carry an error and must each show the failure dialog.
        for (int result : new int[]{10001, 10002}) {
            booking.onActivityResult(847, result, new Intent().putExtra("com.worldpay.ResponseError", new ResponseError("declined")));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Booking Unsuccessful. Try again or Call office", dialogMessage());
        }
    }
}
