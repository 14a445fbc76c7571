/*
 * Lets the user pick a card category and submit an amount for it to the "supply" endpoint.
 * onCreate wires the buttons and starts CardNamesLoadTask, which clears and refills the parallel
 * lists cardIds and cardNames and binds cardNames to the spinner, so spinner position i maps to
 * cardIds.get(i). The Supply button checks the input and runs SupplySubmitTask, which reads the
 * spinner position in the background and posts a form built from shared preferences. Both tasks
 * share the prog_740 progress bar and apply their results only while the started flag is true.
 */
package co.nortenix.micloudtikpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _740_Supply extends android.support.v7.app.AppCompatActivity {

    SharedPreferences prefs;
    /**
     * Set from the amount field on each Supply click, just before SupplySubmitTask starts; the
     * task then reads it on its background thread and sends it as the amount parameter.
     */
    String cardNumber;

    /**
     * Parallel lists: entry i of cardIds is the id behind the name at entry i of cardNames, which
     * the spinner shows. CardNamesLoadTask clears both before each reload, so they stay empty
     * until a successful response arrives.
     */
    ArrayList<String> cardIds, cardNames;

    Spinner cardSpinner;

    /**
     * Each call starts a fresh CardNamesLoadTask, and that task clears both lists first, so
     * repeated calls replace the entries rather than append to them.
     */
    private void loadCardNames(){
        CardNamesLoadTask loadTask = new CardNamesLoadTask();
        loadTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_740_supply);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // Shows the Up arrow; pressing it reaches onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.supply));

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        cardSpinner = (Spinner) findViewById(R.id.spinner_740_card_cats);
        cardIds = new ArrayList<String>();
        cardNames = new ArrayList<String>();

        // The card list loads asynchronously; until it completes cardIds is empty, and a Supply
        // click in that window shows a toast and retries the load.
        loadCardNames();

        Button supplyBtn = (android.widget.Button) findViewById(R.id.btn_740_supply);
        Button backBtn = (android.widget.Button) findViewById(R.id.btn_740_back);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        supplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in the field rather than a local because SupplySubmitTask reads it later;
                // a blank or whitespace-only entry trims to empty and is rejected below.
                cardNumber = ((android.widget.EditText) findViewById(R.id.et_740_cards_no)).getText().toString().trim();

                if(cardNumber.isEmpty()){
                    android.widget.Toast.makeText(_740_Supply.this, getString(R.string.enter_all_details),
                            android.widget.Toast.LENGTH_SHORT).show();
                    return;
                }

                // An empty cardIds means the names never loaded or the server returned none; the
                // click then starts a new load instead of submitting, so the user must click again
                // once it succeeds.
                if(cardIds.size() < 1){
                    android.widget.Toast.makeText(_740_Supply.this, getString(R.string.no_cards_cats),
                            android.widget.Toast.LENGTH_SHORT).show();
                    loadCardNames();
                    return;
                }

                SupplySubmitTask submitTask = new SupplySubmitTask();
                submitTask.execute();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        // The superclass result is returned even after Home is handled, so the default handling
        // still runs after finish().
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts one supply request and reports the outcome, closing the activity only on a success
     * response.
     */
    private class SupplySubmitTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar = (ProgressBar) findViewById(R.id.prog_740);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            try {
                // The spinner position indexes cardIds. With nothing selected the position is -1,
                // get throws, and the catch below returns "error".
                String cardId = cardIds.get(cardSpinner.getSelectedItemPosition());
                // Missing preferences fall back to the string "0"; the same stored user_id is sent
                // both as user_id and as user_id_.
                String user_id = _740_Supply.this.prefs.getString("user_id","0");
                String token = _740_Supply.this.prefs.getString("token","0");
                String current_userId = _740_Supply.this.prefs.getString("user_id","0");
                // Values are concatenated as they are, so the amount goes out exactly as typed
                // after trimming.
                String reqData = "token="+token+"&user_id="+user_id+"&amount="+
                        cardNumber+"&card_id="+cardId+"&user_id_="+current_userId;
                ApiClient apiClient = new ApiClient();
                return apiClient.request(reqData, "supply", 2);
            }
            catch (Exception e){
                // Any failure, including a network error or the -1 index case, is logged, sets
                // _1000.failed and becomes the sentinel "error" that onPostExecute checks.
                Crashlytics.log(Log.ERROR, "740_3", e.getMessage());
                _1000.failed = true;
                return "error";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // started is true from onStart until onDestroy. A result that arrives after the activity
            // is destroyed is dropped entirely.
            if(started) {
                progressBar.setVisibility(View.GONE);

                // The "error" sentinel is checked before parsing because it is not valid JSON.
                if(result.equals("error")){
                    android.widget.Toast.makeText(_740_Supply.this, R.string.error_in_mission, android.widget.Toast.LENGTH_SHORT).show();
                }
                else{
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        // An "Exception" key takes priority over "success"; a message containing
                        // "Token" shows token_problem and starts _1015 without finishing this
                        // activity.
                        if (jsonObj.has("Exception")) {
                            String exception = jsonObj.getString("Exception");
                            if (exception.contains("Token")) {
                                android.widget.Toast.makeText(_740_Supply.this, R.string.token_problem,
                                        android.widget.Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(_740_Supply.this, _1015.class);
                                startActivity(intent);
                            } else
                                android.widget.Toast.makeText(_740_Supply.this, R.string.error_in_mission, android.widget.Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // getBoolean throws JSONException when "success" is missing or not a
                            // boolean, which lands in the catch below with the generic error
                            // toast.
                            if (jsonObj.getBoolean("success")) {
                                android.widget.Toast.makeText(_740_Supply.this, R.string.mission_done_successfully,
                                        android.widget.Toast.LENGTH_SHORT).show();
                                // The activity closes only on success, so after any failure the
                                // user stays on the form with the entered amount to try again.
                                finish();
                            }
                            else {
                                android.widget.Toast.makeText(_740_Supply.this, R.string.error_in_mission, android.widget.Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        Crashlytics.log(Log.ERROR, "740_4", e.getMessage());
                        _1000.failed = true;
                        android.widget.Toast.makeText(_740_Supply.this, R.string.error_in_mission, android.widget.Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    }

    /**
     * Fetches the card categories for the stored net_id and fills the spinner with their names.
     */
    private class CardNamesLoadTask extends AsyncTask<Void, Void, String>{

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clearing on the UI thread before the request means the lists stay empty if the load
            // fails, which the Supply button then detects.
            cardIds.clear();
            cardNames.clear();

            progressBar = (ProgressBar) findViewById(R.id.prog_740);
            progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected String doInBackground(Void... arg0) {

            try {
                String net_id = _740_Supply.this.prefs.getString("net_id","0");
                String token = _740_Supply.this.prefs.getString("token","0");
                String user_id = _740_Supply.this.prefs.getString("user_id","0");
                String reqData = "token="+token+"&net_id="+net_id+"&user_id_="+user_id;
                ApiClient apiClient = new ApiClient();
                return apiClient.request(reqData, "view_card_names", 2);
            }
            catch (Exception e){
                Crashlytics.log(Log.ERROR, "740_1", e.getMessage());
                _1000.failed = true;
                return "error";
            }

        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            if(started){
                progressBar.setVisibility(View.GONE);

                try{
                    // No "error" check comes before parsing here: that sentinel fails to parse and
                    // is handled by the JSONException catch with the error toast.
                    JSONObject jsonObj = new JSONObject(result);

                    if(jsonObj.has("Exception")){
                        String exception = jsonObj.getString("Exception");
                        if(exception.contains("Token")){
                            android.widget.Toast.makeText(_740_Supply.this, R.string.token_problem,
                                    android.widget.Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(_740_Supply.this, _1015.class);
                            startActivity(intent);
                        }else
                            android.widget.Toast.makeText(_740_Supply.this, R.string.error_in_mission, android.widget.Toast.LENGTH_SHORT).show();
                    }else{
                        if(jsonObj.getBoolean("success")){
                            JSONArray cardData = jsonObj.getJSONArray("cards");
                            // An empty array only shows no_cards_cats; the lists stay empty, so
                            // the Supply button keeps refusing to submit.
                            if(cardData.length()==0){
                                android.widget.Toast.makeText(_740_Supply.this, R.string.no_cards_cats, android.widget.Toast.LENGTH_SHORT).show();
                            }else{
                                for (int i = 0; i < cardData.length(); i++) {
                                    JSONObject card = cardData.getJSONObject(i);

                                    cardIds.add(card.getString("id"));
                                    cardNames.add(card.getString("name"));
                                }

                                // The adapter is given the cardNames list itself, so spinner
                                // positions line up with cardIds indices.
                                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(_740_Supply.this, android.R.layout.simple_spinner_dropdown_item, cardNames);
                                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                cardSpinner.setAdapter(spinnerArrayAdapter);
                            }
                        }
                        else{
                            android.widget.Toast.makeText(_740_Supply.this, R.string.no_cards_cats, android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch(JSONException e){
                    Crashlytics.log(Log.ERROR, "740_2", e.getMessage());
                    _1000.failed = true;
                    android.widget.Toast.makeText(_740_Supply.this, R.string.error_in_mission, android.widget.Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * Read by both tasks' onPostExecute to avoid touching the UI once the activity is destroyed.
     */
    private boolean started = false;



    @Override
    public void onStart(){
        super.onStart();
        started = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only onDestroy resets the flag; onStop does not, so results still update the UI while
        // the activity is stopped but not yet destroyed.
        started = false;
    }

}
