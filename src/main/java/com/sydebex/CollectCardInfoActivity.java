/*
 * Collects a card's number, expiry month, expiry year and CVC in a title-less dialog and sends
 * them as a card_add GET request to the office web service, with the customer id taken from
 * default shared preferences. Save first checks every field; only a JSON reply whose message is
 * "success" sets the static cardAdded flag and dismisses the dialog. Any other reply, an
 * unparsable body or an HTTP failure leaves the dialog open with a "Card not saved" toast, so
 * callers can read cardAdded once the dialog closes.
 */
package com.sydebex;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

// The dialog that adds a card to the customer's saved cards on the office server
public class CollectCardInfoActivity extends Dialog implements View.OnClickListener {
    /**
     * Static, so every instance shares it; the constructor resets it, which makes it describe only
     * the latest dialog built.
     */
    public static boolean cardAdded = false;
    EditText number, expMonth, expYear, cvc;

    public CollectCardInfoActivity(Context context) {
        super(context);
        cardAdded = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.collect_card_info);
        number = findViewById(R.id.card_number);
        expMonth = findViewById(R.id.card_exp_month);
        expYear = findViewById(R.id.card_exp_year);
        cvc = findViewById(R.id.card_cvc);
        findViewById(R.id.card_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trim makes a field of only spaces count as empty, so one blank field stops the request.
        for (EditText field : new EditText[]{number, expMonth, expYear, cvc}) {
            if (field.getText().toString().trim().isEmpty()) {
                Toast.makeText(getContext(), "Please fill in all card details", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        RequestParams params = new RequestParams();
        params.put("type", "card_add");
        params.put("customer_id", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("customer_id", ""));
        params.put("cardnumber", number.getText().toString().trim());
        params.put("exp_month", expMonth.getText().toString().trim());
        params.put("exp_year", expYear.getText().toString().trim());
        params.put("cvc", cvc.getText().toString().trim());
        params.put("office_name", "tow");
        new AsyncHttpClient().get("https://taxi-api.example/taxi_app/WebServices/custapp.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // optString gives an empty string for a missing key, so a reply without
                    // message falls through to the toast.
                    if (new JSONObject(new String(response)).optString("message").equals("success")) {
                        cardAdded = true;
                        dismiss();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getContext(), "Card not saved", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                Toast.makeText(getContext(), "Card not saved", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
