/*
 * Shows either payments or cashes for a date range and one chosen person, with the mode taken from
 * the launching intent's "title" extra. onCreate sets up two date pickers and a search button,
 * then starts RecipientLoader in payments mode or CustomerLoader in any other mode to fill the
 * spinner. Search runs PaymentsLoader or CashesLoader, which send the dates and the selected id to
 * ApiClient on a background thread and fill six parallel lists that back the ListView. Tapping a
 * row passes that row's values to _800_Print_Payment. All four loaders share the prog_810 progress
 * bar, the started flag and the spinner's id list.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _810_View_Payment_Cashes extends AppCompatActivity {

    /**
     * Sent as they are in the search loaders' request data, formatted year-month-day with no zero
     * padding; the start carries 00:00:00 and the end 23:59:59, so the whole end day falls inside
     * the range.
     */
    String startDate, endDate;

    /**
     * Title passed in by the launching intent; it is compared against the view_payments and
     * view_caches strings to choose which loaders run and which extras a tapped row sends.
     */
    String mode;

    /**
     * Set in onStart and cleared in onDestroy. Loader callbacks and the date picker check it before
     * touching views.
     */
    private boolean started = false;

    /**
     * Default shared preferences; the loaders read token, user_id, box_id and net_id from it, and
     * each falls back to "0" when its key is absent.
     */
    SharedPreferences prefs;

    ListView listView;

    Spinner recipientSpinner;

    /**
     * Parallel to recipientNames: the spinner shows the names and the search loaders send the id
     * at the spinner's selected position, so both lists must be filled in the same order. After a
     * successful load the last pair is the "-1" entry for all recipients or all customers.
     */
    ArrayList<String> recipientIds;
    ArrayList<String> recipientNames;

    /**
     * Six parallel lists with one entry per returned payment or cash, filled in response order, so
     * index i in every list belongs to the same entry; a tapped row at position p reads index p -
     * 1.
     */
    ArrayList<String> paymentIds;
    ArrayList<String> amounts;
    ArrayList<String> createdDates;

    ArrayList<String> userNames;
    ArrayList<String> customerNames;
    ArrayList<String> descriptions;


    /**
     * which is 0 for the start date and 1 for the end date. The dialog always opens on today, not
     * on the current selection, and it is shown only while the activity is between onStart and
     * onDestroy.
     */
    private void showDatePicker(final int which) {
        if (started) {
            final Calendar calendar = Calendar.getInstance();
            int y = calendar.get(Calendar.YEAR);
            int m = calendar.get(Calendar.MONTH);
            int d = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Any value of which other than 0 or 1 changes nothing.
                    if (which == 0) {
                        // monthOfYear is zero-based, hence the + 1; picking day 5 of the third
                        // month of year Y stores "Y-3-5 00:00:00" and shows "Y/3/5".
                        startDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " 00:00:00";
                        TextView tv = (TextView) findViewById(R.id.tv_810_start_date);
                        tv.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
                    }
                    if (which == 1) {
                        // The end is the last second of the chosen day, so entries made during
                        // that day still match.
                        endDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " 23:59:59";
                        TextView tv = (TextView) findViewById(R.id.tv_810_end_date);
                        tv.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
                    }


                }
            }, y, m, d);
            dpd.show();
        }
    }

    /**
     * Each helper builds a fresh task because an AsyncTask instance can be executed only once;
     * executing the same instance again throws.
     */
    private void loadRecipients() {
        new RecipientLoader().execute();
    }

    private void loadPayments() {
        new PaymentsLoader().execute();
    }

    private void loadCashes() {
        new CashesLoader().execute();
    }

    private void loadCustomers() {
        new CustomerLoader().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_810_view_payment);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();

        // The same extra both chooses the mode and becomes the screen title.
        mode = intent.getStringExtra("title");

        setTitle(mode);

        recipientIds = new ArrayList<>();
        recipientNames = new ArrayList<>();

        recipientSpinner = (Spinner) findViewById(R.id.spinner_810_recipient_name);

        TextView startDateTV = (TextView) findViewById(R.id.tv_810_start_date);
        TextView endDateTV = (TextView) findViewById(R.id.tv_810_end_date);

        ImageView startDateImg = (ImageView) findViewById(R.id.img_810_start_date);
        ImageView endDateImg = (ImageView) findViewById(R.id.img_810_end_date);

        // The date text and its icon open the same picker: index 0 for the start date and 1 for
        // the end date.
        startDateTV.setOnClickListener(new View.OnClickListener() {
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

        endDateTV.setOnClickListener(new View.OnClickListener() {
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

        Calendar calendar = Calendar.getInstance();

        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        // The month is zero-based, so without +1 the default start date lies one month back
        startDateTV.setText(y + "/" + m + "/" + d);
        startDate = y + "-" + m + "-" + d + " 00:00:00";

        // The end date defaults to today with + 1 on the zero-based month; for day 9 of the month
        // whose Calendar value is 3, in year Y, it shows "Y/4/9" and stores "Y-4-9 23:59:59".
        endDateTV.setText(y + "/" + (m+1) + "/" + d);
        endDate = y + "-" + (m+1) + "-" + d + " 23:59:59";


        Button searchBtn = (Button) findViewById(R.id.btn_810_search);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A non-empty recipientIds means a spinner load has succeeded, because each
                // success appends at least the "-1" entry. Otherwise the search is refused with a
                // toast and the list is requested again. If mode matches neither string, the
                // button does nothing.
                if (mode.equals(getString(R.string.view_payments))) {
                    if (recipientIds.size() > 0) {
                        loadPayments();
                    } else {
                        Toast.makeText(_810_View_Payment_Cashes.this, getString(R.string.no_recipients), Toast.LENGTH_SHORT).show();
                        loadRecipients();
                    }
                }

                // Cashes mode checks the same recipientIds, which CustomerLoader fills with
                // customers in this mode.
                if (mode.equals(getString(R.string.view_caches))) {

                    if (recipientIds.size() > 0) {
                        loadCashes();
                    } else {
                        Toast.makeText(_810_View_Payment_Cashes.this, getString(R.string.no_customers), Toast.LENGTH_SHORT).show();
                        loadCustomers();
                    }
                }
            }
        });

        // Created here once; the search loaders clear and refill these same list objects on every
        // search.
        paymentIds = new ArrayList<>();
        amounts = new ArrayList<>();
        createdDates = new ArrayList<>();
        userNames = new ArrayList<>();
        customerNames = new ArrayList<>();
        descriptions = new ArrayList<>();


        listView = (ListView) findViewById(R.id.list_810);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first and the last rows are not entries
                if (position != 0 && position != paymentIds.size() + 1) {

                    // With three entries, positions 1 to 3 map to indexes 0 to 2, while taps on
                    // positions 0 and 4 are ignored by the check above.
                    Intent i = new Intent(_810_View_Payment_Cashes.this, _800_Print_Payment.class);
                    i.putExtra("created_at", createdDates.get(position - 1));
                    i.putExtra("accou_user_name", userNames.get(position - 1));
                    // paymentIds holds payment ids or cash ids depending on mode; only the extra
                    // key and the title differ.
                    if (mode.equals(getString(R.string.view_payments))) {
                        i.putExtra("payment_id", paymentIds.get(position - 1));
                        i.putExtra("title", getString(R.string.payment_paper));
                    }
                    if (mode.equals(getString(R.string.view_caches))) {
                        i.putExtra("cash_id", paymentIds.get(position - 1));
                        i.putExtra("title", getString(R.string.cash_paper));
                    }
                    // The print screen is given a single row, so only the keys with the _0 suffix
                    // are set.
                    i.putExtra("rows_no", 1);

                    i.putExtra("amount_0", amounts.get(position - 1));
                    i.putExtra("customer_name_0", customerNames.get(position - 1));
                    i.putExtra("description_0", descriptions.get(position - 1));


                    startActivity(i);

                }
            }
        });

        // Any mode other than view_payments relabels the spinner caption and loads customers
        // instead of recipients.
        if (mode.equals(getString(R.string.view_payments))) {
            loadRecipients();
        } else {
            TextView textView = (TextView)findViewById(R.id.tv_810_recipient_name);
            textView.setText(R.string.customer_name);
            loadCustomers();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow closes this screen; every item still goes on to the default
        // handling.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // started is not cleared in onStop, so results that arrive while the screen is hidden but
        // not destroyed are still applied to its views.
        super.onStart();
        started = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        started = false;
    }

    /**
     * Fetches payments for the chosen dates and recipient. onPreExecute runs on the UI thread
     * first, doInBackground builds and sends the request, and onPostExecute parses the JSON on the
     * UI thread and rebuilds the list adapter.
     */
    private class PaymentsLoader extends AsyncTask<Void, Void, String> {

        /**
         * Set in onPreExecute and used in onPostExecute; each task instance keeps its own
         * reference.
         */
        ProgressBar pb;

        @Override
        protected String doInBackground(Void... params) {

            String response = "error";
            try {

                String box_id = prefs.getString("box_id", "0");

                // Form-style request text; recipient_id is the id at the spinner's selected
                // position, which is "-1" when the all recipients entry is chosen.
                String data = "token=" + prefs.getString("token", "0") +
                        "&user_id_=" + prefs.getString("user_id", "0") +
                        "&box_id=" + box_id +
                        "&start_date=" + startDate +
                        "&end_date=" + endDate +
                        "&recipient_id=" + recipientIds.get(recipientSpinner.getSelectedItemPosition());

                ApiClient networker = new ApiClient();

                response = networker.request(data, "view_payments", 2);

            } catch (Exception e) {
                // Any exception, including the index error when the spinner has no selection and
                // reports position -1, leaves response as "error"; onPostExecute then fails to
                // parse it as JSON and shows error_in_mission.
                Crashlytics.log(Log.ERROR, "810_1", e.getMessage());
                _1000.failed = true;
            }


            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Search can be pressed again once the answer is in, whether or not it is shown.
            findViewById(R.id.btn_810_search).setEnabled(true);

            Log.e("payments", s);

            // Results that arrive after onDestroy are dropped without touching any view. The lists
            // stay as onPreExecute left them.
            if (started) {

                pb.setVisibility(View.GONE);

                try {

                    JSONObject jsonObject = new JSONObject(s);

                    // A response with an Exception key is a server error: text containing "Token"
                    // shows token_problem and starts _1015, and any other text shows
                    // error_in_mission. Only without that key is success read, and a missing
                    // success key throws into the catch below.
                    if (jsonObject.has("Exception")) {
                        if (jsonObject.getString("Exception").contains("Token")) {
                            Toast.makeText(_810_View_Payment_Cashes.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_810_View_Payment_Cashes.this, _1015.class));
                        } else {
                            Toast.makeText(_810_View_Payment_Cashes.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        if (jsonObject.getBoolean("success")) {

                            JSONArray jsonArray = jsonObject.getJSONArray("payments");

                            // totalSum adds every amount parsed as a double and goes to the
                            // adapter as text; amounts "10.5" and "4" give "14.5", and an empty
                            // array gives "0.0".
                            double totalSum = 0;

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject paymentObject = jsonArray.getJSONObject(i);

                                // All six lists grow in step; payments take the customer column
                                // from recipient_name and the user column from name.
                                paymentIds.add(paymentObject.getString("id"));
                                createdDates.add(paymentObject.getString("created_at"));
                                descriptions.add(paymentObject.getString("description"));
                                amounts.add(paymentObject.getString("amount"));

                                totalSum += Double.valueOf(paymentObject.getString("amount"));

                                customerNames.add(paymentObject.getString("recipient_name"));
                                userNames.add(paymentObject.getString("name"));
                            }


                            // Only four of the six lists go to the adapter; paymentIds and
                            // descriptions are read only when a row is tapped.
                            ReceiptListAdapter adapter = new ReceiptListAdapter(
                                    _810_View_Payment_Cashes.this,
                                    amounts,
                                    createdDates,
                                    userNames,
                                    customerNames,
                                    mode,
                                    String.valueOf(totalSum)
                            );


                            // The list, hidden in onPreExecute, is shown again only after success.
                            // On any error it stays invisible, and the lists keep whatever entries
                            // were added before the failure.
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);

                        } else {
                            Toast.makeText(_810_View_Payment_Cashes.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }

                    }

                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "810_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_810_View_Payment_Cashes.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }

            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A second tap cannot start an overlapping search whose rows would be added twice.
            findViewById(R.id.btn_810_search).setEnabled(false);


            // All six lists are cleared together so they keep the same length; this happens before
            // the request is sent.
            paymentIds.clear();
            amounts.clear();
            createdDates.clear();
            userNames.clear();
            customerNames.clear();
            descriptions.clear();
            listView.setVisibility(View.INVISIBLE);

            // Looked up on each run and kept in pb so onPostExecute can hide it.
            pb = (ProgressBar) findViewById(R.id.prog_810);
            pb.setVisibility(View.VISIBLE);


        }
    }

    /**
     * Same flow as PaymentsLoader but against "view_cashes": the selected id goes out as cust_id,
     * rows come from the "cashes" array, and the customer and user columns come from customer_name
     * and user_name.
     */
    private class CashesLoader extends AsyncTask<Void, Void, String> {

        ProgressBar pb;

        @Override
        protected String doInBackground(Void... params) {

            String response = "error";
            try {

                String box_id = prefs.getString("box_id", "0");

                String data = "token=" + prefs.getString("token", "0") +
                        "&user_id_=" + prefs.getString("user_id", "0") +
                        "&box_id=" + box_id +
                        "&start_date=" + startDate +
                        "&end_date=" + endDate +
                        "&cust_id=" + recipientIds.get(recipientSpinner.getSelectedItemPosition());

                ApiClient networker = new ApiClient();

                response = networker.request(data, "view_cashes", 2);

            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "810_3", e.getMessage());
                _1000.failed = true;
            }


            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // As in PaymentsLoader, the button is re-enabled before the started check, and views
            // are touched only while started is true.
            findViewById(R.id.btn_810_search).setEnabled(true);

            if (started) {

                pb.setVisibility(View.GONE);

                try {

                    JSONObject jsonObject = new JSONObject(s);

                    if (jsonObject.has("Exception")) {
                        if (jsonObject.getString("Exception").contains("Token")) {
                            Toast.makeText(_810_View_Payment_Cashes.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_810_View_Payment_Cashes.this, _1015.class));
                        } else {
                            Toast.makeText(_810_View_Payment_Cashes.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        if (jsonObject.getBoolean("success")) {

                            JSONArray jsonArray = jsonObject.getJSONArray("cashes");

                            double totalSum = 0;

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject paymentObject = jsonArray.getJSONObject(i);

                                // paymentIds holds cash ids here; a row tap sends them under the
                                // cash_id key.
                                paymentIds.add(paymentObject.getString("id"));
                                createdDates.add(paymentObject.getString("created_at"));
                                descriptions.add(paymentObject.getString("description"));
                                amounts.add(paymentObject.getString("amount"));
                                totalSum += Double.valueOf(paymentObject.getString("amount"));
                                customerNames.add(paymentObject.getString("customer_name"));
                                userNames.add(paymentObject.getString("user_name"));
                            }

                            ReceiptListAdapter adapter = new ReceiptListAdapter(
                                    _810_View_Payment_Cashes.this,
                                    amounts,
                                    createdDates,
                                    userNames,
                                    customerNames,
                                    mode,
                                    String.valueOf(totalSum)
                            );


                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);

                        } else {
                            Toast.makeText(_810_View_Payment_Cashes.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }

                    }

                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "810_4", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_810_View_Payment_Cashes.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }

            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.btn_810_search).setEnabled(false);

            paymentIds.clear();
            amounts.clear();
            createdDates.clear();
            userNames.clear();
            customerNames.clear();
            descriptions.clear();
            listView.setVisibility(View.INVISIBLE);

            pb = (ProgressBar) findViewById(R.id.prog_810);
            pb.setVisibility(View.VISIBLE);


        }
    }

    /**
     * Loads the payment recipients for the spinner. Unlike the two search loaders, it leaves the
     * search button alone. Its request carries no dates or selection, and the request text is
     * built outside the try, so only the network call is guarded.
     */
    private class RecipientLoader extends AsyncTask<Void, Void, String> {

        ProgressBar pb;

        @Override
        protected String doInBackground(Void... params) {

            String response = "error";

            String box_id = prefs.getString("box_id", "0");

            String data = "token=" + prefs.getString("token", "0") +
                    "&box_id=" + box_id +
                    "&user_id_=" + prefs.getString("user_id", "0");

            try {

                ApiClient networker = new ApiClient();

                response = networker.request(data, "view_payment_recipients", 2);

            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "810_5", e.getMessage());
                _1000.failed = true;
            }


            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            if (started) {
                // The shared progress bar is hidden even though the list beneath it stays as the
                // last search left it.
                pb.setVisibility(View.GONE);

                try {
                    JSONObject jsonObject = new JSONObject(s);

                    if (jsonObject.has("Exception")) {
                        if (jsonObject.getString("Exception").contains("Token")) {
                            Toast.makeText(_810_View_Payment_Cashes.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_810_View_Payment_Cashes.this, _1015.class));
                        } else {
                            Toast.makeText(_810_View_Payment_Cashes.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {

                            JSONArray recArray = jsonObject.getJSONArray("recipients");

                            // Cleared again here, so a load started before this one answered
                            // lists no one twice.
                            recipientIds.clear();
                            recipientNames.clear();
                            for (int i = 0; i < recArray.length(); i++) {
                                JSONObject recipientObject = recArray.getJSONObject(i);

                                recipientIds.add(recipientObject.getString("id"));
                                recipientNames.add(recipientObject.getString("name"));
                            }

                            // A "-1" id paired with all_recipients is appended last, so after
                            // success the spinner is never empty; with recipients 5 and 7 the ids
                            // become 5, 7, -1, and choosing the third entry sends -1.
                            recipientIds.add("-1");
                            recipientNames.add(getString(R.string.all_recipients));


                            ArrayAdapter adapter = new ArrayAdapter<>(
                                    _810_View_Payment_Cashes.this,
                                    android.R.layout.simple_spinner_dropdown_item,
                                    recipientNames);
                            // The closed spinner and its drop-down both use
                            // simple_spinner_dropdown_item.
                            adapter.setDropDownViewResource(
                                    android.R.layout.simple_spinner_dropdown_item
                            );
                            recipientSpinner.setAdapter(adapter);

                            // An empty server list still leaves the all recipients entry, so this
                            // toast tells the user there are no real recipients to choose.
                            if (recArray.length() == 0) {
                                Toast.makeText(_810_View_Payment_Cashes.this, R.string.recip_list_empty, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(_810_View_Payment_Cashes.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "790_3", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_810_View_Payment_Cashes.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }

            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pb = (ProgressBar) findViewById(R.id.prog_810);
            pb.setVisibility(View.VISIBLE);

            // Clearing here, and again when the answer comes, means that repeated loads from the
            // search button do not duplicate spinner entries.
            recipientIds.clear();
            recipientNames.clear();


        }
    }


    /**
     * Fills the same spinner lists with customers for cashes mode. It filters by net_id rather
     * than box_id, reads the "customers" array and appends a "-1" all_customers entry.
     */
    private class CustomerLoader extends AsyncTask<Void, Void, String> {

        ProgressBar pb;

        @Override
        protected String doInBackground(Void... params) {

            String response = "error";

            try {

                String net_id = prefs.getString("net_id","0");

                String data = "token=" + prefs.getString("token", "0") +
                        "&net_id=" + net_id +
                        "&user_id_=" + prefs.getString("user_id", "0");

                ApiClient networker = new ApiClient();

                response = networker.request(data, "view_customers", 2);

            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "810_4", e.getMessage());
                _1000.failed = true;
            }


            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            // Nothing here re-enables the search button, since this loader never disables it.
            if (started) {
                pb.setVisibility(View.GONE);

                try {
                    JSONObject jsonObject = new JSONObject(s);

                    if (jsonObject.has("Exception")) {
                        if (jsonObject.getString("Exception").contains("Token")) {
                            Toast.makeText(_810_View_Payment_Cashes.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_810_View_Payment_Cashes.this, _1015.class));
                        } else {
                            Toast.makeText(_810_View_Payment_Cashes.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {

                            JSONArray recArray = jsonObject.getJSONArray("customers");

                            // Cleared again here, so a load started before this one answered
                            // lists no one twice.
                            recipientIds.clear();
                            recipientNames.clear();
                            for (int i = 0; i < recArray.length(); i++) {
                                JSONObject recipientObject = recArray.getJSONObject(i);

                                recipientIds.add(recipientObject.getString("id"));
                                recipientNames.add(recipientObject.getString("name"));
                            }

                            // As with recipients, the "-1" entry is appended last, so recipientIds
                            // is non-empty after success, which is what the search button checks.
                            recipientIds.add("-1");
                            recipientNames.add(getString(R.string.all_customers));


                            ArrayAdapter adapter = new ArrayAdapter<>(
                                    _810_View_Payment_Cashes.this,
                                    android.R.layout.simple_spinner_dropdown_item,
                                    recipientNames);
                            adapter.setDropDownViewResource(
                                    android.R.layout.simple_spinner_dropdown_item
                            );
                            recipientSpinner.setAdapter(adapter);

                            // The all customers entry is still present, so the toast only points
                            // out that no customers exist yet.
                            if (recArray.length() == 0) {
                                Toast.makeText(_810_View_Payment_Cashes.this, R.string.add_customers, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(_810_View_Payment_Cashes.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "810_5", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_810_View_Payment_Cashes.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }

            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pb = (ProgressBar) findViewById(R.id.prog_810);
            pb.setVisibility(View.VISIBLE);

            // Cleared before the request, so until this load succeeds the search button's size
            // check fails and a search asks for the list again.
            recipientIds.clear();
            recipientNames.clear();


        }
    }
}
