/*
 * Removes a number of cards from a chosen card category, the screen titled as a damage process.
 * onCreate wires the buttons and starts LoadCardsTask, which posts token, net_id and user_id to
 * view_card and fills three parallel lists of ids, names and balances, with the names backing the
 * spinner. The damage click checks the count, checks that cards are loaded and compares the count
 * with the selected balance. Only then does it start SubmitDamageTask, which posts the selected
 * card id, count and note to the damage action and closes the screen on success. Task results
 * reach the UI only while started is true.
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

public class _830_Damage extends AppCompatActivity {

    /**
     * cardIds, cardNames and cardBalances are parallel lists, and a spinner position indexes all
     * three.
     */
    ArrayList<String> cardIds;
    ArrayList<String> cardNames;
    ArrayList<String> cardBalances;
    SharedPreferences preferences;
    /**
     * Set by the damage click before SubmitDamageTask starts, and read by that task.
     */
    String amount, description;
    Spinner cardSpinner;
    /**
     * True from onStart until onDestroy. Results that arrive outside that window leave the UI
     * alone.
     */
    private boolean started = false;

    private void loadCards() {
        // Each call starts a fresh task. onPreExecute empties the lists first, so a reload
        // replaces the entries rather than adding to them.
        new LoadCardsTask().execute();
    }

    private class LoadCardsTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;

        /*
Parameters:
token = "Token value here"
net_id = "Net id value here"
user_id_ = "User id value here"

Return:
{"success": true,"cards":[{"id":1,"name":"Name", "balance":"Balance"}, {"id":1,"name":"Name", "balance":"Balance"}, ....]}
*/

        @Override
        protected String doInBackground(Void... params) {
            String response = "";
            try {
                String action = "view_card";
                String netId = preferences.getString("net_id", "0");

                // Preference values missing from storage are sent as "0".
                String postData = "token=" + preferences.getString("token", "0") + "&net_id=" + netId + "&user_id_=" + preferences.getString("user_id", "0");
                ApiClient client = new ApiClient();
                response = client.request(postData, action, 2);
            } catch (Exception exception) {
                // Any failure yields the sentinel "error". Parsing it throws in onPostExecute,
                // which then shows the no_cards_cats toast.
                Crashlytics.log(Log.ERROR, "830_1", exception.getMessage());
                _1000.failed = true;
                response = "error";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (started) {
                progressBar.setVisibility(ProgressBar.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // An "Exception" key marks a server-side failure. Text containing "Token"
                    // sends the user to _1015.
                    if (jsonObject.has("Exception")) {
                        if (jsonObject.getString("Exception").contains("Token")) {
                            Toast.makeText(_830_Damage.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_830_Damage.this, _1015.class));
                        } else {
                            Toast.makeText(_830_Damage.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (jsonObject.getBoolean("success")) {
                            JSONArray cards = jsonObject.getJSONArray("cards");
                            // An empty array leaves the spinner without an adapter, so the damage
                            // click later reports that no cards are loaded.
                            if (cards.length() == 0) Toast.makeText(_830_Damage.this, R.string.no_cards_cats, Toast.LENGTH_SHORT).show();
                            else {
                                for (int i = 0; i < cards.length(); i++) {
                                    JSONObject card = cards.getJSONObject(i);
                                    // getString stores numeric values as text. Balances are parsed
                                    // back to int when the click checks them.
                                    cardIds.add(card.getString("id"));
                                    cardNames.add(card.getString("name"));
                                    cardBalances.add(card.getString("balance"));

                                    // The adapter wraps cardNames itself, so the adapter set last
                                    // covers every card, and spinner position i matches index i in
                                    // all three lists.
                                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(_830_Damage.this, android.R.layout.simple_spinner_dropdown_item, cardNames);
                                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    cardSpinner.setAdapter(dataAdapter);
                                }
                            }
                        } else Toast.makeText(_830_Damage.this, R.string.no_cards_cats, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "830_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_830_Damage.this, R.string.no_cards_cats, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cardIds.clear();
            cardNames.clear();
            cardBalances.clear();
            // Both tasks use the prog_830 bar.
            progressBar = (ProgressBar) findViewById(R.id.prog_830);
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }
    }

    private class SubmitDamageTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;
        /*
Parameters:
token = "Token value here"
user_id_ = "User id value here"
user_id = "User id value here"
net_id = "Net id value here"
card_id = "Card id value here"
amount = "Amount value here"
description = "Description value here"

Return:
{"success":true}
or
{"success": false, "error": "error message"}
*/

        @Override
        protected String doInBackground(Void... params) {
            String response = "";
            try {
                String action = "damage";
                String userId = preferences.getString("user_id", "0");
                String netId = preferences.getString("net_id", "0");

                // The card id is taken from the spinner's current position when the task runs, not
                // when the button was clicked.
                String postData = "token=" + preferences.getString("token", "0") + "&user_id_=" + preferences.getString("user_id", "0") + "&user_id=" + userId + "&net_id=" + netId + "&card_id=" + cardIds.get(cardSpinner.getSelectedItemPosition()) + "&amount=" + amount + "&description=" + URLEncoder.encode(description, "UTF-8");
                ApiClient client = new ApiClient();
                response = client.request(postData, action, 2);
            } catch (Exception exception) {
                // The "error" sentinel returned here fails JSON parsing in onPostExecute, which
                // shows the generic error toast.
                Crashlytics.log(Log.ERROR, "830_3", exception.getMessage());
                _1000.failed = true;
                response = "error";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // If the screen is gone, the result is dropped and the bar is left as it is.
            if (started) {
                progressBar.setVisibility(ProgressBar.GONE);

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.has("Exception")) {
                        if (jsonObject.getString("Exception").contains("Token")) {
                            Toast.makeText(_830_Damage.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_830_Damage.this, _1015.class));
                        } else {
                            Toast.makeText(_830_Damage.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (jsonObject.getBoolean("success")) {
                            Toast.makeText(_830_Damage.this, R.string.mission_done_successfully, Toast.LENGTH_SHORT).show();
                            // A successful damage closes the screen.
                            finish();
                        } else {
                            // An error mentioning "available cards=" is shown with the
                            // available_cards label and the error text from index 15 on. If
                            // "error" is missing, getString throws and the catch shows the generic
                            // toast.
                            if(jsonObject.getString("error").contains("available cards="))
                                Toast.makeText(_830_Damage.this, getString(R.string.available_cards) + " : " + jsonObject.getString("error").substring(15), Toast.LENGTH_SHORT).show();
                            else Toast.makeText(_830_Damage.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "830_4", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_830_Damage.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.prog_830);
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_830_damage);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.damage_process);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        cardIds = new ArrayList<>();
        cardNames = new ArrayList<>();
        cardBalances = new ArrayList<>();
        cardSpinner = (Spinner) findViewById(R.id.spinner_830_card_cats);

        Button damageButton = (Button) findViewById(R.id.btn_830_damage);
        Button backButton = (Button) findViewById(R.id.btn_830_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        damageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is read fresh from the field on each click.
                amount = ((EditText)findViewById(R.id.et_830_cards_no)).getText().toString().trim();
                description = ((EditText)findViewById(R.id.et_830_notes)).getText().toString().trim();
                // A blank note is sent as "." so the description is never empty.
                if(description.isEmpty()) description = ".";

                boolean invalid;
                try {
                    // Integer.valueOf runs only for non-empty text. Non-numeric text such as "12a"
                    // throws and is marked invalid. "0" and "1001" fall outside 1..1000, while
                    // "1000" passes.
                    invalid = amount.isEmpty() || Integer.valueOf(amount) > 1000 || Integer.valueOf(amount) < 1;
                } catch (NumberFormatException e) {
                    invalid = true;
                }
                if(invalid){
                    Toast.makeText(_830_Damage.this, getString(R.string.invalid_cards_no), Toast.LENGTH_SHORT).show();
                    ((EditText)findViewById(R.id.et_830_cards_no)).setError(getString(R.string.invalid_cards_no));
                }
                else if(cardIds.size() < 1){
                    Toast.makeText(_830_Damage.this, getString(R.string.no_cards_cats), Toast.LENGTH_SHORT).show();
                    loadCards();
                } else if(Integer.valueOf(amount) > Integer.valueOf(cardBalances.get(cardSpinner.getSelectedItemPosition()))){
                    Toast.makeText(_830_Damage.this, getString(R.string.available_cards) + " : " + cardBalances.get(cardSpinner.getSelectedItemPosition()), Toast.LENGTH_SHORT).show();
                } else {
                    //Damage cards.
                    new SubmitDamageTask().execute();
                }
            }
        });
        // Called after the listeners are attached, and the lists already exist for onPreExecute to
        // clear.
        loadCards();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen, and super still receives the item.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lets pending task results update the views.
        started = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Later task results are ignored.
        started = false;
    }
}
