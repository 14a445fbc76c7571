/*
 * Records a return of cards. The user picks a card type from a spinner filled by the server, then
 * enters an invoice number, a count and optional notes, and the form is posted. onCreate starts
 * LoadCardsTask, which fills the parallel cardIds and cardNameList lists and the spinner. The send
 * button validates the inputs and, once cards are loaded, runs ReturnTask, which uses the spinner
 * position to pick the matching id. Both tasks share the prog_850 bar and the started flag, and a
 * successful return closes the screen.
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

public class _850_Return extends AppCompatActivity {
    /**
     * Parallel lists in spinner order: spinner position i shows cardNameList at i and sends
     * cardIds at i.
     */
    ArrayList<String> cardIds, cardNameList;
    Spinner cardSpinner;
    EditText invoiceInput, cardsCountInput, notesInput;
    SharedPreferences prefs;
    /**
     * Set by the send button just before ReturnTask runs; a blank notes field becomes ".".
     */
    String notes;
    /**
     * True from onStart until onDestroy; task results that arrive after destroy are dropped.
     */
    private boolean started = false;

    //Get all cards
    private void loadCards() {
        // Runs from onCreate and again from the send button when no cards are loaded. A new task
        // is built each time because an AsyncTask executes only once.
        new LoadCardsTask().execute();
    }

    //in charge of getting the cards
    private class LoadCardsTask extends AsyncTask {

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing first prevents duplicate entries when the list is reloaded after a failed
            // or empty first load.
            cardIds.clear();
            cardNameList.clear();
            progressBar = (ProgressBar) findViewById(R.id.prog_850);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String data = "";
            try {
                //define network id
                String netId = prefs.getString("net_id", "0");

                // Builds the request from stored preferences, with "0" for any that are missing.
                data = "token=" + prefs.getString("token", "0") +
                        "&user_id_=" + prefs.getString("user_id", "0") +
                        "&net_id=" + netId;

                ApiClient apiClient = new ApiClient();
                data = apiClient.request(data, "view_card", 2);

            } catch (Exception exception) {
                // "error" is not valid JSON, so onPostExecute takes the JSONException branch and
                // shows the generic error.
                data = "error";
                Crashlytics.log(Log.ERROR, "850_1", exception.getMessage());
                _1000.failed = true;
            }
            return data;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            String data = (String) result;

            if (started) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(data);

                    //Exception check
                    if (json.has("Exception")) {
                        // A Token exception shows a toast and opens _1015; any other exception
                        // text only shows an error toast.
                        if (json.getString("Exception").contains("Token")) {
                            Toast.makeText(_850_Return.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_850_Return.this, _1015.class));
                        } else
                            Toast.makeText(_850_Return.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    } else {
                        boolean success = json.getBoolean("success");

                        if (success) {
                            JSONArray cards = json.getJSONArray("cards");

                            // An empty array shows the no-cards toast and leaves both lists empty.
                            // A later tap on send then reloads the cards instead of sending a
                            // return.
                            if (cards.length() == 0)
                                Toast.makeText(_850_Return.this, R.string.no_cards_cats, Toast.LENGTH_SHORT).show();
                            else {
                                for (int i = 0; i < cards.length(); i++) {
                                    JSONObject card = cards.getJSONObject(i);
                                    // A card that lacks id or name makes getString throw, which
                                    // stops the loop at that card and ends in the catch below.
                                    cardIds.add(card.getString("id"));
                                    cardNameList.add(card.getString("name"));


                                    //set adapter to the spinner
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(_850_Return.this,
                                            android.R.layout.simple_spinner_dropdown_item, cardNameList);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    cardSpinner.setAdapter(adapter);

                                }
                            }
                        } else
                            Toast.makeText(_850_Return.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "850_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_850_Return.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    //in charge of now returning the cards
    private void returnCards() {
        // Called only from the send button after validation passes and cardIds is non-empty.
        new ReturnTask().execute();
    }

    //in charge of returning the cards
    private class ReturnTask extends AsyncTask {

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.prog_850);
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            String data = "";
            try {

                // The same stored user id is sent twice, as user_id_ and as user_id.
                String user_id = prefs.getString("user_id", "0");
                String box_id = prefs.getString("box_id", "0");

                // Invoice and notes are free text, so they are URL-encoded as UTF-8. The amount
                // has already been checked to parse as a whole number from 1 to 10000. card_id is
                // looked up by the spinner's selected position, which needs cardIds filled in the
                // same order as the spinner.
                data = "token=" + prefs.getString("token", "0") +
                        "&user_id_=" + prefs.getString("user_id", "0") +
                        "&user_id=" + user_id +
                        "&amount=" + cardsCountInput.getText().toString().trim() +
                        "&box_id=" + box_id +
                        "&invoice_id=" + URLEncoder.encode(invoiceInput.getText().toString().trim(), "UTF-8") +
                        "&card_id=" + cardIds.get(cardSpinner.getSelectedItemPosition()) +
                        "&notes=" + URLEncoder.encode(notes, "UTF-8");

                ApiClient apiClient = new ApiClient();
                data = apiClient.request(data, "return", 2);

            } catch (Exception exception) {
                // A failed request becomes "error", which fails the JSON parse and shows the
                // generic error toast.
                data = "error";
                Crashlytics.log(Log.ERROR, "850_3", exception.getMessage());
                _1000.failed = true;
            }
            return data;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            String data = (String) result;
            if (started) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(data);

                    //Exception check
                    if (json.has("Exception")) {
                        if (json.getString("Exception").contains("Token")) {
                            Toast.makeText(_850_Return.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_850_Return.this, _1015.class));
                        } else
                            Toast.makeText(_850_Return.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    } else {
                        // A missing success field throws JSONException and is reported as a
                        // generic failure by the catch.
                        boolean success = json.getBoolean("success");
                        if (success) {
                            Toast.makeText(_850_Return.this, R.string.mission_done_successfully, Toast.LENGTH_SHORT).show();

                            // On success the screen closes, so the form is not sent twice by
                            // accident.
                            finish();
                        } else {
                            // The server's error text is matched by substring in this order, and
                            // anything unmatched gets the generic message. getString throws if
                            // error is absent, which the catch handles.
                            String error = json.getString("error");
                            if (error.contains("wrong invoice_id"))
                                Toast.makeText(_850_Return.this, getString(R.string.wrong_invoice), Toast.LENGTH_SHORT).show();
                            else if (error.contains("wrong card name"))
                                Toast.makeText(_850_Return.this, getString(R.string.wrong_card_name), Toast.LENGTH_SHORT).show();
                            else if (error.contains("not enough cards"))
                                Toast.makeText(_850_Return.this, getString(R.string.cards_used_up), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(_850_Return.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();

                        }
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "850_4", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_850_Return.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l_850_return);
        setTitle(getString(R.string.return_process));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);// icon in action bar clicking it will return back
        //preferences
        prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        cardSpinner = (Spinner) findViewById(R.id.spinner_850_card_cats);
        //$cardIds and names;
        cardIds = new ArrayList<>();
        cardNameList = new ArrayList<>();

        invoiceInput = (EditText) findViewById(R.id.et_850_invoice_no);
        cardsCountInput = (EditText) findViewById(R.id.et_850_cards_no);
        notesInput = (EditText) findViewById(R.id.et_850_notes);

        Button send = (Button) findViewById(R.id.btn_850_return);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A blank notes field is replaced by ".". The damages screen treats "." the same
                // as no notes.
                if (notesInput.getText().toString().trim().isEmpty())
                    notes = ".";
                else
                    notes = notesInput.getText().toString().trim();

                boolean invalidCount;
                try {
                    // The || chain stops early: an empty field is invalid without parsing. For
                    // "12" both range checks pass, so the count is valid. "0" and "20000" fail the
                    // range checks. "12a", or a number past the int range, throws
                    // NumberFormatException and is caught below.
                    invalidCount = cardsCountInput.getText().toString().trim().isEmpty() ||
                            Integer.valueOf(cardsCountInput.getText().toString().trim()) <= 0 ||
                            Integer.valueOf(cardsCountInput.getText().toString().trim()) > 10000;
                } catch (NumberFormatException e) {
                    invalidCount = true;
                }

                // The invoice is checked first, so when both invoice and count are wrong only the
                // invoice error is shown.
                if (invoiceInput.getText().toString().trim().isEmpty()) {
                    invoiceInput.setError(getString(R.string.enter_invoice_no));
                    Toast.makeText(_850_Return.this, R.string.enter_invoice_no, Toast.LENGTH_SHORT).show();
                } else if (invalidCount) {
                    // Reached when the count is empty, 0 or less, above 10000 or not a number;
                    // only values from 1 to 10000 are sent.
                    cardsCountInput.setError(getString(R.string.invalid_cards_no));
                    Toast.makeText(_850_Return.this, R.string.invalid_cards_no, Toast.LENGTH_SHORT).show();
                } else {

                    // If no cards are loaded yet, for example because the first load failed or
                    // returned none, an error is shown and the load is retried instead of sending.
                    // ReturnTask indexes cardIds by spinner position, so it needs at least one
                    // card.
                    if (cardIds.size() < 1) {
                        Toast.makeText(_850_Return.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        loadCards();
                    } else
                        returnCards();
                }
            }
        });

        Button back = (Button) findViewById(R.id.btn_850_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //load cards
        loadCards();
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
        // Set here so that results from tasks started in onCreate are applied once the screen is
        // visible.
        started = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // started is only cleared here, so a task finishing after destroy skips all UI updates,
        // including hiding the progress bar.
        started = false;
    }
}
