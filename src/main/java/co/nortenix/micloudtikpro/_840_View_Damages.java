/*
 * Lets the user pick a start and end day, then fetches the damage records in that range from the
 * server and lists them. Tapping either date label or its icon opens a picker that rewrites
 * startDate or endDate. The search button runs LoadDamagesTask, which posts those two strings with
 * the stored token, user id and network id. The task then parses the JSON reply into five parallel
 * lists and hands them to CardRowAdapter. The lists are created once in onCreate and cleared
 * before each load. Tapping a row after the first shows that record's description in a dialog.
 */
package co.nortenix.micloudtikpro;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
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

public class _840_View_Damages extends AppCompatActivity {

    ListView damagesList;
    SharedPreferences prefs;
    String startDate;
    String endDate;
    /**
     * Parallel lists: index i of each holds one field of the i-th damage in the last reply. They
     * are filled together in onPostExecute and given to CardRowAdapter, so they must always grow
     * in step.
     */
    ArrayList<String> amounts, createdDates, userNames, cardNames, descriptions;
    /**
     * True from onStart until onDestroy. Once destroyed, pickers are not opened and task results
     * are not applied.
     */
    private boolean started = false;


    /**
     * Opens a date picker preset to today. which is 0 for the start bound and 1 for the end bound;
     * any other value makes the chosen day change nothing. The start gets 00:00:00 and the end
     * 23:59:59 so the whole end day falls inside the range.
     */
    private void showDatePicker(final int which) {
        if (started) {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePicker = new DatePickerDialog(_840_View_Damages.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int y, int m, int d) {
                    if (which == 0) {
                        // DatePicker months are zero-based, so m + 1 gives the calendar month,
                        // e.g. m = 0 is written as 1. The label shows the same day with slashes
                        // instead of dashes.
                        startDate = y + "-" + (m + 1) + "-" + d + " 00:00:00";
                        TextView txt = (TextView) findViewById(R.id.tv_840_start_date);
                        txt.setText(y + "/" + (m + 1) + "/" + d);
                    }
                    if (which == 1) {
                        endDate = y + "-" + (m + 1) + "-" + d + " 23:59:59";
                        TextView txt = (TextView) findViewById(R.id.tv_840_end_date);
                        txt.setText(y + "/" + (m + 1) + "/" + d);
                    }

                }
            }, year, month, day);
            datePicker.show();
        }

    }


    //load damages
    private void loadDamages() {
        // A new task is built for each search because an AsyncTask instance can be executed only
        // once.
        new LoadDamagesTask().execute();
    }

    //in charge of loading the damages
    private class LoadDamagesTask extends AsyncTask {

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing first keeps rows from an earlier search from mixing with the new reply. The
            // list stays hidden until a successful reply has been applied.
            amounts.clear();
            createdDates.clear();
            userNames.clear();
            cardNames.clear();
            descriptions.clear();
            damagesList.setVisibility(View.GONE);
            progressBar = (ProgressBar) findViewById(R.id.prog_840);
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            String data = "";
            try {
                //define network id
                String netId = prefs.getString("net_id", "0");

                // Builds a form-style request body from stored preferences, with "0" for any that
                // are missing. The two dates go in exactly as built by showDatePicker or onCreate.
                data = "token=" + prefs.getString("token", "0") +
                        "&user_id_=" + prefs.getString("user_id", "0") +
                        "&net_id=" + netId +
                        "&start_date=" + startDate +
                        "&end_date=" + endDate;

                ApiClient apiClient = new ApiClient();
                data = apiClient.request(data, "view_damages", 2);

            } catch (Exception exception) {
                // "error" is not valid JSON, so the parse in onPostExecute throws JSONException
                // and the user sees the generic error toast.
                data = "error";
                Crashlytics.log(Log.ERROR, "840_1", exception.getMessage());
                _1000.failed = true;
            }
            return data;
        }


        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            String data = (String) result;

            // If the screen is destroyed, the result is dropped.
            if (started) {
                // The progress bar is hidden on every outcome, but the list only becomes visible
                // again on a successful reply.
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(data);

                    //Exception check
                    if (json.has("Exception")) {
                        // If the Exception text mentions Token, a toast is shown and _1015 is
                        // opened; any other exception text only shows an error toast.
                        if (json.getString("Exception").contains("Token")) {
                            Toast.makeText(_840_View_Damages.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_840_View_Damages.this, _1015.class));
                        } else
                            Toast.makeText(_840_View_Damages.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    } else {

                        // getBoolean throws JSONException when success is absent, which sends
                        // control to the catch below.
                        boolean success = json.getBoolean("success");
                        if (success) {
                            JSONArray damages = json.getJSONArray("damages");
                            for (int i = 0; i < damages.length(); i++) {
                                JSONObject damage = damages.getJSONObject(i);
                                // Each damage must have all five string fields. A missing field
                                // throws mid-loop, leaving the earlier entries in the lists but
                                // setting no adapter, so the list stays hidden.
                                createdDates.add(damage.getString("created_at"));
                                descriptions.add(damage.getString("description"));
                                amounts.add(damage.getString("amount"));
                                cardNames.add(damage.getString("card_name"));
                                userNames.add(damage.getString("user_name"));
                            }

                            //Create the Custom Adapter
                            CardRowAdapter adapter = new CardRowAdapter(_840_View_Damages.this, amounts, createdDates, userNames, cardNames, descriptions);
                            // A new adapter is built on each load. An empty damages array still
                            // reaches here and makes the list visible.
                            damagesList.setAdapter(adapter);
                            damagesList.setVisibility(View.VISIBLE);

                        } else
                            Toast.makeText(_840_View_Damages.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "840_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_840_View_Damages.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();

                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l_840_view_damages);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);// icon in action bar clicking it will return back
        setTitle(R.string.view_damaged);
        //preferences
        prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        //initialize lists
        amounts = new ArrayList<>();
        createdDates = new ArrayList<>();
        userNames = new ArrayList<>();
        cardNames = new ArrayList<>();
        descriptions = new ArrayList<>();

        // The label and the icon of each bound open the same picker, so either can be tapped.
        TextView start_date = (TextView) findViewById(R.id.tv_840_start_date);
        TextView end_date = (TextView) findViewById(R.id.tv_840_end_date);
        ImageView img_start = (ImageView) findViewById(R.id.img_840_start_date);
        ImageView img_end = (ImageView) findViewById(R.id.img_840_end_date);

        start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(0);

            }
        });
        img_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(0);

            }
        });

        end_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(1);

            }
        });
        img_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(1);

            }
        });

        //set current date on the dates
        Calendar c = Calendar.getInstance();
        // Fills both labels and both date strings at startup so a search can run before any picker
        // is used.
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);
        start_date.setText(y + "/" + m + "/" + d);
        startDate = y + "-" + m + "-" + d + " 00:00:00";

        end_date.setText(y + "/" + (m + 1) + "/" + d);
        endDate = y + "-" + (m + 1) + "-" + d + " 23:59:59";


        Button enter = (Button) findViewById(R.id.btn_840_search);
        enter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadDamages();
            }
        });

        // damagesList is assigned here, before any click can start LoadDamagesTask, which relies
        // on it.
        damagesList = (ListView) findViewById(R.id.list_840);
        damagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Row 0 does nothing. Row n reads descriptions at n - 1, so the lists are read one
                // index behind the row position. A description of "." or an empty one shows the
                // no-notes text; "." is also what the return screen sends for blank notes.
                if (position != 0) {
                    String message;

                    if (descriptions.get(position - 1).equals(".") || descriptions.get(position - 1).isEmpty())
                        message = getString(R.string.no_notes);
                    else
                        message = descriptions.get(position - 1);
                    new AlertDialog.Builder(_840_View_Damages.this)
                            .setMessage(message)
                            .setPositiveButton(R.string.hide, null)
                            .show();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen instead of navigating to a declared parent.
                finish();
                break;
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
        // started is only cleared here and not in onStop, so a result that arrives while the
        // screen is stopped but still alive is still applied.
        started = false;
    }
}
