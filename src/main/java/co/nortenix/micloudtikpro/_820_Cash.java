/*
 * Records a cash payment from a chosen customer, then opens a print screen for it. onCreate starts
 * LoadCustomersTask, which posts the stored token, net_id and user_id to the view_customers action
 * and fills two parallel lists of ids and names that back the customer spinner. The save click
 * copies the spinner choice and text fields into activity fields, checks the amount and starts
 * SubmitCashTask. That task posts the fields to the cash action and, on success, passes them with
 * the returned cash_id and created_at to _800_Print_Payment. Both tasks touch the UI only while
 * started is true.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _820_Cash extends AppCompatActivity {

    SharedPreferences preferences;
    /**
     * customerIds and customerNames are parallel: index i in both refers to the same customer, and
     * a spinner position indexes both.
     */
    ArrayList<String> customerIds;
    ArrayList<String> customerNames;
    Spinner customerSpinner;
    EditText amountField, notesField;
    /**
     * Filled by the save click and read later by SubmitCashTask, on its background thread and
     * again when its answer arrives.
     */
    String amount, description, customerName, customerId;
    /**
     * True from onStart until onDestroy. Task results that arrive outside that window are
     * dropped without touching the UI.
     */
    private boolean started = false;

    /**
     * Each call starts a new task, so two loads can be in flight at once.
     */
    private void loadCustomers() {
        new LoadCustomersTask().execute();
    }

    private class LoadCustomersTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;
