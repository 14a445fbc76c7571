/*
 * Lets the user create a card category or edit an existing one, chosen by the "caller" extra. With
 * "660" the form starts empty; with "735" name, price and balance are filled from intent extras
 * and the balance row is hidden. Save trims the fields into activity fields and starts
 * CreateCardCatTask. The task sends a form-encoded request built from them and from the token, net
 * and user ids in the default shared preferences. The reply is handled on the UI thread, which
 * toasts the outcome and finishes on success, while isActive, set in onStart and cleared only in
 * onDestroy, is true.
 */
package co.nortenix.micloudtikpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class _720_Create_Card_Cat extends AppCompatActivity {

    SharedPreferences prefs;
    /**
     * The save listener writes these on the UI thread, and the background request reads them.
     */
    String name, price, balance, caller, catId;
    // Results are shown from the first start until the activity is destroyed
    private boolean isActive = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l_720_create_card_cat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final Button btnSave = findViewById(R.id.btn_720_save);
        Button btnBack = findViewById(R.id.btn_720_back);

        // Only "660" and "735" are acted on; any other value keeps the default title and sends no
        // request.
        caller = getIntent().getStringExtra("caller");
        if (caller.equals("660")) {  // Create card
            setTitle(R.string.create_card_category);
        }
        if (caller.equals("735")) {  // Update card category
            setTitle(R.string.update_card_cat);
            EditText etName = findViewById(R.id.et_720_card_name);
            EditText etPrice = findViewById(R.id.et_720_price);
            EditText etBalance = findViewById(R.id.et_720_cards_no);

            catId = getIntent().getStringExtra("id");
            etName.setText(getIntent().getStringExtra("name"));
            etPrice.setText(getIntent().getStringExtra("price"));
            // In update mode the balance is filled but its row is hidden, and the update request
            // does not send it.
            etBalance.setText(getIntent().getStringExtra("balance"));
            TableRow rowBalance = findViewById(R.id.row_720_cards_no);
            rowBalance.setVisibility(View.GONE);
            btnSave.setText(R.string.update2);
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnSave.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name = ((EditText) findViewById(R.id.et_720_card_name)).getText().toString().trim();
                price = ((EditText) findViewById(R.id.et_720_price)).getText().toString().trim();
                balance = ((EditText) findViewById(R.id.et_720_cards_no)).getText().toString().trim();
                // Only name and price are required. Balance may be empty, and in create mode it is
                // then sent as an empty balance parameter.
                if (name.isEmpty() || price.isEmpty()) {
                    Toast.makeText(_720_Create_Card_Cat.this, getString(R.string.enter_all_details), Toast.LENGTH_SHORT).show();
                } else {
                    // Unlike the customer form, the save button stays enabled while a task runs,
                    // so each further press starts another task.
                    new CreateCardCatTask().execute();
                }
            }
        }));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.isActive = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.isActive = false;
    }

    private class CreateCardCatTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;

        /**
         * Runs on the background thread. Typed values are URL-encoded, for example a price of
         * "1,500" goes out as 1%2C500, while the stored ids are appended as they are, or as "0"
         * when missing. Any exception is logged, sets _1000.failed and returns "error".
         */
        protected String sendRequest(Void... params) {
            String response = null;
            try {
                if (caller.equals("660")) {  // Create card request
                    String netId = prefs.getString("net_id", "0");
                    String token = prefs.getString("token", "0");
                    String userId = prefs.getString("user_id", "0");
                    String request = "token=" + token + "&net_id=" + netId + "&name=" + URLEncoder.encode(name, "UTF-8") +
                            "&price=" + URLEncoder.encode(price, "UTF-8") + "&balance=" + URLEncoder.encode(balance, "UTF-8") + "&user_id_=" + userId;
                    response = new ApiClient().callApi(request, "new_card", 2);
                } else if (caller.equals("735")) {  // Update card request
                    String token = prefs.getString("token", "0");
                    String userId = prefs.getString("user_id", "0");
                    // The update request leaves out net_id and balance and adds the id from the
                    // intent extra.
                    String request = "token=" + token + "&name=" + URLEncoder.encode(name, "UTF-8") + "&price=" + URLEncoder.encode(price, "UTF-8") + "&id=" + catId +
                            "&user_id_=" + userId;
                    response = new ApiClient().callApi(request, "update_card", 2);
                }
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "720_1", e.getMessage());
                _1000.failed = true;
                response = "error";
            }
            return response;
        }

        protected void handleResult(String result) {
            // Here super is AsyncTask's own onPostExecute, not the override below, so this call
            // does not loop.
            super.onPostExecute(result);
            // A reply that arrives while the activity is stopped is handled when it comes back;
            // only a destroyed activity drops it.
            if (isActive) {
                progressBar.setVisibility(View.GONE);
                if (!result.equals("error")) {
                    try {
                        JSONObject responseObj = new JSONObject(result);
                        // An Exception key means the request failed. If its text contains "Token",
                        // _1015 is started; otherwise the error toast appears.
                        if (responseObj.has("Exception")) {
                            if (responseObj.getString("Exception").contains("Token")) {
                                Toast.makeText(_720_Create_Card_Cat.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(_720_Create_Card_Cat.this, _1015.class));
                            } else {
                                Toast.makeText(_720_Create_Card_Cat.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                            }
                        } else if (responseObj.getBoolean("success")) {
                            Toast.makeText(_720_Create_Card_Cat.this, R.string.mission_done_successfully, Toast.LENGTH_SHORT).show();
                            if (caller.equals("735")) {
                                Toast.makeText(_720_Create_Card_Cat.this, R.string.update_list, Toast.LENGTH_SHORT).show();
                            }
                            // The form closes only on success. A missing "success" key throws from
                            // getBoolean and lands in the catch block.
                            finish();
                        } else {
                            Toast.makeText(_720_Create_Card_Cat.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // The tag "720_2" marks parse failures, apart from "720_1" for request
                        // failures.
                        Crashlytics.log(Log.ERROR, "720_2", e.getMessage());
                        _1000.failed = true;
                        Toast.makeText(_720_Create_Card_Cat.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(_720_Create_Card_Cat.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return sendRequest(voids);
        }

        @Override
        protected void onPostExecute(String response) {
            handleResult(response);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the request, so handleResult can rely on
            // this reference.
            progressBar = findViewById(R.id.prog_720);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
