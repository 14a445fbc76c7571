/*
 * Shows the cash box balance and the profit for a chosen date range. onActivityCreated caches the
 * context, wires the date texts and icons to showDatePicker and the search button to loadProfits,
 * sets default range strings, then runs BoxLoadTask once. ProfitsLoadTask reads startDate and
 * endDate, which only the defaults and the date picker write. Both tasks post the stored token,
 * user id and box id, and they share the prog_880 progress bar. Picking a date hides the result
 * area and shows the search button again until a new profit result arrives.
 */
package co.nortenix.micloudtikpro;

import android.app.DatePickerDialog;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsFragment extends android.support.v4.app.Fragment {


    View rootView;
    SharedPreferences prefs;
    /**
     * These are the range strings sent to the server. startDate ends in " 00:00:00" and endDate in
     * " 23:59:59", so the range covers whole days; the text views show a slash-separated form
     * instead.
     */
    String startDate, endDate;
    /**
     * Cached in onActivityCreated; the picker and every task callback test it for null before
     * touching views.
     */
    Context context;

    private void loadBox() {

        // An AsyncTask instance runs only once, so each load creates a new one.
        new BoxLoadTask().execute();


    }

    private void loadProfits() {

        // Runs once per search tap; an earlier profit task is not cancelled and may finish after a
        // later one.
        new ProfitsLoadTask().execute();
    }

    /**
     * index 0 edits the start date and 1 edits the end date; any other value opens the dialog but
     * stores nothing.
     */
    private void showDatePicker(final int index) {
        if (context != null) {

                // Hiding the result and showing the button again means a profit shown for an old
                // range never sits next to a newly picked date.
                rootView.findViewById(R.id.layout_880_result).setVisibility(View.GONE);
                rootView.findViewById(R.id.layout_880_button).setVisibility(View.VISIBLE);
                // The dialog always opens on today's date, not on the currently chosen one.
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int y, int m, int d) {

                        if (index == 0) {
                            // DatePicker months are zero-based, so m + 1 is stored. For example,
                            // picking day 5 of the third month gives m = 2 and a start string of
                            // y-3-5 00:00:00. Neither month nor day is zero-padded.
                            startDate = y + "-" + (m + 1) + "-" + d + " 00:00:00";
                            ((TextView) rootView.findViewById(R.id.tv_880_start_date)).setText(y + "/" + (m + 1) + "/" + d);
                        }
                        if (index == 1) {
                            // The end-of-day time makes the chosen end day inclusive.
                            endDate = y + "-" + (m + 1) + "-" + d + " 23:59:59";
                            ((TextView) rootView.findViewById(R.id.tv_880_end_date)).setText(y + "/" + (m + 1) + "/" + d);
                        }

                    }
                }, year, month, day).show();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This method only inflates the layout; the context, listeners and first load are set up
        // in onActivityCreated.
        rootView = inflater.inflate(R.layout.l_880_general_reports, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

       context = getContext();
        // When the fragment is detached, nothing is wired and nothing loads.
        if(context!=null) {

            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            final Button execSearchBtn = (Button) rootView.findViewById(R.id.btn_880_search);

            final TextView startDateTV = (TextView) rootView.findViewById(R.id.tv_880_start_date);
            final TextView endDateTV = (TextView) rootView.findViewById(R.id.tv_880_end_date);
            final ImageView startDateIcon = (ImageView) rootView.findViewById(R.id.img_880_start_date);
            final ImageView endDateIcon = (ImageView) rootView.findViewById(R.id.img_880_end_date);
            // Each date's text and icon open the same picker with the same index, so either one
            // edits that end of the range.
            startDateTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker(0);
                }
            });
            startDateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker(0);
                }
            });
            endDateTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker(1);
                }
            });
            endDateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker(1);
                }
            });
            // Search runs only the profit query; the box balance is loaded once, at start.
            execSearchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    loadProfits();
                }
            });
            //set default dates
            Calendar c = Calendar.getInstance();
            // These defaults let a search run before any date is picked. BoxLoadTask does not send
            // them.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            startDateTV.setText(year + "/" + month + "/" + day);
            startDate = year + "-" + month + "-" + day + " 00:00:00";
            endDateTV.setText(year + "/" + (month + 1) + "/" + day);
            endDate = year + "-" + (month + 1) + "-" + day + " 23:59:59";
            // The box balance loads straight away and does not depend on the date range.
            loadBox();
        }
    }

    private class BoxLoadTask extends AsyncTask<Void, Void, String> {

        /**
         * Held from onPreExecute so onPostExecute hides the same bar. ProfitsLoadTask finds the
         * same view id, so whichever task finishes first hides it for both.
         */
        ProgressBar progressBar;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) rootView.findViewById(R.id.prog_880);
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(Void... voids) {
            // "error" is not JSON, so a failed request ends in the JSONException branch below,
            // after _1000.failed has been set here.
            String responseStr = "error";
            try {
                String boxId = prefs.getString("box_id", "0");
                String body = "token=" + prefs.getString("token", "0") + "&user_id_=" + prefs.getString("user_id", "0") + "&box_id=" + boxId;
                ApiClient apiClient = new ApiClient();
                responseStr = apiClient.sendRequest(body, "view_box", 2);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "880_3", e.getMessage());
                _1000.failed = true;
            }

            return responseStr;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            Log.e("reports", response);


            if (context != null) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);


                    // An "Exception" key containing "Token" shows the token toast and starts
                    // _1015; any other exception text shows the generic error toast.
                    if (jsonObject.has("Exception")) {

                        if(jsonObject.getString("Exception").contains("Token"))
                        {
                            Toast.makeText(context, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            Intent startIntent = new Intent(context, _1015.class);
                            startActivity(startIntent);
                        }
                        else {

                            Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {

                            final TextView boxTV = (TextView) rootView.findViewById(R.id.tv_880_box);
                            // box arrives as a string and is parsed only to choose the colour.
                            // Zero counts as non-negative and shows green; the server's text is
                            // displayed unchanged.
                            Double box = Double.valueOf(jsonObject.getString("box"));
                            if (box >= 0)
                                boxTV.setTextColor(context.getResources().getColor(R.color.green_dark));
                            else
                                boxTV.setTextColor(getResources().getColor(R.color.red_dark));
                            boxTV.setText(jsonObject.getString("box"));

                        } else Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "880_4", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }

            }
        }


    }

    private class ProfitsLoadTask extends AsyncTask<Void, Void, String> {

        ProgressBar progressBar;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar = (ProgressBar) rootView.findViewById(R.id.prog_880);
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(Void... voids) {
            String responseStr = "error";
            try {
                String boxId = prefs.getString("box_id", "0");
                String netId = prefs.getString("net_id", "0");
                // The body is built when doInBackground runs. A date picked after that point is
                // not sent with this search.
                String body = "token=" + prefs.getString("token", "0") + "&user_id_=" + prefs.getString("user_id", "0") + "&net_id=" + netId + "&box_id=" + boxId + "&start_date=" + startDate + "&end_date=" + endDate;
                // Both range strings are written to the error log on every search.
                Log.e("start_date", startDate);
                Log.e("end_date", endDate);
                ApiClient apiClient = new ApiClient();
                responseStr = apiClient.sendRequest(body, "view_profits", 2);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "880_1", e.getMessage());
                _1000.failed = true;
            }

            return responseStr;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);


            if (context != null) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);


                    if (jsonObject.has("Exception")) {

                        if(jsonObject.getString("Exception").contains("Token"))
                        {
                            Toast.makeText(context, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            Intent startIntent = new Intent(context, _1015.class);
                            startActivity(startIntent);
                        }
                        else {

                            Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {

                            final TextView profitsTV = (TextView) rootView.findViewById(R.id.tv_880_profits);
                            // get(...).toString() accepts real_amount whether the JSON holds a
                            // number or a string. For example, -12.5 gives the red colour and the
                            // down arrow, while 0 gives green and the up arrow.
                            Double profits = Double.valueOf(jsonObject.get("real_amount").toString());
                            if (profits >= 0) {
                                profitsTV.setTextColor(context.getResources().getColor(R.color.green_dark));
                                ((ImageView) rootView.findViewById(R.id.img_880_arrow)).setImageResource(R.drawable.up_icon);
                            } else {
                                profitsTV.setTextColor(getResources().getColor(R.color.red_dark));
                                ((ImageView) rootView.findViewById(R.id.img_880_arrow)).setImageResource(R.drawable.down_icon);
                            }
                            profitsTV.setText(jsonObject.get("real_amount").toString());
                            // Only a successful profit result swaps the button area for the result
                            // area; a failure leaves the button visible for another try.
                            rootView.findViewById(R.id.layout_880_result).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.layout_880_button).setVisibility(View.GONE);
                        } else {
                            Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }

                    }

                } catch (JSONException e) {
                    // A parse failure is logged under "880_2", sets _1000.failed and shows the
                    // generic error toast.
                    Crashlytics.log(Log.ERROR, "880_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }

            }
        }


    }
}
