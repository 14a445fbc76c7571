/*
 * Shows a customer's account statement for a date range. onCreate wires the date fields and the
 * search button, fills in a default range and starts LoadCustomersTask, which fills the spinner
 * from "view_customers". Search runs LoadStatementTask when customers are loaded and otherwise
 * reloads them. That task sends the box id, the range and the chosen customer id as
 * "account_statement", then totals debits and credits and shows them with AccountingAdapter.
 * startDate and endDate are shared between the date pickers and the request, and isStarted decides
 * whether task results reach the views.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _920_Account_Statement_Acti extends android.support.v7.app.AppCompatActivity {

    /**
     * True from onStart until onDestroy. While false, date taps do nothing and task results
     * leave the views untouched.
     */
    private boolean isStarted = false;

    /**
     * Default preferences supply token, user_id, net_id and box_id, each "0" if missing.
     */
    SharedPreferences prefs;

    Spinner customerSpinner;
    /**
     * Kept aligned: spinner position i picks customerIds element i.
     */
    ArrayList<String> customerNames, customerIds;

    /**
     * Strings sent exactly as built, with month and day not zero-padded and a time of 00:00:00 for
     * the start and 23:59:59 for the end.
     */
    String startDate, endDate;


    /**
     * Mode 0 sets the start date and mode 1 sets the end date; any other mode opens the picker but
     * stores nothing. The picker opens on today.
     */
    private void showDatePicker(final int mode) {

        if (isStarted) {

            Calendar now = Calendar.getInstance();
            int year = now.get(Calendar.YEAR);
            int month = now.get(Calendar.MONTH);
            final int day = now.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                    if (mode == 0) {
                        // DatePicker months are zero-based, hence month + 1. Midnight makes the
                        // start day count in full.
                        startDate = year + "-" + (month + 1) + "-" + dayOfMonth + " 00:00:00";

                        ((TextView) findViewById(R.id.tv_920_start_date)).setText(year + "/" + (month + 1) + "/" + dayOfMonth);
                    }
                    if (mode == 1) {
                        // The end time 23:59:59 keeps the whole last day inside the range.
                        endDate = year + "-" + (month + 1) + "-" + dayOfMonth + " 23:59:59";
                        ((TextView) findViewById(R.id.tv_920_end_date)).setText(year + "/" + (month + 1) + "/" + dayOfMonth);
                    }

                }
            }, year, month, day);
            datePickerDialog.show();
        }
    }

    /**
     * A new task each time, since an AsyncTask runs only once.
     */
    private void loadCustomers() {
        LoadCustomersTask loadCustomersTask = new LoadCustomersTask();
        loadCustomersTask.execute();
    }

    private class LoadCustomersTask extends AsyncTask<Void, Void, String> {

        /**
         * The same prog_920 bar that LoadStatementTask shows, so whichever task ends first hides
         * it.
         */
        ProgressBar progressBar;

        @Override
        protected String doInBackground(Void... strings) {
            return fetchCustomers();
        }

        @Override
        protected void onPostExecute(String result) {
            showCustomers(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before each request, and again when its answer comes, so a repeated load
            // never appends duplicates. Until the result arrives, customerIds is empty, so a
            // search triggers another load.
            customerIds.clear();
            customerNames.clear();
            progressBar = (ProgressBar) findViewById(R.id.prog_920);
            progressBar.setVisibility(View.VISIBLE);
        }


        /**
         * The customer list is requested for the net_id stored in preferences. Any exception is
         * logged, sets _1000.failed and becomes "error".
         */
        protected String fetchCustomers(Void... params) {

            String result;

            try {
                String netId = prefs.getString("net_id", "0");

                String postData = "token=" + prefs.getString("token", "0") + "&user_id_="
                        + prefs.getString("user_id", "0") + "&net_id=" + netId;

                ApiClient apiClient = new ApiClient();
                result = apiClient.request(postData, "view_customers", 2);
            } catch (Exception e) {
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "920_1", e.getMessage());
                _1000.failed = true;
                result = "error";
            }

            return result;
        }


        /**
         * The "error" string is not valid JSON, so it ends in the JSONException catch with an
         * error toast. Token exceptions open _1015 instead.
         */
        protected void showCustomers(String result) {
            super.onPostExecute(result);

            if (isStarted) {
                progressBar.setVisibility(View.GONE);

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.has("Exception")) {

                        if (jsonObject.getString("Exception").contains("Token")) {

                            Toast.makeText(_920_Account_Statement_Acti.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_920_Account_Statement_Acti.this, _1015.class));

                        } else {
                            Toast.makeText(_920_Account_Statement_Acti.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }

                    } else {

                        if (jsonObject.getBoolean("success")) {

                            // Each entry must have "id" and "name"; a missing key throws and lands
                            // in the catch.
                            JSONArray customersJSONArray = jsonObject.getJSONArray("customers");

                            // Cleared again here, so a load started before this one answered (a
                            // search meanwhile) lists no one twice.
                            customerIds.clear();
                            customerNames.clear();
                            for (int i = 0; i < customersJSONArray.length(); i++) {
                                JSONObject customer = customersJSONArray.getJSONObject(i);

                                customerIds.add(customer.getString("id"));
                                customerNames.add(customer.getString("name"));
                            }

                            // The adapter wraps customerNames itself, so the spinner's order
                            // matches customerIds.
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(_920_Account_Statement_Acti.this, android.R.layout.simple_spinner_dropdown_item, customerNames);

                            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

                            customerSpinner.setAdapter(spinnerArrayAdapter);

                            // With no customers the spinner stays empty, so the next search falls
                            // into the reload branch.
                            if (customersJSONArray.length() == 0) {
                                Toast.makeText(_920_Account_Statement_Acti.this, R.string.add_customers, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(_920_Account_Statement_Acti.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    com.crashlytics.android.Crashlytics.log(Log.ERROR, "920_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_920_Account_Statement_Acti.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }

            }
        }
    }


    private void loadStatement() {
        LoadStatementTask loadStatementTask = new LoadStatementTask();
        loadStatementTask.execute();
    }

    /**
     * Each run builds fresh lists, fetches the statement, keeps per-entry amount, date and table
     * type, and hands running totals to AccountingAdapter.
     */
    private class LoadStatementTask extends AsyncTask<Void, Void, String> {

        ProgressBar progressBar;
        ListView statementList;
        LinearLayout detailsLayout;
        /**
         * Parallel lists: index i in each describes the same statement entry.
         */
        ArrayList<String> amounts, dates, tableTypes;

        @Override
        protected String doInBackground(Void... strings) {
            return fetchStatement();
        }

        @Override
        protected void onPostExecute(String result) {
            showStatement(result);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // New lists on every run, so a new search never shows entries from an earlier one.
            amounts = new ArrayList<>();
            dates = new ArrayList<>();
            tableTypes = new ArrayList<>();

            detailsLayout = (LinearLayout) findViewById(R.id.linear_920_cust_details);
            // The previous statement is hidden while the new one loads.
            detailsLayout.setVisibility(View.INVISIBLE);
            statementList = (ListView) findViewById(R.id.list_920);
            statementList.setVisibility(View.GONE);
            progressBar = (ProgressBar) findViewById(R.id.prog_920);
            progressBar.setVisibility(View.VISIBLE);
        }


        /**
         * The customer id comes from the spinner's current position. Any exception here, including
         * an out-of-range index, is logged and becomes "error".
         */
        protected String fetchStatement(Void... params) {

            String result;

            try {

                String boxId = prefs.getString("box_id", "0");

                String postData = "token=" + prefs.getString("token", "0") + "&user_id_="
                        + prefs.getString("user_id", "0") + "&box_id=" + boxId
                        + "&start_date=" + startDate + "&end_date=" + endDate
                        + "&cust_id=" + customerIds.get(customerSpinner.getSelectedItemPosition());

                ApiClient apiClient = new ApiClient();
                result = apiClient.request(postData, "account_statement", 2);
            } catch (Exception e) {
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "920_3", e.getMessage());
                _1000.failed = true;
                result = "error";
                Log.e("920_statements", String.valueOf(e.getMessage()));
            }

            return result;
        }


        protected void showStatement(String result) {
            super.onPostExecute(result);
            Log.e("statements", result);

            // Results arriving after onDestroy leave the views alone.
            if (isStarted) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.has("Exception")) {

                        if (jsonObject.getString("Exception").contains("Token")) {

                            Toast.makeText(_920_Account_Statement_Acti.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_920_Account_Statement_Acti.this, _1015.class));

                        } else {
                            Toast.makeText(_920_Account_Statement_Acti.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }

                    } else {

                        if (jsonObject.getBoolean("success")) {

                            JSONArray statementJSONArray = jsonObject.getJSONArray("result");

                            // Debit and credit add up the amounts, and currentBalance is credit
                            // minus debit.
                            double currentBalanceDebit = 0, currentBalanceCredit = 0;
                            double currentBalance = 0;

                            for (int i = 0; i < statementJSONArray.length(); i++) {
                                JSONObject transaction = statementJSONArray.getJSONObject(i);

                                // Table "0" counts as debit and lowers the balance; any other
                                // value counts as credit. For example, entries (0, 50) and (1,
                                // 120) give debit 50, credit 120 and balance 70.
                                if (transaction.get("table").toString().equals("0")) {

                                    currentBalanceDebit = currentBalanceDebit + Double.valueOf(transaction.get("money").toString());
                                    currentBalance = currentBalance - Double.valueOf(transaction.get("money").toString());
                                } else {

                                    currentBalanceCredit = currentBalanceCredit + Double.valueOf(transaction.get("money").toString());
                                    currentBalance = currentBalance + Double.valueOf(transaction.get("money").toString());
                                }

                                amounts.add(transaction.get("money").toString());
                                dates.add(transaction.get("created_at").toString());
                                tableTypes.add(transaction.get("table").toString());
                            }

                            detailsLayout.setVisibility(View.VISIBLE);

                            TextView debitTextView = (TextView) findViewById(R.id.tv_920_current_debit);
                            TextView initialTextView = (TextView) findViewById(R.id.tv_920_initial_balance);

                            // Both values come from the top level of the response and are shown as
                            // sent; if either key is missing, the catch runs.
                            debitTextView.setText(jsonObject.get("debt").toString());
                            initialTextView.setText(jsonObject.get("initial_balance").toString());

                            // Totals are passed as text, so a balance of 70 arrives as "70.0".
                            AccountingAdapter statementListAdapter = new AccountingAdapter(_920_Account_Statement_Acti.this, amounts, dates, tableTypes, String.valueOf(currentBalance), String.valueOf(currentBalanceCredit), String.valueOf(currentBalanceDebit));
                            statementList.setAdapter(statementListAdapter);
                            statementList.setVisibility(View.VISIBLE);

                        } else {
                            Toast.makeText(_920_Account_Statement_Acti.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    com.crashlytics.android.Crashlytics.log(Log.ERROR, "920_4", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_920_Account_Statement_Acti.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }

            }
        }
    }


    /**
     * The customer lists must exist before loadCustomers, because execute runs onPreExecute at
     * once on this thread and it clears them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_920_account_statement);
        prefs = PreferenceManager.getDefaultSharedPreferences(_920_Account_Statement_Acti.this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        customerSpinner = (Spinner) findViewById(R.id.spinner_920_recipient_name);
        setTitle(R.string.account_statement);

        TextView startDateTxt = (TextView) findViewById(R.id.tv_920_start_date);
        TextView endDateTxt = (TextView) findViewById(R.id.tv_920_end_date);
        ImageView startDateImg = (ImageView) findViewById(R.id.img_920_start_date);
        ImageView endDateImg = (ImageView) findViewById(R.id.img_920_end_date);

        // Both the text and the icon of each date open the same picker.
        startDateTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(0);
            }
        });
        startDateImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(0);
            }
        });
        endDateTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(1);
            }
        });
        endDateImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(1);
            }
        });


        //default search range: start uses the zero-based month as is, end is today
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        // Both the shown text and the request string are set here, so a search works before any
        // picker is used.
        startDateTxt.setText(year + "/" + month + "/" + day);
        startDate = year + "-" + month + "-" + day + " 00:00:00";
        endDateTxt.setText(year + "/" + (month + 1) + "/" + day);
        endDate = year + "-" + (month + 1) + "-" + day + " 23:59:59";


        Button searchButton = (Button) findViewById(R.id.btn_920_search);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty customerIds means no load has answered yet or the server returned no
                // customers; either way the customers are fetched again.
                if (customerIds.size() > 0) {
                    loadStatement();
                } else {
                    Toast.makeText(_920_Account_Statement_Acti.this, getString(R.string.no_customers), Toast.LENGTH_SHORT).show();
                    loadCustomers();
                }

            }
        });

        customerNames = new ArrayList<>();
        customerIds = new ArrayList<>();

        //get customers
        loadCustomers();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Nothing resets this on onStop, so it stays true while the screen is in the background.
        isStarted = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // From here on, pending task results no longer touch the views.
        isStarted = false;
    }
}
