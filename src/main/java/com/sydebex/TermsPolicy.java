package com.sydebex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

// Shows the terms and conditions, or with the extra type "policy" the privacy policy
public class TermsPolicy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean policy = "policy".equals(getIntent().getStringExtra("type"));
        getSupportActionBar().setTitle(policy ? "Privacy policy" : "Terms and conditions");
        setContentView(R.layout.text_page);
        ((TextView) findViewById(R.id.page_text)).setText(policy ? R.string.privacy_policy : R.string.terms);
    }
}
