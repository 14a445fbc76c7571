/*
 * Lists supply records for a chosen card category and date range by querying the "view_supplies"
 * endpoint. onCreate sets default start and end dates, wires four date controls to showDatePicker
 * and starts CardNamesLoadTask, which fills the parallel cardIds and cardNames lists, adds a final
 * "all" entry with id -1 and binds them to the spinner. The Search button runs SuppliesLoadTask,
 * which reads startDate, endDate and the spinner position in the background and fills suppliesList
 * through TransactionListAdapter. Both tasks share the prog_750 progress bar, and each task's
 * onPostExecute updates the UI only while started is true.
 */
package co.nortenix.micloudtikpro;

import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _750_View_Supplies extends android.support.v7.app.AppCompatActivity {
    SharedPreferences prefs;

    /**
     * Date strings with a time part: the start ends in 00:00:00 and the end in 23:59:59, so both
     * boundary days are fully covered. Month and day are not zero-padded: picking day 5 of the
     * third month gives Y-3-5 00:00:00.
     */
    String startDate, endDate;
    /**
     * Parallel lists for the spinner: index i of cardIds is the id behind the name at index i of
     * cardNames. SuppliesLoadTask has its own result list with the same name cardNames, which is a
     * separate list.
     */
    ArrayList<String> cardIds, cardNames;

    Spinner cardSpinner;
    ListView suppliesList;

    /**
     * True from onStart until onDestroy. It gates the date dialog and every task result.
     */
    private boolean started = false;

    /**
     * which selects the field to set, 0 for start and 1 for end; any other value opens the dialog
     * but changes nothing. The dialog always opens on today's date rather than on the previously
     * chosen one.
     */
    private void showDatePicker(final int which){

        if(started){
            Calendar today = Calendar.getInstance();

            int pickerYear = today.get(Calendar.YEAR);
            int pickerMonth = today.get(Calendar.MONTH);
            int pickerDay = today.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog pickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    if(which==0){
                        // DatePicker months are zero-based, so one is added: monthOfYear 0 is
                        // written as month 1. The label uses slashes while the request string uses
                        // dashes.
                        startDate = year+"-"+(monthOfYear+1)+"-"+dayOfMonth+" 00:00:00";
                        ((android.widget.TextView) findViewById(R.id.tv_750_start_date)).setText(year+"/"+(monthOfYear+1)+"/"+dayOfMonth);
                    }
                    if(which==1){
                        endDate = year+"-"+(monthOfYear+1)+"-"+dayOfMonth+" 23:59:59";
                        ((android.widget.TextView) findViewById(R.id.tv_750_end_date)).setText(year+"/"+(monthOfYear+1)+"/"+dayOfMonth);
                    }

                }
            }, pickerYear, pickerMonth, pickerDay);

            pickerDialog.show();
        }

    }


    private void loadCardNames(){
        CardNamesLoadTask loadTask = new CardNamesLoadTask();
        loadTask.execute();
    }

    private void loadSupplies(){

        SuppliesLoadTask loadTask = new SuppliesLoadTask();
        loadTask.execute();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_750_view_supplies);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.view_supplies);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        cardSpinner = (Spinner) findViewById(R.id.spinner_750_card_cats);
        suppliesList = (ListView) findViewById(R.id.list_750);
        cardIds = new ArrayList<String>();
        cardNames = new ArrayList<String>();

        final TextView startDateText = (TextView) findViewById(R.id.tv_750_start_date);
        final TextView endDateText = (TextView) findViewById(R.id.tv_750_end_date);
        final ImageView startDateImg = (ImageView) findViewById(R.id.img_750_start_date);
        final ImageView endDateImg = (ImageView) findViewById(R.id.img_750_end_date);

        startDateText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showDatePicker(0);
            }
        });

        startDateImg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showDatePicker(0);
            }
        });

        endDateText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showDatePicker(1);
            }
        });

        endDateImg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showDatePicker(1);
            }
        });

        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH);
        int day = today.get(Calendar.DAY_OF_MONTH);

        startDateText.setText(year+"/"+month+"/"+day);
        startDate = year+"-"+month+"-"+day+" 00:00:00";

        // The default end is today, with the zero-based Calendar.MONTH raised by one and the day
        // closed at 23:59:59.
        endDateText.setText(year+"/"+(month+1)+"/"+day);
        endDate = year+"-"+(month+1)+"-"+day+" 23:59:59";

        // Until this load fills cardIds, a Search click only shows a toast and starts another
        // load.
        loadCardNames();

        Button searchBtn = (Button) findViewById(R.id.btn_750_search);
        searchBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A click with no card ids retries the card load instead of searching, so the user
                // must click again after it succeeds.
                if(cardIds.size()>0){
                    loadSupplies();
                }else{
                    android.widget.Toast.makeText(_750_View_Supplies.this, getString(R.string.no_cards_cats),
                            android.widget.Toast.LENGTH_SHORT).show();
                    loadCardNames();
                }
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
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs one search and replaces the list's adapter with its results.
     */
    private class SuppliesLoadTask extends AsyncTask<Void, Void, String> {

        ProgressBar progressBar;

        /**
         * Four parallel result lists holding one entry per record in response order; inside the
         * task this cardNames hides the activity's spinner list of the same name.
         */
        ArrayList<String> amounts, dates, usernames, cardNames;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // New lists on every run, so an adapter from an earlier search keeps its own data
            // until it is replaced.
            amounts = new ArrayList<String>();
            dates = new ArrayList<String>();
            usernames = new ArrayList<String>();
            cardNames = new ArrayList<String>();

            progressBar = (ProgressBar) findViewById(R.id.prog_750);
            progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected String doInBackground(Void... arg0) {
            try {
                String net_id = prefs.getString("net_id","0");
                String token = prefs.getString("token","0");
                String user_id = prefs.getString("user_id","0");
                // Values are concatenated as they are, e.g. start_date=Y-3-5 00:00:00 with its
                // space and colons; choosing the "all" entry sends card_id=-1.
                String reqData = "token="+token+"&net_id="+net_id+"&start_date="+startDate+
                        "&end_date="+endDate+"&card_id="+cardIds.get(cardSpinner.getSelectedItemPosition())+"&user_id_="+user_id;
                Log.e("card_id", cardIds.get((int) cardSpinner.getSelectedItemId()));
                ApiClient apiClient = new ApiClient();
                return apiClient.request(reqData, "view_supplies", 2);
            }
            catch (Exception e){
                // Any failure, including the -1 position when nothing is selected, is logged, sets
                // _1000.failed and returns the sentinel "error".
                Crashlytics.log(Log.ERROR, "750_1", e.getMessage());
                _1000.failed = true;
                return "error";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A result arriving after destroy is discarded, progress bar included.
            if(started){
                progressBar.setVisibility(View.GONE);


                try {
                    // There is no "error" check before parsing; that sentinel fails to parse and
                    // reaches the JSONException catch, which shows the error toast.
                    JSONObject jsonObj = new JSONObject(result);
                    if(jsonObj.has("Exception")){
                        String exception = jsonObj.getString("Exception");
                        if(exception.contains("Token")){
                            android.widget.Toast.makeText(_750_View_Supplies.this, R.string.token_problem,
                                    android.widget.Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(_750_View_Supplies.this, _1015.class);
                            startActivity(intent);
                        }else
                            android.widget.Toast.makeText(_750_View_Supplies.this, R.string.error_in_mission, android.widget.Toast.LENGTH_SHORT).show();
                    }
                    else{
                        if(jsonObj.getBoolean("success")){
                            // Records are read from "add_cards"; a missing key throws
                            // JSONException, while an empty array installs an empty adapter and so
                            // clears earlier results.
                            JSONArray cardData = jsonObj.getJSONArray("add_cards");
                            for(int i=0;i<cardData.length();i++){
                                JSONObject card = cardData.getJSONObject(i);
                                amounts.add(card.getString("amount"));
                                // Only the part of created_at before the first space is kept, so
                                // "Y-M-D hh:mm:ss" becomes "Y-M-D"; a value with no space is kept
                                // whole.
                                dates.add(card.getString("created_at").split(" ")[0]);
                                usernames.add(card.getString("username"));
                                cardNames.add(card.getString("name"));
                            }
                            TransactionListAdapter listAdapter = new TransactionListAdapter(_750_View_Supplies.this, amounts, dates, usernames, cardNames);
                            suppliesList.setAdapter(listAdapter);

                        }
                        else{
                            android.widget.Toast.makeText(_750_View_Supplies.this, R.string.error_in_mission, android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "750_2", e.getMessage());
                    _1000.failed = true;
                    android.widget.Toast.makeText(_750_View_Supplies.this, R.string.error_in_mission, android.widget.Toast.LENGTH_SHORT).show();
                }
            }

        }

    }

    private class CardNamesLoadTask extends AsyncTask<Void, Void, String>{

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clearing before the request means a failed or empty reload leaves cardIds empty, and
            // Search then keeps retrying the load instead of searching.
            cardIds.clear();
            cardNames.clear();

            progressBar = (ProgressBar) findViewById(R.id.prog_750);
            progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected String doInBackground(Void... arg0) {

            try {
                String net_id = _750_View_Supplies.this.prefs.getString("net_id","0");
                String token = _750_View_Supplies.this.prefs.getString("token","0");
                String user_id = _750_View_Supplies.this.prefs.getString("user_id","0");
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

            // Logged before the started check, so the raw response is written even after the
            // activity is destroyed.
            Log.e("card_names", result);

            if(started){
                progressBar.setVisibility(View.GONE);

                try{
                    JSONObject jsonObj = new JSONObject(result);

                    if(jsonObj.has("Exception")){
                        String exception = jsonObj.getString("Exception");
                        if(exception.contains("Token")){
                            android.widget.Toast.makeText(_750_View_Supplies.this, R.string.token_problem,
                                    android.widget.Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(_750_View_Supplies.this, _1015.class);
                            startActivity(intent);
                        }else
                            android.widget.Toast.makeText(_750_View_Supplies.this, R.string.error_in_mission, android.widget.Toast.LENGTH_SHORT).show();
                    }else{
                        if(jsonObj.getBoolean("success")){
                            JSONArray cardData = jsonObj.getJSONArray("cards");
                            // An empty array shows no_cards_cats and adds no "all" entry, so
                            // cardIds stays empty.
                            if(cardData.length()==0){
                                android.widget.Toast.makeText(_750_View_Supplies.this, R.string.no_cards_cats, android.widget.Toast.LENGTH_SHORT).show();
                            }else{
                                for (int i = 0; i < cardData.length(); i++) {
                                    JSONObject card = cardData.getJSONObject(i);

                                    cardIds.add(card.getString("id"));
                                    cardNames.add(card.getString("name"));
                                }
                                // Appended after the real cards, so in this branch the "all" entry
                                // is always the last spinner item. With two cards the spinner
                                // shows three items at positions 0, 1 and 2, and position 2 sends
                                // card_id -1.
                                cardIds.add("-1");
                                cardNames.add(getString(R.string.all_cats));

                                // The adapter wraps the activity's cardNames list itself, keeping
                                // spinner positions aligned with cardIds indices.
                                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(_750_View_Supplies.this, android.R.layout.simple_spinner_dropdown_item, cardNames);
                                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                cardSpinner.setAdapter(spinnerArrayAdapter);
                            }
                        }
                        else{
                            android.widget.Toast.makeText(_750_View_Supplies.this, R.string.no_cards_cats, android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch(JSONException e){
                    Crashlytics.log(Log.ERROR, "740_2", e.getMessage());
                    _1000.failed = true;
                    android.widget.Toast.makeText(_750_View_Supplies.this, R.string.error_in_mission, android.widget.Toast.LENGTH_SHORT).show();
                }
            }

        }
    }


    @Override
    public void onStart(){
        super.onStart();
        started = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only onDestroy resets the flag, so a stopped but still alive activity keeps applying
        // results and opening date dialogs.
        started = false;
    }

}
