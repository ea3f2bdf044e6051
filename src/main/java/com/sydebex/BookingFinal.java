/*
 * Shows a confirmation screen for a cab booking and sends the booking to a web service as GET
 * requests. The requests are built from preferences, a shared return-trip Bundle and static values
 * in Constants. onCreate finds the views through initialize, then setValues fills them from the
 * outbound vehicle in preferences and, when the return flag is Y, from Constants.bundleReturn, and
 * adds both prices into totalPrice. The book button then posts a no-price booking, opens
 * PaymentActivity, or runs the pay-later chain: the outbound booking, payLater for its job id,
 * returnBooking when a return leg is pending, then payLater again. The preference returnYes and
 * the field jobId carry state between these asynchronous steps, and each booking call edits the
 * static Constants.notes.
 */
package com.sydebex;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sydebex.HelperClasses.Util;
import com.worldpay.ResponseCard;
import com.worldpay.ResponseError;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirmation activity whose fields hold the views found once in initialize, plus the prices and
 * the job id that later callbacks read.
 */
public class BookingFinal extends AppCompatActivity
{

    private static final String TAG = "BookingFinal";

    TextView time,time_return, pickup,pickup_return, drop,drop_return,estimated,estimated_return, info,info_return, clas,clas_return, type, seats, luggage, small_luggage,type_return, seats_return,luggage_return, fare,fare_return,durationText,durationText_return,small_luggage_return, txtNotes, txtReferences, txt_flightNumber;
    LinearLayout wheelLayout, optional, route, route_return,optional_return,linearReturnLayout;
    ImageView imageFinal,imageFinal_return;
    /**
     * Vehicle pictures chosen by position; setValues indexes this with the preference pos and with
     * Constants.IMAGE_INDEX, so both must lie in 0 to 4.
     */
    final int[] images = new int[]{R.drawable.saloon, R.drawable.mpv, R.drawable.minibus, R.drawable.blackjack, R.drawable.sixteen_seater};
    SharedPreferences prefs;
    ProgressBar mProgressBar;
    /**
     * code is the currency preference read in onCreate and picks the fare symbol and the currency
     * note; currencyCode is only set from a card result, with GBP when unset.
     */
    String code = "",currencyCode;
    Button book;

    private String customerId = "";
    /**
     * Id the server returned for the last booking; payLater sends it, and returnBooking passes it
     * as job_id to tie the return leg to the outbound job.
     */
    private String jobId = "";
    /**
     * Pieces kept by convertStringHours; as fields they keep their last values between calls.
     */
    String hoursText = "";
    String minutesText = "";

    String token, name, amount, cardIssuer;
    /**
     * Request code that onActivityResult matches before reading any extras.
     */
    private final int SAVE_CARD = 847;
    GoogleMap mMap;
    String countryCode;

    /**
     * Fares parsed from the vehicles' price strings; totalPrice is what both payment paths hand to
     * PaymentActivity, and it stays 0 when the outbound price is 0.0.
     */
    float price = 0;
    float priceReturn = 0;
    float totalPrice = 0;
    /**
     * Last vehicle loaded by setValues; makeBookingForNoPriceCar reads this field's price for its
     * fare parameter.
     */
    Vehicle vehicle;
    LatLng starting,ending;


