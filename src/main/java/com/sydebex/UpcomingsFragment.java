/*
 * Shows the customer's future trips in a RecyclerView and lets each row ask for its driver's
 * location. On view creation, and again each time the fragment becomes visible while resumed, the
 * GetTrips task fetches the trip list over HTTP on a background thread. It keeps the entries whose
 * date and time lie after the current moment and fills listData, which the adapter shows. With no
 * network, a dialog says so instead. The adapter's track callback calls trackDriver, which asks
 * the web service for a position and either opens DriverLocationActivity or shows a message.
 */
package com.sydebex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.sydebex.HelperClasses.Util;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpcomingsFragment extends Fragment {
    RecyclerView list;
    View v;
    /**
     * Owned by this fragment and shared with the adapter by reference. Only GetTrips.onPostExecute
     * and setUserVisibleHint change it, both on the main thread, and each change must be followed
     * by notifyDataSetChanged.
     */
    ArrayList<Trip> listData;
    MyAdapter adapter;
    LinearLayout noitem;
    Button book;
    private final String TAG = "Upcoming";

    /**
     * Empty public constructor, which the framework uses to recreate the fragment.
     */
    public UpcomingsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.upcomings, container, false);
        list = v.findViewById(R.id.upcoming_recycler_view);
        listData = new ArrayList<>();
        // Built with the "upcoming" mode string and a callback that requests tracking only when a
        // network is available; offline, a tap does nothing.
        adapter = new MyAdapter(listData, "upcoming", new MyAdapter.trackDriver() {
            @Override
            public void track(String job_id) {
                if (Constants.isNetworkAvailable(getActivity()))
                    trackDriver(job_id);
            }
        });

        // Tells the RecyclerView that its own size does not depend on adapter contents, so item
        // changes don't force it to remeasure.
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        noitem = v.findViewById(R.id.upcoming_noitem_layout);
        // The book button sits inside the empty-state layout and starts SelectLocation with a
        // slide animation.
        book = noitem.findViewById(R.id.upcoming_book_btn);
        book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), SelectLocation.class));
                getActivity().overridePendingTransition(R.anim.slide_in_left_m, R.anim.slide_out_right_m);
            }
        });
        list.setAdapter(adapter);
        // Fetches here only if this page is already visible; otherwise setUserVisibleHint triggers
        // the load later. Online but not visible does nothing, and the list stays empty until
        // then.
        if (Constants.isNetworkAvailable(getContext()) && getUserVisibleHint()) {
            new GetTrips(getContext()).execute();
        } else if (!Constants.isNetworkAvailable(getContext())) {
            // Reuses the success layout as an error dialog by swapping its text and image; OK only
            // dismisses it.
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
            dialog.setContentView(R.layout.success);
            dialog.setTitle("Chauffeurcaller Caller");
            dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.logo);
            Button back = dialog.findViewById(R.id.success_back);
            back.setText("OK");
            TextView text = dialog.findViewById(R.id.dialog_message);
            text.setText("Check Internet Connection");
            ImageView image = dialog.findViewById(R.id.dialog_image);
            image.setImageResource(R.drawable.cross);
            back.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }

            );
            dialog.show();
        }
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            if (Constants.isNetworkAvailable(getContext()) && getUserVisibleHint()) {
                listData.clear();
                new GetTrips(getContext()).execute();
            } else {
                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                dialog.setContentView(R.layout.success);
                dialog.setTitle("Chauffeurcaller Caller");
                dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.logo);
                Button back = dialog.findViewById(R.id.success_back);
                back.setText("OK");
                TextView text = dialog.findViewById(R.id.dialog_message);
                text.setText("Check Internet Connection");
                ImageView image = dialog.findViewById(R.id.dialog_image);
                image.setImageResource(R.drawable.cross);
                back.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        }

                );
                dialog.show();
            }
        }
    }

    /**
     * onPreExecute shows a progress dialog that can't be cancelled. doInBackground downloads the
     * body and parses it into tripsData. onPostExecute, on the main thread, filters and adds the
     * trips, refreshes the adapter, dismisses the dialog and switches between the list and the
     * empty state. tripsData is the hand-off between the background step and the main-thread step.
     */
    private class GetTrips extends AsyncTask {
        Context context;
        ProgressDialog progressDialog;
        JSONObject tripsData;
        SharedPreferences prefs;

        GetTrips(Context c) {
            context = c;
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading Upcoming Trips");
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                // If the download failed, tripsData stays null and this line throws. Any exception
                // here jumps to the empty catch, so nothing more is added and the steps after the
                // catch still run.
                if (tripsData.getString("RESULT").equals("OK")) {
                    JSONArray trips = tripsData.getJSONArray("DATA");
                    trips.getJSONObject(0);
                    if (trips != null && trips.length() > 0) {
                        for (int i = 0; i < trips.length(); i++) {
                            JSONObject values = trips.getJSONObject(i);
                            String jobDate = values.optString("job_date");
                            String jobTime = values.optString("job_time");
                            Log.v(TAG, jobDate + " : " + jobTime);
                            // Util.getMilliFromDate parses the combined "date time" text, and only
                            // trips whose parsed time is later than now are kept. A job due
                            // tomorrow passes; one from an hour ago is skipped.
                            boolean upcomingTrip = Util.getMilliFromDate(jobDate + " " + jobTime) > System.currentTimeMillis();
                            if (upcomingTrip) {
                                Trip trip = new Trip();
                                trip.setPhoto(values.optString("photo"));
                                // job_id is read as text and parsed; a missing or non-numeric
                                // value throws NumberFormatException, caught below, which ends the
                                // loop and keeps only the trips added before it.
                                trip.setJobId(Integer.parseInt(values.optString("job_id")));
                                trip.setPickup(values.optString("pickup"));
                                trip.setVia_address(values.optString("via_address"));
                                trip.setDestination(values.optString("destination"));
                                trip.setJobDate(jobDate);
                                trip.setJobTime(jobTime);
                                trip.setVehicle_type(values.optString("vehicle_type"));
                                trip.setFare(values.optString("fare"));
                                trip.setFlightNo(values.optString("flight_no"));
                                trip.setNotes(values.optString("notes"));
                                trip.setPayment_type(values.optString("payment_type"));
                                trip.setStatus(values.optString("status"));
                                trip.setTripCompleted(false);
                                listData.add(trip);
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
            // Runs whether or not parsing succeeded, so the dialog is dismissed and visibility
            // matches listData even after an error.
            adapter.notifyDataSetChanged();
            progressDialog.dismiss();
            if (listData.isEmpty()) {
                // INVISIBLE keeps the RecyclerView's layout space while the empty-state layout is
                // shown.
                list.setVisibility(View.INVISIBLE);
                noitem.setVisibility(View.VISIBLE);
            } else {
                list.setVisibility(View.VISIBLE);
                noitem.setVisibility(View.GONE);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String url;
            StringBuilder totalJsonString = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            try {
                HttpResponse response;
                HttpGet request;
                SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The query is built from values saved in default shared preferences. Each is
                // percent-encoded with Uri.encode, and a missing key becomes an empty parameter.
                url = "https://taxi-office.example/taxi_app/WebServices/custapp.php?" +
                        "type=" + "customer_mytrips" +
                        "&name=" + Uri.encode(sharedpreferences.getString("usernamenamet", "")) +
                        "&mobile_no=" + Uri.encode(sharedpreferences.getString("MOBILE_NOt", "")) +
                        "&office_name=" + "tow" +
                        "&VIA1=" + Uri.encode(sharedpreferences.getString("VIA1", "")) + "&VIA2=" + Uri.encode(sharedpreferences.getString("VIA2", "")) +
                        "&VIA3=" + Uri.encode(sharedpreferences.getString("VIA3", "")) + "&username=" + Uri.encode(sharedpreferences.getString("usermailt", "")) +
                        "&email=" + Uri.encode(sharedpreferences.getString("usermailt", "")) + "&name=" + Uri.encode(sharedpreferences.getString("usernamenamet", ""));

                url = url.replace(" ", "%20");
                Log.d(TAG, "doInBackground: customer_mytrips");
                request = new HttpGet(url);
                Log.e("Error", "customer_mytrips");

                response = client.execute(request);
                int statusCode = response.getStatusLine().getStatusCode();
                // Only a 200 response is read. Its lines are joined without separators and parsed
                // into tripsData. Any other status or any exception leaves tripsData null and
                // returns null.
                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        totalJsonString.append(line);
                    }
                    tripsData = new JSONObject(totalJsonString.toString());
                    return totalJsonString.toString();
                } else {
                    Log.e(TAG, "Failed to download file");
                    Log.v("Error", totalJsonString.toString());
                }
            } catch (ClientProtocolException e) {
                Log.e("Error", "" + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.e("Error", "" + e.getLocalizedMessage());
            } catch (Exception e) {
                Log.e("Error", "" + e.getLocalizedMessage());
            } finally {
                // Runs on every path, shutting the connection manager and releasing the client's
                // connections.
                client.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    void trackDriver(String job_id) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is in milliseconds, so 30 seconds.
        client.setTimeout(30000);

        // job_id is appended to the query as given, with no encoding.
        String url = "https://taxi-office.example/taxi_app/WebServices/custapp.php?type=" + Constants.TRACK_DRIVER + "&office_name=" + "tow" + "&job_id=" + job_id;
        client.get(url,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.v(TAG, "" + response);
                        if (response == null)
                            return;
                        if (response.optString("RESULT").equalsIgnoreCase("OK")) {
                            double latitude, longitude;
                            latitude = longitude = 0;
                            JSONObject data = response.optJSONObject("DATA");
                            // Coordinates start at 0. An empty DATA object has no "msg", so the
                            // activity opens with 0,0. optDouble gives NaN for a missing key.
                            if (data != null && data.length() > 0) {
                                latitude = data.optDouble("latitude");
                                longitude = data.optDouble("longitude");
                            }
                            if (data == null || data.has("msg")) {
                                Toast.makeText(getActivity(), data == null ? "Some thing went wrong please try again" : data.optString("msg"), Toast.LENGTH_SHORT).show();
                            } else {
                                Intent i = new Intent(getActivity(), DriverLocationActivity.class);
                                i.putExtra("latitude", latitude);
                                i.putExtra("longitude", longitude);
                                startActivity(i);
                            }
                        }
                    }

                    // This override and the ones after it only call the superclass, so array or
                    // string replies and failures give the user no feedback.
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
                    }
                });
    }

}
