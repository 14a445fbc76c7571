/*
 * Fetches the network's user list from the server once when the screen is created and shows it in
 * a list, passing the update and delete flags from the intent to the adapter. ViewUsersTask shows
 * a progress bar and posts the stored token, net id and user id. On the UI thread it then parses
 * the reply into four parallel lists (id, name, username, phone) for UserListAdapter. The started
 * flag, set in onStart and cleared in onDestroy, stops a late result from touching the views.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _690_View_Users extends android.support.v7.app.AppCompatActivity {

    //Declare variables
    SharedPreferences prefs;
    /**
     * canUpdate and canDelete are only passed on to UserListAdapter; they default to false when
     * the intent has no extra.
     */
    private boolean canUpdate = false, canDelete = false, started = false;

    //Load users
    private void loadUsers() {
        // A new task object is needed for each load, since an AsyncTask instance can only be
        // executed once.
        new ViewUsersTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set up page
        setContentView(R.layout.l_690_view_users);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.view_users);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // These are read before loadUsers, so the adapter built later sees them.
        canUpdate = getIntent().getBooleanExtra("can_update", false);
        canDelete = getIntent().getBooleanExtra("can_delete", false);

        // Loads once per onCreate. A result that arrives while the screen is stopped is shown, as
        // the flag stays set until onDestroy.
        loadUsers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    //Task to retrieve all users
    private class ViewUsersTask extends AsyncTask<Void, Void, String> {

        //Declare variables
        ArrayList<String> names, usernames, phones, ids;
        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The lists are created fresh for each task and filled in onPostExecute; position i in
            // all four lists describes the same user.
            ids = new ArrayList<>();
            names = new ArrayList<>();
            usernames = new ArrayList<>();
            phones = new ArrayList<>();
            progressBar = (ProgressBar) findViewById(R.id.prog_690);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String result;
            try {
                //Retrieve token and net id
                String netId = prefs.getString("net_id", "0");
                String token = prefs.getString("token", "0");
                // A missing preference falls back to "0" and is still sent.
                String userId = prefs.getString("user_id", "0");

                //Form request content
                StringBuilder contentBuilder = new StringBuilder();
                // The values are appended without form encoding.
                contentBuilder.append("token=").append(token)
                        .append("&net_id=").append(netId)
                        .append("&user_id_=").append(userId);
                String content = contentBuilder.toString();

                //Send request
                result = new ApiClient().sendRequest(content, "view_users", 2);
            } catch (Exception e) {
                // Any failure is logged, sets _1000.failed, and becomes the "error" result.
                Crashlytics.log(Log.ERROR, "690_1", e.getMessage());
                _1000.failed = true;
                result = "error";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (started) {
                progressBar.setVisibility(View.GONE);
                try {
                    // The "error" result is not JSON, so this throws and the catch below shows
                    // error_in_mission.
                    JSONObject json = new JSONObject(result);
                    // The "Exception" key is checked first; its case-sensitive "Token" match opens
                    // _1015 without clearing the task stack.
                    if (json.has("Exception"))
                        if (json.getString("Exception").contains("Token")) {
                            Toast.makeText(_690_View_Users.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_690_View_Users.this, _1015.class));
                        } else
                            Toast.makeText(_690_View_Users.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    else {
                        boolean success = json.getBoolean("success");
                        if (success) {
                            // getJSONArray throws if "users" is missing, so a success reply
                            // without it counts as an error.
                            JSONArray users = json.getJSONArray("users");

                            //Iterate each object in JSONArray
                            for (int i = 0; i < users.length(); i++) {
                                // If any user lacks one of the four keys, getString throws, so the
                                // adapter is never set and the list stays as it was.
                                JSONObject jsonObject = users.getJSONObject(i);

                                ids.add(jsonObject.getString("id"));
                                names.add(jsonObject.getString("name"));
                                usernames.add(jsonObject.getString("username"));
                                phones.add(jsonObject.getString("phone"));
                            }

                            //Display users
                            UserListAdapter adapter = new UserListAdapter(_690_View_Users.this, names, usernames, phones, ids, canUpdate, canDelete);
                            ListView listView = (ListView) findViewById(R.id.list_690);
                            listView.setAdapter(adapter);
                        } else
                            Toast.makeText(_690_View_Users.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(_690_View_Users.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    Crashlytics.log(Log.ERROR, "690_2", e.getMessage());
                    _1000.failed = true;
                }
            }
        }
    }

    //Progress bar handling
    @Override
    public void onStart() {
        super.onStart();
        // Stays true while the screen is only stopped, so a result that arrives then is still
        // shown.
        started = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, a late result leaves the views untouched.
        started = false;
    }
}
