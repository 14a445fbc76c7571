/*
 * Loads every card category of the stored network when the activity is created and shows them in a
 * ListView. LoadCardCatsTask sends one request with the token, net and user ids from the default
 * shared preferences. On the UI thread it copies the "cards" array into five parallel lists and
 * passes them, with the can_update and can_delete intent flags, to CardCategoryAdapter. Exception
 * replies show an error toast, and one mentioning "Token" starts _1015.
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

public class _730_View_Card_Cat extends AppCompatActivity {
    SharedPreferences prefs;
    /**
     * Both flags default to false when the extra is absent. They are only passed on to the
     * adapter.
     */
    private boolean canUpdate = false;
    private boolean canDelete = false;
    // Results are dropped only once the activity is destroyed; one that arrives while it is stopped
    // is still shown when it comes back
    private boolean isActive = false;

    /**
     * Starts a fresh task; onCreate is the only caller here.
     */
    private void loadCardCats() {
        new LoadCardCatsTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_730_view_cards_cat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.view_card_category);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        canUpdate = getIntent().getBooleanExtra("can_update", false);
        canDelete = getIntent().getBooleanExtra("can_delete", false);
        loadCardCats();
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


    private class LoadCardCatsTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;
        /**
         * Parallel lists: index i in each holds one field of the i-th card category, in the order
         * of the reply.
         */
        ArrayList<String> ids, names, prices, balances, deletedFlags;

        protected String sendRequest(Void... params) {
            String response = null;
            try {
                String netId = prefs.getString("net_id", "0");
                String token = prefs.getString("token", "0");
                String userId = prefs.getString("user_id", "0");
                // No typed input is sent, so nothing is encoded. A missing preference goes out as
                // "0".
                String request = "token=" + token + "&net_id=" + netId + "&user_id_=" + userId;

                response = new ApiClient().callApi(request, "view_all_card", 2);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "730_1", e.getMessage());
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
                    // An "error" result from sendRequest is not checked for; it fails to parse and
                    // ends in the catch block with the error toast.
                    JSONObject responseObj = new JSONObject(result);
                    if (responseObj.has("Exception")) {
                        if (responseObj.getString("Exception").contains("Token")) {
                            Toast.makeText(_730_View_Card_Cat.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_730_View_Card_Cat.this, _1015.class));
                        } else {
                            Toast.makeText(_730_View_Card_Cat.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    } else if (responseObj.getBoolean("success")) {
                        JSONArray arr = responseObj.getJSONArray("cards");
                        // If any entry lacks one of the five keys, getString throws, the loop
                        // stops and no adapter is set. An empty array yields an empty list.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject dataObj = arr.getJSONObject(i);
                            ids.add(dataObj.getString("id"));
                            names.add(dataObj.getString("name"));
                            prices.add(dataObj.getString("price"));
                            balances.add(dataObj.getString("balance"));
                            deletedFlags.add(dataObj.getString("deleted"));
                        }
                        // Here ids come first, unlike the customer list, where names lead.
                        CardCategoryAdapter cardCatAdapter = new CardCategoryAdapter(_730_View_Card_Cat.this, ids, names, prices, balances, deletedFlags, canUpdate, canDelete);
                        ((ListView) findViewById(R.id.list_730)).setAdapter(cardCatAdapter);
                    } else {
                        Toast.makeText(_730_View_Card_Cat.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Both request ("730_1") and parse ("730_2") failures set _1000.failed.
                    Crashlytics.log(Log.ERROR, "730_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_730_View_Card_Cat.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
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
            // The lists are recreated for each run, so results never pile up across loads.
            ids = new ArrayList<>();
            names = new ArrayList<>();
            prices = new ArrayList<>();
            balances = new ArrayList<>();
            deletedFlags = new ArrayList<>();
            progressBar = findViewById(R.id.prog_730);
            // The bar is hidden again only in handleResult, and only while isActive is true.
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
