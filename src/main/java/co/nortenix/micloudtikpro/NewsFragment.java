/*
 * Shows the list of notifications fetched from the server. onCreateView inflates the layout and
 * caches the context. onViewCreated then reads the default shared preferences, finds the list and
 * starts NewsLoadTask, but only when that context is non-null. The task posts the stored token and
 * user id, with "0" when absent. It builds parallel lists from the JSON reply on the UI thread and
 * hands six of them to NotificationAdapter.
 */
package co.nortenix.micloudtikpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends android.support.v4.app.Fragment {


    View rootView;
    SharedPreferences prefs;
    ListView newsList;
    Context context;

    /**
     * Each call starts a new task with fresh lists, and nothing cancels a task that is already
     * running.
     */
    private void loadNews() {

        new NewsLoadTask().execute();


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_890_latest_news, container, false);
        // getContext() is null when the fragment is not attached; onViewCreated and onPostExecute
        // both test this cached value before touching views.
        context=getContext();
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(context!=null) {


            prefs = PreferenceManager.getDefaultSharedPreferences(context);


            newsList = (ListView) rootView.findViewById(R.id.list_890);
            loadNews();

        }
    }

    private class NewsLoadTask extends AsyncTask<Void, Void, String> {


        /**
         * Filled in parallel, so index i of every list describes the same notification.
         */
        ArrayList ids;
        ArrayList topics, bodies, imagePaths, createdDates, actionNames, actionContents;

        /**
         * The lists are created here on the UI thread before the background work, so every
         * execution starts with them empty.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ids = new ArrayList();
            topics = new ArrayList();
            bodies = new ArrayList();
            imagePaths = new ArrayList();
            createdDates = new ArrayList();
            actionNames = new ArrayList();
            actionContents = new ArrayList();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // "error" is kept when the request throws. It is not valid JSON, so onPostExecute
            // lands in its JSONException branch and shows the generic error toast.
            String responseStr = "error";
            try {
                // A form-style body in which the key user_id_ carries the stored user_id value.
                String body = "token=" + prefs.getString("token", "0") + "&user_id_=" + prefs.getString("user_id", "0");
                ApiClient apiClient = new ApiClient();
                responseStr = apiClient.sendRequest(body, "view_notifications", 2);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "890_Get_News", e.getMessage());
                _1000.hasError = true;
                e.printStackTrace();
            }

            return responseStr;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            Log.e("890", response);

            if (context != null) {
                // The progress bar is hidden for every outcome as soon as the response arrives,
                // before any parsing.
                ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.prog_890);
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);


                    // A reply carrying an "Exception" key is a server-side failure. If its message
                    // mentions "Token", a toast appears and _1015 is started; otherwise only the
                    // generic error toast is shown.
                    if (jsonObject.has("Exception")) {

                        if (jsonObject.getString("Exception").contains("Token")) {
                            Toast.makeText(context, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            Intent startIntent = new Intent(context, _1015.class);
                            startActivity(startIntent);
                        } else {

                            Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // getBoolean throws JSONException when "success" is missing, which is
                        // handled by the catch below.
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {

                            JSONArray newsJsonArr = jsonObject.getJSONArray("notifications");

                            // A missing field makes getString throw, which abandons the loop with
                            // partly filled lists; the adapter is then never set.
                            for (int i = 0; i < newsJsonArr.length(); i++) {

                                JSONObject newsObj = newsJsonArr.getJSONObject(i);
                                String id = newsObj.getString("id");
                                String topic = newsObj.getString("topic");
                                String body = newsObj.getString("body");
                                String imagePath = newsObj.getString("imagePath");
                                // Only an exact " 00:00:00" suffix is stripped, so a midnight
                                // timestamp shows just its date while any other time stays.
                                String createdDate = newsObj.getString("created_at").replace(" 00:00:00", "");
                                String actionName = newsObj.getString("action_name");
                                String actionContent = newsObj.getString("action_content");



                                ids.add(id);
                                topics.add(topic);
                                bodies.add(body);
                                imagePaths.add(imagePath);
                                createdDates.add(createdDate);
                                actionNames.add(actionName);
                                actionContents.add(actionContent);


                            }


                            // An empty array leaves the list untouched and only shows the no-news
                            // toast.
                            if (newsJsonArr.length() > 0) {
                                // The argument order maps topics to the adapter's titles and
                                // actionContents to its actionData.
                                NotificationAdapter newsAdapter = new NotificationAdapter(getContext(), topics, bodies, imagePaths, createdDates, actionNames, actionContents);
                                newsList.setAdapter(newsAdapter);
                                newsList.setVisibility(View.VISIBLE);
                            } else Toast.makeText(context, R.string.no_news, Toast.LENGTH_SHORT).show();

                        } else {

                            Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }

                    }

                } catch (JSONException e) {
                    // The error is logged to Crashlytics under "890_2" and _1000.failed is set
                    // before the toast.
                    Crashlytics.log(Log.ERROR, "890_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(getContext(), R.string.error_in_mission, Toast.LENGTH_SHORT).show();
            }
        }


    }


}
