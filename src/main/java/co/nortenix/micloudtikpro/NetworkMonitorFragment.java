/*
 * Loads rows from the router once the view is created. RowsLoadTask connects with the address and
 * credentials kept in the default prefs and runs command(). Then, on the UI thread, it turns each
 * returned map into one line through row() and shows the lines in the ListView. Only command() and
 * row() tie the loading to interfaces. A failure is logged to Crashlytics, sets _1000.hasError and
 * ends in an error toast.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.Map;

import me.legrange.mikrotik.ApiConnection;
import me.legrange.mikrotik.MikrotikApiException;

/**
 * Lists the router's interfaces, one row each. UsersMonitoringFragment lists another table the
 * same way, through command() and row().
 */
public class NetworkMonitorFragment extends android.support.v4.app.Fragment {

    View rootView;
    SharedPreferences prefs;
    ListView rowsList;

    /**
     * The API path run on the background thread; its reply is a list of maps, one per row.
     */
    String command() {
        return "/interface/print";
    }

    /**
     * Formats one map with the interface_row string. A key the map lacks is passed as null, and
     * the formatter prints it as "null".
     */
    String row(Map<String, String> iface) {
        return getString(R.string.interface_row, iface.get("name"), iface.get("type"),
                iface.get("running"), iface.get("rx-byte"), iface.get("tx-byte"));
    }

    private void loadRows() {
        new RowsLoadTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_052_network_monitor, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            rowsList = (ListView) rootView.findViewById(R.id.list_052);
            loadRows();
        }
    }

    private class RowsLoadTask extends AsyncTask<Void, Void, List<Map<String, String>>> {

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) rootView.findViewById(R.id.prog_052);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Map<String, String>> doInBackground(Void... voids) {
            // Stays null on any failure, which onPostExecute treats as the error case; an empty
            // list instead gives an empty ListView.
            List<Map<String, String>> rows = null;
            try {
                ApiConnection connector = ApiConnection.connect(prefs.getString("address", ""));
                connector.login(prefs.getString("username", ""), prefs.getString("password", ""));
                // command() is called here, on the background thread, so it must not touch views.
                rows = connector.execute(command());
                connector.close();
            } catch (MikrotikApiException e) {
                Crashlytics.log(Log.ERROR, "052_Rows", e.getMessage());
                _1000.hasError = true;
                rows = null;
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "052_Rows2", e.getMessage());
                _1000.hasError = true;
                rows = null;
            }
            return rows;
        }

        @Override
        protected void onPostExecute(List<Map<String, String>> rows) {
            super.onPostExecute(rows);
            // Late results are dropped once the fragment is detached, since row() calls getString,
            // which needs an attached fragment.
            if (getContext() != null && isAdded()) {
                progressBar.setVisibility(View.GONE);
                if (rows != null) {
                    // Each load builds a new adapter, so its rows replace the list's contents
                    // instead of adding to them.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
                    for (Map<String, String> entry : rows) {
                        adapter.add(row(entry));
                    }
                    rowsList.setAdapter(adapter);
                } else {
                    Toast.makeText(getContext(), R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
