/*
 * Checks a mailed code for the "email" extra, then continues the flow picked by the "type" extra.
 * VerifyTask posts verify_code in the background. For type "2", a successful check is followed in
 * the same background run by register_network, so onPostExecute only sees the last reply.
 * onPostExecute reads that reply's "success" and "error" keys and then picks the next screen. The
 * started flag keeps results from reaching a stopped activity.
 */
package co.nortenix.micloudtikpro;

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
 * Checks the code mailed by send_Mail2. Type "2" (from _600) then registers the network and its
 * owner with the router serial and shows _605; type "3" (from _670) goes on to the privileges screen.
 */
public class _1017_Reset_Pass extends AppCompatActivity {

    private boolean started = false;
    String type, email, code;

    private class VerifyTask extends AsyncTask<Void, Void, String> {
        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) findViewById(R.id.prog_1017);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String response;
            try {
                ApiClient apiClient = new ApiClient();
                response = apiClient.sendRequest("email=" + URLEncoder.encode(email, "UTF-8") + "&code=" + URLEncoder.encode(code, "UTF-8"), "verify_code", 2);
                // The verify reply is parsed here only to decide whether to register. A reply that
                // is not JSON throws into the catch, whose message then becomes the response.
                if (type.equals("2") && new JSONObject(response).getBoolean("success")) {
                    Intent in = getIntent();
                    // Every extra used here must be present, since encoding a missing one throws
                    // and ends in the catch with an error toast.
                    String postData = "net_name=" + URLEncoder.encode(in.getStringExtra("net_name"), "UTF-8")
                            + "&net_location=" + URLEncoder.encode(in.getStringExtra("net_location"), "UTF-8")
                            + "&name=" + URLEncoder.encode(in.getStringExtra("name"), "UTF-8")
                            + "&username=" + URLEncoder.encode(in.getStringExtra("username"), "UTF-8")
                            + "&password=" + URLEncoder.encode(in.getStringExtra("password"), "UTF-8")
                            + "&email=" + URLEncoder.encode(email, "UTF-8")
                            + "&phone=" + URLEncoder.encode(in.getStringExtra("phone"), "UTF-8")
                            + "&serial_no=" + URLEncoder.encode(PreferenceManager.getDefaultSharedPreferences(_1017_Reset_Pass.this).getString("serial", " "), "UTF-8")
                            + "&pkg=" + getPackageName();
                    // The registration reply replaces the verify reply, so a failed registration
                    // is reported like a failed code.
                    response = apiClient.sendRequest(postData, "register_network", 2);
                }
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "1017_Verify_1", e.getMessage());
                _1000.failed = true;
                // String.valueOf keeps the result non-null even when the message is null.
                response = String.valueOf(e.getMessage());
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (started) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(s);
                    // Failures from either request pick their toast by the "error" text; for
                    // example, "username exists" shows duplicate_username and anything else shows
                    // invalid_user_data. A reply without "error" throws and shows
                    // error_in_mission.
                    if (!object.getBoolean("success")) {
                        Toast.makeText(_1017_Reset_Pass.this, object.getString("error").contains("username")
                                ? R.string.duplicate_username : R.string.invalid_user_data, Toast.LENGTH_SHORT).show();
                    } else if (type.equals("3")) {
                        Intent intent = new Intent(_1017_Reset_Pass.this, _680_Create_User_Privileges.class);
                        intent.putExtra("caller", "670");
                        intent.putExtra("email", email);
                        intent.putExtra("full_name", getIntent().getStringExtra("full_name"));
                        intent.putExtra("username", getIntent().getStringExtra("username"));
                        intent.putExtra("password", getIntent().getStringExtra("password"));
                        intent.putExtra("phone", getIntent().getStringExtra("phone"));
                        startActivity(intent);
                    } else {
                        Toast.makeText(_1017_Reset_Pass.this, R.string.mission_done_successfully, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(_1017_Reset_Pass.this, _605.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "1017_Verify_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_1017_Reset_Pass.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_1017);
        // Type and email are fixed for the activity, while the code is read again on each press.
        type = getIntent().getStringExtra("type");
        email = getIntent().getStringExtra("email");

        Button btnVerify = (Button) findViewById(R.id.btn_1017_verify);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                code = ((EditText) findViewById(R.id.et_1017_code)).getText().toString().trim();
                new VerifyTask().execute();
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