    /**
     * Handles the reply of an activity started with SAVE_CARD. Result codes other than the three
     * checked are ignored, and data must be non-null for the first two, since their extras are
     * read without a check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SAVE_CARD)
        {
            if (resultCode == 10000)
            {
                // The card result is read from a serializable extra; its token, name, issuer and
                // country are kept in fields.
                ResponseCard response = (ResponseCard) data.getSerializableExtra("com.worldpay.ResponseCard");

                token = response.getToken();
                name = response.getName();
                amount = "10";
                cardIssuer = response.getCardIssuer();
                countryCode = response.getCountryCode();

                Log.e("Error", countryCode);
                // The currency comes from the same preference as code, but here GBP stands in when
                // it is unset.
                currencyCode = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("countrycodet", "GBP");

                Log.e("Error", response.toString());

            } else if (resultCode == 10001)
            {
                // Shows the same failure dialog as the 10002 branch, then logs the message of the
                // ResponseError extra.
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                dialog.setContentView(R.layout.success);
                dialog.setTitle("City Cabs");
                dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.logo);
                Button b1 = dialog.findViewById(R.id.success_back);
                b1.setText("OK");
                TextView message = dialog.findViewById(R.id.dialog_message);
                message.setText("Booking Unsuccessful. Try again or Call office");
                ImageView image = dialog.findViewById(R.id.dialog_image);
                image.setImageResource(R.drawable.cross);
                b1.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                ResponseError responseError = (ResponseError) data.getSerializableExtra("com.worldpay.ResponseError");
                Log.e("Error", responseError.getMessage());


            } else if (resultCode == 10002)
            {

                // Failure dialog with no error extra to read; OK only dismisses it, and the screen
                // stays open.
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                dialog.setContentView(R.layout.success);
                dialog.setTitle("City Cabs");
                dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.logo);
                Button b1 = dialog.findViewById(R.id.success_back);
                b1.setText("OK");
                TextView message = dialog.findViewById(R.id.dialog_message);
                message.setText("Booking Unsuccessful. Try again or Call office");
                ImageView image = dialog.findViewById(R.id.dialog_image);
                image.setImageResource(R.drawable.cross);
                b1.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        }
    }




    /**
     * Encodes one query value. String.valueOf turns null into "null", apostrophes are removed,
     * then UTF-8 form encoding turns spaces into '+' and reserved characters into %XX, so "O'Hare
     * T1" becomes "OHare+T1". An UnsupportedEncodingException yields an empty value.
     */
    private static String enc(Object value)
    {
        try {
            return URLEncoder.encode(String.valueOf(value).replace("'", ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Seconds since the epoch for midnight UTC of a date. The month is zero-based as in Calendar,
     * so getSeconds(1970, 0, 2) gives 86400.
     */
    private long getSeconds(int year, int month, int date)
    {

        Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // clear drops the current time of day and milliseconds, so only the given date counts.
        cl.clear();
        cl.set(year, month, date);

        return cl.getTimeInMillis() / 1000;

    }


    /**
     * Builds the screen, then wires the book button. The order matters: setValues writes into
     * views that initialize and the two fare lookups above it must have found first.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Confirm Booking");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
        setContentView(R.layout.booking_final);

        wheelLayout = findViewById(R.id.wheel_chair_layout);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        linearReturnLayout = findViewById(R.id.linearReturnLayout);

        // Reset before setValues, which sets it to Call Office when the outbound price is 0.0;
        // without the reset, a value left from an earlier screen would send the click to the
        // no-price path.
        Constants.FARE = "";

        // isWheel must be non-null; any value other than "no" keeps the wheelchair row visible.
        if (Constants.isWheel.equals("no")) {
            wheelLayout.setVisibility(View.GONE);
        }

        fare = findViewById(R.id.final_fare);
        fare_return= findViewById(R.id.final_fare_return);

        // With the empty default, any fare shows with the pound sign unless the stored code is EUR
        // or USD.
        code = prefs.getString("countrycodet", "");
        customerId = prefs.getString("customer_id", "");

        initialize();
        setValues();

        book = findViewById(R.id.booking_book_btn);
        book.setClickable(true);

        // Chooses the booking path at click time. pay_time is read afresh on each click, and a
        // value other than paynow, paylater or payboth does nothing.
        book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String isPayTime = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("pay_time", "");
                Log.d(TAG, "onClick: "+isPayTime);

                // A vehicle priced 0.0 skips the payment choice entirely.
                if (Constants.FARE.equalsIgnoreCase("Call Office")) {
                    makeBookingForNoPriceCar((Button) v);
                } else {
                    if(isPayTime.equalsIgnoreCase("paynow")){
                        // Pay now leaves the booking to PaymentActivity, which receives totalPrice
                        // as a float extra.
                        Intent ip = new Intent(BookingFinal.this, PaymentActivity.class);
                        ip.putExtra("totalPrice", totalPrice);
                        startActivity(ip);
                    }else if(isPayTime.equalsIgnoreCase("paylater")){
                        makeBookingForNoPriceCarPayLater((Button) v);
                    }else if(isPayTime.equalsIgnoreCase("payboth")){
                        openPaymentOptions();
                    }
                }


            }
        });
    }



    /**
     * Looks up every view that setValues fills, for both the outbound and the return columns.
     */
    private void initialize()
    {
        time = findViewById(R.id.booking_final_datetime);
        time_return = findViewById(R.id.booking_final_datetime_return);

        pickup = findViewById(R.id.booking_final_pickup);
        pickup_return = findViewById(R.id.booking_final_pickup_return);

        drop = findViewById(R.id.booking_final_dropoff);
        drop_return = findViewById(R.id.booking_final_dropoff_return);

        estimated = findViewById(R.id.booking_final_estimated_route);
        estimated_return = findViewById(R.id.booking_final_estimated_route_return);

        clas = findViewById(R.id.booking_final_vehicle_class);
        clas_return = findViewById(R.id.booking_final_vehicle_class_return);

        type = findViewById(R.id.booking_final_vehicle_type);
        type_return = findViewById(R.id.booking_final_vehicle_type_return);

        seats = findViewById(R.id.booking_final_seats);
        seats_return = findViewById(R.id.booking_final_seats_return);

        luggage = findViewById(R.id.booking_final_luggage);
        luggage_return = findViewById(R.id.booking_final_luggage_return);

        info = findViewById(R.id.booking_final_optional_info);
        info_return = findViewById(R.id.booking_final_optional_info_return);

        imageFinal = findViewById(R.id.imageFinal);
        imageFinal_return = findViewById(R.id.imageFinal_return);

        optional = findViewById(R.id.optionalInfo);
        optional_return = findViewById(R.id.optionalInfo_return);

        route = findViewById(R.id.route_layout);
        route_return = findViewById(R.id.route_layout_return);

        durationText = findViewById(R.id.duration_text);
        durationText_return = findViewById(R.id.duration_text_return);

        mProgressBar = findViewById(R.id.progressBar_booking_final);
        small_luggage = findViewById(R.id.small_luggage);
        small_luggage_return = findViewById(R.id.small_luggage_return);


    }



    /**
     * Fills the return column first, then the outbound one, and derives totalPrice. A null return
     * vehicle returns before the outbound part runs, which leaves those views and the prices
     * untouched.
     */
    private void setValues()
    {
        // Return details come from the shared Constants.bundleReturn rather than from preferences;
        // any returnYes value but Y (case-insensitive) hides the column.
        if(prefs.getString("returnYes","").equalsIgnoreCase("Y")){
            linearReturnLayout.setVisibility(View.VISIBLE);
            time_return.setText(Constants.bundleReturn.getString("DATEt") + " , " +Constants.bundleReturn.getString("timet"));

            vehicle = (Vehicle) Constants.bundleReturn.getSerializable("selectedVehiclet");

            if (vehicle == null)
                return;

            // Prices are compared as text, so only the exact string 0.0 means no price; 0 or 0.00
            // would parse to zero instead, and any other text must parse as a float.
            if (!vehicle.getPrice().equals("0.0")){
                priceReturn = Float.parseFloat(vehicle.getPrice());
            }

            pickup_return.setText(Constants.bundleReturn.getString("pickupt"));
            // These Bundle.getString calls have no defaults, so a missing key gives null, which
            // setText shows as empty.
            drop_return.setText(Constants.bundleReturn.getString("dropofft"));
            estimated_return.setText(prefs.getString("estimatedRoutet",""));

            imageFinal_return.setImageResource(images[Constants.IMAGE_INDEX]);

            String ourInfo = Constants.bundleReturn.getString("optionalinfot");

            // In hourly mode the drop-off field holds a number of hours, so it is shown with an
            // Hours suffix under a Duration label.
            if (Constants.IS_DURATION)
            {
                drop_return.setText(Constants.bundleReturn.getString("dropofft") + " Hours");
                durationText_return.setText("Duration");
            }



            // The route row stays only when both pickup and drop-off were picked on the map.
            if (!Constants.isMapdropoff || !Constants.isMapPickup) {
                route_return.setVisibility(View.GONE);
            }

            // The notes may hold HTML; Html.fromHtml removes the markup so only the text shows.
            if (!TextUtils.isEmpty(ourInfo)) {
                info_return.setText(Html.fromHtml(ourInfo).toString().trim());
            }

            clas_return.setText(vehicle.getType());
            type_return.setText(vehicle.getDescription());
            seats_return.setText("max. " + vehicle.getSeats());
            luggage_return.setText("max. " + vehicle.getLuggage());
            small_luggage_return.setText("max. " + vehicle.getSmall_luggage());
        }else{
            linearReturnLayout.setVisibility(View.GONE);
        }


        // The outbound vehicle is stored as JSON; Gson gives null for the empty default, and the
        // return below then stops the outbound column from being filled.
        vehicle = new Gson().fromJson(prefs.getString("selectedVehiclet", ""), Vehicle.class);

        if (vehicle == null)
            return;

        // Example: an outbound 12.5 and a return 10.0 with code EUR show € 22.50; with GBP or an
        // empty code the sign is £. The return price is only added here, so with a 0.0 outbound
        // price totalPrice stays 0 whatever the return costs.
        if (!vehicle.getPrice().equals("0.0")) {
            Log.d(TAG, "onCreate: " + vehicle.getPrice());
            price = Float.parseFloat(vehicle.getPrice());
            totalPrice = price + priceReturn;
            fare.setText((code.equals("EUR") ? "€ " : code.equals("USD") ? "$ " : "£ ") + String.format("%.2f", totalPrice));
        } else {
            // Marks the booking as one the office prices, which sends the next click to
            // makeBookingForNoPriceCar.
            fare.setText("N.A");
            Constants.FARE = "Call Office";
        }

        time.setText(prefs.getString("DATEt", "") + " , " + prefs.getString("timet", ""));
        pickup.setText(prefs.getString("pickupt", ""));
        drop.setText(prefs.getString("dropofft", ""));
        estimated.setText(prefs.getString("estimatedRoutet",""));

        // pos defaults to 0, the first picture.
        imageFinal.setImageResource(images[prefs.getInt("pos", 0)]);

        String ourInfo = prefs.getString("optionalinfot", "");

        if (Constants.IS_DURATION) {
            drop.setText(prefs.getString("dropofft", "") + " Hours");
            durationText.setText("Duration");
        }

        if (!Constants.isMapdropoff || !Constants.isMapPickup) {
            route.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(ourInfo)) {
            info.setText(Html.fromHtml(ourInfo).toString().trim());
        }

        clas.setText(vehicle.getType());
        type.setText(vehicle.getDescription());
        seats.setText("max. " + vehicle.getSeats());
        luggage.setText("max. " + vehicle.getLuggage());
        small_luggage.setText("max. " + vehicle.getSmall_luggage());
    }


    /**
     * Every menu item, including the action bar's up arrow, acts as back and is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        onBackPressed();
        return true;
    }
    /**
     * The transition is set after super.onBackPressed so that it applies to this finishing screen.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_out_left_m, R.anim.slide_in_right_m);
    }


    /**
     * Sends one booking without card payment and shows a success dialog. Without a connection it
     * does nothing and shows no message. The button is made unclickable for the request and
     * clickable again on each reply handled below.
     */
    void makeBookingForNoPriceCar(final Button b)
    {
        if (!Util.checkInternetConnection(BookingFinal.this))
        {

        } else
        {
            b.setClickable(false);
            mProgressBar.setVisibility(View.VISIBLE);
            String jobType = "account";
            // isPayment decides both job_type and paymentstatus.
            if (Constants.isPayment)
                jobType = "card";

            // Constants.notes is static and edited in place, so each call adds to whatever text
            // earlier calls left in it.
            if (Constants.IS_DURATION)
                Constants.notes += "Booking Type: Hourly,";

            if (Constants.isPayment) {

                if (code.equals("EUR"))
                {
                    Constants.notes += "Currency: EUR";

                }
                else if (code.equals("USD"))
                {
                    Constants.notes += "Currency: USD";

                }
                else
                {
                    // Drops the last character; after the hourly tag this is its comma, so
                    // "Booking Type: Hourly," becomes "Booking Type: Hourly". The EUR and USD
                    // branches keep the comma, giving "Booking Type: Hourly,Currency: EUR".
                    if (!Constants.notes.isEmpty())
                        Constants.notes = Constants.notes.substring(0, Constants.notes.length() - 1);

                }
            } else
            {
                if (!Constants.notes.isEmpty())
                    Constants.notes = Constants.notes.substring(0, Constants.notes.length() - 1);

            }

            String url = "";

            // The name and username parameters both come from the same usernamenamet preference.
            String name = prefs.getString("usernamenamet", "");
            String passengerName = prefs.getString("pickupsignt", "");
            // A blank pickup-sign name falls back to the account user name.
            if (passengerName.trim().isEmpty())
                passengerName = name;

            String paymentStatus = "yes";
            if (!Constants.isPayment)
                paymentStatus = "no";

            // A missing vehicle returns here after the button has already been made unclickable
            // and the bar shown.
            Vehicle vehicle = new Gson().fromJson(prefs.getString("selectedVehiclet", ""), Vehicle.class);
            if (vehicle == null)
                return;

            // Every value except the fixed parts, jobType and paymentStatus passes through enc.
            // The date is converted from day/month/year digits to day, short month name and year.
            // The fare reads the field vehicle from setValues, not this local copy; on this path
            // its price is 0.0 and is sent as 0.00.
            url = "https://booking.example/taxi_app/WebServices/custapp.php?" +
                    "type=customer_makebooking" +
                    "&name=" + enc(name) +
                    "&mobile_no=" + enc(prefs.getString("MOBILE_NOt", "")) +
                    "&office_name=" + "tow" +
                    "&pickup=" + enc(prefs.getString("pickupt", "")) +
                    "&destination=" + enc(prefs.getString("dropofft", "")) +
                    "&job_date=" + enc(Util.convertDateFormat(prefs.getString("DATEt", ""), "dd/MM/yyyy", "dd MMM yyyy")) +
                    "&job_time=" + enc(prefs.getString("timet", "")) +
                    "&vehicle_type=" + enc(vehicle) +
                    "&job_type=" + jobType +
                    "&note=" + enc(Constants.notes) +
                    "&flight_no=" + enc(prefs.getString("flightt", "")) +
                    "&passenger=" + enc(passengerName) +
                    "&paymentstatus=" + paymentStatus +
                    "&mileage=" + enc(Constants.MILES) +
                    "&hours=" + enc(prefs.getString("hours", "")) +
                    "&otherref=" + enc(prefs.getString("ref", "")) +
                    "&fare=" + enc(String.format("%.2f", Double.parseDouble(this.vehicle.getPrice()))) +
                    "&WChair=" + enc(Constants.isWheel) +
                    "&VIA1=" + enc(prefs.getString("VIA1", "")) +
                    "&VIA2=" + enc(prefs.getString("VIA2", "")) +
                    "&VIA3=" + enc(prefs.getString("VIA3", "")) +
                    "&username=" + enc(prefs.getString("usernamenamet", "")) +
                    "&email=" + enc(prefs.getString("usermailt", "")) +
                    "&luggage=" + enc(prefs.getString("luggage", "")) +
                    "&hand_luggage=" + enc(prefs.getString("handluggage", "")) +
                    "&num_of_people=" + enc(prefs.getString("noofpeople", ""));

            // Catches any raw spaces and apostrophes left in the assembled URL; values that went
            // through enc no longer contain either.
            url = url.replace(" ", "%20").replace("'", "");

            Log.d(TAG, "doInBackground: customer_makebooking");


            // get returns at once; the reply is handled only by the callbacks below.
            AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
            mAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFinish() {
                    super.onFinish();

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(new String(responseBody));
                        Log.d(TAG, "onSuccess: "+jsonObject.toString());

                        JSONObject data = ((JSONObject) jsonObject.get("DATA"));
                        if (data.getString("msg").equals("Booking Successfully.")) {
                            // This path takes no job id from the reply; jobId is set to "0".
                            jobId = "0";
                            final Dialog dialog = new Dialog(BookingFinal.this);
                            dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                            dialog.setContentView(R.layout.success);
                            dialog.setTitle("City Cabs");
                            dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.logo);
                            Button b1 = dialog.findViewById(R.id.success_back);

                            TextView message = dialog.findViewById(R.id.dialog_message);
                            message.setText("Your booking Thank you for your booking, its added into our system and we will get back to you soon.");
                            ImageView image = dialog.findViewById(R.id.dialog_image);
                            image.setImageResource(R.drawable.checked);

                            b1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    Intent returnIntent = new Intent(BookingFinal.this, Home.class);
                                    // CLEAR_TOP brings back an existing Home and closes the
                                    // screens above it, this one included.
                                    returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(returnIntent);
                                    overridePendingTransition(R.anim.slide_in_left_m, R.anim.slide_out_right_m);
                                }
                            });
                            mProgressBar.setVisibility(View.INVISIBLE);
                            b.setClickable(true);
                            dialog.show();
                        } else {
                            // DATA here is the whole JSON object, so the toast shows its raw text.
                            Toast.makeText(BookingFinal.this, jsonObject.getString("DATA"), Toast.LENGTH_SHORT).show();
                            b.setClickable(true);
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(BookingFinal.this, "Booking Unsuccessful. Try again or Call office", Toast.LENGTH_SHORT).show();
                    b.setClickable(true);
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });

            return;
        }
    }


