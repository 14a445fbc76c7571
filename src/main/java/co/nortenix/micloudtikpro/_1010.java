/*
 * Login screen for a router reached through the MikroTik API library. The user enters a username,
 * password and address; LoginTask connects and logs in on a background thread, reads the router's
 * version and an identifier (the routerboard serial, or an ethernet MAC address as fallback), and
 * saves these with the credentials in default shared preferences. On success CheckServerTask posts
 * that identifier and the package name through ApiClient and, from the JSON reply, opens _050 with
 * a key, or _610 or _600. The active flag, true between onStart and onStop, keeps both tasks from
 * touching views or starting screens once the screen is hidden, and serialNumber carries the
 * identifier from the first task to the second.
 */
package co.nortenix.micloudtikpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.Map;

import me.legrange.mikrotik.ApiConnection;
import me.legrange.mikrotik.MikrotikApiException;

import org.json.JSONException;
import org.json.JSONObject;

public class _1010 extends AppCompatActivity {

    /**
     * True between onStart and onStop; both tasks check it in onPostExecute before touching views
     * or navigating.
     */
    boolean active = false;
    /**
     * serialNumber starts as a single space and keeps that value if no identifier is read, and it
     * is then sent to the server as is.
     */
    String className, serialNumber = " ";
    /**
     * Replaced by the "key" field of a successful server reply and passed on to _050 as the "k"
     * extra; being static, the last value lasts for the process.
     */
    private static String apiKey = "PLACEHOLDER_KEY_";

    /**
     * Takes params in the order username, password, address, as login() passes them, and returns
     * "t" or "f".
     */
    private class LoginTask extends AsyncTask<String, Void, String> {

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show progress bar
            progressBar = (ProgressBar) findViewById(R.id.prog_10);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "f";

            try {

                // Perform connect
                ApiConnection connector = ApiConnection.connect(params[2]);
                // Any failure to connect or log in throws and lands in the catches below, leaving
                // the result "f".
                connector.login(params[0], params[1]);

                String version = " ";

                // If the connection reports not connected, nothing is read or saved, yet the
                // result still becomes "t" once close() succeeds.
                if (connector.isConnected()) {
                    List<Map<String, String>> systemResources = connector
                            .execute("/system/resource/print return version");
                    for (Map<String, String> systemResource : systemResources) {
                        // Skip past the "data={" prefix and the field name
                        int idx = systemResource.toString().indexOf("data={") + 8 + "data={".length();
                        String version_ = systemResource.toString().substring(idx, systemResource.toString().length() - 1);
                        version = version_.split(" ")[0];

                    }

                    try {
                        // The first character of the version picks the branch: "6" reads the
                        // routerboard serial and "5" takes an ethernet MAC; any other first
                        // character, including the default space, leaves serialNumber unchanged,
                        // and an empty version throws into the fallback below.
                        if (version.charAt(0) == '6') {
                            List<Map<String, String>> routerboards = connector
                                    .execute("/system/routerboard/print return serial-number");
                            for (Map<String, String> routerboard : routerboards) {
                                // The offset is 20 past the start of "data={", 14 past its end;
                                // with several rows, the last one wins.
                                int idx = routerboard.toString().indexOf("data={") + 6 + "data={".length() + 8;
                                serialNumber = routerboard.toString().substring(idx, routerboard.toString().length() - 1);
                            }
                        }

                        if (version.charAt(0) == '5') {
                            // The reset command runs before the read, so the value taken is the
                            // one after the reset; only the first interface row is used, at 18
                            // past the start of "data={".
                            connector.execute("/interface/ethernet/reset-mac-address");
                            Map<String, String> net = connector
                                    .execute("/interface/ethernet/print return mac-address").get(0);
                            int idx = net.toString().indexOf("data={") + 6 + "data={".length() + 6;
                            serialNumber = net.toString().substring(idx, net.toString().length() - 1);
                        }
                    } catch (Exception e) {
                        // Resetting MAC address
                        connector.execute("/interface/ethernet/reset-mac-address");
                        // Fallback for any failure above, such as an empty version or an index out
                        // of range: the same MAC path runs, and if it throws too, the outer catch
                        // returns "f".
                        Map<String, String> net = connector
                                .execute("/interface/ethernet/print return mac-address").get(0);
                        int idx = net.toString().indexOf("data={") + 6 + "data={".length() + 6;
                        serialNumber = net.toString().substring(idx, net.toString().length() - 1);
                    }

                    // Get check box value
                    CheckBox checkBox = (CheckBox) findViewById(R.id.check_login);
                    // Get shared preferences
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_1010.this);
                    // The checkbox only decides whether onCreate refills the fields next time; the
                    // credentials are stored either way.
                    SharedPreferences.Editor editor = pref.edit();
                    // Save login details to preferences
                    editor.putString("username", params[0]);
                    editor.putString("password", params[1]);
                    editor.putString("address", params[2]);
                    editor.putBoolean("save_login", checkBox.isChecked());
                    editor.putString("version", version);
                    editor.putString("serial", serialNumber);
                    editor.apply();

                }

                // Close the connection
                connector.close();

