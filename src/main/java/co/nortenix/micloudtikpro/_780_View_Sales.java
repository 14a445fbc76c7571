/*
 * Lets the user pick a date range and a payment type (cash or later), fetches the matching sales
 * from the "view_sales" endpoint and lists them, then on a row tap fetches that sale's lines from
 * "view_sales_details" and opens _770_Print_Invoice with everything packed into Intent extras.
 * Both requests run as AsyncTasks whose background halves read the shared preferences, the date
 * strings and the radio state, and whose UI halves fill or read six parallel lists. The list task
 * must run before any detail task, because the detail task looks up the selected invoice in those
 * lists through selectedIndex.
 */
package co.nortenix.micloudtikpro;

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
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _780_View_Sales extends AppCompatActivity {

    /**
     * The six lists are parallel: the same index in each holds one invoice's fields, in server
     * order, so they must always be filled and cleared together.
     */
    ArrayList<String> invoiceIds;
    ArrayList<String> netInvoiceIds;
    ArrayList<String> totals;
    ArrayList<String> createdDates;
    ArrayList<String> userNames;
    ArrayList<String> customerNames;
    SharedPreferences preferences;
    String startDate;
    String endDate;
    RadioButton cashRadio;
    RadioButton laterRadio;
    ListView listView;
    /**
     * Index into the parallel lists for the invoice whose details are being fetched; set by the
     * row click handler just before the detail task starts.
     */
    int selectedIndex;



    private boolean started = false;
    int dateMode = 1;


    /**
     * Mode 0 sets the range start and mode 1 sets the range end; the dialog opens on today's date
     * and is skipped entirely once the activity is destroyed.
     */
    private void showDatePicker(final int mode) {

        if(started) {

            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                    if(mode == 0) {

                        // The picker's month is zero-based, hence the +1; fields are not
                        // zero-padded, so picker month 2, day 5 gives "-3-5". The start gets
                        // 00:00:00 and the end 23:59:59 so a one-day range covers the whole day.
                        startDate = year + "-" + (month + 1) + "-" + dayOfMonth + " 00:00:00";
                        TextView textView = (TextView) findViewById(R.id.tv_780_start_date);
                        textView.setText(year + "/" + (month + 1) + "/" + dayOfMonth);
                    }

                    if(mode == 1) {

                        endDate = year + "-" + (month + 1) + "-" + dayOfMonth + " 23:59:59";
                        TextView textView = (TextView) findViewById(R.id.tv_780_end_date);
                        textView.setText(year + "/" + (month + 1) + "/" + dayOfMonth);
                    }
                }
            }, year, month, day);
            dialog.show();
        }
    }

    /**
     * Each call builds a new task, since an AsyncTask instance can execute only once.
     */
    private void loadSales() {

        SalesListTask salesListTask = new SalesListTask();
        salesListTask.execute();
    }

    /**
     * Fetches the invoices for the current date range and payment type, refills the parallel
     * lists, sums their totals and hands everything to a fresh SalesRowAdapter.
     */
    private class SalesListTask extends AsyncTask<Void, Void, String> {

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Clearing here, on the UI thread before the request, keeps a new search from
            // appending to the previous search's rows.
            invoiceIds.clear();
            netInvoiceIds.clear();
            totals.clear();
            createdDates.clear();
            userNames.clear();
            customerNames.clear();

            // The list stays hidden until results are bound, so stale rows cannot be tapped while
            // the lists are empty.
            listView.setVisibility(View.INVISIBLE);
            progressBar = findViewById(R.id.prog_780);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            String response;

            try {

                // A missing preference is sent as "0" rather than failing here; the server decides
                // whether that is acceptable.
                String boxId = preferences.getString("box_id", "0");
                String token = preferences.getString("token", "0");
                String userId = preferences.getString("user_id", "0");

                String postData = "token=" + token +
                        "&box_id=" + boxId +
                        "&start_date=" + startDate +
                        "&end_date=" + endDate +
                        "&user_id_=" + userId;

                // The cash radio maps to type=0; any other state, including the later radio, maps
                // to type=1.
                if(cashRadio.isChecked()) {
                    postData += "&type=0";
                } else {
                    postData += "&type=1";
                }

                ApiClient client = new ApiClient();
                response = client.sendRequest(postData, "view_sales", 2);

            } catch (Exception e) {
                // Any failure while building or sending yields the string "error", which is not
                // valid JSON, so onPostExecute lands in its JSONException branch and shows the
                // generic error toast.
                Crashlytics.log(Log.ERROR, "780_1", e.getMessage());
                response = "error";
                _1000.failed = true;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            super.onPostExecute(response);

            // Results that arrive after onDestroy are dropped without touching views.
            if(started) {

                progressBar.setVisibility(View.GONE);

                try {

                    double total = 0;
                    JSONObject jsonObject = new JSONObject(response);

                    // A reply carrying an "Exception" key is a server-side error; if its message
                    // mentions "Token", the user is sent to _1015 instead of seeing the generic
                    // toast.
                    if(jsonObject.has("Exception")) {

                        if(jsonObject.getString("Exception").contains("Token")) {
                            Toast.makeText(_780_View_Sales.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(_780_View_Sales.this, _1015.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(_780_View_Sales.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        if(jsonObject.getBoolean("success")) {

                            JSONArray jsonArray = jsonObject.getJSONArray("invoices");

                            // Each invoice object adds one entry to every list, keeping them
                            // aligned; jsonObject is reused for the row, so the outer reply object
                            // is no longer reachable after this point.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject = jsonArray.getJSONObject(i);
                                invoiceIds.add(jsonObject.getString("invoice_id"));
                                netInvoiceIds.add(jsonObject.getString("net_invoice_id"));
                                createdDates.add(jsonObject.getString("created_at"));
                                totals.add(jsonObject.getString("total"));
                                // The grand total is the sum of the per-row "total" strings parsed
                                // as doubles; for example, rows "10" and "2.5" give 12.5, passed
                                // on as "12.5".
                                total += Double.valueOf(jsonObject.getString("total"));
                                customerNames.add(jsonObject.getString("customer_name"));
                                userNames.add(jsonObject.getString("user_name"));
                            }

                            SalesRowAdapter salesRowAdapter = new SalesRowAdapter(
                                    _780_View_Sales.this,
                                    createdDates,
                                    totals,
                                    userNames,
                                    customerNames,
                                    String.valueOf(total)
                            );

                            // The list view is looked up again before binding, and made visible
                            // only after the adapter is set.
                            listView = findViewById(R.id.list_780);
                            listView.setAdapter(salesRowAdapter);
                            listView.setVisibility(View.VISIBLE);

                        } else {
                            Toast.makeText(_780_View_Sales.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "780_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_780_View_Sales.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        } // onPostExecute
    } // SalesListTask



    /**
     * As with loadSales, a new task object is needed for each request.
     */
    private void loadSaleDetails() {

        SaleDetailTask saleDetailTask = new SaleDetailTask();
        saleDetailTask.execute();
    }

    /**
     * Fetches the line items of the invoice at selectedIndex and forwards them, together with that
     * invoice's header fields from the parallel lists, to the print screen.
     */
    private class SaleDetailTask extends AsyncTask<Void, Void, String> {

        ProgressBar progressBar;

        @Override
        protected String doInBackground(Void... params) {

            String response;

            try {

                String token = preferences.getString("token", "0");
                String userId = preferences.getString("user_id", "0");

                // The request sends the list entry from invoiceIds, while the print screen is
                // given the netInvoiceIds entry at the same index.
                String postData = "token=" + token +
                        "&sales_id=" + invoiceIds.get(selectedIndex) +
                        "&user_id_=" + userId;

                ApiClient client = new ApiClient();
                response = client.sendRequest(postData, "view_sales_details", 2);

            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "780_3", e.getMessage());
                response = "error";
                _1000.failed = true;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            super.onPostExecute(response);

            if(started) {

                progressBar.setVisibility(View.GONE);

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    if(jsonObject.has("Exception")) {

                        if(jsonObject.getString("Exception").contains("Token")) {
                            Toast.makeText(_780_View_Sales.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(_780_View_Sales.this, _1015.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(_780_View_Sales.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        if(jsonObject.getBoolean("success")) {

                            JSONArray jsonArray = jsonObject.getJSONArray("invoice_details");
                            Intent intent = new Intent(_780_View_Sales.this, _770_Print_Invoice.class);
                            intent.putExtra("invoice_id", netInvoiceIds.get(selectedIndex));
                            intent.putExtra("created_at", createdDates.get(selectedIndex));
                            intent.putExtra("username", userNames.get(selectedIndex));

                            // The title is chosen from the radio's state at reply time, not at
                            // search time, while the customer name is taken the same way in both
                            // branches.
                            if(cashRadio.isChecked()) {
                                intent.putExtra("customer", customerNames.get(selectedIndex));
                                intent.putExtra("title", getString(R.string.cash_invoice));
                            } else {
                                intent.putExtra("customer", customerNames.get(selectedIndex));
                                intent.putExtra("title", getString(R.string.later_invoice));
                            }

                            intent.putExtra("total", totals.get(selectedIndex));
                            intent.putExtra("rows_no", jsonArray.length());

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject inv = jsonArray.getJSONObject(i);
                                // "cost" and "amount" are read as ints and passed on as strings,
                                // so a line with cost 15 and amount 3 yields "total_0" = "15" and
                                // "no_0" = "3".
                                intent.putExtra("total_" + i, String.valueOf(inv.getInt("cost")));
                                intent.putExtra("no_" + i, String.valueOf(inv.getInt("amount")));
                                intent.putExtra("cat_" + i, inv.getString("name"));
                            }

                            startActivity(intent);

                        } else {
                            Toast.makeText(_780_View_Sales.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "780_4", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_780_View_Sales.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        } // onPostExecute

        /**
         * Unlike the list task, nothing is cleared here, because the details depend on the lists
         * staying as the last search left them.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressBar = findViewById(R.id.prog_780);
            progressBar.setVisibility(View.VISIBLE);
        }
    } // SaleDetailTask

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_780_view_sales);
        setTitle(getString(R.string.view_sales));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        TextView tvStartDate = findViewById(R.id.tv_780_start_date);
        TextView tvEndDate = findViewById(R.id.tv_780_end_date);
        ImageView imgStartDate = findViewById(R.id.img_780_start_date);
        ImageView imgEndDate = findViewById(R.id.img_780_end_date);

        tvStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(0);
            }
        });

        imgStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(0);
            }
        });

        tvEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(1);
            }
        });

        imgEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(1);
            }
        });

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The range fields start out on today's date, so searching right away queries that default
        // range.
        tvStartDate.setText(year + "/" + month + "/" + day);
        startDate = year + "-" + month + "-" + day + " 00:00:00";

        tvEndDate.setText(year + "/" + (month + 1) + "/" + day);
        endDate = year + "-" + (month + 1) + "-" + day + " 23:59:59";

        Button searchBtn = findViewById(R.id.btn_780_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSales();
            }
        });

        laterRadio = findViewById(R.id.radio_780_later);
        cashRadio = findViewById(R.id.radio_780_cash);
        // Cash is preselected, so the first search asks for type=0 unless the user changes it.
        cashRadio.setChecked(true);

        // The lists are created once and only cleared afterwards, so the adapter and the tasks
        // always work with the same list objects.
        invoiceIds = new ArrayList<String>();
        netInvoiceIds = new ArrayList<String>();
        totals = new ArrayList<String>();
        createdDates = new ArrayList<String>();
        userNames = new ArrayList<String>();
        customerNames = new ArrayList<String>();

        listView = findViewById(R.id.list_780);
        // Positions 0 and invoiceIds.size() + 1 are ignored; any other position i maps to list
        // index i - 1. With three invoices, positions 1 to 3 select indices 0 to 2, while
        // positions 0 and 4 do nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i != 0) {
                    if (i != (invoiceIds.size() + 1)) {
                        selectedIndex = i - 1;
                        loadSaleDetails();
                    }
                }
            }
        });
    } // onCreate

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The up arrow closes this screen; the item is still passed on to the superclass
            // afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // started is true from onStart until onDestroy; the dialogs and task callbacks check it
        // before touching the UI.
        started = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after the superclass call, so any later dialog open or task callback becomes a
        // no-op instead of touching a destroyed activity's views.
        started = false;
    }

}