/*
Parameters:
token = "Token value here"
net_id = "Net id value here"
user_id_ = "User id value here"

Return:
{"success": true,"customers":[{"id":1,"name":"Name"}, {"id":1,"name":"Name"}, ....]}
*/

        @Override
        protected String doInBackground(Void... params) {
            String response = "";
            try {
                String url = "view_customers";
                // Missing preference values fall back to the text "0".
                String netId = preferences.getString("net_id", "0");

                // Values go into the form body as stored, without URL encoding.
                String params2 = "token=" + preferences.getString("token", "0") + "&net_id=" + netId + "&user_id_=" + preferences.getString("user_id", "0");
                ApiClient client = new ApiClient();
                response = client.request(params2, url, 2);
            } catch (Exception exception) {
                // Any failure, such as a network error, is logged under its own tag. The method
                // then returns "error", which is not JSON, so onPostExecute's parser throws and
                // the error toast is shown.
                Crashlytics.log(Log.ERROR, "820_1", exception.getMessage());
                _1000.failed = true;
                response = "error";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // started stays true after onStop and is only cleared in onDestroy, so a stopped but
            // living screen still takes the result.
            if (started) {
                progressBar.setVisibility(ProgressBar.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // The server reports failures under an "Exception" key. Text containing
                    // "Token" sends the user to _1015, and anything else shows the generic error
                    // toast.
                    if (jsonObject.has("Exception")) {
                        if (jsonObject.getString("Exception").contains("Token")) {
                            Toast.makeText(_820_Cash.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_820_Cash.this, _1015.class));
                        } else {
                            Toast.makeText(_820_Cash.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // If "success" is absent, getBoolean throws and the catch below shows the
                        // error toast.
                        if (jsonObject.getBoolean("success")) {
                            JSONArray names = jsonObject.getJSONArray("customers");

                            // Cleared again here, so a second load started before this one
                            // answered (save pressed meanwhile) lists no one twice.
                            customerIds.clear();
                            customerNames.clear();
                            for (int i = 0; i < names.length(); i++) {
                                JSONObject j = names.getJSONObject(i);
                                // getString turns a numeric id into text, so {"id":1} is stored as
                                // "1".
                                customerIds.add(j.getString("id"));
                                customerNames.add(j.getString("name"));
                            }
                            Spinner spinner = (Spinner) findViewById(R.id.spinner_820_customer_name);
                            // The adapter wraps customerNames itself, so spinner position i
                            // matches index i in both lists.
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(_820_Cash.this, android.R.layout.simple_spinner_dropdown_item, customerNames);
                            dataAdapter.setDropDownViewResource
                                    (android.R.layout.simple_spinner_dropdown_item);

                            spinner.setAdapter(dataAdapter);
                            // With an empty array the spinner is left empty. The save click then
                            // finds no ids and shows choose_customer instead of sending.
                            if(names.length() == 0) Toast.makeText(_820_Cash.this, R.string.add_customers, Toast.LENGTH_SHORT).show();
                        } else Toast.makeText(_820_Cash.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "820_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_820_Cash.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The lists stay empty while the request runs, so a save click in that time is treated
            // as "no customers" and starts another load.
            customerIds.clear();
            customerNames.clear();
            // Both tasks share the prog_820 bar, so whichever finishes first hides it.
            progressBar = (ProgressBar) findViewById(R.id.prog_820);
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }
    }

    private void submitCash() {
        new SubmitCashTask().execute();
    }

    private class SubmitCashTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;
        /*
Parameters:
token = "Token value here"
user_id_ = "User id value here"
user_id = "User id value here"
cust_id = "Customer id value here"
box_id = "Box id value here"
amount = "Amount value here"
description = "Description value here"

Return:
{"success": true, "cash_id": ..., "created_at": ...}
or
{"success": false, ...}
*/

        @Override
        protected String doInBackground(Void... params) {
            String response = "";
            try {
                String url = "cash";
                String userId = preferences.getString("user_id", "0");
                // The box id comes from preferences, not from this screen.
                String boxId = preferences.getString("box_id", "0");

                // amount, description and customerId are the activity fields set by the last save
                // click. The typed note is URL-encoded so that '&' or '=' in it cannot split the
                // request fields.
                String params2 = "token=" + preferences.getString("token", "0") + "&user_id_=" + preferences.getString("user_id", "0") + "&user_id=" + userId + "&cust_id=" + customerId + "&box_id=" + boxId + "&amount=" + amount + "&description=" + URLEncoder.encode(description, "UTF-8");
                ApiClient client = new ApiClient();
                response = client.request(params2, url, 2);
            } catch (Exception exception) {
                // On failure the sentinel "error" is returned, and onPostExecute checks for it
                // before parsing.
                Crashlytics.log(Log.ERROR, "820_3", exception.getMessage());
                _1000.failed = true;
                response = "error";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Logs the raw server answer, including the "error" sentinel, at error level.
            Log.e("820_cash", result);
            // Save is pressable again once the answer is in, whether or not the screen is started.
            findViewById(R.id.btn_820_save).setEnabled(true);
            if (started) {
                progressBar.setVisibility(ProgressBar.GONE);

                // The sentinel is caught here, so only real responses reach the JSON parser.
                if (!result.equals("error")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        if (jsonObject.has("Exception")) {
                            if (jsonObject.getString("Exception").contains("Token")) {
                                Toast.makeText(_820_Cash.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(_820_Cash.this, _1015.class));
                            } else {
                                Toast.makeText(_820_Cash.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (jsonObject.getBoolean("success")) {
                                Toast.makeText(_820_Cash.this, R.string.mission_done_successfully, Toast.LENGTH_SHORT).show();
                                // The print screen gets one row (rows_no 1) whose extras carry the
                                // _0 suffix.
                                Intent i = new Intent(_820_Cash.this, _800_Print_Payment.class);
                                i.putExtra("title", getString(R.string.cash_paper));
                                // get(...).toString() accepts a number or a string. If cash_id or
                                // created_at is missing, get throws and the catch shows the error
                                // toast even though the payment was accepted.
                                i.putExtra("cash_id", jsonObject.get("cash_id").toString());
                                i.putExtra("created_at", jsonObject.get("created_at").toString());
                                // Falls back to the literal "user_name" when no name is stored.
                                i.putExtra("accou_user_name", preferences.getString("accou_user_name", "user_name"));
                                i.putExtra("rows_no", 1);
                                // These fields are read when the response arrives. Save stays
                                // disabled until then, so they are the ones that were sent.
                                i.putExtra("amount_0", amount);
                                i.putExtra("customer_name_0", customerName);
                                i.putExtra("description_0", description);
                                startActivity(i);
                            } else {
                                Toast.makeText(_820_Cash.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        Crashlytics.log(Log.ERROR, "820_4", e.getMessage());
                        _1000.failed = true;
                        Toast.makeText(_820_Cash.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(_820_Cash.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.prog_820);
            progressBar.setVisibility(ProgressBar.VISIBLE);
            // A second tap cannot send the payment twice while this one is in flight.
            findViewById(R.id.btn_820_save).setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_820_cash);
        setTitle(getString(R.string.cash_paper));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Views and lists are set up before loadCustomers, because the task's onPreExecute clears
        // the lists straight away.
        customerSpinner = (Spinner) findViewById(R.id.spinner_820_customer_name);
        amountField = (EditText) findViewById(R.id.et_820_amount);
        notesField = (EditText) findViewById(R.id.et_820_notes);
        customerIds = new ArrayList<>();
        customerNames = new ArrayList<>();

        loadCustomers();

        Button saveButton = (Button) findViewById(R.id.btn_820_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty id list means a load finished with at least one customer.
                if(customerIds.size() > 0) {
                    // For an ArrayAdapter the selected item id is its position, so the cast value
                    // indexes both parallel lists.
                    customerId = customerIds.get((int) customerSpinner.getSelectedItemId());
                    amount = amountField.getText().toString().trim();
                    description = notesField.getText().toString().trim();
                    // An empty note is sent as "." so the description field is never blank.
                    if(description.isEmpty()) description = ".";
                    customerName = customerNames.get((int) customerSpinner.getSelectedItemId());
                    // Text that is no number, such as a lone "." or "-", is read as NaN.
                    double value;
                    try {
                        value = Double.valueOf(amount);
                    } catch (NumberFormatException e) {
                        value = Double.NaN;
                    }
                    // !(value > 0) rejects zero, negatives and NaN in one test. "0" and "abc"
                    // fail, while "12.5" passes. The trimmed text, not the parsed number, is what
                    // gets sent.
                    if (amount.isEmpty() || !(value > 0)) {
                        amountField.setError(getString(R.string.invalid_payment_amount));
                        Toast.makeText(_820_Cash.this, R.string.invalid_payment_amount, Toast.LENGTH_SHORT).show();
                    } else {
                        submitCash();
                    }
                } else{
                    Toast.makeText(_820_Cash.this, R.string.choose_customer, Toast.LENGTH_SHORT).show();
                    // Retries the customer load so a later click can succeed.
                    loadCustomers();
                }
            }
        });
        Button backButton = (Button) findViewById(R.id.btn_820_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow closes the screen, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // From here on, task results may update the views.
        started = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Results that arrive after this are ignored, apart from SubmitCashTask re-enabling the
        // save button.
        started = false;
    }
}
