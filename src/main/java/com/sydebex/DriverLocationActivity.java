package com.sydebex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

// Shows the driver's position that UpcomingsFragment hands on (no map SDK runs in this build)
public class DriverLocationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Driver location");
        setContentView(R.layout.text_page);
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longitude = getIntent().getDoubleExtra("longitude", 0);
        TextView text = findViewById(R.id.page_text);
        text.setText("Latitude: " + latitude + "\nLongitude: " + longitude);
    }
}
