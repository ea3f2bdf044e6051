/*
 * Collects a booking's pickup, drop-off, date, time, vehicle and an optional return leg, then
 * opens BookingFinal. The vehicle list comes from a raw JSON resource parsed by Gson. next() saves
 * the outbound draft to default shared preferences, which Util.clearBookingData later removes, and
 * for a return trip places the mirrored leg in Constants.bundleReturn.
 */
package com.sydebex;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.InputStreamReader;

public class SelectLocation extends AppCompatActivity {
    EditText pickup, dropoff, date, time, returnDate, returnTime;
    Spinner vehicles;
    CheckBox returnJourney;
    Vehicle[] vehicleList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Book a Taxi");
        setContentView(R.layout.select_location);

        pickup = findViewById(R.id.select_pickup);
        dropoff = findViewById(R.id.select_dropoff);
        date = findViewById(R.id.select_date);
        time = findViewById(R.id.select_time);
        returnDate = findViewById(R.id.select_return_date);
        returnTime = findViewById(R.id.select_return_time);
        returnJourney = findViewById(R.id.select_return);
        vehicles = findViewById(R.id.select_vehicle);

        // The spinner's positions match this array's indexes, which next() relies on; ArrayAdapter
        // labels each item with Vehicle.toString.
        vehicleList = new Gson().fromJson(new InputStreamReader(getResources().openRawResource(R.raw.vehicles)), Vehicle[].class);
        vehicles.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, vehicleList));

        findViewById(R.id.select_next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    void next() {
        String from = pickup.getText().toString().trim();
        String to = dropoff.getText().toString().trim();
        // Only pickup and drop-off are required; date and time are saved as typed, even when
        // empty.
        if (from.isEmpty() || to.isEmpty()) {
            Toast.makeText(this, "Please enter pickup and drop-off", Toast.LENGTH_SHORT).show();
            return;
        }
        int pos = vehicles.getSelectedItemPosition();
        Vehicle vehicle = vehicleList[pos];

        // commit writes synchronously, so the draft is stored before BookingFinal starts; the
        // vehicle goes in as Gson JSON.
        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                .putString("pickupt", from)
                .putString("dropofft", to)
                .putString("DATEt", date.getText().toString().trim())
                .putString("timet", time.getText().toString().trim())
                .putString("selectedVehiclet", new Gson().toJson(vehicle))
                .putInt("pos", pos)
                .putString("returnYes", returnJourney.isChecked() ? "Y" : "N")
                .commit();
        Constants.IMAGE_INDEX = pos;

        // An unchecked box leaves Constants.bundleReturn as it was, and returnYes "N" records the
        // choice.
        if (returnJourney.isChecked()) {
            Bundle bundle = new Bundle();
            // The ends are swapped: the outbound drop-off becomes the return pickup and the
            // outbound pickup the return drop-off.
            bundle.putString("pickupt", to);
            bundle.putString("dropofft", from);
            bundle.putString("DATEt", returnDate.getText().toString().trim());
            bundle.putString("timet", returnTime.getText().toString().trim());
            bundle.putSerializable("selectedVehiclet", vehicle);
            // The form collects none of these for the return leg, so each is set to an empty
            // string.
            for (String key : new String[]{"pickupsignt", "flightt", "optionalinfot", "VIA1", "VIA2", "VIA3", "luggage", "handluggage", "noofpeople"}) {
                bundle.putString(key, "");
            }
            Constants.bundleReturn = bundle;
        }

        startActivity(new Intent(this, BookingFinal.class));
        // Called right after startActivity so the slide animations apply to this transition.
        overridePendingTransition(R.anim.slide_in_left_m, R.anim.slide_out_right_m);
    }
}
