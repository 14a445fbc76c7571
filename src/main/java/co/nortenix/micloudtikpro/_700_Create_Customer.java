/*
 * Lets the user create a customer or edit an existing one, depending on the "caller" intent extra.
 * With "660" the form starts empty; with "715" it is filled from intent extras and the opening
 * balance is locked. Pressing save trims the four fields into activity fields and starts
 * CreateCustomerTask. The task builds a form-encoded request from those fields plus the token, net
 * and user ids stored in the default shared preferences. Its reply is handled on the UI thread,
 * which toasts the outcome and finishes the activity on success, but only while isActive, set in
 * onStart and cleared in onDestroy, is true.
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
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class _700_Create_Customer extends AppCompatActivity {

    SharedPreferences prefs;
    /**
     * The save listener fills these on the UI thread just before starting the task, and the
     * background request reads them, so they hold the values from the latest press.
     */
    String customerName, pointName, phone, openingBalance, caller, customerId;
    // Results are shown from the first start until the activity is destroyed
    private boolean isActive = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l_700_create_customer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final Button btnSave = findViewById(R.id.btn_700_save);
        Button btnBack = findViewById(R.id.btn_700_back);

        // The extra is read with no default. "660" and "715" are the only values this class acts
        // on; any other keeps the default title, and sendRequest then sends nothing.
        caller = getIntent().getStringExtra("caller");
        if (caller.equals("660")) {  // Create customer
            setTitle(R.string.create_customer);
        }
        if (caller.equals("715")) {  // Update customer
            setTitle(R.string.update_customer);
            EditText etCustomerName = findViewById(R.id.et_700_customer_name);
            EditText etPhone = findViewById(R.id.et_700_phone);
            EditText etPointName = findViewById(R.id.et_700_point_name);
            EditText etOpeningBalance = findViewById(R.id.et_700_opening_balance);

            // Set only in update mode, and later sent as the id parameter of the update request.
            customerId = getIntent().getStringExtra("id");
            etCustomerName.setText(getIntent().getStringExtra("name"));
            etPointName.setText(getIntent().getStringExtra("profile_name"));
            etPhone.setText(getIntent().getStringExtra("phone"));
            etOpeningBalance.setText(getIntent().getStringExtra("debt"));
            // In update mode the opening balance is shown but cannot be edited. Its text is still
            // read on save and sent as debt, so it must be non-empty to pass the check in the save
            // listener.
            etOpeningBalance.setEnabled(false);
            etOpeningBalance.setTextColor(getResources().getColor(R.color.white_));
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
                customerName = ((EditText) findViewById(R.id.et_700_customer_name)).getText().toString().trim();
                pointName = ((EditText) findViewById(R.id.et_700_point_name)).getText().toString().trim();
                phone = ((EditText) findViewById(R.id.et_700_phone)).getText().toString().trim();
                openingBalance = ((EditText) findViewById(R.id.et_700_opening_balance)).getText().toString().trim();
                // All four trimmed fields are required. For example, a phone of "  " trims to "",
                // so the user gets a toast and no task starts.
                if (customerName.isEmpty() || pointName.isEmpty() || phone.isEmpty() || openingBalance.isEmpty()) {
                    Toast.makeText(_700_Create_Customer.this, getString(R.string.enter_all_details), Toast.LENGTH_SHORT).show();
                } else {
                    // A new task is built on each press because an AsyncTask instance can run only
                    // once. onPreExecute disables this button, so a second press cannot start
                    // another request while one runs.
                    new CreateCustomerTask().execute();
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

    private class CreateCustomerTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;

        /**
         * Runs on the background thread through doInBackground. Only typed values are URL-encoded,
         * so "Ali Hassan" goes out as name=Ali+Hassan. Token, net_id and user_id are appended as
         * stored, or as "0" when the preference is missing. Any exception from encoding or the API
         * call is logged, sets _1000.failed and becomes the literal result "error".
         */
        protected String sendRequest(Void... params) {
            String response = null;
            try {
                if (caller.equals("660")) {  // Create customer request
                    String netId = prefs.getString("net_id", "0");
                    String token = prefs.getString("token", "0");
                    String userId = prefs.getString("user_id", "0");
                    String request = "token=" + token + "&net_id=" + netId + "&name=" + URLEncoder.encode(customerName, "UTF-8") +
                            "&point_name=" + URLEncoder.encode(pointName, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8") +
                            "&debt=" + URLEncoder.encode(openingBalance, "UTF-8") + "&user_id_=" + userId;
                    response = new ApiClient().callApi(request, "new_customer", 2);
                } else if (caller.equals("715")) {  // Update customer request
                    String token = prefs.getString("token", "0");
                    String userId = prefs.getString("user_id", "0");
                    // The update request leaves out net_id and adds the id taken from the intent
                    // extra.
                    String request = "token=" + token + "&name=" + URLEncoder.encode(customerName, "UTF-8") +
                            "&point_name=" + URLEncoder.encode(pointName, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8") +
                            "&debt=" + URLEncoder.encode(openingBalance, "UTF-8") + "&id=" + customerId + "&user_id_=" + userId;
                    response = new ApiClient().callApi(request, "update_customer", 2);
                }
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "700_1", e.getMessage());
                _1000.failed = true;
                response = "error";
            }
            return response;
        }


        protected void handleResult(String result) {
            // Here super is AsyncTask's own onPostExecute, not the override below, so this call
            // does not re-enter handleResult.
            super.onPostExecute(result);
            // If the activity was destroyed before the reply arrives, nothing happens.
            if (isActive) {
                progressBar.setVisibility(View.GONE);
                // The button is re-enabled on every outcome, so the user can retry after an error.
                findViewById(R.id.btn_700_save).setEnabled(true);
                // "error" comes only from the catch block in sendRequest, and it skips JSON
                // parsing.
                if (!result.equals("error")) {
                    try {
                        // Text that is not JSON throws JSONException, as does getBoolean when
                        // "success" is missing or not a boolean. Both end in the catch block with
                        // the error toast.
                        JSONObject responseObj = new JSONObject(result);
                        // If the reply has an Exception key whose text contains "Token", _1015 is
                        // started. Otherwise a generic error toast appears and the form stays
                        // open.
                        if (responseObj.has("Exception")) {
                            if (responseObj.getString("Exception").contains("Token")) {
                                Toast.makeText(_700_Create_Customer.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(_700_Create_Customer.this, _1015.class));
                            } else {
                                Toast.makeText(_700_Create_Customer.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                            }
                        } else if (responseObj.getBoolean("success")) {
                            Toast.makeText(_700_Create_Customer.this, R.string.mission_done_successfully, Toast.LENGTH_SHORT).show();
                            if (caller.equals("715")) {
                                Toast.makeText(_700_Create_Customer.this, R.string.update_list, Toast.LENGTH_SHORT).show();
                            }
                            // The screen closes only on success; on any failure the entered values
                            // stay in the form for another try.
                            finish();
                        } else {
                            Toast.makeText(_700_Create_Customer.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // The tag "700_2" marks parse failures, apart from "700_1" for request
                        // failures.
                        Crashlytics.log(Log.ERROR, "700_2", e.getMessage());
                        _1000.failed = true;
                        Toast.makeText(_700_Create_Customer.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(_700_Create_Customer.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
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
            // onPreExecute runs on the UI thread before doInBackground, so this reference is set
            // before handleResult uses it.
            progressBar = findViewById(R.id.prog_700);
            progressBar.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_700_save).setEnabled(false);
        }
    }
}
