/*
 * Shows the customer's saved cards and, when one is picked to pay with, books the ride on the taxi
 * web service and charges that card through Stripe. onCreate starts two requests:
 * sendRequestForData loads the card list, and getKey loads the office's public payment key. When
 * the list arrives, the callback builds the adapter and wires its delete and pay buttons. Paying
 * runs makeBooking, which books the outbound job and, when the returnYes preference is Y, hands
 * off to returnBooking for the return leg; the card is then tokenized and charged. If the charge
 * or the token fails, deleteRide removes the booked job or jobs. The callbacks share jobId,
 * returnJobId, stripeKey and data_arr.
 */
package com.sydebex;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.sydebex.HelperClasses.Card;
import com.sydebex.HelperClasses.Util;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, and onClick only reacts to the add-card button.
 */
public class PaymentActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Holds the cards from the last card-list response. The adapter is built on this same list
     * object, so the adapter's row positions index into it, and a successful delete removes the
     * entry here before notifying the adapter.
     */
    ArrayList <Card> data_arr = new ArrayList<>();
    RecyclerView mRecyclerView_payment;
    ProgressBar mProgressBar;
    FloatingActionButton btn_add_card;
    View v;
    TextView info_textView;
    ConstraintLayout main_bg;
    SharedPreferences prefs;
    /**
     * Holds the last parsed return-booking response, so the failure branch can still read its DATA
     * value for the toast.
     */
    JSONObject bookingData;
    final String TAG = "PaymentActivity";
    /**
     * Stays empty until getKey gets a response with a public_key value. The pay button checks this
     * before any booking is made.
     */
    String stripeKey = "";
    /**
     * Set from the outbound booking response. It is later used for the return booking, the charge
     * and the job deletion.
     */
    String jobId = "";
    /**
     * Set only when a return booking succeeds; otherwise it stays empty, and deleteRide then sends
     * the outbound id followed by a bare comma.
     */
    String returnJobId = "";
    /**
     * Written by convertStringHours. They are not reset between calls, so a value from an earlier
     * parse can carry over.
     */
    String hour = "", minute = "";
    /**
     * Taken from the "totalPrice" intent extra and left at 0 when the extra is absent. The charge
     * sends it multiplied by 100.
     */
    float totalPrice = 0.f;
    /**
     * Holds the country-code preference read in returnBooking, which only uses it to pick a
     * currency note.
     */
    String code = "";
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home/up arrow enabled in onCreate, leads to back
        // navigation.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // This field is what deleteRide and the charge callbacks read. makeBooking and
        // returnBooking use a local of the same name that reads the same default preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        Bundle bundle = getIntent().getExtras();
        // Without extras or the key, totalPrice keeps its 0 default and the charge amount becomes
        // 0.0.
        if(bundle != null){
            if(bundle.containsKey("totalPrice")){
                totalPrice = bundle.getFloat("totalPrice");
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Payment");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
        mProgressBar = findViewById(R.id.progress_bar_payment);
        mRecyclerView_payment = findViewById(R.id.recyclerView_payment_fragment);
        btn_add_card = findViewById(R.id.btn_add_card_info);
        btn_add_card.setOnClickListener(this);
        info_textView = findViewById(R.id.text_view_first_add_card);
        main_bg = findViewById(R.id.main_view_payment);

        // A vertical linear layout is set now; the adapter only arrives later, inside the
        // card-list callback.
        mRecyclerView_payment.setLayoutManager(new LinearLayoutManager(this));


        // The card list is requested without a network check. The key request below only runs when
        // the network is available; otherwise the pay button asks for the key again.
        sendRequestForData();


        if(Constants.isNetworkAvailable(this)) {
            getKey();
        }
    }
    /**
     * Asks the web service which payment type the office uses. Only the JSON-object success
     * handler changes state, by storing the public key; the array, string and failure handlers
     * just log or defer to the base class.
     */
    void getKey(){
        String urls  = "https://taxi-api.example/taxi_app/WebServices/custapp.php?type=payment_type_check&office_name=tow";
        Log.d(TAG, "onSuccess:  " + urls);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(urls, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if(response != null){
                    if(response.length()>0){
                        // optString returns an empty string when public_key is missing, so a reply
                        // without a key still counts as "not loaded" at the pay check.
                        stripeKey = response.optString("public_key");
                    }
                }
                Log.v(TAG, response.toString() + " : " + stripeKey);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                Log.v("responseString", responseString);
            }
        });

    }
    /**
     * Both row buttons share one listener, which tells them apart by view id. position is the row
     * index at the moment of the click.
     */
    private void setAdapterClickListeners(final RecyclerAdapterPaymentmethod adapter){
        adapter.setOnItemClickListener(new OnDeleteCardClickListener() {
            @Override
            public void onClick(final int position, final View v, final View  progress_bar) {
                if(v.getId() == R.id.btn_delete_card){
                    // The Card object is captured now so that, when the reply comes, its current
                    // index is found again with indexOf. An earlier delete may have shifted the
                    // rows in between.
                    final Card card = data_arr.get(position);
                    AsyncHttpClient client = new AsyncHttpClient();
                    // The card id and the card number go to the server as query parameters.
                    String url =  "https://taxi-api.example/taxi_app/WebServices/custapp.php?type=card_delete&card_id=" + data_arr.get(position).getCard_id() + "&cardnumber=" + data_arr.get(position).getCard_number() + "&office_name=tow";
                    Log.d(TAG, "url card_delete card_id=" + data_arr.get(position).getCard_id());
                    client.get(url, new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            // While the request runs, the delete button is hidden and that row's
                            // progress bar is shown; onFinish swaps them back on both success and
                            // failure.
                            v.setVisibility(View.INVISIBLE);
                            progress_bar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            v.setVisibility(View.VISIBLE);
                            progress_bar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            Log.d(TAG, "onSuccess: " + new String(bytes));
                            try {
                                JSONObject data = new JSONObject( new String(bytes));
                                if(data.has("message")){
                                    // Only a message equal to "success" removes the card. Any
                                    // other message, or a reply without one, leaves the list
                                    // unchanged and shows nothing.
                                    if(data.getString("message").equals("success")){
                                        Snackbar.make(main_bg, "Card deleted successfully", Snackbar.LENGTH_LONG).show();
                                        // indexOf matches with Card.equals, which is identity
                                        // unless Card overrides it. For example, if row 0 was
                                        // deleted after this click on row 2, the card is now found
                                        // at index 1, and that index is both removed and notified.
                                        int at = data_arr.indexOf(card);
                                        data_arr.remove(at);
                                        // The empty-list hint is updated before the adapter is
                                        // notified, so deleting the last card shows the hint.
                                        checkIfCardsAreAddedOrNot();
                                        synchronized (adapter){
                                            adapter.notifyItemRemoved(at);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            v.setVisibility(View.VISIBLE);
                            progress_bar.setVisibility(View.INVISIBLE);
                            // The failure message is the throwable's own text.
                            Snackbar.make(main_bg, throwable.toString(), Snackbar.LENGTH_LONG).show();
                        }
                    });

                }else if(v.getId() == R.id.btn_payment){
                    // The pay button first asks for confirmation. The booking only starts from the
                    // OK button.
                    new LovelyStandardDialog(PaymentActivity.this, LovelyStandardDialog.ButtonLayout.VERTICAL)
                            .setIcon(R.drawable.ic_credit_card_payment)
                            .setTopColorRes(R.color.colorSecondary)
                            .setButtonsColorRes(R.color.colorSecondary)
                            .setTitle("Payment")
                            .setMessage("Are you sure you want to proceed? ")
                            .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(stripeKey.isEmpty()){
                                        // the office's payment key has not come: book nothing, and ask for it again
                                        Toast.makeText(PaymentActivity.this, "Some thing went wrong please try again", Toast.LENGTH_LONG).show();
                                        getKey();
                                    }else if(Constants.isNetworkAvailable(PaymentActivity.this)) {
                                        makeBooking(position);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
            }
        });
    }
    /**
     * Books the outbound ride with a GET built from stored preferences. When the reply carries a
     * job_id, it either passes on to returnBooking or tokenizes the chosen card and charges it,
     * deleting the job if the charge path fails.
     */
    void makeBooking(final int position){

        mProgressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        // This local shadows the prefs field but reads the same default preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String username = prefs.getString("usernamenamet","");
        String job_type = "account";
        // Constants.isPayment picks both flags: job_type "card" with paymentstatus "yes", or
        // "account" with "no".
        if (Constants.isPayment) {
            job_type = "card";
        }
        String paymentStatus = "yes";
        if (!Constants.isPayment) {
            paymentStatus = "no";
        }
        Gson gson = new Gson();
        // The selected vehicle is stored as JSON. Gson returns null for an empty string, and in
        // that case myurl stays empty.
        Vehicle selectedVehicle = gson.fromJson(prefs.getString("selectedVehiclet", ""), Vehicle.class);
        String myurl = "";
        if(selectedVehicle != null){
            // vehicle_type is the Vehicle's toString. job_date is turned from
            // day/month-number/year into day, short month name and year. job_time has its colon
            // escaped, so "14:30" becomes "14%3A30". fare is formatted to two decimals, so a price
            // of "12.5" is sent as "12.50".
            myurl = "https://taxi-api.example/taxi_app/WebServices/custapp.php?type=customer_makebooking" +
            "&name=" + username + "&mobile_no=" + prefs.getString("MOBILE_NOt", "") + "&office_name=tow" +
            "&pickup=" + prefs.getString("pickupt", "") +
            "&destination=" + prefs.getString("dropofft", "") +
            "&job_date=" + Util.convertDateFormat(prefs.getString("DATEt", ""),
                    "dd/MM/yyyy", "dd MMM yyyy") +
            "&job_time=" + prefs.getString("timet", "").replace(":", "%3A") +
            "&vehicle_type=" + selectedVehicle +
            "&job_type=" + job_type + "&note=" + prefs.getString("notes", "") +
            "&flight_no=" + prefs.getString("flightt", "") +
            "&passenger=" + prefs.getString("pickupsignt", "") +
            "&paymentstatus=" + paymentStatus +
            "&mileage=" +  Constants.MILES +
            "&hours=" + prefs.getString("hours", "") +
            "&otherref=" + prefs.getString("ref","")  +
            "&fare=" + String.format("%.2f", Double.parseDouble(selectedVehicle.getPrice()))
            + "&WChair=" + Constants.isWheel +
                    "&VIA1=" + prefs.getString("VIA1","") +
                    "&VIA2=" + prefs.getString("VIA2","") +
                    "&VIA3=" + prefs.getString("VIA3","") +
            "&username=" + prefs.getString("usernamenamet", "") +
            "&email=" + prefs.getString("usermailt", "");
        }

        Log.d(TAG, "onSuccess:  customer_makebooking");
        client.get(myurl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject jsonObject = new JSONObject(new  String(response));
                    // The new job id sits inside the DATA object. A reply without it throws
                    // JSONException, which ends in the catch below without any deletion.
                    JSONObject data = (JSONObject) jsonObject.get("DATA");
                    jobId = data.getString("job_id");

                    // For a return trip, returnBooking books the second leg and does the charge
                    // itself, so this branch creates no token.
                    if(prefs.getString("returnYes", "").equalsIgnoreCase("Y")){
                        returnBooking(position);
                    }else{
                        // The card is looked up by the click position at the time the reply
                        // arrives.
                        final Card card = data_arr.get(position);
                        String card_number = card.getCard_number();
                        String exp_month = card.getExp_month();
                        String exp_year = card.getExp_year();
                        String cvc = card.getCvc();
                        // The expiry fields are stored as strings and parsed to int for Stripe's
                        // Card. The token is requested with the key that getKey loaded.
                        com.stripe.android.model.Card stripeCard = new com.stripe.android.model.Card(card_number, Integer.parseInt(exp_month), Integer.parseInt(exp_year), cvc);
                        Stripe stripe = new Stripe(PaymentActivity.this, stripeKey);
                        stripe.createToken(
                                stripeCard,
                                new TokenCallback() {
                                    public void onSuccess(Token token) {
                                        AsyncHttpClient client = new AsyncHttpClient();
                                        // The amount is a float times 100 joined into the text.
                                        // For example, a totalPrice of 25.5 is sent as "2550.0".
                                        // description repeats the job id.
                                        String url = "https://taxi-api.example/taxi_app/WebServices/custapp.php?type=stripe_payment" +
                                                "&amount=" + totalPrice*100 + "&office_name=tow" + "&job_id=" + jobId +
                                                "&stripeToken=" + token.getId() +
                                                "&email=" + prefs.getString("usermailt", "") +
                                                "&description=" + jobId;
                                        // Spaces, for example in the email, are escaped as %20. No
                                        // other characters are encoded.
                                        url = url.replaceAll(" ", "%20");
                                        Log.d("StripeCharge", "onSuccess: job_id=" + jobId);

                                        client.get(url, new AsyncHttpResponseHandler() {

                                            @Override
                                            public void onStart() {
                                                super.onStart();
                                            }

                                            @Override
                                            public void onFinish() {
                                                super.onFinish();
                                            }

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                                mProgressBar.setVisibility(View.INVISIBLE);
                                                Toast.makeText(PaymentActivity.this, "Congratulations Ride is booked", Toast.LENGTH_SHORT).show();
                                                Intent i = new Intent(PaymentActivity.this, Home.class);
                                                // CLEAR_TOP returns to an existing Home in the back
                                                // stack and removes the activities above it, this
                                                // one included.
                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(i);
                                                overridePendingTransition(R.anim.slide_in_left_m, R.anim.slide_out_right_m);
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                                                mProgressBar.setVisibility(View.INVISIBLE);
                                                Toast.makeText(PaymentActivity.this, "Some thing went wrong please try again", Toast.LENGTH_LONG).show();
                                                // The job is booked but the charge failed, so
                                                // deleteRide removes it; deleteRide finishes this
                                                // activity once the deletion succeeds.
                                                deleteRide();
                                            }
                                        });
                                    }

                                    // When Stripe rejects the card, the booked job is only deleted
                                    // if the network is available, so offline the job stays
                                    // booked.
                                    public void onError(Exception error) {
                                        Toast.makeText(PaymentActivity.this, "Some thing went wrong please try again", Toast.LENGTH_LONG).show();
                                        if(Constants.isNetworkAvailable(PaymentActivity.this)){
                                            deleteRide();
                                        }
                                       Log.e(TAG, "onError: " + error.toString() );
                                    }
                                }
                        );
                    }

                } catch (JSONException e) {
                    // A malformed booking reply leaves nothing to delete here, because jobId was
                    // not read.
                    e.printStackTrace();
                    mProgressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(PaymentActivity.this, "Some thing went wrong please try again", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // The booking request itself failed, so no job id was returned and nothing is
                // deleted.
                mProgressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(PaymentActivity.this, "Some thing went wrong please try again", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "onFailure: ",error );
            }
        });
    }
    /**
     * Opens the card-entry dialog. When it closes, the static cardAdded flag decides whether to
     * reload: the activity finishes and restarts itself with the same intent, so onCreate fetches
     * the card list again, and the (0, 0) transitions hide the swap.
     */
    @Override
    public void onClick(View v) {
        if(v == btn_add_card){
            CollectCardInfoActivity collectCardInfoActivity = new CollectCardInfoActivity(PaymentActivity.this);
            collectCardInfoActivity.show();
            collectCardInfoActivity.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            collectCardInfoActivity.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(CollectCardInfoActivity.cardAdded){
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(getIntent());
                        overridePendingTransition(0, 0);
                    }
                }
            });
        }
    }
    /**
     * Loads the customer's cards for the customer_id stored in preferences and rebuilds the list
     * and its adapter from the reply.
     */
    private void sendRequestForData() {
        AsyncHttpClient client = new AsyncHttpClient();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String customerId = sharedPref.getString("customer_id", "");
        String url = "https://taxi-api.example/taxi_app/WebServices/custapp.php?type=card_list&customer_id=" + customerId + "&office_name=tow";
        Log.d(TAG, "url: " + url);
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The main progress bar is hidden when the request ends, whether it succeeded or
                // failed.
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                Log.d(TAG, "card list received, bytes: " + response.length);
                try {
                    JSONObject jsonObject = new JSONObject(new String(response));
                    // The list is cleared before it is filled, so a reload replaces the entries
                    // instead of adding duplicates.
                    data_arr.clear();
                    // Without a DATA key the list stays empty, and no adapter or hint update
                    // happens, so the screen keeps its layout defaults.
                    if (jsonObject.has("DATA")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("DATA");
                        for (int k = 0; k < jsonArray.length(); k++) {
                            Card card = new Card();
                            card.setCard_id(jsonArray.getJSONObject(k).getString("card_id"));
                            card.setCard_number(jsonArray.getJSONObject(k).getString("cardnumber"));
                            card.setExp_month(jsonArray.getJSONObject(k).getString("exp_month"));
                            card.setExp_year(jsonArray.getJSONObject(k).getString("exp_year"));
                            card.setCvc(jsonArray.getJSONObject(k).getString("cvc"));
                            card.setCard_type(jsonArray.getJSONObject(k).getString("cardtype"));
                            data_arr.add(card);
                        }
                        checkIfCardsAreAddedOrNot();
                        // A new adapter is created on each successful load and shares data_arr.
                        // Its click listeners must be attached here, because they belong to this
                        // adapter instance.
                        final RecyclerAdapterPaymentmethod paymentAdapter = new RecyclerAdapterPaymentmethod(data_arr, getApplicationContext());
                        mRecyclerView_payment.setAdapter(paymentAdapter);
                        setAdapterClickListeners(paymentAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error: " + e.toString());
                }
            }

            // A failed load is silent. Only the progress bar is hidden, by onFinish.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }
    private void checkIfCardsAreAddedOrNot() {
        // The "add a card" hint is visible exactly when the list is empty.
        if(data_arr.size() <=0){
            info_textView.setVisibility(View.VISIBLE);
        }else{
            info_textView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Deletes the booked job or jobs after a failed charge, token or return booking. On success it
     * closes the activity, and a failure is ignored.
     */
    private void deleteRide(){
        AsyncHttpClient client = new AsyncHttpClient();
        // For a return trip both ids are comma-joined. For example, jobId 101 and returnJobId 102
        // give "101,102", while a return leg that was never booked gives "101,".
        String job_id_delete = jobId + ",";
        job_id_delete += (returnJobId + "");
        String url = "";
        if(prefs.getString("returnYes", "").equalsIgnoreCase("Y"))
            url = "https://taxi-api.example/taxi_app/WebServices/custapp.php?type=delete_job&job_id=" + job_id_delete + "&office_name=tow";
        else
            url = "https://taxi-api.example/taxi_app/WebServices/custapp.php?type=delete_job&job_id=" + jobId + "&office_name=tow";
        Log.d(TAG, "url: " + url);
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                Log.d(TAG, new String(response));
                finish();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }
    /**
     * Splits the Constants.hours text into hour and minute parts and returns them joined with a
     * dot. For example, "2 hours 30 mins" splits on "hours" into "2 " and " 30 mins", then " 30
     * mins" splits on "mins" into " 30 ", so the method returns "2 . 30 " with the spaces kept.
     */
    String convertStringHours(){

        String[] hours_min;
        // "hours" is tried first because splitting "2 hours" on "hour" would leave a stray "s" in
        // the minutes part.
        if(Constants.hours.contains("hours")){
            hours_min = Constants.hours.split("hours");
        }else{
            hours_min = Constants.hours.split("hour");
        }
        if(hours_min != null){
            if(hours_min.length>0){
                hour = hours_min[0];
                // the minutes part is missing when the text has no minutes after the hours
                String min = hours_min.length > 1 ? hours_min[1] : null;
                if(min != null){
                    if(min.length()>0){
                        String[] justMin;
                        // "mins" is checked before "min" for the same reason as with hours.
                        if(min.contains("mins")){
                            justMin = min.split("mins");
                        }else {
                            justMin = min.split("min");
                        }
                        if(justMin != null){
                            if(justMin.length>0){
                                minute = justMin[0];
                            }
                        }

                    }
                }

            }
        }
        Log.v(TAG, hour + " : " + minute);
        return hour + "." + minute;
    }


    /**
     * Books the return leg from the details in Constants.bundleReturn, linked to the outbound
     * jobId. On success it tokenizes the card and charges once for both jobs. It exits silently
     * when offline or when the bundle holds no return vehicle.
     */
    void returnBooking(final int position){
        code = prefs.getString("countrycodet","");
        if(!Util.checkInternetConnection(this)){
            return;
        }
        String job_type = "account";
        mProgressBar.setVisibility(View.VISIBLE);

        if (Constants.isPayment) {
            job_type = "card";
        }

        // These notes are appended to the shared static Constants.notes, so every call adds the
        // same text again.
        if (Constants.IS_DURATION) {
            Constants.notes += "Booking Type: Hourly,";
        }


        // A currency note is added only for card payment with EUR or USD. In all other cases the
        // last character is cut off, which removes the comma left by the hourly tag; for example,
        // "Booking Type: Hourly," becomes "Booking Type: Hourly".
        if (Constants.isPayment) {
            if (code.equals("EUR")){
                Constants.notes += "Currency: EUR";
            }else if (code.equals("USD")){
                Constants.notes += "Currency: USD";
            }else{
                if (!Constants.notes.isEmpty())
                    Constants.notes = Constants.notes.substring(0, Constants.notes.length() - 1);
            }
        } else {
            if (!Constants.notes.isEmpty())
                Constants.notes = Constants.notes.substring(0, Constants.notes.length() - 1);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        String username = prefs.getString("usernamenamet","");

        String personName = Constants.bundleReturn.getString("pickupsignt");

        // A blank passenger name falls back to the account's username.
        if(personName.trim().isEmpty()){
            personName = username;
        }

        String paymentStatus = "yes";
        if (!Constants.isPayment) {
            paymentStatus = "no";
        }
        
        // The return vehicle is stored in the bundle as a Serializable, unlike the outbound one,
        // which is stored as JSON in preferences.
        Vehicle returnVehicle = (Vehicle) Constants.bundleReturn.getSerializable("selectedVehiclet");
        if(returnVehicle == null)return;

        // Most of the fields come from the return bundle instead of preferences. job_id carries
        // the outbound job so the server can link the two legs, and the luggage and passenger
        // counts are sent only for this leg.
        String myurl =  "https://taxi-api.example/taxi_app/WebServices/custapp.php?type=customer_makebooking" +
                "&name=" + username +
                "&mobile_no=" + prefs.getString("MOBILE_NOt", "") +
                "&office_name=tow" +
                "&pickup=" + Constants.bundleReturn.getString("pickupt") +
                "&destination=" + Constants.bundleReturn.getString("dropofft") +
                "&job_date=" + Util.convertDateFormat(Constants.bundleReturn.getString("DATEt", ""),"dd/MM/yyyy", "dd MMM yyyy") +
                "&job_time=" + Constants.bundleReturn.getString("timet", "").replace(":", "%3A") +
                "&vehicle_type=" + returnVehicle +
                "&job_type=" + job_type + "&note=" + Constants.notes +
                "&flight_no=" + Constants.bundleReturn.getString("flightt") +
                "&passenger=" + personName+
                "&paymentstatus=" + paymentStatus +
                "&mileage=" + Constants.MILES +
                "&hours=" + prefs.getString("hoursReturn", "") +
                "&otherref=" + Constants.OtherRef  +
                "&fare=" + String.format("%.2f", Double.parseDouble(returnVehicle.getPrice()))
                + "&WChair=" + Constants.isWheel +
                "&VIA1=" + Constants.bundleReturn.getString("VIA1") +
                "&VIA2=" + Constants.bundleReturn.getString("VIA2") +
                "&VIA3=" + Constants.bundleReturn.getString("VIA3") +
                "&username=" + prefs.getString("usernamenamet", "") +
                "&email=" + prefs.getString("usermailt", "") +
                "&job_id=" + jobId +
                "&luggage=" + Constants.bundleReturn.getString("luggage") +
                "&hand_luggage=" + Constants.bundleReturn.getString("handluggage") +
                "&num_of_people=" + Constants.bundleReturn.getString("noofpeople");

        // Spaces are escaped as %20 and apostrophes are removed from the whole URL, values
        // included.
        myurl = myurl.replace(" ", "%20").replace("'", "");

        Log.d(TAG, "doInBackground: customer_makebooking, return of job " + jobId);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(myurl, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    bookingData = new JSONObject(new String(response));
                    Log.d(TAG, "onSuccess: " + bookingData.toString());


                    JSONObject data = (JSONObject) bookingData.get("DATA");
                    String msg = data.getString("msg");
                    // Only this exact message counts as success. Any other reply shows DATA's text
                    // and charges nothing.
                    if(msg.equals("Booking Successfully.")){
                        mProgressBar.setVisibility(View.INVISIBLE);
                        // The return job id is stored before tokenizing, so both the charge and
                        // deleteRide can include it.
                        returnJobId = data.getString("job_id");


                        final Card card = data_arr.get(position);
                        String card_number = card.getCard_number();
                        String exp_month = card.getExp_month();
                        String exp_year = card.getExp_year();
                        String cvc = card.getCvc();
                        com.stripe.android.model.Card stripeCard = new com.stripe.android.model.Card(card_number, Integer.parseInt(exp_month), Integer.parseInt(exp_year), cvc);
                        Stripe stripe = new Stripe(PaymentActivity.this, stripeKey);
                        stripe.createToken(
                                stripeCard,
                                new TokenCallback() {
                                    public void onSuccess(Token token) {
                                        AsyncHttpClient client = new AsyncHttpClient();
                                        // A single charge covers both jobs by sending their ids
                                        // comma-joined, for example "101,102". The amount is
                                        // totalPrice times 100 and the description is the outbound
                                        // id alone.
                                        String job_id_comma = jobId + ",";
                                        job_id_comma += (returnJobId + "");
                                        String url = "https://taxi-api.example/taxi_app/WebServices/custapp.php?type=stripe_payment" +
                                                "&amount=" + totalPrice*100 + "&office_name=tow" + "&job_id=" + job_id_comma +
                                                "&stripeToken=" + token.getId() +
                                                "&email=" + prefs.getString("usermailt", "") +
                                                "&description=" + jobId;
                                        url = url.replaceAll(" ", "%20");
                                        Log.d("StripeCharge", "onSuccess: job_id=" + job_id_comma);

                                        client.get(url, new AsyncHttpResponseHandler() {

                                            @Override
                                            public void onStart() {
                                                super.onStart();
                                            }

                                            @Override
                                            public void onFinish() {
                                                super.onFinish();
                                            }

                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                                mProgressBar.setVisibility(View.INVISIBLE);
                                                // returnYes is reset to N only after a paid return
                                                // trip, so the next booking does not book a return
                                                // leg again. commit writes it at once.
                                                SharedPreferences.Editor edit = prefs.edit();
                                                edit.putString("returnYes", "N");
                                                edit.commit();
                                                Toast.makeText(PaymentActivity.this, "Congratulations Ride is booked", Toast.LENGTH_SHORT).show();
                                                Intent i = new Intent(PaymentActivity.this, Home.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(i);
                                                overridePendingTransition(R.anim.slide_in_left_m, R.anim.slide_out_right_m);
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                                                mProgressBar.setVisibility(View.INVISIBLE);
                                                Toast.makeText(PaymentActivity.this, "Some thing went wrong please try again", Toast.LENGTH_LONG).show();
                                                deleteRide();
                                            }
                                        });
                                    }

                                    public void onError(Exception error) {
                                        Toast.makeText(PaymentActivity.this, "Some thing went wrong please try again", Toast.LENGTH_LONG).show();
                                        if(Constants.isNetworkAvailable(PaymentActivity.this)){
                                            deleteRide();
                                        }
                                        Log.e(TAG, "onError: " + error.toString() );
                                    }
                                }
                        );


                    }else{
                        // The failure toast shows DATA as text, whether DATA is a string or an
                        // object.
                        Toast.makeText(PaymentActivity.this,bookingData.getString("DATA"), Toast.LENGTH_SHORT).show();
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mProgressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(PaymentActivity.this, "Some thing went wrong please try again", Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                mProgressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(PaymentActivity.this, "Some thing went wrong please try again", Toast.LENGTH_LONG).show();
                // The return leg was not booked, but returnYes is still Y, so deleteRide sends the
                // outbound id followed by a comma and removes the outbound job.
                deleteRide();
            }
        });
    }

}