    /**
     * Sends the same request as makeBookingForNoPriceCar, minus luggage, hand luggage and
     * passenger count, with the fare taken from the stored vehicle. On success it starts the
     * pay-later chain instead of showing a dialog. It is reached from the paylater preference and
     * from the Pay in car choice.
     */
    void makeBookingForNoPriceCarPayLater(final Button b) {
        if (!Util.checkInternetConnection(BookingFinal.this)) {
        } else {

            b.setClickable(false);
            mProgressBar.setVisibility(View.VISIBLE);
            String jobType = "account";
            if (Constants.isPayment)
                jobType = "card";

            if (Constants.IS_DURATION)
                Constants.notes += "Booking Type: Hourly,";

            if (Constants.isPayment) {

                if (code.equals("EUR"))
                {
                    Constants.notes += "Currency: EUR";

                }
                else if (code.equals("USD"))
                {
                    Constants.notes += "Currency: USD";

                }
                else
                {
                    if (!Constants.notes.isEmpty())
                        Constants.notes = Constants.notes.substring(0, Constants.notes.length() - 1);

                }
            } else {
                if (!Constants.notes.isEmpty())
                    Constants.notes = Constants.notes.substring(0, Constants.notes.length() - 1);

            }

            String url = "";

            String name = prefs.getString("usernamenamet", "");
            String passengerName = prefs.getString("pickupsignt", "");
            if (passengerName.trim().isEmpty())
                passengerName = name;

            String paymentStatus = "yes";
            if (!Constants.isPayment)
                paymentStatus = "no";

            // Unlike the no-price path, both vehicle_type and fare come from this copy.
            Vehicle vehicle = new Gson().fromJson(prefs.getString("selectedVehiclet", ""), Vehicle.class);
            if (vehicle == null)
                return;

            url = "https://booking.example/taxi_app/WebServices/custapp.php?" +
                    "type=customer_makebooking" +
                    "&name=" + enc(name) +
                    "&mobile_no=" + enc(prefs.getString("MOBILE_NOt", "")) +
                    "&office_name=" + "tow" +
                    "&pickup=" + enc(prefs.getString("pickupt", "")) +
                    "&destination=" + enc(prefs.getString("dropofft", "")) +
                    "&job_date=" + enc(Util.convertDateFormat(prefs.getString("DATEt", ""), "dd/MM/yyyy", "dd MMM yyyy")) +
                    "&job_time=" + enc(prefs.getString("timet", "")) +
                    "&vehicle_type=" + enc(vehicle) +
                    "&job_type=" + jobType +
                    "&note=" + enc(Constants.notes) +
                    "&flight_no=" + enc(prefs.getString("flightt", "")) +
                    "&passenger=" + enc(passengerName) +
                    "&paymentstatus=" + paymentStatus +
                    "&mileage=" + enc(Constants.MILES) +
                    "&hours=" + enc(prefs.getString("hours", "")) +
                    "&otherref=" + enc(prefs.getString("ref", "")) +
                    "&fare=" + enc(String.format("%.2f", Double.parseDouble(vehicle.getPrice()))) +
                    "&WChair=" + enc(Constants.isWheel) +
                    "&VIA1=" + enc(prefs.getString("VIA1", "")) +
                    "&VIA2=" + enc(prefs.getString("VIA2", "")) +
                    "&VIA3=" + enc(prefs.getString("VIA3", "")) +
                    "&username=" + enc(prefs.getString("usernamenamet", "")) +
                    "&email=" + enc(prefs.getString("usermailt", ""));

            url = url.replace(" ", "%20").replace("'", "");

            Log.d(TAG, "doInBackground: customer_makebooking");


            AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
            mAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFinish() {
                    super.onFinish();

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(new String(responseBody));
                        Log.d(TAG, "onSuccess: "+jsonObject.toString());

                        JSONObject data = ((JSONObject) jsonObject.get("DATA"));
                        // On success the server's job_id is stored for payLater, and the saved
                        // booking data is cleared through Util before the chain continues. The
                        // progress bar stays visible until payLater replies.
                        if (data.getString("msg").equals("Booking Successfully.")) {
                            jobId = data.getString("job_id");
                            Util.clearBookingData(prefs);
                            payLater();
                        } else {
                            Toast.makeText(BookingFinal.this, jsonObject.getString("DATA"), Toast.LENGTH_SHORT).show();
                            b.setClickable(true);
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(BookingFinal.this, "Booking Unsuccessful. Try again or Call office", Toast.LENGTH_SHORT).show();
                    b.setClickable(true);
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });

            return;
        }
    }


