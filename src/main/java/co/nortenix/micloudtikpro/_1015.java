/*
 * Signs a user in to the accounting backend and starts the signed-in part of the app. The button
 * handler reads the two fields and starts LoginTask, which posts them in the background.
 * onPostExecute parses the JSON reply. On success it stores the session fields in default
 * preferences, schedules the half-hourly notification alarm and replaces the task with _650.
 * started is set in onStart and cleared in onStop, and it keeps onPostExecute from touching the UI
 * or navigating while the activity is not visible.
 */
package co.nortenix.micloudtikpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Signs in to the accounting backend, keeps the session in preferences, sets the notification
 * alarm that _650 cancels on sign-out, and opens _650.
 */
public class _1015 extends AppCompatActivity {

    private boolean started = false;
    String username, password;

    private class LoginTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.prog_1015);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String response;
            try {
                // Both values are URL-encoded so characters such as "&" or "=" in a password
                // cannot break the form body.
                response = new ApiClient().sendRequest("username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"), "login", 2);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "1015_Login_Server_1", e.getMessage());
                _1000.failed = true;
                // String.valueOf turns a null message into "null", so the result is never null.
                // Such text normally fails to parse as a JSON object, so onPostExecute shows the
                // error toast.
                response = String.valueOf(e.getMessage());
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A reply that arrives while the activity is stopped is dropped, and the user has to
            // press sign-in again.
            if (started) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(s);
                    // A missing "success" key throws JSONException. A missing session field throws
                    // inside the chain before apply runs, so no part of the session is saved.
                    if (object.getBoolean("success")) {
                        PreferenceManager.getDefaultSharedPreferences(_1015.this).edit()
                                .putString("logged_in", "t")
                                .putString("token", object.getString("token"))
                                .putString("user_id", object.getString("user_id"))
                                .putString("net_id", object.getString("net_id"))
                                .putString("box_id", object.getString("box_id"))
                                .putString("accou_user_name", object.getString("name"))
                                .putString("net_name", object.getString("net_name"))
                                .putString("user_privs", object.getString("privs"))
                                .apply();

                        // The same request code and receiver as _650's sign-out, which cancels it.
                        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0,
                                new Intent(_1015.this, _900_Notification_Receiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                        // The first run is half an hour from now and later runs come every half
                        // hour, inexactly. With FLAG_UPDATE_CURRENT and the same request code,
                        // signing in again replaces the alarm rather than adding a second one.
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                                + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, sender);

                        Intent intent = new Intent(_1015.this, _650.class);
                        // Clearing the task stops Back from returning to the sign-in screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(_1015.this, R.string.invalid_username_password, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "1015_Login_Server_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_1015.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_1015);
        setTitle(R.string.please_sign_in);

        Button btnLogin = (Button) findViewById(R.id.btn_1015_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are trimmed but not checked, so empty values are still sent and
                // rejected by the backend.
                username = ((EditText) findViewById(R.id.et_1015_username)).getText().toString().trim();
                password = ((EditText) findViewById(R.id.et_1015_password)).getText().toString().trim();
                new LoginTask().execute();
            }
        });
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
