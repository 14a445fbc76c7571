/*
 * Records a payment out of the current box to a recipient who is either picked from a
 * server-supplied list or typed by name. On creation it wires the two radio buttons that switch
 * between spinner and name field, and it starts a background fetch that fills two parallel lists
 * of recipient ids and names backing the spinner. Save validates the input, asks for confirmation,
 * then runs a background task that sends the payment with credentials read from the default shared
 * preferences. On success a print screen opens with the receipt details; when the server's error
 * carries the box amount, the user may resend with belowZero set to "1". The started flag decides
 * whether task results may still touch the UI.
 */
package co.nortenix.micloudtikpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen with two background tasks, one loading recipients and one sending the payment; both
 * report back through the fields below.
 */
public class _790_Payment extends android.support.v7.app.AppCompatActivity {

    EditText receiptNameInput, amountInput, notesInput;
    Spinner recipientSpinner;
    RadioButton textRadio, listRadio;

    SharedPreferences prefs;

    /**
     * Parallel lists: index i in both describes the same recipient, and that index is also the
     * spinner position.
     */
    ArrayList<String> recipientIds;
    ArrayList<String> recipientNames;
    /**
     * Set on each save click and read later by the submit task and by the receipt intent, so they
     * hold the last values typed before saving.
     */
    String amount;
    String note;
    /**
     * "0" for a normal payment, "1" when resending after the user chose to pay anyway; the save
     * dialog resets it to "0".
     */
    String belowZero = "0";
    /**
     * True from onStart until onDestroy; it is not cleared in onStop, so results still update the
     * UI while the screen is stopped.
     */
    private boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l_790_payment);

        setTitle(getString(R.string.payment_paper));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        receiptNameInput = (EditText) findViewById(R.id.et_790_receipt_name);
        amountInput = (EditText) findViewById(R.id.et_790_amount);
        notesInput = (EditText) findViewById(R.id.et_790_notes);
        recipientSpinner = (Spinner) findViewById(R.id.spinner_790_recipients);
        listRadio = (RadioButton) findViewById(R.id.radio_790_list);
        textRadio = (RadioButton) findViewById(R.id.radio_790_text);

        // Only the checked state is set here; the enabled state of the name field and spinner
        // changes only when a radio button is clicked.
        listRadio.setChecked(true);

        listRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listRadio.isChecked()) {
                    receiptNameInput.setEnabled(false);
                    recipientSpinner.setEnabled(true);
                }
            }
        });

        textRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(textRadio.isChecked()) {
                    receiptNameInput.setEnabled(true);
                    recipientSpinner.setEnabled(false);
                }
            }
        });

        // Source of box_id, token, user_id and accou_user_name, which the tasks and the receipt
        // intent read.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        recipientIds = new ArrayList<>();
        recipientNames = new ArrayList<>();

        Button saveButton = (Button) findViewById(R.id.btn_790_save);
        Button backButton = (Button) findViewById(R.id.btn_790_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The amount is kept as trimmed text and sent unchanged; the parsed value below
                // only serves validation.
                amount = amountInput.getText().toString().trim();
                note = notesInput.getText().toString().trim();

                // An empty note becomes "." so the request and the receipt always carry a
                // non-empty note.
                if(note.isEmpty())
                    note = ".";

                // Text that is no number, such as a lone "." or "-", counts as 0 and is refused
                // as an invalid amount.
                double value;
                try {
                    value = Double.valueOf(amount);
                } catch (NumberFormatException e) {
                    value = 0;
                }

                // Checks run in order and only the first failure is reported; in text mode with
                // both name and amount empty, only the name error shows.
                if(textRadio.isChecked() && receiptNameInput.getText().toString().trim().isEmpty()) {
                    receiptNameInput.setError(getString(R.string.enter_reciept_name));
                    Toast.makeText(_790_Payment.this, R.string.enter_reciept_name, Toast.LENGTH_SHORT).show();
                }else if(listRadio.isChecked() && (recipientIds.size() < 1) ){
                    Toast.makeText(_790_Payment.this, R.string.choose_recip_from_list, Toast.LENGTH_SHORT).show();
                    loadRecipients();// try loading list again
                }else if(amount.isEmpty()){
                    amountInput.setError(getString(R.string.enter_amount));
                    Toast.makeText(_790_Payment.this, R.string.enter_amount, Toast.LENGTH_SHORT).show();
                }
                else if(value <= 0 || value > 100000){
                    amountInput.setError(getString(R.string.invalid_payment_amount));
                    Toast.makeText(_790_Payment.this, R.string.invalid_payment_amount, Toast.LENGTH_SHORT).show();
                }
                else{
                    String customer = "";
                    if(listRadio.isChecked()) {
                        // Reached only with at least one recipient loaded, so the spinner position
                        // indexes recipientNames.
                        customer = recipientNames.get(recipientSpinner.getSelectedItemPosition());
                    }
                    else{
                        customer = receiptNameInput.getText().toString();
                    }

                    // The message is built from the text amount and the chosen name; OK resets
                    // belowZero so an earlier pay-anyway choice does not carry into this payment.
                    new android.support.v7.app.AlertDialog.Builder(_790_Payment.this)
                            .setMessage(getString(R.string.sure_pay)+" "+amount+" "+getString(R.string.for_)+" "+customer+getString(R.string.question_mark))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    belowZero = "0";
                                    submitPayment();
                                }
                            }).setNegativeButton(R.string.cancel, null).show();
                }
            }
        });

        // First load of the recipient list, started as soon as the views are wired.
        loadRecipients();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen just like the back button.
        if(item.getItemId() == android.R.id.home)
            finish();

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

    /**
     * Each call builds a new task, since an AsyncTask instance can run only once.
     */
    private void submitPayment(){

        new SubmitPaymentTask().execute();

    }

    private void loadRecipients(){

        new FetchRecipientsTask().execute();

    }

    /**
     * Form-encodes a value as UTF-8; the JVM always supports UTF-8, so the checked exception is
     * rethrown unchecked.
     */
    private static String formValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the payment in the background, then interprets the JSON answer on the main thread.
     */
    private class SubmitPaymentTask extends AsyncTask<Void, Void, String> {

        ProgressBar progressBar;
        // The recipient's name, read together with the id that is sent.
        String paidName;

        /**
         * Runs on the background thread but reads the radio buttons, spinner and name field at run
         * time, not at the moment save was clicked.
         */
        protected String sendPayment(Void... v) {

            // Missing keys fall back to "0". The same user_id value is sent twice, under the names
            // user_id_ and user_id.
            String boxID = prefs.getString("box_id", "0");
            String token = prefs.getString("token", "0");
            String userID = prefs.getString("user_id", "0");
            String senderID = prefs.getString("user_id", "0");

            String recipientName, recipientID;

            if(listRadio.isChecked()){
                int position = recipientSpinner.getSelectedItemPosition();
                // List mode sends the chosen id with name "."; text mode sends id "0" with the
                // typed name.
                recipientID = recipientIds.get(position);
                recipientName = ".";
                paidName = recipientNames.get(position);
            }
            else{
                recipientID = "0";
                // This finds the same view held in receiptNameInput.
                EditText receiptName = (EditText) findViewById(R.id.et_790_receipt_name);
                recipientName = receiptName.getText().toString().trim();
                paidName = recipientName;
            }

            // Every value is form-encoded so spaces and '&' cannot break the fields; a note "a &
            // b" goes out as "a+%26+b".
            String data = "token="+formValue(token)+"&user_id_="+formValue(userID)+"&box_id="+formValue(boxID)+"&user_id="+formValue(senderID)+"&recipient_name="+formValue(recipientName)+"&recipient_id="+formValue(recipientID)+"&amount="+formValue(amount)+"&note="+formValue(note)+"&below_0="+formValue(belowZero);

            String response;

            try {
                ApiClient apiClient = new ApiClient();
                response = apiClient.sendRequest(data, "pay", 2);

            }catch (Exception e){
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "790_1", e.getMessage());
                _1000.failed = true;
                response = "error";
            }

            return response;
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendPayment(params);
        }

        @Override
        protected void onPreExecute(){

            super.onPreExecute();
            // Both tasks share prog_790, and whichever finishes first hides it even if the other
            // is still running.
            progressBar = (ProgressBar) findViewById(R.id.prog_790);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String response){

            super.onPostExecute(response);

            // The result may arrive after the activity has been destroyed, so UI work happens only
            // from onStart until onDestroy.
            if (_790_Payment.this.started) {

                try {
                    progressBar.setVisibility(View.GONE);

                    JSONObject JSONResponse = new JSONObject(response);
                    // An "Exception" key wins over "success"; a message mentioning Token opens
                    // _1015, any other shows the generic error.
                    if (JSONResponse.has("Exception")) {
                        if (JSONResponse.getString("Exception").contains("Token")) {
                            Toast.makeText(_790_Payment.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_790_Payment.this, _1015.class));
                        } else
                            Toast.makeText(_790_Payment.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }else if (JSONResponse.getBoolean("success")) {
                        Toast.makeText(_790_Payment.this, R.string.mission_done_successfully, Toast.LENGTH_SHORT).show();

                        // The receipt screen gets one row, and its fields use keys suffixed with
                        // _0 for that row.
                        Intent intent = new Intent(_790_Payment.this, _800_Print_Payment.class);
                        intent.putExtra("payment_id", JSONResponse.get("payment_id").toString());
                        intent.putExtra("created_at", JSONResponse.get("created_at").toString());
                        intent.putExtra("accou_user_name", prefs.getString("accou_user_name", "user_name"));
                        intent.putExtra("title", getString(R.string.payment_paper));
                        intent.putExtra("rows_no", 1);
                        intent.putExtra("amount_0", amount);
                        // The name for the receipt is the one read with the id that was sent,
                        // even if the selection has changed since.
                        intent.putExtra("customer_name_0", paidName);
                        intent.putExtra("description_0", note);
                        startActivity(intent);
                    } else {
                        // substring(7) drops exactly the length of "amount=", so the figure is
                        // right when the error begins with that prefix: "amount=250" shows 250.
                        if(JSONResponse.getString("error").contains("amount=")) {
                            new AlertDialog.Builder(_790_Payment.this)
                                    .setMessage(_790_Payment.this.getString(R.string.current_box_amount) + " "
                                            + JSONResponse.getString("error").substring(7))
                                    .setPositiveButton(R.string.pay_anyway, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Resends with the stored amount and note and
                                            // belowZero "1"; the recipient is read again from the
                                            // controls.
                                            belowZero = "1";
                                            submitPayment();
                                        }
                                    }).setNegativeButton(R.string.cancel, null).show();
                        } else {
                            Toast.makeText(_790_Payment.this, _790_Payment.this.getString(R.string.error_in_mission), Toast.LENGTH_SHORT).show();
                        }
                    }
                }catch (final JSONException e){
                    com.crashlytics.android.Crashlytics.log(Log.ERROR, "790_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_790_Payment.this, _790_Payment.this.getString(R.string.error_in_mission), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Loads the recipient list in the background and, on success, refills the two lists and the
     * spinner.
     */
    private class FetchRecipientsTask extends AsyncTask<Void, Void, String>{

        ProgressBar progressBar;

        protected String fetchRecipients(Void... v){

            String boxID = prefs.getString("box_id", "0");
            String token = prefs.getString("token", "0");
            String userID = prefs.getString("user_id", "0");

            // Unlike the payment request, these values are not form-encoded.
            String data = "token="+token+"&box_id="+boxID+"&user_id_="+userID;

            String response;

            try {
                ApiClient apiClient = new ApiClient();
                response = apiClient.sendRequest(data, "view_payment_recipients", 2);

            }catch (Exception e){
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "790_2", e.getMessage());
                _1000.failed = true;
                response = "error";
            }

            return response;
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchRecipients(params);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.prog_790);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String response){
            super.onPostExecute(response);

            // Same guard as the payment task: no UI work after onDestroy.
            if (_790_Payment.this.started) {

                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject JSONResponse = new JSONObject(response);

                    if (JSONResponse.has("Exception")) {
                        if (JSONResponse.getString("Exception").contains("Token")) {
                            Toast.makeText(_790_Payment.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_790_Payment.this, _1015.class));
                        } else
                            Toast.makeText(_790_Payment.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    } else {
                        // An answer with success false leaves the previous lists and spinner
                        // untouched.
                        if (JSONResponse.getBoolean("success")) {
                            JSONArray recipients = JSONResponse.getJSONArray("recipients");
                            // Each answer replaces the lists, so a second load started before the
                            // first answered (save pressed meanwhile) lists no one twice. Ids and
                            // names are appended together in server order, which keeps the two
                            // lists index-aligned for the spinner.
                            recipientIds.clear();
                            recipientNames.clear();
                            for (int i = 0; i < recipients.length(); i++) {
                                JSONObject recipient = recipients.getJSONObject(i);
                                recipientIds.add(recipient.getString("id"));
                                recipientNames.add(recipient.getString("name"));
                            }

                            // The adapter wraps recipientNames itself, so a spinner position maps
                            // to the same index in both lists.
                            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(_790_Payment.this, android.R.layout.simple_spinner_dropdown_item, recipientNames);
                            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            recipientSpinner.setAdapter(arrayAdapter);

                            // An empty list still replaces the spinner contents; saving in list
                            // mode then triggers another load.
                            if (recipients.length() == 0)
                                Toast.makeText(_790_Payment.this, R.string.recip_list_empty, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(_790_Payment.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    com.crashlytics.android.Crashlytics.log(Log.ERROR, "790_3", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_790_Payment.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
