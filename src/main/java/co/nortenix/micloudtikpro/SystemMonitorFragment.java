/*
 * Shows the router's system facts. onViewCreated reads the default prefs and starts
 * SystemLoadTask. Its background step calls readSystem, and its UI step writes identity, board,
 * version, uptime, CPU load and memory into the layout's text views. readSystem is static and
 * takes the prefs as an argument, so MikrotikFragment reuses it for its own summary. Any failure
 * is logged to Crashlytics, sets _1000.hasError and shows an error toast.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.Map;

import me.legrange.mikrotik.ApiConnection;
import me.legrange.mikrotik.MikrotikApiException;

public class SystemMonitorFragment extends android.support.v4.app.Fragment {

    View rootView;
    SharedPreferences prefs;

    /** The router's /system/resource facts, with its identity's name under "identity". */
    static Map<String, String> readSystem(SharedPreferences prefs) throws MikrotikApiException {
        // Connects and logs in with the "address", "username" and "password" prefs, each empty if
        // unset.
        ApiConnection connector = ApiConnection.connect(prefs.getString("address", ""));
        connector.login(prefs.getString("username", ""), prefs.getString("password", ""));

        // get(0) takes the first map of the reply; an empty reply throws
        // IndexOutOfBoundsException, which SystemLoadTask's catch of Exception takes.
        Map<String, String> resource = connector.execute("/system/resource/print").get(0);
        List<Map<String, String>> identities = connector.execute("/system/identity/print");
        // Adding the identity's name to the resource map lets callers read every fact from one
        // map.
        resource.put("identity", identities.get(0).get("name"));

        connector.close();
        return resource;
    }

    private void loadSystem() {
        new SystemLoadTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_051_system_monitor, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // prefs must be set before loadSystem runs, since the background step passes it to
        // readSystem.
        if (getContext() != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            loadSystem();
        }
    }

    private class SystemLoadTask extends AsyncTask<Void, Void, Map<String, String>> {

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) rootView.findViewById(R.id.prog_051);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Map<String, String> doInBackground(Void... voids) {
            // Stays null unless readSystem finishes, and null is the failure case in
            // onPostExecute.
            Map<String, String> resource = null;
            try {
                resource = readSystem(prefs);
            } catch (MikrotikApiException e) {
                Crashlytics.log(Log.ERROR, "051_System", e.getMessage());
                _1000.hasError = true;
                resource = null;
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "051_System2", e.getMessage());
                _1000.hasError = true;
                resource = null;
            }
            return resource;
        }

        @Override
        protected void onPostExecute(Map<String, String> resource) {
            super.onPostExecute(resource);
            // Results that arrive after the fragment is detached are dropped, since getString
            // needs an attached fragment.
            if (getContext() != null && isAdded()) {
                progressBar.setVisibility(View.GONE);
                if (resource != null) {
                    ((TextView) rootView.findViewById(R.id.tv_051_identity))
                            .setText(getString(R.string.router_identity, resource.get("identity")));
                    ((TextView) rootView.findViewById(R.id.tv_051_board))
                            .setText(getString(R.string.router_board, resource.get("board-name")));
                    ((TextView) rootView.findViewById(R.id.tv_051_version))
                            .setText(getString(R.string.version_label, resource.get("version")));
                    ((TextView) rootView.findViewById(R.id.tv_051_uptime))
                            .setText(getString(R.string.router_uptime, resource.get("uptime")));
                    ((TextView) rootView.findViewById(R.id.tv_051_cpu_load))
                            .setText(getString(R.string.router_cpu_load, resource.get("cpu-load")));
                    ((TextView) rootView.findViewById(R.id.tv_051_memory))
                            .setText(getString(R.string.router_memory, resource.get("free-memory"), resource.get("total-memory")));
                } else {
                    Toast.makeText(getContext(), R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
