/*
 * Runs a card-sale screen. It fetches card categories and customers from the server, lets the user
 * build rows of category plus count, checks the counts against each category's balance, and posts
 * the sale. CardsTask and CustomersTask each clear and then refill their parallel lists in the
 * same index order, so one spinner position picks the matching entry in every list. The sale
 * button checks the customer choice, the category list and the row counts before submitSale checks
 * stock, builds the items JSON and asks for confirmation; only then does SaleTask send the sale.
 * On success SaleTask passes invoice data and one set of extras per row to _770_Print_Invoice, and
 * the started flag makes every task drop its result once the activity is destroyed.
 */
package co.nortenix.micloudtikpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment mode comes from two radio pairs: cash or later, and within cash, a typed customer name
 * or a customer picked from the loaded list.
 */
public class _760_Sale2 extends android.support.v7.app.AppCompatActivity {
    /**
     * Inflated row views in the order shown. The sale button, submitSale and SaleTask read each
     * row's spinner, count field and total through this list, and a row's delete icon removes that
     * row from both this list and the layout.
     */
    ArrayList<View> rows;
    RadioButton laterRadio, cashRadio, cashTextRadio, cashListRadio;
    SharedPreferences prefs;

    /**
     * Filled together by CustomersTask, so index k in each list describes the same customer and
     * matches position k of either customer spinner.
     */
    ArrayList<String> customerIds;
    ArrayList<String> customerNames;
    ArrayList<String> customerDebts;

    /**
     * Parallel lists filled by CardsTask in response order. Index k is one category and matches
     * position k of every row spinner; prices and balances are kept as strings and parsed only
     * when used.
     */
    ArrayList<String> cardIds;
    ArrayList<String> cardNames;
    ArrayList<String> cardPrices;
    ArrayList<String> cardBalances;

    /**
     * Only ever increases, so each row's tag prefix stays unique after deletions. For example,
     * after adding rows 0, 1 and 2 and deleting row 1, the next row is tagged 3.
     */
    int rowCount = 0;
    /**
     * Set by submitSale to the sum of the row totals, then read again by SaleTask's onPostExecute
     * to pass to the invoice screen.
     */
    double total = 0;
    private boolean started = false;

    /**
     * Each call starts a new task whose onPreExecute empties the card lists first, so a reload
     * replaces the categories instead of appending to them.
     */
    private void loadCards() {
        new CardsTask().execute();
    }

    /**
     * Same pattern as loadCards, but for the three customer lists.
     */
    private void loadCustomers() {
        new CustomersTask().execute();
    }