    /**
     * Books the return leg from Constants.bundleReturn, using preferences only for account details
     * and hoursReturn, and ties it to the outbound job through job_id. It touches no button. The
     * bundle must hold pickupsignt, since trim runs on it without a null check.
     */
    void returnBooking() {

        if (!Util.checkInternetConnection(BookingFinal.this)) {

        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            String jobType = "account";
            if (Constants.isPayment)
                jobType = "card";

            // Appends to the same static notes that the outbound call has already edited.
            if (Constants.IS_DURATION)
                Constants.notes += "Booking Type: Hourly,";

            if (Constants.isPayment) {

                if (code.equals("EUR"))
                {
                    Constants.notes += "Currency: EUR";

                }
                else if (code.equals("USD"))
                {
                    Constants.notes += "Currency: USD";

                }
                else
                {
                    if (!Constants.notes.isEmpty())
                        Constants.notes = Constants.notes.substring(0, Constants.notes.length() - 1);

                }
            } else {
                if (!Constants.notes.isEmpty())
                    Constants.notes = Constants.notes.substring(0, Constants.notes.length() - 1);

            }

            String url = "";

            // This local prefs hides the field; both come from the default shared preferences.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String name = prefs.getString("usernamenamet", "");
            String passengerName = Constants.bundleReturn.getString("pickupsignt");
            if (passengerName.trim().isEmpty())
                passengerName = name;

            String paymentStatus = "yes";
            if (!Constants.isPayment)
                paymentStatus = "no";

            Vehicle vehicle = (Vehicle) Constants.bundleReturn.getSerializable("selectedVehiclet");
            if (vehicle == null)
                return;



            url = "https://booking.example/taxi_app/WebServices/custapp.php?" +
                    "type=customer_makebooking" +
                    "&name=" + enc(name) +
                    "&mobile_no=" + enc(prefs.getString("MOBILE_NOt", "")) +
                    "&office_name=" + "tow" +
                    "&pickup=" + enc(Constants.bundleReturn.getString("pickupt")) +
                    "&destination=" + enc(Constants.bundleReturn.getString("dropofft")) +
                    "&job_date=" + enc(Util.convertDateFormat(Constants.bundleReturn.getString("DATEt", ""), "dd/MM/yyyy", "dd MMM yyyy")) +
                    "&job_time=" + enc(Constants.bundleReturn.getString("timet","")) +
                    "&vehicle_type=" + enc(vehicle) +
                    "&job_type=" + jobType +
                    "&note=" + enc(Constants.notes) +
                    "&flight_no=" + enc(Constants.bundleReturn.getString("flightt")) +
                    "&passenger=" + enc(passengerName) +
                    "&paymentstatus=" + paymentStatus +
                    "&mileage=" + enc(Constants.MILES) +
                    "&hours=" + enc(prefs.getString("hoursReturn", "")) +
                    "&otherref=" + enc(Constants.OtherRef) +
                    "&fare=" + enc(String.format("%.2f", Double.parseDouble(vehicle.getPrice()))) +
                    "&WChair=" + enc(Constants.isWheel) +
                    "&VIA1=" + enc(Constants.bundleReturn.getString("VIA1")) +
                    "&VIA2=" + enc(Constants.bundleReturn.getString("VIA2")) +
                    "&VIA3=" + enc(Constants.bundleReturn.getString("VIA3")) +
                    "&username=" + enc(prefs.getString("usernamenamet", "")) +
                    "&email=" + enc(prefs.getString("usermailt", "")) +
                    "&job_id=" + enc(jobId) +
                    "&luggage=" + enc(Constants.bundleReturn.getString("luggage")) +
                    "&hand_luggage=" + enc(Constants.bundleReturn.getString("handluggage")) +
                    "&num_of_people=" + enc(Constants.bundleReturn.getString("noofpeople"));

            url = url.replace(" ", "%20").replace("'", "");

            Log.d(TAG, "doInBackground: customer_makebooking");


            AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
            mAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    JSONObject jsonObject = null;
                    try {
                        // The bar is hidden before parsing, so a malformed reply still clears it.
                        mProgressBar.setVisibility(View.INVISIBLE);
                        jsonObject = new JSONObject(new String(responseBody));
                        Log.d(TAG, "onSuccess: "+jsonObject.toString());

                        JSONObject data = ((JSONObject) jsonObject.get("DATA"));
                        // Writing returnYes as N before payLater is what ends the chain: payLater
                        // then sees N and shows the success dialog instead of calling
                        // returnBooking again. commit writes synchronously, so the value is in
                        // place before payLater reads it.
                        if (data.getString("msg").equals("Booking Successfully.")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("returnYes", "N");
                            editor.commit();
                            jobId = data.getString("job_id");
                            payLater();
                        }else{
                            Toast.makeText(BookingFinal.this, jsonObject.getString("DATA"), Toast.LENGTH_SHORT).show();
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // When this fails, the outbound booking and its pay-later call have already
                    // gone through; only this leg is reported.
                    Toast.makeText(BookingFinal.this, "Return booking unsuccessful. Please call office", Toast.LENGTH_SHORT).show();
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });

            return;
        }
    }


