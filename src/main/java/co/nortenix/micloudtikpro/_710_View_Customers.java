/*
 * Fetches every customer of the network stored in the default shared preferences as soon as the
 * activity is created, and shows them in a ListView. LoadCustomersTask sends one request, then on
 * the UI thread fills six parallel lists from the "customers" array. It hands those lists to
 * CustomerListAdapter together with the can_update and can_delete flags from the intent. Error
 * replies show a toast, and an exception mentioning "Token" starts _1015.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _710_View_Customers extends AppCompatActivity {

    SharedPreferences prefs;
    /**
     * Both flags default to false when the extra is absent. They are only passed on to the
     * adapter.
     */
    private boolean canUpdate = false;
    private boolean canDelete = false;
    // Results are shown from the first start until the activity is destroyed
    private boolean isActive = false;

    /**
     * Each call starts a fresh task; onCreate is the only caller here.
     */
    private void loadCustomers() {
        new LoadCustomersTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_710_view_customers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(this.getString(R.string.view_customers));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        canUpdate = getIntent().getBooleanExtra("can_update", false);
        canDelete = getIntent().getBooleanExtra("can_delete", false);
        loadCustomers();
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

    private class LoadCustomersTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;
        /**
         * Parallel lists: index i in each holds one field of the i-th customer, in the order of
         * the reply.
         */
        ArrayList<String> ids, names, pointNames, phones, debts, deletedFlags;

        protected String sendRequest(Void... params) {
            String response = null;
            try {
                String netId = prefs.getString("net_id", "0");
                String token = prefs.getString("token", "0");
                String userId = prefs.getString("user_id", "0");
                // Only stored preferences are sent, no typed input, so nothing is URL-encoded. A
                // missing preference goes out as "0".
                String request = "token=" + token + "&net_id=" + netId +
                        "&user_id_=" + userId;

                response = new ApiClient().callApi(request, "view_all_customers", 2);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "710_1", e.getMessage());
                _1000.failed = true;
                response = "error";
            }
            return response;
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);
            if (isActive) {
                progressBar.setVisibility(View.GONE);
                try {
                    // There is no check for "error" here; that string fails to parse and ends in
                    // the catch block with the error toast.
                    JSONObject responseObj = new JSONObject(result);
                    if (responseObj.has("Exception")) {
                        if (responseObj.getString("Exception").contains("Token")) {
                            Toast.makeText(_710_View_Customers.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_710_View_Customers.this, _1015.class));
                        } else {
                            Toast.makeText(_710_View_Customers.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    } else if (responseObj.getBoolean("success")) {
                        JSONArray arr = responseObj.getJSONArray("customers");
                        // If any entry lacks one of the six keys, getString throws, the loop stops
                        // and no adapter is set. An empty array gives an adapter with no rows.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject dataObj = arr.getJSONObject(i);
                            ids.add(dataObj.getString("id"));
                            names.add(dataObj.getString("name"));
                            pointNames.add(dataObj.getString("point_name"));
                            phones.add(dataObj.getString("phone"));
                            debts.add(dataObj.getString("debt"));
                            deletedFlags.add(dataObj.getString("deleted"));
                        }
                        // The lists go in with names first and ids fifth.
                        CustomerListAdapter customersAdapter = new CustomerListAdapter(_710_View_Customers.this, names, pointNames, phones, debts, ids, deletedFlags, canUpdate, canDelete);
                        ((ListView) findViewById(R.id.list_710)).setAdapter(customersAdapter);
                    } else {
                        Toast.makeText(_710_View_Customers.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Both request and parse failures of this screen are logged, the parse ones
                    // under the tag "700_2".
                    Crashlytics.log(Log.ERROR, "700_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_710_View_Customers.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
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
            // The lists are recreated for each run, so a reload never appends to earlier results.
            ids = new ArrayList<>();
            names = new ArrayList<>();
            phones = new ArrayList<>();
            pointNames = new ArrayList<>();
            debts = new ArrayList<>();
            deletedFlags = new ArrayList<>();
            progressBar = findViewById(R.id.prog_710);
            // The bar is hidden again only in handleResult, and only while isActive is true.
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
