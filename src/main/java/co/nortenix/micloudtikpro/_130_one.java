/*
 * Adds a single hotspot user on the router and shows its details. onCreate takes the first name
 * from the passed list, the password (empty when password_length is 0) and the uptime and download
 * limits from the intent, and starts AddUserTask. The task connects with the stored router login,
 * issues one add command and returns "t" or "f". onPostExecute then fills the text views or shows
 * an error, but only while started is true.
 */
package co.nortenix.micloudtikpro;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import me.legrange.mikrotik.ApiConnection;
import me.legrange.mikrotik.MikrotikApiException;

/**
 * Adds the one hotspot card (username from OneCardFragment, its typed password from the
 * "one_card_password" pref) with the limits from _120_one, and shows it.
 */
public class _130_one extends AppCompatActivity {

    boolean started = false;
    String username, password, uptime, downloadAmount;

    private class AddUserTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String result = "f";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_130_one.this);
            try {
                ApiConnection connector = ApiConnection.connect(prefs.getString("address", ""));
                connector.login(prefs.getString("username", ""), prefs.getString("password", ""));

                // An empty password leaves the password argument out, so the user is created
                // without one.
                connector.execute("/ip/hotspot/user/add name=" + username
                        + (password.length() == 0 ? "" : " password=" + password)
                        + " limit-uptime=" + uptime + " limit-bytes-total=" + downloadAmount);

                connector.close();
                // "t" is returned only after both the add and the close have succeeded.
                result = "t";

            } catch (MikrotikApiException ex) {
                Crashlytics.log(Log.ERROR, "130_one_Add_User", ex.getMessage());
                _1000.hasError = true;
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "130_one_Add_User2", e.getMessage());
                _1000.hasError = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A result that arrives while the activity is stopped is dropped, and the screen keeps
            // its empty views.
            if (started) {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.prog_130_one);
                progressBar.setVisibility(View.GONE);

                // The hours and MB values come from parsing the limits, so uptime and
                // download_amount must be plain integer strings. Integer division truncates, so
                // uptime 5400 shows 1 hour and 524288000 bytes shows 500 MB.
                if (result.equals("t")) {
                    ((TextView) findViewById(R.id.tv_130_one_username)).setText(getString(R.string.username) + ": " + username);
                    ((TextView) findViewById(R.id.tv_130_one_password)).setText(getString(R.string.password) + ": " + password);
                    ((TextView) findViewById(R.id.tv_130_one_hours)).setText(getString(R.string.hours) + ": "
                            + Long.parseLong(uptime) / 3600);
                    ((TextView) findViewById(R.id.tv_130_one_download)).setText(getString(R.string.download_mb) + ": "
                            + Long.parseLong(downloadAmount) / (1024 * 1024));
                    ((TextView) findViewById(R.id.tv_130_one_days)).setText(getString(R.string.days) + ": "
                            + getIntent().getStringExtra("days_no"));
                    Toast.makeText(_130_one.this, R.string.user_added, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(_130_one.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_130_one);
        setTitle(getIntent().getCharSequenceExtra("title"));

        Bundle bundleObject = getIntent().getBundleExtra("user_extra");
        // Only the first name is used, and any further names in the list are ignored.
        username = ((ArrayList<String>) bundleObject.getSerializable("user_bundle")).get(0);
        // password_length is only compared with 0; any other value uses the saved typed password,
        // whatever its length.
        password = Integer.parseInt(getIntent().getStringExtra("password_length")) == 0 ? ""
                : PreferenceManager.getDefaultSharedPreferences(this).getString("one_card_password", "");
        uptime = getIntent().getStringExtra("uptime");
        downloadAmount = getIntent().getStringExtra("download_amount");

        new AddUserTask().execute();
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