                // Set result as t
                result = "t";

            } catch (MikrotikApiException ex) {
                // Priority 6 is Log.ERROR; both failure paths also set the shared _1000.hasError
                // flag.
                Crashlytics.log(6, "1010_Login_Async", ex.getMessage());
                _1000.hasError = true;
            } catch (Exception e) {
                Crashlytics.log(6, "1010_Login_Async2", e.getMessage());
                _1000.hasError = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Nothing runs when the screen has stopped, so in that case the progress bar is also
            // left visible.
            if (active) {
                // Hide progress bar
                progressBar.setVisibility(View.GONE);
                // If result is t, check the server
                // Otherwise show toast to inform
                if (result.equals("t")) {
                    // The server check runs only after a "t" result, so it always sees the
                    // serialNumber set by this task, or the default.
                    checkServer();

                } else {
                    Toast toast = Toast.makeText(_1010.this, getString(R.string.invalid_username_password),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }

    /**
     * Posts the identifier found by LoginTask and routes to the next screen by the server's JSON
     * reply.
     */
    private class CheckServerTask extends AsyncTask<Void, Void, String> {

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show progress bar
            progressBar = (ProgressBar) findViewById(R.id.prog_10);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";

            try {
                // The body is a form-style string of serial_no and pkg, built by plain
                // concatenation, and is sent to "check_network" with the value 2.
                ApiClient apiClient = new ApiClient();
                // Create post data
                String postData = "serial_no=" + serialNumber + "&pkg=" + getPackageName();
                // Send post
                result = apiClient.post(postData, "check_network", 2);

            } catch (Exception e) {
                Crashlytics.log(6, "1010_Check_Server", e.getMessage());
                _1000.hasError = true;
                e.printStackTrace();
                // On failure the exception message is returned in place of a reply; when that does
                // not parse as JSON, onPostExecute shows the connection toast.
                result = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (active) {

                progressBar.setVisibility(View.GONE);

                try {
                    // Create json object from result
                    JSONObject jsonObject = new JSONObject(result);

                    // A missing "success", "network_found", "allowed" or "key" field throws
                    // JSONException and ends in the same toast as a false "success".
                    if (jsonObject.getBoolean("success")) {
                        // Save the value a=t in preferences
                        PreferenceManager.getDefaultSharedPreferences(_1010.this).edit().putString("a", "t").apply();

                        // A false "network_found" opens _600; a true one leads on to the "allowed"
                        // check.
                        if (jsonObject.getBoolean("network_found")) {
                            // "allowed" is read as text: it must be longer than 13 characters and
                            // have "1" at index 12, its 13th character, to open _050. For example,
                            // a 14-character value whose 13th character is 1 passes, while any
                            // shorter value goes to _610.
                            if (jsonObject.get("allowed").toString().length() > 13) {
                                if (jsonObject.get("allowed").toString().substring(12, 13).equals("1")) {
                                    // The key is stored in the static field before being passed on
                                    // as the "k" extra.
                                    apiKey = jsonObject.getString("key");
                                    Intent intent = new Intent(_1010.this, _050.class);
                                    intent.putExtra("k", apiKey);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(_1010.this, _610.class);
                                    startActivity(intent);
                                }
                            } else {
                                Intent intent = new Intent(_1010.this, _610.class);
                                startActivity(intent);
                            }

                        } else {
                            Intent intent = new Intent(_1010.this, _600.class);
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(_1010.this, getString(R.string.sure_connecting_network),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(_1010.this, getString(R.string.sure_connecting_network),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reads the three fields, trimmed, and starts a new LoginTask with them in the order username,
     * password, address; each tap starts its own task.
     */
    private void login() {
        // Get views
        EditText editText = (EditText) findViewById(R.id.et_username);
        EditText editText1 = (EditText) findViewById(R.id.et_password);
        EditText editText2 = (EditText) findViewById(R.id.et_ip_add);

        LoginTask loginTask = new LoginTask();
        loginTask.execute(editText.getText().toString().trim(),
                editText1.getText().toString().trim(),
                editText2.getText().toString().trim());
    }

    private void checkServer() {
        new CheckServerTask().execute();
    }

    /**
     * Hides the soft keyboard for whichever view has focus, and does nothing when none does.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_1010);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Resets "a" to "f" each time the screen is created, so only a later successful server
        // check sets it to "t".
        preferences.edit().putString("a", "f").apply();

        // Refills username, password and address from the values LoginTask saved, only when the
        // checkbox was ticked at the last saved login.
        if (preferences.getBoolean("save_login", false)) {
            EditText _username = (EditText) findViewById(R.id.et_username);
            EditText _password = (EditText) findViewById(R.id.et_password);
            EditText _ipAdd = (EditText) findViewById(R.id.et_ip_add);
            CheckBox checkBox = (CheckBox) findViewById(R.id.check_login);

            _username.setText(preferences.getString("username", ""));
            _password.setText(preferences.getString("password", ""));
            _ipAdd.setText(preferences.getString("address", ""));
            checkBox.setChecked(true);
        }

        className = getClass().getSimpleName();

        Button button = (Button) findViewById(R.id.btn_login);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // login() reads the field values before the keyboard is hidden, so hiding it
                // cannot change what is sent.
                login();
                hideKeyboard();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared in onStop rather than onDestroy, so task results that arrive while the screen is
        // in the background are dropped.
        active = false;
    }
}
