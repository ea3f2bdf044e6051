/*
 * Exercises PaymentActivity for a drafted booking against OfficeServer: saving, listing and
 * deleting cards, and paying for a single or a return journey. The payment helper writes the
 * outbound leg to shared preferences and the return leg to Constants.bundleReturn before the
 * activity is built. It returns the activity only once the office key and the card rows are in.
 * Paying presses the first row's pay button and confirms the dialog. ShadowStripe hands back a
 * fixed token when a test sets one; without it the tests expect the payment to fail and every
 * booked leg to be deleted again. OfficeServer's nextId, failing predicate and job map are read
 * and set directly to count bookings, force errors and inspect what was stored.
 */
package com.sydebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.Date;
import java.util.Map;
import java.util.function.Predicate;

import office.OfficeServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PaymentTest extends OfficeTestBase {
    /**
     * The helper stores this vehicle as text for the outbound leg and, parsed by Gson into
     * Vehicle, as a Serializable for the return leg.
     */
    static final String SALOON = "{\"type\":\"Saloon\",\"price\":\"25.00\"}";

    /** PaymentActivity for a drafted booking, once the office's key and the customer's cards are in. */
    PaymentActivity payment(boolean withReturn) throws Exception {
        // returnYes is Y only for a return journey. The 2099 dates keep both legs clear of
        // OfficeServer's refusal of bookings whose parsed date and time are already past.
        prefs.edit().putString("pickupt", "1 Station Road").putString("dropofft", "Airport").putString("DATEt", "24/12/2099")
                .putString("timet", "07:45").putString("selectedVehiclet", SALOON).putString("returnYes", withReturn ? "Y" : "N").commit();
        Bundle back = new Bundle();
        for (String key : new String[]{"pickupsignt", "flightt", "optionalinfot", "VIA1", "VIA2", "VIA3", "handluggage", "noofpeople"}) {
            back.putString(key, "");
        }
        // The return leg swaps pickup and destination, so tests can tell the two legs apart by
        // their pickup.
        back.putString("pickupt", "Airport");
        back.putString("dropofft", "1 Station Road");
        back.putString("DATEt", "31/12/2099");
        back.putString("timet", "21:00");
        back.putString("luggage", "2");
        back.putSerializable("selectedVehiclet", new Gson().fromJson(SALOON, Vehicle.class));
        // This static is shared across tests and must be set before buildActivity, because setup()
        // runs onCreate. The return test later finds this luggage of 2 on the job booked for the
        // back leg.
        Constants.bundleReturn = back;
        // The total covers one leg or both. The server later records it as the charged amount
        // times 100, so 25f arrives as "2500.0".
        Intent intent = new Intent().putExtra("totalPrice", withReturn ? 50f : 25f);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().visible().get();
        // The condition requires the office's Stripe key, a built adapter and one row per entry of
        // data_arr. Tests that read row 0 depend on all three.
        waitFor(() -> !payment.stripeKey.isEmpty() && payment.mRecyclerView_payment.getChildCount() == payment.data_arr.size()
                && payment.mRecyclerView_payment.getAdapter() != null);
        return payment;
    }

    /**
     * Acts on row 0 of the card list, so it needs at least one saved card to be shown.
     */
    static void click(PaymentActivity payment, int button) {
        payment.mRecyclerView_payment.getChildAt(0).findViewById(button).performClick();
    }

    static void pay(PaymentActivity payment) {
        click(payment, R.id.btn_payment);
        // android.R.id.button1 is the positive button, so this confirms the payment dialog that
        // the click just opened.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void listsTheCustomersCardsOrAsksForTheFirst() throws Exception {
        PaymentActivity payment = payment(false);
        // Row 0 shows the last four digits, the expiry and the card type of the customer's first
        // saved card.
        assertEquals("**** 4242  12/2030\nVisa", ((TextView) payment.mRecyclerView_payment.getChildAt(0).findViewById(R.id.card_text)).getText().toString());
        assertEquals(View.INVISIBLE, payment.info_textView.getVisibility());
        // OfficeServer's card_list filters by customer_id, so a customer with no cards gets an
        // empty list and the info text is shown.
        prefs.edit().putString("customer_id", "2").commit();
        assertEquals(View.VISIBLE, payment(false).info_textView.getVisibility());
    }

    @Test
    public void addsACardOnlyWithEveryField() throws Exception {
        PaymentActivity payment = payment(false);
        payment.btn_add_card.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.card_save).performClick();
        assertEquals("Please fill in all card details", ShadowToast.getTextOfLatestToast());
        int[] fields = {R.id.card_number, R.id.card_exp_month, R.id.card_exp_year, R.id.card_cvc};
        // A number starting with 5 is typed as MasterCard by OfficeServer's card_add, which the
        // assertion below checks.
        String[] values = {"5555555555554444", "01", "2031", "321"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        }
        dialog.findViewById(R.id.card_save).performClick();
        waitFor(payment::isFinishing);
        // card_add stores the card under nextId and then increments it, so nextId - 1 is the card
        // just added.
        assertEquals("MasterCard", OfficeServer.cards.get(OfficeServer.nextId - 1).get("cardtype"));
        // Saving finishes this activity and starts a fresh PaymentActivity, which must list both
        // the old card and the new one.
        PaymentActivity reloaded = next(payment, PaymentActivity.class);
        waitFor(() -> reloaded.data_arr.size() == 2);
    }

    @Test
    public void deletesACard() throws Exception {
        PaymentActivity payment = payment(false);
        // card_delete removes a card only when both its id and its number match. Losing the only
        // card leaves an empty list, shows the snackbar and shows the info text.
        click(payment, R.id.btn_delete_card);
        waitFor(() -> OfficeServer.cards.isEmpty() && payment.data_arr.isEmpty());
        assertEquals("Card deleted successfully", ((TextView) payment.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals(View.VISIBLE, payment.info_textView.getVisibility());
    }

    @Test
    public void unpaidBookingIsDeletedAgain() throws Exception {
        PaymentActivity payment = payment(false);
        // Apart from card_add, customer_makebooking is the only request that raises nextId. One
        // more means exactly one job was booked, and the null lookup shows it was deleted after
        // the payment failed.
        int before = OfficeServer.nextId;
        pay(payment);
        waitFor(payment::isFinishing);
        assertEquals("Some thing went wrong please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, OfficeServer.nextId);
        assertNull(job("1 Station Road"));
    }

    @Test
    public void paidBookingIsChargedForTheTotal() throws Exception {
        // With a fixed token set, ShadowStripe answers createToken at once instead of running the
        // real SDK.
        ShadowStripe.token = new Token("tok_test", false, new Date(), false, (Card) null);
        PaymentActivity payment = payment(false);
        pay(payment);
        waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);
        started(payment, Home.class);
        assertEquals("Card", job("1 Station Road").get("payment_type"));
        // The 25f total reaches stripe_payment as 2500.0, which OfficeServer stores as the job's
        // amount.
        assertEquals("2500.0", job("1 Station Road").get("amount"));
    }

    @Test
    public void payingBeforeTheOfficeKeyHasComeBooksNothing() throws Exception {
        PaymentActivity payment = payment(false);
        // The key is emptied after setup, as if the office's key had not yet arrived.
        payment.stripeKey = "";
        int before = OfficeServer.nextId;
        pay(payment);
        assertEquals("Some thing went wrong please try again", ShadowToast.getTextOfLatestToast());
        // nextId is compared only once the key is filled in again. An equal value means no booking
        // reached customer_makebooking.
        waitFor(() -> !payment.stripeKey.isEmpty());
        assertEquals(before, OfficeServer.nextId);
    }

    @Test
    public void failedChargeOrReturnBookingIsToldAndTheJobsDeleted() throws Exception {
        ShadowStripe.token = new Token("tok_test", false, new Date(), false, (Card) null);
        // stripe_payment is the charge. A customer_makebooking that carries job_id is the return
        // leg, which is booked with the outbound job's id.
        Predicate<Map<String, String>> charge = q -> "stripe_payment".equals(q.get("type"));
        Predicate<Map<String, String>> returnLeg = q -> q.containsKey("job_id") && "customer_makebooking".equals(q.get("type"));
        // Each row holds whether the journey has a return, and which request fails: the charge for
        // one leg, the charge for two legs, or the return leg's booking.
        Object[][] cases = {{false, charge}, {true, charge}, {true, returnLeg}};
        for (Object[] failure : cases) {
            // Failures are cleared before setup so the key and the card list can load. The failure
            // is armed only afterwards; matching requests then get a 503 with RESULT ERROR.
            OfficeServer.failing = q -> false;
            PaymentActivity payment = payment((Boolean) failure[0]);
            OfficeServer.failing = (Predicate<Map<String, String>>) failure[1];
            pay(payment);
            waitFor(payment::isFinishing);
            assertEquals("Some thing went wrong please try again", ShadowToast.getTextOfLatestToast());
            // Whichever request failed, the progress bar must be hidden and both legs gone from
            // the server.
            assertEquals(View.INVISIBLE, payment.mProgressBar.getVisibility());
            assertNull(job("1 Station Road"));
            assertNull(job("Airport"));
        }
    }

    @Test
    public void returnJourneyIsBookedAndPaidWithTheOutbound() throws Exception {
        ShadowStripe.token = new Token("tok_test", false, new Date(), false, (Card) null);
        PaymentActivity payment = payment(true);
        pay(payment);
        waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);
        Map<String, String> outbound = job("1 Station Road"), back = job("Airport");
        assertEquals(outbound.get("id"), back.get("job_id"));
        assertEquals("2", back.get("luggage"));
        // stripe_payment marks every id in its comma-separated job_id, so both legs carry Card and
        // the whole 50f total as 5000.0.
        for (Map<String, String> job : new Map[]{outbound, back}) {
            assertEquals("Card", job.get("payment_type"));
            assertEquals("5000.0", job.get("amount"));
        }
        assertNothingPersonalLogged();
    }

    @Test
    public void unpaidReturnJourneyIsDeletedWithTheOutbound() throws Exception {
        PaymentActivity payment = payment(true);
        int before = OfficeServer.nextId;
        pay(payment);
        waitFor(payment::isFinishing);
        // Two bookings were made, and both are deleted when no token is set.
        assertEquals(before + 2, OfficeServer.nextId);
        assertNull(job("1 Station Road"));
        assertNull(job("Airport"));
    }
}
