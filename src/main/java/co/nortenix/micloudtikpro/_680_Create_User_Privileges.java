/*
 * Lets the user choose access codes for a user account and sends them to the server. When the
 * caller is "670" it creates a new user from the details passed in, and when the caller is "695"
 * it updates an existing user's codes. onCreate reads the intent extras and links the admin box to
 * the visibility of the per-area boxes; for "695" it also pre-ticks boxes from the incoming comma
 * list. A tap on the main button has collectPrivileges write the ticked codes into the shared
 * privileges field. A CreateUserPrivilegesTask then copies that list, posts it with the stored
 * credentials, and acts on the JSON reply only while started is true.
 */
package co.nortenix.micloudtikpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class _680_Create_User_Privileges extends android.support.v7.app.AppCompatActivity {

    //Declare variables
    CheckBox[] checkBoxes;
    /**
     * Stands for code "1". While it is ticked, the 25 area boxes are hidden and collectPrivileges
     * ignores them, even if some of them are still ticked.
     */
    CheckBox adminCheckBox;
    SharedPreferences prefs;
    /**
     * Which fields get filled depends on caller: fullName through email only for "670", customerId
     * and privs only for "695"; the rest stay null. privileges holds one code plus a comma per
     * tick, e.g. "11,24,".
     */
    String fullName, username, password, phone, email, privileges = "", caller, customerId, privs;
    /**
     * True from onStart until onDestroy. The task's result touches the UI only while this is
     * true.
     */
    private boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set up page
        setContentView(R.layout.l_680_user_privileges);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.user_priv);
        // The task reads net_id, token and user_id from these preferences for every request.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adminCheckBox = (CheckBox) findViewById(R.id.check_680_admin);
        // This must run before checkPrivileges, which indexes into checkBoxes.
        initCheckBoxes();

        //Receive data from calling activity
        caller = getIntent().getStringExtra("caller");
        // caller picks both the request the task sends (signup or update_user_privs) and what
        // happens after a success.
        if (caller.equals("670")) {
            fullName = getIntent().getStringExtra("full_name");
            username = getIntent().getStringExtra("username");
            password = getIntent().getStringExtra("password");
            phone = getIntent().getStringExtra("phone");
            email = getIntent().getStringExtra("email");
        }
        if (caller.equals("695")) {
            customerId = getIntent().getStringExtra("customer_id");
            privs = getIntent().getStringExtra("privs");
            // This runs before the admin listener is attached, so ticking admin here fires no
            // listener; that is why checkPrivileges hides the scroll view itself.
            checkPrivileges();
        }

        //Hide the other privileges while admin is checked
        adminCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_680_privs);
                // Unticking admin shows the area boxes again with their earlier ticks kept, so
                // they count again at the next collectPrivileges.
                scrollView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        Button next = (Button) findViewById(R.id.btn_680_next);
        Button back = (Button) findViewById(R.id.btn_680_back);

        //If coming from edit page
        if (caller.equals("695"))
            next.setText(R.string.update2);

        //Navigate back
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without sending anything; the entered details go back to the caller
                // untouched.
                finish();
            }
        });

        //Navigate forth
        next.setOnClickListener(new View.OnClickListener() {
            // Each tap that finds at least one tick builds a fresh list and starts its own task.
            @Override
            public void onClick(View v) {
                //Check for privileges
                if (collectPrivileges())
                    submitPrivileges();
                else
                    Toast.makeText(_680_Create_User_Privileges.this, R.string.select_one_priv, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //Construct checkboxes
    private void initCheckBoxes() {
        // Index order is the key that both switches rely on: 0-3 map to codes 11-14, 4-7 to 21-24,
        // 8-11 to 31-34, 12-13 to 41-42, 14-15 to 51-52, 16-17 to 61-62, 18-19 to 71-72, 20-21 to
        // 81-82, 22-23 to 91-92, and 24 to 100. Reordering here means changing checkPrivileges and
        // collectPrivileges together.
        checkBoxes = new CheckBox[25];
        checkBoxes[0] = (CheckBox) findViewById(R.id.check_680_user_11);
        checkBoxes[1] = (CheckBox) findViewById(R.id.check_680_user_12);
        checkBoxes[2] = (CheckBox) findViewById(R.id.check_680_user_13);
        checkBoxes[3] = (CheckBox) findViewById(R.id.check_680_user_14);
        checkBoxes[4] = (CheckBox) findViewById(R.id.check_680_custom_21);
        checkBoxes[5] = (CheckBox) findViewById(R.id.check_680_custom_22);
        checkBoxes[6] = (CheckBox) findViewById(R.id.check_680_custom_23);
        checkBoxes[7] = (CheckBox) findViewById(R.id.check_680_custom_24);
        checkBoxes[8] = (CheckBox) findViewById(R.id.check_680_cards_31);
        checkBoxes[9] = (CheckBox) findViewById(R.id.check_680_cards_32);
        checkBoxes[10] = (CheckBox) findViewById(R.id.check_680_cards_33);
        checkBoxes[11] = (CheckBox) findViewById(R.id.check_680_cards_34);
        checkBoxes[12] = (CheckBox) findViewById(R.id.check_680_supplies_41);
        checkBoxes[13] = (CheckBox) findViewById(R.id.check_680_supplies_42);
        checkBoxes[14] = (CheckBox) findViewById(R.id.check_680_sales_51);
        checkBoxes[15] = (CheckBox) findViewById(R.id.check_680_sales_52);
        checkBoxes[16] = (CheckBox) findViewById(R.id.check_680_pay_61);
        checkBoxes[17] = (CheckBox) findViewById(R.id.check_680_pay_62);
        checkBoxes[18] = (CheckBox) findViewById(R.id.check_680_cash_71);
        checkBoxes[19] = (CheckBox) findViewById(R.id.check_680_cash_72);
        checkBoxes[20] = (CheckBox) findViewById(R.id.check_680_return_81);
        checkBoxes[21] = (CheckBox) findViewById(R.id.check_680_return_82);
        checkBoxes[22] = (CheckBox) findViewById(R.id.check_680_damage_91);
        checkBoxes[23] = (CheckBox) findViewById(R.id.check_680_damage_92);
        checkBoxes[24] = (CheckBox) findViewById(R.id.check_680_general_reports_100);
    }

    //Check existing privileges
    private void checkPrivileges() {
        // Tokens that match no case are ignored, and so are empty ones, e.g. in "11,,24". A
        // trailing comma gives no token at all, so "11,24" and "11,24," tick the same boxes.
        for (int i = 0; i < privs.split(",").length; i++) {
            switch (privs.split(",")[i]) {
                case "1":
                    //Admin is selected
                    ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_680_privs);
                    // Order matters here. With "11,1", box 0 is ticked and then everything is
                    // hidden behind admin. With "1,11", the return happens first and box 0 is
                    // never ticked.
                    scrollView.setVisibility(View.GONE);
                    adminCheckBox.setChecked(true);
                    // Stops reading further tokens, since admin overrides them.
                    return;
                case "11":
                    checkBoxes[0].setChecked(true);
                    break;
                case "12":
                    checkBoxes[1].setChecked(true);
                    break;
                case "13":
                    checkBoxes[2].setChecked(true);
                    break;
                case "14":
                    checkBoxes[3].setChecked(true);
                    break;
                case "21":
                    checkBoxes[4].setChecked(true);
                    break;
                case "22":
                    checkBoxes[5].setChecked(true);
                    break;
                case "23":
                    checkBoxes[6].setChecked(true);
                    break;
                case "24":
                    checkBoxes[7].setChecked(true);
                    break;
                case "31":
                    checkBoxes[8].setChecked(true);
                    break;
                case "32":
                    checkBoxes[9].setChecked(true);
                    break;
                case "33":
                    checkBoxes[10].setChecked(true);
                    break;
                case "34":
                    checkBoxes[11].setChecked(true);
                    break;
                case "41":
                    checkBoxes[12].setChecked(true);
                    break;
                case "42":
                    checkBoxes[13].setChecked(true);
                    break;
                case "51":
                    checkBoxes[14].setChecked(true);
                    break;
                case "52":
                    checkBoxes[15].setChecked(true);
                    break;
                case "61":
                    checkBoxes[16].setChecked(true);
                    break;
                case "62":
                    checkBoxes[17].setChecked(true);
                    break;
                case "71":
                    checkBoxes[18].setChecked(true);
                    break;
                case "72":
                    checkBoxes[19].setChecked(true);
                    break;
                case "81":
                    checkBoxes[20].setChecked(true);
                    break;
                case "82":
                    checkBoxes[21].setChecked(true);
                    break;
                case "91":
                    checkBoxes[22].setChecked(true);
                    break;
                case "92":
                    checkBoxes[23].setChecked(true);
                    break;
                case "100":
                    checkBoxes[24].setChecked(true);
            }
        }
    }

    //Collect user privileges
    private boolean collectPrivileges() {
        Boolean privSpecified = false;
        if (adminCheckBox.isChecked()) {
            // Admin is sent alone; ticks on the hidden boxes are dropped from the request.
            privileges = "1,";
            privSpecified = true;
        } else {
            //Start from an empty list on every attempt
            privileges = "";
            // Walking in index order gives ascending codes. For example, boxes 0 and 24 ticked
            // gives "11,100,".
            for (int i = 0; i < checkBoxes.length; i++) {
                if (checkBoxes[i].isChecked()) {
                    privSpecified = true;
                    switch (i) {
                        case 0:
                            privileges += "11,";
                            break;
                        case 1:
                            privileges += "12,";
                            break;
                        case 2:
                            privileges += "13,";
                            break;
                        case 3:
                            privileges += "14,";
                            break;
                        case 4:
                            privileges += "21,";
                            break;
                        case 5:
                            privileges += "22,";
                            break;
                        case 6:
                            privileges += "23,";
                            break;
                        case 7:
                            privileges += "24,";
                            break;
                        case 8:
                            privileges += "31,";
                            break;
                        case 9:
                            privileges += "32,";
                            break;
                        case 10:
                            privileges += "33,";
                            break;
                        case 11:
                            privileges += "34,";
                            break;
                        case 12:
                            privileges += "41,";
                            break;
                        case 13:
                            privileges += "42,";
                            break;
                        case 14:
                            privileges += "51,";
                            break;
                        case 15:
                            privileges += "52,";
                            break;
                        case 16:
                            privileges += "61,";
                            break;
                        case 17:
                            privileges += "62,";
                            break;
                        case 18:
                            privileges += "71,";
                            break;
                        case 19:
                            privileges += "72,";
                            break;
                        case 20:
                            privileges += "81,";
                            break;
                        case 21:
                            privileges += "82,";
                            break;
                        case 22:
                            privileges += "91,";
                            break;
                        case 23:
                            privileges += "92,";
                            break;
                        case 24:
                            privileges += "100,";
                    }
                }
            }
        }
        // This is false only when admin is unticked and no box is ticked. In that case privileges
        // is "" and no task is created, which matters because the task strips the last character
        // of the list.
        return privSpecified;
    }

    //Submit user privileges
    private void submitPrivileges() {
        // The task copies privileges when it is constructed here, so this call must come right
        // after a collectPrivileges that returned true.
        new CreateUserPrivilegesTask().execute();
    }

    //Encode a value for the form request content
    private static String formValue(String value) throws UnsupportedEncodingException {
        // A null value is sent as the text "null". Other values are UTF-8 form-encoded, e.g. "a
        // b&c" becomes "a+b%26c", so they cannot break the & separators.
        return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Being an inner class, the task reads caller, the user fields, customerId and prefs from the
     * activity when it runs. onPreExecute and onPostExecute run on the UI thread, and
     * doInBackground builds the body and calls ApiClient.
     */
    private class CreateUserPrivilegesTask extends AsyncTask<Void, Void, String> {

        //Declare variables
        ProgressBar progressBar;
        // Taken at the tap without the trailing comma, so a second tap's task strips its own copy
        String privilegeList = privileges.substring(0, privileges.length() - 1);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Show progress bar
            progressBar = (ProgressBar) findViewById(R.id.prog_680);
            // Only onPostExecute hides the bar again, and only while started is true.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String result;
            try {
                //Retrieve token and net ID
                String netId = prefs.getString("net_id", "0");
                String token = prefs.getString("token", "0");
                // A missing preference falls back to "0" and is still sent.
                String userId = prefs.getString("user_id", "0");

                StringBuilder contentBuilder = new StringBuilder();
                String content;
                // privilegeList holds only digits and commas, so it is appended without formValue.
                // token, netId and userId are appended as stored.
                if (caller.equals("670")) {
                    //Form request content
                    contentBuilder.append("token=").append(token)
                            .append("&net_id=").append(netId)
                            .append("&name=").append(formValue(fullName))
                            .append("&username=").append(formValue(username))
                            .append("&password=").append(formValue(password))
                            .append("&email=").append(formValue(email))
                            .append("&phone=").append(formValue(phone))
                            .append("&privileges=").append(privilegeList)
                            .append("&user_id_=").append(userId);
                    // The body looks like
                    // "token=T&net_id=N&name=...&phone=...&privileges=11,24&user_id_=U".
                    content = contentBuilder.toString();

                    //Send request
                    result = new ApiClient().sendRequest(content, "signup", 2);
                } else if (caller.equals("695")) {
                    //Form request content
                    contentBuilder.append("token=").append(token)
                            .append("&customer_id=").append(formValue(customerId))
                            .append("&privileges=").append(privilegeList)
                            .append("&user_id_=").append(userId);
                    // No net_id or user details are sent on update; the server finds the user by
                    // customer_id.
                    content = contentBuilder.toString();

                    //Send request
                    result = new ApiClient().sendRequest(content, "update_user_privs", 2);
                } else
                    result = "error";
            } catch (Exception e) {
                // Any failure, including one in encoding or in ApiClient, is logged, sets
                // _1000.failed, and ends up as the "error" result, which onPostExecute treats as a
                // failed mission.
                Crashlytics.log(Log.ERROR, "680_1", e.getMessage());
                _1000.failed = true;
                result = "error";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("680_create_user_result", result);
            // After onDestroy the result is dropped.
            if (started) {
                // progressBar was assigned in onPreExecute, so it is set here.
                progressBar.setVisibility(View.GONE);
                // The "error" result from doInBackground skips JSON parsing entirely.
                if (!result.equals("error")) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // The "Exception" key is checked before "success". Its "Token" match is
                        // case-sensitive, and it opens _1015 without clearing the task stack,
                        // unlike the lowercase "token" branch below.
                        if (json.has("Exception"))
                            if (json.getString("Exception").contains("Token")) {
                                Toast.makeText(_680_Create_User_Privileges.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(_680_Create_User_Privileges.this, _1015.class));
                            } else
                                Toast.makeText(_680_Create_User_Privileges.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        else {
                            // getBoolean throws if "success" is missing, which lands in the
                            // JSONException catch.
                            boolean success = json.getBoolean("success");
                            if (success) {
                                if (caller.equals("670")) {
                                    Toast.makeText(_680_Create_User_Privileges.this, R.string.user_added, Toast.LENGTH_SHORT).show();
                                    // For "670", the whole task stack is replaced with _650, so
                                    // Back cannot return to the create form.
                                    Intent intent = new Intent(_680_Create_User_Privileges.this, _650.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                                if (caller.equals("695")) {
                                    Toast.makeText(_680_Create_User_Privileges.this, R.string.user_updated, Toast.LENGTH_SHORT).show();
                                    // For "695", the screen just finishes and goes back to the
                                    // edit screen that started it.
                                    finish();
                                }
                            } else {
                                // Both checks are independent and can both fire. An error that
                                // contains neither word shows nothing, and the screen stays open.
                                String error = json.getString("error");
                                if (error.contains("username"))
                                    Toast.makeText(_680_Create_User_Privileges.this, R.string.duplicate_username, Toast.LENGTH_SHORT).show();
                                if (error.contains("token")) {
                                    Toast.makeText(_680_Create_User_Privileges.this, R.string.please_sign_in, Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(_680_Create_User_Privileges.this, _1015.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // This is also reached when the reply is not JSON, or when "error" is
                        // missing from a failed reply.
                        Toast.makeText(_680_Create_User_Privileges.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        Crashlytics.log(Log.ERROR, "680_2", e.getMessage());
                        _1000.failed = true;
                    }
                } else
                    Toast.makeText(_680_Create_User_Privileges.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like the back button and discards the form.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here rather than in onCreate; nothing in this class resets it in onStop.
        started = true;
    }

    @Override
    public void onDestroy() {
        // A task that is still running is not cancelled here; the started flag only keeps its
        // result away from the views.
        super.onDestroy();
        // Makes a task that completes after the screen is destroyed skip its UI work.
        started = false;
    }
}
