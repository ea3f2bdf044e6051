/*
 * Shows the legal notice string in the shared single-text page layout, under a Legal notice action
 * bar title.
 */
package com.sydebex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class LegalNotification extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Legal notice");
        setContentView(R.layout.text_page);
        ((TextView) findViewById(R.id.page_text)).setText(R.string.legal_notice);
    }
}