    /**
     * Inflates one category row, tags its views with the current rowCount, wires the delete and
     * live-total listeners, and appends the row to both rows and the layout. The spinner lists
     * cardNames, so this should run only once categories are loaded; the add button and CardsTask
     * both check that cardIds is non-empty first.
     */
    private void addRow() {
        final View row;
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.table_760_details);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the addView call at the end supplies the match-parent
        // width and wrap-content height.
        row = inflater.inflate(R.layout.l_765_row2, null);
        final TextView rowTotal = (TextView) row.findViewById(R.id.tv_765_total);
        ImageView delete = (ImageView) row.findViewById(R.id.img_765_delete);
        final Spinner spinner = (Spinner) row.findViewById(R.id.spinner_765_card_cats);
        final EditText cardsNo = (EditText) row.findViewById(R.id.et_765_cards_no);
        // Every tag shares the rowCount prefix. Row 2, for example, gets 2view, 2total, 2image,
        // 2spinner and 2edit_text, and the delete handler maps its image tag back to the view tag
        // through this prefix.
        row.setTag(rowCount + "view");
        rowTotal.setTag(rowCount + "total");
        delete.setTag(rowCount + "image");
        spinner.setTag(rowCount + "spinner");
        cardsNo.setTag(rowCount + "edit_text");
        rowTotal.setText("0");
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imgTag=delete.getTag().toString();
                String viewTag=imgTag.replace("image","view");
                // Scans rows for the view tag. Since tags are unique, at most one row matches, and
                // removing it from both the layout and the list keeps the two in step.
                for (int i = 0; i < rows.size(); i++) {
                    if(rows.get(i).getTag().toString().equals(viewTag)){
                        linearLayout.removeView(rows.get(i));
                        rows.remove(i);
                    }
                }
            }
        });
        // Backed by cardNames, so spinner position k selects category k. This is the same index
        // used for cardPrices in the listeners below and for cardIds and cardBalances in
        // submitSale.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, cardNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Three listeners compute the row total the same way: the price of the selected category
        // times the entered count, with an empty field counting as zero. For example, price 500
        // and count 3 show 1500.
        cardsNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    long price = Long.valueOf(cardPrices.get(spinner.getSelectedItemPosition()));
                    long no = cardsNo.getText().toString().isEmpty() ? 0 : Long.valueOf(cardsNo.getText().toString());
                    rowTotal.setText(String.valueOf(price * no));
                }
            }
        });
        cardsNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs after the field's text has changed, so reading cardsNo here gets the new count
            // on every keystroke.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                long price = Long.valueOf(cardPrices.get(spinner.getSelectedItemPosition()));
                long no = cardsNo.getText().toString().isEmpty() ? 0 : Long.valueOf(cardsNo.getText().toString());
                rowTotal.setText(String.valueOf(price * no));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Recomputes when the category changes, so the row total follows the new price even when
        // the count field is not touched.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                long price = Long.valueOf(cardPrices.get(spinner.getSelectedItemPosition()));
                long no = cardsNo.getText().toString().isEmpty() ? 0 : Long.valueOf(cardsNo.getText().toString());
                rowTotal.setText(String.valueOf(price * no));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Recorded in rows as well as the layout; the other methods walk rows, not the layout's
        // children.
        rows.add(row);
        linearLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rowCount++;

    }

    /**
     * Called only after the sale button has confirmed that at least one row exists and no count is
     * empty, so every count reaches Long.valueOf non-empty. It first rejects the sale if any
     * category's summed count exceeds that category's balance, then builds the items and asks for
     * confirmation.
     */
    private void submitSale() {
        // Sum the requested number of cards per category across all rows
        long nos[] = new long[cardIds.size()];
        // Several rows may pick the same category. For example, two rows on category 0 with counts
        // 3 and 4 give nos[0] = 7.
        for (int i = 0; i < rows.size(); i++) {
            Spinner spin = (Spinner) rows.get(i).findViewById(R.id.spinner_765_card_cats);
            int index = spin.getSelectedItemPosition();
            EditText et = (EditText) rows.get(i).findViewById(R.id.et_765_cards_no);
            nos[index] += Long.valueOf(et.getText().toString());
        }
        int i;
        // The first category whose total exceeds its balance shows a toast naming it and breaks
        // out. With nos[0] = 7 and balance 5, i stays 0 and no dialog appears.
        for (i = 0; i < cardIds.size(); i++) {
            if (nos[i] > Integer.valueOf(cardBalances.get(i))) {
                String msg = getString(R.string.remaining_no_of_cat_cards) + " " + cardNames.get(i) + getString(R.string.is) + cardBalances.get(i);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                break;
            }
        }
        // i reaches cardIds.size() only when the loop finished without a break, meaning every
        // category is within its balance.
        if (i == cardIds.size()) {
            final JSONArray items = new JSONArray();
            // Reset before summing, so a second submission does not add onto the first one's
            // total.
            total = 0;
            for (int j = 0; j < rows.size(); j++) {
                try {
                    Spinner spinner = (Spinner) rows.get(j).findViewById(R.id.spinner_765_card_cats);
                    String cardId = cardIds.get(spinner.getSelectedItemPosition());
                    EditText amountEt = (EditText) rows.get(j).findViewById(R.id.et_765_cards_no);
                    TextView priceTv = ((TextView) rows.get(j).findViewById(R.id.tv_765_total));
                    // The row's displayed total, not a fresh price times count, is both summed
                    // here and sent as cost, so the cost in items matches what the row shows.
                    total = total + Double.valueOf(priceTv.getText().toString().trim());
                    JSONObject jo = new JSONObject();
                    jo.put("card_id", cardId);
                    jo.put("amount", amountEt.getText().toString().trim());
                    jo.put("cost", priceTv.getText().toString());
                    items.put(jo);
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "760_5", e.getMessage());
                    _1000.failed = true;

                }

            }

            // Confirmation dialog titled with the total. Only the positive button starts SaleTask,
            // passing the total and the items JSON text as its two string parameters; cancel
            // leaves the form unchanged.
            new AlertDialog.Builder(this).setTitle(getString(R.string.proceed_process_total) + " " + total)
                    .setPositiveButton(R.string.sale_cards, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new SaleTask().execute(String.valueOf(total), items.toString());
                        }
                    }).setNegativeButton(R.string.cancel, null).show();


        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_760_sale2);
        setTitle(R.string.sale_cards);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        laterRadio = (RadioButton) findViewById(R.id.radio_760_later);
        cashRadio = (RadioButton) findViewById(R.id.radio_760_cash);
        // With the typed-name option checked by default, the cash customer spinner starts disabled
        // below.
        cashRadio.setChecked(true);
        laterRadio.setChecked(false);
        cashTextRadio = (RadioButton) findViewById(R.id.radio_760_cash_text);
        cashListRadio = (RadioButton) findViewById(R.id.radio_760_cash_list);
        cashTextRadio.setChecked(true);
        cashListRadio.setChecked(false);
        rows = new ArrayList<>();
        final EditText cashName = (EditText) findViewById(R.id.et_760_customer_cash);
        final Spinner cashSpinner = (Spinner) findViewById(R.id.spinner_760_customer_cash);
        cardIds = new ArrayList<>();
        cardNames = new ArrayList<>();
        cardPrices = new ArrayList<>();
        cardBalances = new ArrayList<>();


        customerIds = new ArrayList<>();
        customerNames = new ArrayList<>();
        customerDebts = new ArrayList<>();
        final TableRow cashRow = (TableRow) findViewById(R.id.row_760_cash);
        final TableRow laterRow = (TableRow) findViewById(R.id.row_760_later);
        // Switching to later hides the cash row and shows the later row. If customers are already
        // loaded it binds them to the later spinner; otherwise it fetches them, and that task
        // binds to the later spinner because laterRadio is checked by then.
        laterRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (laterRadio.isChecked()) {
                    cashRow.setVisibility(View.GONE);
                    laterRow.setVisibility(View.VISIBLE);
                    if (customerNames.size() > 0) {
                        Spinner spinnerLater = (Spinner) findViewById(R.id.spinner_760_customer_later);
                        ArrayAdapter adapter = new ArrayAdapter(_760_Sale2.this, android.R.layout.simple_spinner_dropdown_item, customerNames);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerLater.setAdapter(adapter);
                    } else {
                        loadCustomers();
                    }

                }
            }
        });
        // Mirror of the later handler for the cash row and cash spinner. The cash spinner stays
        // enabled or disabled according to the typed-name and list options.
        cashRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (cashRadio.isChecked()) {
                    laterRow.setVisibility(View.GONE);
                    cashRow.setVisibility(View.VISIBLE);
                    if (customerNames.size() > 0) {

                        ArrayAdapter adapter = new ArrayAdapter(_760_Sale2.this, android.R.layout.simple_spinner_dropdown_item, customerNames);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        cashSpinner.setAdapter(adapter);
                    } else {
                        loadCustomers();
                    }


                }
            }
        });
        cashTextRadio.setChecked(true);
        cashSpinner.setEnabled(false);
        // The two cash sub-options each enable exactly one of the name field and the customer
        // spinner.
        cashTextRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cashSpinner.setEnabled(false);
                cashName.setEnabled(true);

            }
        });
        cashListRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cashSpinner.setEnabled(true);
                cashName.setEnabled(false);
            }
        });
        Button add = (Button) findViewById(R.id.btn_760_add_cat);
        Button back = (Button) findViewById(R.id.btn_760_back);
        Button sale = (Button) findViewById(R.id.btn_760_sale);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A loaded customer list is required for list-based cash and for later payment.
                // When none has loaded, the user is told to choose a customer and the list is
                // fetched again.
                if ((cashRadio.isChecked() && cashListRadio.isChecked() && customerIds.size() == 0) ||
                        (laterRadio.isChecked() && customerIds.size() == 0)) {
                    Toast.makeText(_760_Sale2.this, R.string.choose_customer, Toast.LENGTH_SHORT).show();
                    loadCustomers();

                } else if (cashRadio.isChecked() && cashTextRadio.isChecked() && cashName.getText().toString().trim().isEmpty()) {
                    // Typed-name cash mode needs a non-blank name, and the field itself shows the
                    // error too.
                    Toast.makeText(_760_Sale2.this, R.string.enter_customer_name, Toast.LENGTH_SHORT).show();
                    cashName.setError(getString(R.string.enter_customer_name));

                } else if (cardIds.size() < 1) {
                    // No categories yet: the user is told and they are fetched again, and a
                    // successful fetch also adds a row.
                    Toast.makeText(_760_Sale2.this, R.string.no_cards_cats, Toast.LENGTH_SHORT).show();
                    loadCards();

                } else if (rows.size() > 0) {

                    // The first empty count field gets an error and breaks the loop, so p reaches
                    // rows.size() only when every row has a count.
                    int p;
                    for (p = 0; p < rows.size(); p++) {
                        EditText editText = (EditText) rows.get(p).findViewById(R.id.et_765_cards_no);
                        if (editText.getText().toString().isEmpty()) {
                            editText.setError(getString(R.string.enter_cards_no));
                            Toast.makeText(_760_Sale2.this, R.string.enter_cards_no, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    if (p >= rows.size()) {
                        submitSale();
                    }
                } else {
                    // Reached when categories are loaded but every row has been deleted.
                    Toast.makeText(_760_Sale2.this, R.string.please_sale_item, Toast.LENGTH_SHORT).show();
                }
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding is refused until categories exist, and the number of rows is capped at
                // ten.
                if (cardIds.size() < 1) {
                    Toast.makeText(_760_Sale2.this, R.string.no_cards_cats, Toast.LENGTH_SHORT).show();
                    loadCards();
                } else if (rows.size() < 10) {
                    addRow();
                } else {
                    Toast.makeText(_760_Sale2.this, R.string.cant_exceed_10, Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Both lists load at start. A successful card load with categories adds the first row
        // itself.
        loadCards();
        loadCustomers();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen, the same as the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the card categories. onPreExecute empties the four card lists on the UI thread
     * before the request runs, and onPostExecute refills them.
     */
    private class CardsTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;

        @Override
        protected String doInBackground(Void... params) {
            String res;
            try {
                // Credentials come from the default preferences, and each missing key falls back
                // to 0.
                String netId = prefs.getString("net_id", "0");
                String token = prefs.getString("token", "0");
                String userId = prefs.getString("user_id", "0");
                String post_params = "token=" + token + "&net_id=" + netId + "&user_id_=" + userId;
                ApiClient apiClient = new ApiClient();
                // Posts the form string to the view_card action. Any exception turns the result
                // into the literal text error, which fails to parse as a JSON object in
                // onPostExecute and so ends in its JSONException branch with an error toast.
                res = apiClient.post(post_params, "view_card", 2);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "760_1", e.getMessage());
                _1000.failed = true;
                res = "error";
            }
            return res;

        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            // started is false after onDestroy. A result that arrives then is dropped, and no
            // views or lists are touched.
            if (started) {
                progressBar.setVisibility(View.GONE);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(res);
                    // A reply with an Exception key is treated as a failure. One whose message
                    // mentions Token sends the user to _1015; any other shows the generic error.
                    if (jsonObject.has("Exception")) {
                        if (jsonObject.getString("Exception").contains("Token")) {
                            Toast.makeText(_760_Sale2.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_760_Sale2.this, _1015.class));
                        } else {

                            Toast.makeText(_760_Sale2.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        // Each entry fills all four lists at the same index, which keeps them
                        // parallel.
                        if (jsonObject.getBoolean("success")) {
                            JSONArray jArray = jsonObject.getJSONArray("cards");
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jo = jArray.getJSONObject(i);
                                cardIds.add(jo.get("id").toString());
                                cardNames.add(jo.get("name").toString());
                                cardPrices.add(jo.get("price").toString());
                                cardBalances.add(jo.get("balance").toString());

                            }
                            // Every successful load with at least one category adds one more
                            // row, including reloads started from the add or sale buttons.
                            if (cardIds.size() > 0) {
                                addRow();
                            }

                        } else {

                            Toast.makeText(_760_Sale2.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "760_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_760_Sale2.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing here, before the request, leaves the lists empty while it is in flight, so
            // during that time the add and sale buttons treat categories as missing.
            cardIds.clear();
            cardNames.clear();
            cardPrices.clear();
            cardBalances.clear();
            progressBar = (ProgressBar) findViewById(R.id.prog_760);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches customers the same way CardsTask fetches categories, using the view_customers action
     * and refilling the id, name and debt lists.
     */
    private class CustomersTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;

        @Override
        protected String doInBackground(Void... params) {
            String res;
            try {
                String netId = prefs.getString("net_id", "0");
                String token = prefs.getString("token", "0");
                String userId = prefs.getString("user_id", "0");
                String post_params = "token=" + token + "&net_id=" + netId + "&user_id_=" + userId;
                ApiClient apiClient = new ApiClient();
                res = apiClient.post(post_params, "view_customers", 2);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "760_3", e.getMessage());
                _1000.failed = true;
                res = "error";
            }
            return res;

        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            if (started) {
                progressBar.setVisibility(View.GONE);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(res);
                    if (jsonObject.has("Exception")) {
                        if (jsonObject.getString("Exception").contains("Token")) {
                            Toast.makeText(_760_Sale2.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_760_Sale2.this, _1015.class));
                        } else {

                            Toast.makeText(_760_Sale2.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        if (jsonObject.getBoolean("success")) {
                            JSONArray jArray = jsonObject.getJSONArray("customers");
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jo = jArray.getJSONObject(i);
                                customerIds.add(jo.getString("id"));
                                customerNames.add(jo.getString("name"));
                                customerDebts.add(jo.getString("debt"));
                            }
                            // The new adapter goes to the spinner that matches the current payment
                            // mode; the other spinner is bound when its radio is clicked.
                            ArrayAdapter adapter = new ArrayAdapter(_760_Sale2.this, android.R.layout.simple_spinner_dropdown_item, customerNames);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            if (laterRadio.isChecked()) {
                                Spinner spinnerLater = (Spinner) findViewById(R.id.spinner_760_customer_later);
                                spinnerLater.setAdapter(adapter);
                            } else {
                                Spinner spinnerCash = (Spinner) findViewById(R.id.spinner_760_customer_cash);
                                spinnerCash.setAdapter(adapter);
                            }
                            // An empty customer list prompts the user only in later mode, where a
                            // customer is required.
                            if (jArray.length() == 0 && laterRadio.isChecked()) {
                                Toast.makeText(_760_Sale2.this, R.string.add_customers, Toast.LENGTH_SHORT).show();
                            }

                        } else {

                            Toast.makeText(_760_Sale2.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "760_4", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_760_Sale2.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();

                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.prog_760);
            progressBar.setVisibility(View.VISIBLE);
            customerIds.clear();
            customerNames.clear();
            customerDebts.clear();
        }
    }

    /**
     * Sends the sale. params[0] is the total as text and params[1] is the items JSON array as
     * text.
     */
    private class SaleTask extends AsyncTask<String, Void, String> {
        ProgressBar progressBar;

        @Override
        protected String doInBackground(String... params) {
            String res;
            try {

                String netId = prefs.getString("net_id", "0");
                String token = prefs.getString("token", "0");
                String apiUserID = prefs.getString("user_id", "0");
                // user_id_ and user_id are both sent, and both are read from the same user_id
                // preference.
                String userId = prefs.getString("user_id", "0");
                String boxId = prefs.getString("box_id", "0");
                String customerParams;
                // Cash sends type 0 with the customer name, taken from the list or the typed
                // field, and cust_id -1. Later sends type 1 with the selected customer's id and
                // customer_name -1.
                if (((RadioButton) findViewById(R.id.radio_760_cash)).isChecked()) {
                    Spinner spinnerCustomer = (Spinner) findViewById(R.id.spinner_760_customer_cash);
                    EditText customerNameEt = (EditText) findViewById(R.id.et_760_customer_cash);
                    customerParams = "&type=0&customer_name=" + URLEncoder.encode(cashListRadio.isChecked() ? customerNames.get(spinnerCustomer.getSelectedItemPosition()) : customerNameEt.getText().toString().trim(), "UTF-8") + "&cust_id=-1";
                } else {
                    Spinner spinnerCustomer = (Spinner) findViewById(R.id.spinner_760_customer_later);
                    customerParams = "&type=1&cust_id=" + URLEncoder.encode(customerIds.get(spinnerCustomer.getSelectedItemPosition()), "UTF-8") + "&customer_name=-1";
                }
                // The customer value, total and items are URL-encoded as UTF-8. This matters for
                // the items JSON, which contains braces, quotes and commas.
                String post_params = "token=" + token + "&user_id_=" + apiUserID + "&net_id=" + netId + "&user_id=" + userId + "&box_id=" + boxId + customerParams + "&total=" + URLEncoder.encode(params[0], "UTF-8") + "&items=" + URLEncoder.encode(params[1], "UTF-8");

                ApiClient apiClient = new ApiClient();
                res = apiClient.post(post_params, "sale", 2);

            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "760_6", e.getMessage());
                _1000.failed = true;
                res = "error";
            }
            return res;

        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            if (started) {
                progressBar.setVisibility(View.GONE);

                try {
                    JSONObject jsonObject = new JSONObject(res);
                    if (jsonObject.has("Exception")) {
                        if (jsonObject.getString("Exception").contains("Token")) {
                            Toast.makeText(_760_Sale2.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_760_Sale2.this, _1015.class));
                        } else {

                            Toast.makeText(_760_Sale2.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        // On success the invoice screen gets the server's invoice id and creation
                        // time plus everything needed to redraw the sale.
                        if (jsonObject.getBoolean("success")) {
                            Toast.makeText(_760_Sale2.this, R.string.mission_done_successfully, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(_760_Sale2.this, _770_Print_Invoice.class);
                            intent.putExtra("invoice_id", jsonObject.get("invoice_id").toString());
                            intent.putExtra("created_at", jsonObject.get("created_at").toString());
                            // The username falls back to user_name when the preference is absent.
                            intent.putExtra("username", prefs.getString("accou_user_name", "user_name"));
                            // The customer and title follow the same mode checks used when the
                            // sale was sent, so the invoice names the customer that was submitted.
                            if (cashRadio.isChecked()) {
                                Spinner spinnerCustomer = (Spinner) findViewById(R.id.spinner_760_customer_cash);
                                EditText customerNameEt = (EditText) findViewById(R.id.et_760_customer_cash);

                                if (cashListRadio.isChecked()) {
                                    intent.putExtra("customer", customerNames.get(spinnerCustomer.getSelectedItemPosition()));
                                } else {
                                    intent.putExtra("customer", customerNameEt.getText().toString().trim());
                                }
                                intent.putExtra("title", getString(R.string.cash_invoice));
                            } else {
                                Spinner spinnerCustomer = (Spinner) findViewById(R.id.spinner_760_customer_later);
                                intent.putExtra("customer", customerNames.get(spinnerCustomer.getSelectedItemPosition()));
                                intent.putExtra("title", getString(R.string.later_invoice));
                            }
                            // rows_no tells the receiver how many cat_, no_ and total_ triples
                            // follow. Two rows give cat_0, no_0, total_0, cat_1, no_1 and total_1.
                            intent.putExtra("rows_no", rows.size());
                            // total is the field set in submitSale before the confirmation dialog.
                            intent.putExtra("total", String.valueOf(total));
                            for (int i = 0; i < rows.size(); i++) {
                                Spinner spinner = (Spinner) rows.get(i).findViewById(R.id.spinner_765_card_cats);
                                EditText et = (EditText) rows.get(i).findViewById(R.id.et_765_cards_no);
                                TextView tvTotal = (TextView) rows.get(i).findViewById(R.id.tv_765_total);
                                intent.putExtra("cat_" + i, cardNames.get(spinner.getSelectedItemPosition()));
                                intent.putExtra("no_" + i, et.getText().toString().trim());
                                intent.putExtra("total_" + i, tvTotal.getText().toString());
                            }

                            startActivity(intent);


                        } else {
                            // The error has the form "category=remaining" when stock is insufficient
                            String errorParts[] = jsonObject.getString("error").split("=");
                            // Only a two-part split counts as a stock message: for A=3 the toast
                            // names A and 3. Text with no equals sign or with several, or text
                            // ending in one, which split trims to a single part, gets the generic
                            // error instead.
                            if (errorParts.length == 2) {
                                String cat = jsonObject.getString("error").split("=")[0];
                                String no = jsonObject.getString("error").split("=")[1];

                                Toast.makeText(_760_Sale2.this, getString(R.string.remaining_cards_cat) + cat + getString(R.string.is) + no, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(_760_Sale2.this, getString(R.string.error_in_mission), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }

                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "760_7", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_760_Sale2.this, getString(R.string.error_in_mission), Toast.LENGTH_SHORT).show();

                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.prog_760);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // started gates every task's onPostExecute.
        started = true;
    }

    @Override
    public void onDestroy() {
        // Running tasks are not cancelled here. Each finishes its request, and its result is
        // ignored by the started check.
        super.onDestroy();
        started = false;
    }
}