    /**
     * Tells the server that the job in jobId will be paid later, then either finishes or books the
     * return leg. Trace: outbound success, payLater with returnYes Y, returnBooking (which sets
     * N), payLater again, success dialog.
     */
    void payLater() {
        String url = "https://booking.example/taxi_app/WebServices/custapp.php" +
                "?type=pay_later" +
                "&job_id=" + enc(jobId) +
                "&office_name=" + "tow";
        Log.v(TAG, url);
            AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
            mAsyncHttpClient.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFinish() {
                    super.onFinish();

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    // The bar is hidden before any parsing, whatever the reply holds.
                    mProgressBar.setVisibility(View.INVISIBLE);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(new String(responseBody));
                        // optString yields empty text when RESULT is missing, so such a reply
                        // counts as not OK and only hides the bar.
                        String res = jsonObject.optString("RESULT");

                        if (res.equalsIgnoreCase("OK")){
                            // Any value other than N, including the empty default, leads to
                            // returnBooking.
                            if(prefs.getString("returnYes", "").equalsIgnoreCase("N")){
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("returnYes", "N");
                                editor.commit();

                                final Dialog dialog = new Dialog(BookingFinal.this);
                                dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                                dialog.setContentView(R.layout.success);
                                dialog.setTitle("City Cabs");
                                dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.logo);
                                Button b1 = dialog.findViewById(R.id.success_back);
                                TextView message = dialog.findViewById(R.id.dialog_message);
                                message.setText("Thank you for your booking, its added into our system and we will get back to you soon.");
                                ImageView image = dialog.findViewById(R.id.dialog_image);
                                image.setImageResource(R.drawable.checked);

                                b1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        Intent returnIntent = new Intent(BookingFinal.this, Home.class);
                                        returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(returnIntent);
                                        overridePendingTransition(R.anim.slide_in_left_m, R.anim.slide_out_right_m);
                                    }
                                });

