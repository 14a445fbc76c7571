/*
 * Looks a user up on the router by name and shows its details or a not-found message. A button
 * press runs searchUser, which checks the field and starts UserSearchTask. The task queries
 * hotspot users first and user-manager users second, on a background thread, using the router
 * address and login held in default preferences. onPostExecute tells the two record kinds apart by
 * their keys and formats whichever was found. prefs is only set in onViewCreated, so a search can
 * only start after that has run, which the click listener ensures.
 */
package co.nortenix.micloudtikpro;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.legrange.mikrotik.ApiConnection;
import me.legrange.mikrotik.MikrotikApiException;

public class UserSearchFragment extends android.support.v4.app.Fragment {

    View rootView;
    SharedPreferences prefs;

    private void searchUser() {
        EditText usernameET = (EditText) rootView.findViewById(R.id.et_054_username);
        String username = usernameET.getText().toString().trim();
        // The text is trimmed first, so a name of only spaces counts as empty; the error sits on
        // the field and no task starts.
        if (username.isEmpty()) {
            usernameET.setError(getString(R.string.field_cant_be_empty));
        } else {
            // Every press starts its own task; nothing stops a second search while one is still
            // running.
            new UserSearchTask().execute(username);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_054_user_search, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a context neither prefs nor the click listener are set, so the button then does
        // nothing.
        if (getContext() != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            Button searchBtn = (Button) rootView.findViewById(R.id.btn_054_search);
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchUser();
                }
            });
        }
    }

    /**
     * Null values are skipped, so fields a record lacks leave no line at all; each line ends in a
     * newline that the final trim removes from the last one.
     */
    private void addLine(StringBuilder text, int resId, String value) {
        if (value != null) {
            text.append(getString(resId, value)).append('\n');
        }
    }

    private class UserSearchTask extends AsyncTask<String, Void, Map<String, String>> {

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) rootView.findViewById(R.id.prog_054);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Map<String, String> doInBackground(String... params) {
            // null on error, an empty map when the user is found nowhere
            Map<String, String> user = new HashMap<String, String>();
            try {
                // Unset prefs fall back to empty strings, so an unconfigured app fails here and
                // ends in the catch blocks with a null result.
                ApiConnection connector = ApiConnection.connect(prefs.getString("address", ""));
                connector.login(prefs.getString("username", ""), prefs.getString("password", ""));

                List<Map<String, String>> users = connector
                        .execute("/ip/hotspot/user/print where name=\"" + params[0] + "\"");
                // The user-manager query runs only when no hotspot user matched. Its records carry
                // "username" rather than "name", and that difference is what onPostExecute uses to
                // choose the layout.
                if (users.isEmpty()) {
                    users = connector
                            .execute("/tool/user-manager/user/print where username=\"" + params[0] + "\"");
                }
                if (!users.isEmpty()) {
                    // When several records match, only the first is shown.
                    user = users.get(0);
                }

                connector.close();
            } catch (MikrotikApiException e) {
                Crashlytics.log(Log.ERROR, "054_User_Search", e.getMessage());
                // Both failure kinds raise the shared _1000.hasError flag and return null, which
                // onPostExecute treats differently from an empty "not found" map.
                _1000.hasError = true;
                user = null;
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "054_User_Search2", e.getMessage());
                _1000.hasError = true;
                user = null;
            }
            return user;
        }

        @Override
        protected void onPostExecute(Map<String, String> user) {
            super.onPostExecute(user);
            // The task can finish after the fragment has left its activity; the UI is then left
            // untouched.
            if (getContext() != null && isAdded()) {
                progressBar.setVisibility(View.GONE);
                TextView resultTV = (TextView) rootView.findViewById(R.id.tv_054_result);
                if (user == null) {
                    resultTV.setText("");
                    Toast.makeText(getContext(), R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                } else if (user.isEmpty()) {
                    resultTV.setText(R.string.user_not_found);
                } else if (user.containsKey("name")) {
                    // hotspot user: bytes-out is what the user downloaded, bytes-in what it uploaded
                    StringBuilder text = new StringBuilder();
                    addLine(text, R.string.found_name, user.get("name"));
                    addLine(text, R.string.found_password, user.get("password"));
                    addLine(text, R.string.found_limit_uptime, user.get("limit-uptime"));
                    addLine(text, R.string.found_limit_bytes, user.get("limit-bytes-total"));
                    addLine(text, R.string.found_uptime, user.get("uptime"));
                    // The traffic line needs both counters and is added only when "bytes-out"
                    // exists; for example, a record with just name and password gives two lines,
                    // with the trailing newline trimmed away.
                    if (user.containsKey("bytes-out"))
                        text.append(getString(R.string.found_bytes, user.get("bytes-out"), user.get("bytes-in")));
                    resultTV.setText(text.toString().trim());
                } else {
                    // user-manager user
                    StringBuilder text = new StringBuilder();
                    addLine(text, R.string.found_name, user.get("username"));
                    addLine(text, R.string.found_password, user.get("password"));
                    addLine(text, R.string.found_limit_uptime, user.get("uptime-limit"));
                    addLine(text, R.string.found_limit_bytes, user.get("transfer-limit"));
                    addLine(text, R.string.found_uptime, user.get("uptime-used"));
                    // Same rule as for hotspot users, keyed on "download-used".
                    if (user.containsKey("download-used"))
                        text.append(getString(R.string.found_bytes, user.get("download-used"), user.get("upload-used")));
                    resultTV.setText(text.toString().trim());
                }
            }
        }
    }
}
