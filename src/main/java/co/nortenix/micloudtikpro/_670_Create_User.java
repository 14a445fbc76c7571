/*
 * Collects full name, username, password, email and phone, and checks that none is blank after
 * trimming and that the email matches Patterns.EMAIL_ADDRESS. It then asks ApiClient to send a
 * mail to that address. On a success reply it passes all five values, plus type "3", to
 * _1017_Reset_Pass. Two known error texts show an invalid-data toast and anything else shows a
 * generic error. The Next button's listener fills the fields, and SendMailTask reads them when it
 * runs and when it finishes.
 */
package co.nortenix.micloudtikpro;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class _670_Create_User extends AppCompatActivity {

    /**
     * Written by the Next listener on each click and read by SendMailTask, both for the request
     * and for the extras passed on.
     */
    String fullName, username, password, email, phone;

    /**
     * True from onStart until onDestroy; the mail result is ignored while false.
     */
    boolean started = false;

    private void sendVerificationEmail() {
        new SendMailTask().execute();
    }

    /**
     * Shows prog_670 while the mail request runs and, on success, moves on to _1017_Reset_Pass
     * with the entered values.
     */
    private class SendMailTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;

        @Override
        protected String doInBackground(Void... params) {
            String request;
            try {
                // The email is URL-encoded as UTF-8, so a plus sign in it is sent as %2B rather
                // than read as a space.
                request = "email=" + URLEncoder.encode(email, "UTF-8");

                request = new ApiClient().sendRequest(request, "send_Mail2", 2);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "1015_Send_Mail_1", e.getMessage());
                _1000.failed = true;
                // On failure the result is the exception message, or "null" when it has none.
                // onPostExecute then tries to parse that text as JSON, and a parse failure shows
                // the generic error toast.
                request = String.valueOf(e.getMessage());
            }

            return request;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.prog_670);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String respond) {
            super.onPostExecute(respond);
            if (started) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(respond);
                    // A missing success key, or a false success with no error key, throws
                    // JSONException and shows the generic error toast.
                    if (jsonObject.getBoolean("success")) {
                        Intent intent = new Intent(_670_Create_User.this, _1017_Reset_Pass.class);
                        intent.putExtra("type", "3");
                        intent.putExtra("email", email);
                        intent.putExtra("full_name", fullName);
                        intent.putExtra("username", username);
                        intent.putExtra("password", password);
                        intent.putExtra("phone", phone);
                        startActivity(intent);
                    } else {
                        // "Invalid login data" and "Account not found" both show the same
                        // invalid-data toast; any other error text shows the generic one.
                        if (jsonObject.getString("error").equals("Invalid login data")) {
                            Toast.makeText(_670_Create_User.this, R.string.invalid_user_data, Toast.LENGTH_SHORT).show();
                        } else if (jsonObject.getString("error").equals("Account not found")) {
                            Toast.makeText(_670_Create_User.this, R.string.invalid_user_data, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(_670_Create_User.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.log(Log.ERROR, "1015_Login_Server_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_670_Create_User.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_670_create_user);
        setTitle(R.string.create_user);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button btnBack = (Button) findViewById(R.id.btn_670_back);
        Button btnNext = (Button) findViewById(R.id.btn_670_next);


        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullName = ((EditText) findViewById(R.id.et_670_user_full_name)).getText().toString().trim();
                username = ((EditText) findViewById(R.id.et_670_username)).getText().toString().trim();
                password = ((EditText) findViewById(R.id.et_670_password)).getText().toString().trim();
                email = ((EditText) findViewById(R.id.et_670_email)).getText().toString().trim();
                phone = ((EditText) findViewById(R.id.et_670_phone)).getText().toString().trim();

                // Trimming first means a field holding only spaces counts as empty.
                if (fullName.isEmpty() || username.isEmpty() || password.isEmpty() || email.isEmpty() || phone.isEmpty()) {
                    Toast.makeText(_670_Create_User.this, getString(R.string.enter_all_details), Toast.LENGTH_SHORT).show();
                } else {
                    // The email format is checked only once all fields are present, so one click
                    // shows at most one toast.
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Toast.makeText(_670_Create_User.this, getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show();
                    } else {
                        sendVerificationEmail();
                    }
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the action bar closes this screen the same way the form's Back button
                // does.
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        started = false;
    }
}
