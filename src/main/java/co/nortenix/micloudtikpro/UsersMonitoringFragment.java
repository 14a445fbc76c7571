package co.nortenix.micloudtikpro;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.Map;

import me.legrange.mikrotik.ApiConnection;
import me.legrange.mikrotik.MikrotikApiException;

public class UsersMonitoringFragment extends android.support.v4.app.Fragment {

    View rootView;
    SharedPreferences prefs;
    ListView usersList;

    private void loadActiveUsers() {
        new ActiveUsersLoadTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_053_users_monitoring, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            usersList = (ListView) rootView.findViewById(R.id.list_053);
            loadActiveUsers();
        }
    }

    private class ActiveUsersLoadTask extends AsyncTask<Void, Void, List<Map<String, String>>> {

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) rootView.findViewById(R.id.prog_053);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Map<String, String>> doInBackground(Void... voids) {
            List<Map<String, String>> activeUsers = null;
            try {
                ApiConnection connector = ApiConnection.connect(prefs.getString("address", ""));
                connector.login(prefs.getString("username", ""), prefs.getString("password", ""));
                activeUsers = connector.execute("/ip/hotspot/active/print");
                connector.close();
            } catch (MikrotikApiException e) {
                Crashlytics.log(6, "053_Active_Users", e.getMessage());
                _1000.hasError = true;
                activeUsers = null;
            } catch (Exception e) {
                Crashlytics.log(6, "053_Active_Users2", e.getMessage());
                _1000.hasError = true;
                activeUsers = null;
            }
            return activeUsers;
        }

        @Override
        protected void onPostExecute(List<Map<String, String>> activeUsers) {
            super.onPostExecute(activeUsers);
            if (getContext() != null && isAdded()) {
                progressBar.setVisibility(View.GONE);
                if (activeUsers != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
                    for (Map<String, String> user : activeUsers) {
                        adapter.add(getString(R.string.active_user_row, user.get("user"), user.get("address"),
                                user.get("uptime"), user.get("bytes-in"), user.get("bytes-out")));
                    }
                    usersList.setAdapter(adapter);
                } else {
                    Toast.makeText(getContext(), R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
