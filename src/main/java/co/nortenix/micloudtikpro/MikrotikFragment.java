/*
 * Shows the router's identity, board name and version, and offers a reboot. onViewCreated reads
 * the default prefs and starts RouterLoadTask, which fetches the facts off the main thread through
 * SystemMonitorFragment.readSystem. The reboot button asks for confirmation and then runs
 * RebootTask, which logs in with the stored address, username and password and sends
 * /system/reboot. Both tasks share the progress bar prog_056. On failure they log to Crashlytics,
 * set _1000.hasError and show a toast.
 */
package co.nortenix.micloudtikpro;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.Map;

import me.legrange.mikrotik.ApiConnection;
import me.legrange.mikrotik.MikrotikApiException;

public class MikrotikFragment extends android.support.v4.app.Fragment {

    View rootView;
    /**
     * Set in onViewCreated before any task starts; both tasks read the connection details from it.
     */
    SharedPreferences prefs;

    private void loadRouter() {
        new RouterLoadTask().execute();
    }

    private void reboot() {
        // The Cancel button has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.sure_reboot)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // An AsyncTask can run only once, so each confirmation creates a new task.
                        new RebootTask().execute();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_056_mikrotik, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            Button rebootBtn = (Button) rootView.findViewById(R.id.btn_056_reboot);
            rebootBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reboot();
                }
            });
            // Loading starts as soon as the view exists; prefs must already be set, because the
            // task reads it.
            loadRouter();
        }
    }

    /**
     * Returns the readSystem map, or null on any failure so that onPostExecute shows the error
     * toast.
     */
    private class RouterLoadTask extends AsyncTask<Void, Void, Map<String, String>> {

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Looked up on the UI thread in onPreExecute, before the background work starts.
            progressBar = (ProgressBar) rootView.findViewById(R.id.prog_056);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Map<String, String> doInBackground(Void... voids) {
            Map<String, String> resource = null;
            try {
                resource = SystemMonitorFragment.readSystem(prefs);
            } catch (MikrotikApiException e) {
                Crashlytics.log(Log.ERROR, "056_Router", e.getMessage());
                _1000.hasError = true;
                resource = null;
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "056_Router2", e.getMessage());
                _1000.hasError = true;
                resource = null;
            }
            return resource;
        }

        @Override
        protected void onPostExecute(Map<String, String> resource) {
            super.onPostExecute(resource);
            // getString throws once the fragment is detached, so a result that arrives after the
            // user has left is dropped.
            if (getContext() != null && isAdded()) {
                progressBar.setVisibility(View.GONE);
                if (resource != null) {
                    ((TextView) rootView.findViewById(R.id.tv_056_identity))
                            .setText(getString(R.string.router_identity, resource.get("identity")));
                    ((TextView) rootView.findViewById(R.id.tv_056_board))
                            .setText(getString(R.string.router_board, resource.get("board-name")));
                    ((TextView) rootView.findViewById(R.id.tv_056_version))
                            .setText(getString(R.string.version_label, resource.get("version")));
                } else {
                    Toast.makeText(getContext(), R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private class RebootTask extends AsyncTask<Void, Void, String> {

        ProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) rootView.findViewById(R.id.prog_056);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Stays "f" unless every step up to and including the reboot command finishes without
            // an exception; onPostExecute turns "t" or "f" into a success or error toast.
            String result = "f";
            try {
                ApiConnection connector = ApiConnection.connect(prefs.getString("address", ""));
                connector.login(prefs.getString("username", ""), prefs.getString("password", ""));
                connector.execute("/system/reboot");
                connector.close();
                result = "t";
            } catch (MikrotikApiException e) {
                Crashlytics.log(Log.ERROR, "056_Reboot", e.getMessage());
                _1000.hasError = true;
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "056_Reboot2", e.getMessage());
                _1000.hasError = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (getContext() != null && isAdded()) {
                progressBar.setVisibility(View.GONE);
                if (result.equals("t")) {
                    Toast.makeText(getContext(), R.string.mission_done_successfully, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
