/*
 * Collects a new account's details, checks them on the device, then asks the server to send a
 * verification mail to the given email. Each Save tap reads the seven fields fresh; if all are
 * filled and the email matches the platform email pattern, SendMailTask posts the email through
 * ApiClient. A JSON reply with success true passes every field, with type "2", to _1017_Reset_Pass
 * for the next step. Other replies are mapped to toasts. The started flag, true from onStart until
 * onDestroy, drops replies that arrive after the screen is gone.
 */
package co.nortenix.micloudtikpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class _600 extends android.support.v7.app.AppCompatActivity {
    /**
     * Filled from the trimmed input fields on each Save tap, then read by SendMailTask and passed
     * on in the next screen's extras.
     */
    String username, password, email, phone, netName, netLocation, fullName;
    SharedPreferences sharedPref;
    private boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l_600);
        setTitle(getString(R.string.create_accounting_user));

        Button btnSave = (Button) findViewById(R.id.btn_600_save);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedPref = PreferenceManager.getDefaultSharedPreferences(_600.this);

                fullName = ((EditText) findViewById(R.id.et_600_user_full_name)).getText().toString().trim();
                username = ((EditText) findViewById(R.id.et_600_username)).getText().toString().trim();
                password = ((EditText) findViewById(R.id.et_600_password)).getText().toString().trim();
                email = ((EditText) findViewById(R.id.et_600_email)).getText().toString().trim();
                phone = ((EditText) findViewById(R.id.et_600_phone)).getText().toString().trim();
                netName = ((EditText) findViewById(R.id.et_600_net_name)).getText().toString().trim();
                netLocation = ((EditText) findViewById(R.id.et_600_net_location)).getText().toString().trim();

                // Values are trimmed first, so a field holding only spaces counts as empty.
                if (fullName.isEmpty() || username.isEmpty() || password.isEmpty() || email.isEmpty()
                        || phone.isEmpty() || netName.isEmpty() || netLocation.isEmpty()) {
                    Toast.makeText(_600.this, getString(R.string.enter_all_details), Toast.LENGTH_SHORT).show();
                } else {
                    // The format is checked only once every field is filled; the request is made
                    // only when both checks pass.
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Toast.makeText(_600.this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show();
                    } else {
                        sendVerification();
                    }
                }
            }
        });
    }

    private void sendVerification() {
        // Each tap that passes the checks starts its own task.
        new SendMailTask().execute();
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

    private class SendMailTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.prog_600);
            // Shown for the whole request and hidden in onPostExecute, but only if the screen
            // still exists.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String response;
            try {
                // Only the email is sent, URL-encoded as UTF-8, so for example "@" is sent as
                // "%40".
                String postData = "email=" + URLEncoder.encode(email, "UTF-8");

                ApiClient apiClient = new ApiClient();
                response = apiClient.sendRequest(postData, "send_Mail2", 2);

            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "1015_Send_Mail_1", e.getMessage());
                _1000.failed = true;
                response = String.valueOf(e.getMessage());
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // If the screen was destroyed, the result is dropped.
            if (started) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(s);
                    // A reply without "success" or "error" throws JSONException and also ends in
                    // the error toast.
                    if (object.getBoolean("success")) {
                        Intent intent = new Intent(_600.this, _1017_Reset_Pass.class);
                        // The password and all other entered details go to the next screen as
                        // plain intent extras.
                        intent.putExtra("type", "2");
                        intent.putExtra("net_name", netName);
                        intent.putExtra("net_location", netLocation);
                        intent.putExtra("name", fullName);
                        intent.putExtra("username", username);
                        intent.putExtra("password", password);
                        intent.putExtra("email", email);
                        intent.putExtra("phone", phone);
                        _600.this.startActivity(intent);
                    } else if (object.getString("error").equals("Invalid login data")) {
                        Toast.makeText(_600.this, R.string.invalid_user_data,
                                Toast.LENGTH_SHORT).show();
                    } else if (object.getString("error").equals("Account not found")) {
                        Toast.makeText(_600.this, R.string.invalid_user_data,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(_600.this, R.string.error_in_mission,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.log(Log.ERROR, "1015_Login_Server_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_600.this, R.string.error_in_mission,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
