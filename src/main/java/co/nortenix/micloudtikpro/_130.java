/*
 * Creates a batch of router users from the passed names and then opens their card sheet. onCreate
 * reads the title, names and password length and starts AddUsersTask at once. The task builds one
 * password per user, connects with the stored router login and issues one add command per user. It
 * chooses user-manager or hotspot by comparing the title with string resources. On success
 * openSheet moves the stored max_serial on, works out the expiry date and passes names, passwords
 * and card settings to _150_2. passwords is filled by the task and read by openSheet, which only
 * runs after the task has finished.
 */
package co.nortenix.micloudtikpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import me.legrange.mikrotik.ApiConnection;
import me.legrange.mikrotik.MikrotikApiException;

/**
 * Gives each incoming user a password, adds the users to the router (hotspot or user-manager, by
 * the title) with the limits from _120, then opens the card sheet _150_2.
 */
public class _130 extends AppCompatActivity {

    boolean started = false;
    String title;
    ArrayList<String> users;
    /**
     * The two lists run in parallel: index i of both belongs to the same card.
     */
    ArrayList<String> passwords;
    int passwordLength;

    private class AddUsersTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String result = "f";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_130.this);

            passwords = new ArrayList<>();
            Random random = new Random();
            for (int i = 0; i < users.size(); i++) {
                // A length of 0 gives every user an empty password, and the add commands then
                // carry no password argument.
                if (passwordLength == 0) {
                    passwords.add("");
                } else if (title.equals(getString(R.string.one_card_add_usermanager))) {
                    // The one card's password was typed by the user.
                    passwords.add(prefs.getString("one_card_password", ""));
                } else {
                    StringBuilder password = new StringBuilder();
                    // The password is made of random digits only; for example, a length of 4 can
                    // give "0471", with the leading zero kept. Nothing stops two users from
                    // getting the same password.
                    for (int j = 0; j < passwordLength; j++) {
                        password.append(random.nextInt(10));
                    }
                    passwords.add(password.toString());
                }
            }

            String uptime = getIntent().getStringExtra("uptime");
            String downloadAmount = getIntent().getStringExtra("download_amount");
            // Either user-manager title selects user-manager, and every other title selects
            // hotspot.
            boolean userManager = title.equals(getString(R.string.cards_add_usermanager))
                    || title.equals(getString(R.string.one_card_add_usermanager));

            try {
                ApiConnection connector = ApiConnection.connect(prefs.getString("address", ""));
                connector.login(prefs.getString("username", ""), prefs.getString("password", ""));

                for (int i = 0; i < users.size(); i++) {
                    // The leading space separates the argument from the username before it.
                    String password = passwordLength == 0 ? "" : " password=" + passwords.get(i);
                    if (userManager) {
                        // The customer is the router login name from prefs. Uptime and transfer
                        // limits go in exactly as passed in the intent.
                        connector.execute("/tool/user-manager/user/add customer=" + prefs.getString("username", "")
                                + " username=" + users.get(i) + password
                                + " uptime-limit=" + uptime + " transfer-limit=" + downloadAmount);
                    } else {
                        connector.execute("/ip/hotspot/user/add name=" + users.get(i) + password
                                + " limit-uptime=" + uptime + " limit-bytes-total=" + downloadAmount);
                    }
                }

                connector.close();
                // "t" is set only after every add and the close have succeeded. If a later add
                // fails, the users already added stay on the router and the sheet is not opened.
                result = "t";

            } catch (MikrotikApiException ex) {
                Crashlytics.log(Log.ERROR, "130_Add_Users", ex.getMessage());
                _1000.hasError = true;
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "130_Add_Users2", e.getMessage());
                _1000.hasError = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // When the activity is stopped the result is dropped, so neither the sheet nor the
            // toast appears.
            if (started) {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.prog_130);
                progressBar.setVisibility(View.GONE);

                if (result.equals("t")) {
                    openSheet();
                } else {
                    Toast.makeText(_130.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void openSheet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With a max_serial of 100 and 5 users, the stored value becomes 105. An absent extra
        // counts as 0.
        long maxSerial = getIntent().getLongExtra("max_serial", 0);
        // These cards take the serials after max_serial.
        prefs.edit().putLong("max_serial", maxSerial + users.size()).apply();

        Calendar calendar = Calendar.getInstance();
        // days_no must be an integer string; "30" gives the day thirty days from today, formatted
        // as year-month-day.
        calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(getIntent().getStringExtra("days_no")));
        String expiryDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

        Intent intent = new Intent(_130.this, _150_2.class);
        Bundle userBundle = new Bundle();
        // Both lists travel inside a Bundle under a fixed key, the same layout onCreate reads from
        // its own intent.
        userBundle.putSerializable("user_bundle", users);
        intent.putExtra("user_extra", userBundle);
        intent.putExtra("password_size", passwordLength);
        Bundle passwordBundle = new Bundle();
        passwordBundle.putSerializable("password_bundle", passwords);
        intent.putExtra("password_extra", passwordBundle);
        intent.putExtra("price", prefs.getString("card_price", ""));
        intent.putExtra("expiry_date", expiryDate);
        intent.putExtra("template_no", prefs.getString("card_template_no", ""));
        intent.putExtra("card_type", getIntent().getStringExtra("card_type"));
        intent.putExtra("max_serial", maxSerial);
        String templateUri = prefs.getString("card_template_uri", "");
        // The template image is attached as the intent data only when one is saved.
        if (templateUri.length() > 0) {
            intent.setData(Uri.parse(templateUri));
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_130);

        // A missing title becomes "null", which matches no resource title, so hotspot users are
        // created.
        title = String.valueOf(getIntent().getCharSequenceExtra("title"));
        setTitle(title);

        Bundle bundleObject = getIntent().getBundleExtra("user_extra");
        users = (ArrayList<String>) bundleObject.getSerializable("user_bundle");
        // password_length must be an integer string, or parseInt throws here.
        passwordLength = Integer.parseInt(getIntent().getStringExtra("password_length"));

        new AddUsersTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }
}