                                dialog.show();
                            }else{
                                // Without a connection the chain stops here with no message, after
                                // the first job was placed.
                                if(Util.checkInternetConnection(BookingFinal.this)){
                                    returnBooking();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }

                }

                // Failure only hides the bar; no message is shown.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });

    }

    /**
     * Lets the user choose per booking when pay_time is payboth. Pay now opens PaymentActivity
     * with totalPrice; Pay in car runs the pay-later booking, passing the dialog's button as the
     * one it disables and re-enables.
     */
    void openPaymentOptions() {

        new LovelyStandardDialog(BookingFinal.this, LovelyStandardDialog.ButtonLayout.VERTICAL)
                .setIcon(R.drawable.ic_credit_card_payment)
                .setTopColorRes(R.color.colorPrimaryDark)
                .setButtonsColorRes(R.color.black)
                .setTitle("Payment options")
                .setPositiveButton("Pay now", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent ip = new Intent(BookingFinal.this, PaymentActivity.class);
                        ip.putExtra("totalPrice", totalPrice);
                        startActivity(ip);
                    }
                })
                .setNegativeButton("Pay in car", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        makeBookingForNoPriceCarPayLater((Button) v);
                    }
                })
                .show();
    }

    /**
     * Turns the Constants.hours text into hours.minutes text. Example: "2 hours 30 mins" splits on
     * hours into "2 " and " 30 mins", then on mins into " 30 ", giving "2 . 30 " with the spaces
     * kept. "1 hour" has no part after the split, so the result is "1 ." followed by whatever
     * minutesText held before.
     */
    String convertStringHours(){
        String[] arrHoursText = null;
        // hours is tested first because splitting "2 hours" on hour would leave a stray s in the
        // minutes part.
        if(Constants.hours.contains("hours")){
            arrHoursText = Constants.hours.split("hours");
        }else {
            arrHoursText = Constants.hours.split("hour");
        }

        if(arrHoursText != null && arrHoursText.length >0){
            hoursText = arrHoursText[0];
            // a text such as "2 hours" has no minutes part after the split
            String strMins = arrHoursText.length > 1 ? arrHoursText[1] : null;
            if(strMins != null && strMins.length() > 0){
                String[] arrMinsText;
                // Same order as for hours: splitting " 30 mins" on min would leave an s behind.
                if (strMins.contains("mins")){
                    arrMinsText = strMins.split("mins");
                }else {
                    arrMinsText = strMins.split("min");
                }
                if(arrMinsText != null && arrMinsText.length > 0){
                    minutesText = arrMinsText[0];
                }
            }
        }

        Log.v(TAG, hoursText+" : "+minutesText);
        // The parts are not trimmed; callers get them exactly as split, so empty Constants.hours
        // gives "." plus any earlier minutes.
        return hoursText+"."+minutesText;
    }
}
