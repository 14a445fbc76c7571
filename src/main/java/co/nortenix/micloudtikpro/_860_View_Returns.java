/*
 * Lets the user pick a start day and an end day, then fetches the returns recorded in that range
 * for the saved box and lists them. Each date picker writes a display label and a query string
 * into startDate or endDate. The Search button runs ReturnsLoadTask, which clears six parallel
 * lists on the UI thread and sends the request in the background. Back on the UI thread, it
 * refills the lists from the JSON reply and binds five of them to an InvoiceItemAdapter. Tapping a
 * row shows the matching entry of the sixth list, descriptions, in a dialog. The started flag
 * keeps dialogs and result handling off the screen once the activity is destroyed.
 */
package co.nortenix.micloudtikpro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _860_View_Returns extends android.support.v7.app.AppCompatActivity {

    SharedPreferences preferences;
    ListView returnsList;

    /**
     * These are the query bounds sent as start_date and end_date. The start is pinned to 00:00:00
     * and the end to 23:59:59, so both chosen days are covered whole.
     */
    String startDate, endDate;
    /**
     * These parallel lists are filled in the same loop, so index i of each belongs to the same
     * return. They are reused across searches and cleared before each request.
     */
    ArrayList<String> invoiceIds, amounts, costs, cardNames, userNames, descriptions;

    /**
     * True between onStart and onDestroy. It is checked before showing a picker and before
     * updating views from a finished request.
     */
    private boolean started = false;

    /**
     * dateType 0 sets the start bound and label, and 1 sets the end. The dialog opens on today's
     * date, and nothing happens unless the activity is started.
     */
    private void showDatePicker(final int dateType){
        if(started) {
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    if (dateType == 0) {
                        // DatePicker months are zero-based, hence month + 1. Choosing the third
                        // month, day 5 of year Y stores "Y-3-5 00:00:00" and shows "Y/3/5", with
                        // no zero padding.
                        startDate = year + "-" + (month + 1) + "-" + dayOfMonth + " 00:00:00";
                        TextView labelStartDate = (TextView) findViewById(R.id.tv_860_start_date);
                        labelStartDate.setText(year + "/" + (month + 1) + "/" + dayOfMonth);
                    }
                    if (dateType == 1) {
                        endDate = year + "-" + (month + 1) + "-" + dayOfMonth + " 23:59:59";
                        TextView labelEndDate = (TextView) findViewById(R.id.tv_860_end_date);
                        labelEndDate.setText(year + "/" + (month + 1) + "/" + dayOfMonth);
                    }
                }
            }, year, month, day);
            datePickerDialog.show();
        }
    }

    private void loadReturns(){
        new ReturnsLoadTask().execute();
    }

    private class ReturnsLoadTask extends AsyncTask<Void, Void, String>{

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clearing here, on the UI thread before the request, keeps a new search from
            // appending to the previous results, because onPostExecute only adds.
            invoiceIds.clear();
            amounts.clear();
            costs.clear();
            cardNames.clear();
            userNames.clear();
            descriptions.clear();

            progressBar = (ProgressBar) findViewById(R.id.prog_860);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            String ret = "";

            try {

                String boxId = preferences.getString("box_id", "0");

                // The session token, user id and box id come from default preferences, each
                // falling back to "0" when unset. The date strings are concatenated as they are.
                String urlParameters = "token=" + preferences.getString("token", "0") + "&user_id_=" + preferences.getString("user_id", "0") + "&box_id=" + boxId + "&start_date=" + startDate + "&end_date=" + endDate;

                ApiClient apiClient = new ApiClient();
                ret = apiClient.sendRequest(urlParameters, "view_returns", 2);
            }
            catch(Exception e){
                // Any failure yields the string "error". That string is not JSON, so the parse in
                // onPostExecute throws and the user gets the generic error toast.
                Crashlytics.log(Log.ERROR, "860_1", e.getMessage());
                _1000.failed = true;

                ret = "error";
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);

            Log.e("returns", res);

            // All view work is skipped if the activity was destroyed while the request ran.
            if(started) {

                progressBar.setVisibility(View.GONE);

                try{

                    JSONObject resultResponse = new JSONObject(res);

                    if(resultResponse.has("Exception"))
                    {
                        // A server exception whose text mentions Token shows a toast and opens
                        // _1015. Any other exception only shows the generic error.
                        if(resultResponse.getString("Exception").contains("Token")) {
                            Toast.makeText(_860_View_Returns.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_860_View_Returns.this, _1015.class));
                        }
                        else {
                            Toast.makeText(_860_View_Returns.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if(resultResponse.getBoolean("success")) {

                        // A success reply must carry a returns array whose objects all have the
                        // six keys. A missing key throws JSONException part way through, leaving
                        // only the rows read so far in the lists. The catch below then shows the
                        // error toast and no new adapter is set.
                        JSONArray returnsArray = resultResponse.getJSONArray("returns");

                        for(int i = 0; i < returnsArray.length(); i++){
                            JSONObject returnJS = returnsArray.getJSONObject(i);

                            invoiceIds.add(returnJS.getString("invoice_id"));
                            amounts.add(returnJS.getString("amount"));
                            costs.add(returnJS.getString("cost"));
                            cardNames.add(returnJS.getString("card_name"));
                            userNames.add(returnJS.getString("user_name"));
                            descriptions.add(returnJS.getString("description"));
                        }

                        // descriptions is left out of the adapter because only the row click
                        // listener reads it.
                        InvoiceItemAdapter returnsAdapter = new InvoiceItemAdapter(_860_View_Returns.this, invoiceIds, amounts, costs, cardNames, userNames);
                        returnsList.setAdapter(returnsAdapter);
                        returnsList.setVisibility(View.VISIBLE);
                    }
                    else {
                        Toast.makeText(_860_View_Returns.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }
                }
                catch(JSONException e){

                    Crashlytics.log(Log.ERROR, "860_2", e.getMessage());
                    _1000.failed = true;

                    Toast.makeText(_860_View_Returns.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l_860_view_returns);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.view_returns);

        returnsList = (ListView) findViewById(R.id.list_860);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        TextView labelStartDate = (TextView) findViewById(R.id.tv_860_start_date);
        TextView labelEndDate = (TextView) findViewById(R.id.tv_860_end_date);

        final ImageView imgStart = (ImageView) findViewById(R.id.img_860_start_date);
        final ImageView imgEnd = (ImageView) findViewById(R.id.img_860_end_date);

        labelStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(0);
            }
        });

        imgStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(0);
            }
        });

        labelEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(1);
            }
        });

        imgEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(1);
            }
        });

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        labelStartDate.setText(year + "/" + month + "/" + day);
        startDate = year + "-" + month + "-" + day + " 00:00:00";
        labelEndDate.setText(year + "/" + (month + 1) + "/" + day);
        endDate = year + "-" + (month + 1) + "-" + day + " 23:59:59";

        Button btnSearch = (Button) findViewById(R.id.btn_860_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReturns();
            }
        });

        // These lists are created here, before Search can be pressed, because ReturnsLoadTask uses
        // them directly.
        invoiceIds = new ArrayList<>();
        amounts = new ArrayList<>();
        costs = new ArrayList<>();
        cardNames = new ArrayList<>();
        userNames = new ArrayList<>();
        descriptions = new ArrayList<>();

        returnsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // the first row has no entry; the rest map to descriptions shifted by one
                if (position != 0) {

                    String note = "";

                    // A description of "." or an empty one counts as no note, and the no_notes
                    // string is shown instead.
                    if (descriptions.get(position - 1).equals(".") || descriptions.get(position - 1).isEmpty())
                    {
                        note = getString(R.string.no_notes);
                    } else {
                        note = descriptions.get(position - 1);
                    }

                    new AlertDialog.Builder(_860_View_Returns.this)
                            .setMessage(note)
                            .setPositiveButton(R.string.hide, null)
                            .show();

                }
            }
        });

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
        started = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        started = false;
    }
}
