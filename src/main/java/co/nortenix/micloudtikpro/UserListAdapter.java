/*
 * Shows a user table in a list: row 0 is a fixed header, and each later row draws entry i-1 of the
 * parallel names, user names, phones and user ids lists. Rows take no clicks. The edit icon runs
 * LoadPrivilegesTask, which fetches the chosen user's privileges and then opens the privilege form
 * with them. The delete icon asks for confirmation and runs DeleteUserTask, which finishes the
 * hosting activity when the server reports success. The user id picked in a click handler reaches
 * both tasks through selectedUserId.
 */
package co.nortenix.micloudtikpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListAdapter extends BaseAdapter {

    Context context;
    Boolean canEdit, canDelete;

    /**
     * Parallel lists indexed by user: entry k of each describes the same user, and userIds
     * supplies the server id sent in requests.
     */
    ArrayList<String> names, userNames, phones, userIds;
    /**
     * Server id of the user whose icon was last tapped; written by the click handlers and read by
     * both tasks on their background threads.
     */
    String selectedUserId;

    /**
     * canEdit and canDelete only decide whether an icon acts or shows the no-privilege toast.
     */
    public UserListAdapter(Context context, ArrayList<String> names, ArrayList<String> userNames,
                           ArrayList<String> phones, ArrayList<String> userIds, boolean canEdit, boolean canDelete) {
        this.context = context;
        this.names = names;
        this.userNames = userNames;
        this.phones = phones;
        this.userIds = userIds;
        this.canEdit = canEdit;
        this.canDelete = canDelete;
    }



    @Override
    public int getCount() {
        // One extra row for the header: with 2 users there are 3 rows.
        return names.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Every row is disabled, so only the icon listeners respond to taps.
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // Each position is its own view type, matching getItemViewType returning the position.
        return this.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A view is inflated only when none is handed in; otherwise the given view's texts and
        // listeners are set again.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.l_695_row, null);
        }

        final ImageView deleteImage = view.findViewById(R.id.img_695_delete);
        final ImageView editImage = view.findViewById(R.id.img_695_edit);
        TextView nameTextView = view.findViewById(R.id.tv_695_name);
        TextView userNameTextView = view.findViewById(R.id.tv_695_user_name);
        TextView phoneTextview = view.findViewById(R.id.tv_695_phone);

        // Copied into a final local so the click listeners can capture it.
        final int position = i;

        // position 0 is the header row
        if (position == 0) {
            nameTextView.setText(R.string.full_name);
            userNameTextView.setText(R.string.username);
            phoneTextview.setText(R.string.phone_no);

            nameTextView.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            userNameTextView.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            phoneTextview.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));

            // The header hides both icons and sets no listeners on them.
            deleteImage.setVisibility(View.INVISIBLE);
            editImage.setVisibility(View.INVISIBLE);
        } else {
            // Data rows are shifted by one past the header: row 1 shows list index 0.
            nameTextView.setText(names.get(position - 1));
            userNameTextView.setText(userNames.get(position - 1));
            phoneTextview.setText(phones.get(position - 1));
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canDelete) {
                        // getItemId(position) returns position, so subtracting one gives the list
                        // index: tapping row 2 picks userIds entry 1.
                        selectedUserId = userIds.get((int) getItemId(position) - 1);
                        new AlertDialog.Builder(context).setTitle(R.string.sure_delete_user)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The empty string matches DeleteUserTask's String
                                        // parameter type; doInBackground does not read it.
                                        new UserListAdapter.DeleteUserTask().execute("");
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null).show();
                    } else {
                        Toast.makeText(context, R.string.no_privilege, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            editImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canEdit) {
                        selectedUserId = userIds.get((int) getItemId(position) - 1);
                        // The privilege form is not opened here but from LoadPrivilegesTask's
                        // onPostExecute, once the privileges have arrived.
                        new UserListAdapter.LoadPrivilegesTask().execute();
                    } else {
                        Toast.makeText(context, R.string.no_privilege, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        return view;
    }

    /**
     * Fetches the selected user's privileges with the view_user_privs action, showing a progress
     * dialog meanwhile, then passes them to the privilege form.
     */
    private class LoadPrivilegesTask extends AsyncTask<Void, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.please_wait));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Stays null when the request throws; unlike the delete tasks, no "error" marker is
            // set here.
            String response = null;
            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                String token = sharedPreferences.getString("token", "0");
                String userId = sharedPreferences.getString("user_id", "0");
                // user_id carries the selected user, while user_id_ carries the signed-in user
                // read from preferences.
                String params = "token=" + token + "&user_id=" + selectedUserId + "&user_id_="
                        + userId;
                ApiClient apiClient = new ApiClient();

                response = apiClient.sendRequest(params, "view_user_privs", 2);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "695_1", e.getMessage());
                _1000.failed = true;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if (context != null) {
                progressDialog.dismiss();
                try {
                    JSONObject responseObj = new JSONObject(response);

                    // A token-related "Exception" text shows the token message and starts _1015;
                    // any other server exception gets the generic error toast.
                    if (responseObj.has("Exception")) {
                        if (responseObj.getString("Exception").contains("Token")) {
                            Toast.makeText(context, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            context.startActivity(new Intent(context, _1015.class));
                        } else {
                            Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }
                    } else if (responseObj.getBoolean("success")) {
                        // Builds a comma-separated list of ids with a trailing comma: privileges
                        // with priv_id 3 and 7 give "3,7,", and an empty array gives "".
                        JSONArray privs = responseObj.getJSONArray("privs");
                        String allPrivs = "";
                        for (int j = 0; j < privs.length(); j++) {
                            allPrivs = allPrivs + privs.getJSONObject(j).getInt("priv_id") + ",";
                        }
                        Intent intent = new Intent(context, _680_Create_User_Privileges.class);
                        intent.putExtra("caller", "695");
                        intent.putExtra("privs", allPrivs);
                        // The selected user's id is sent to the form under the customer_id key.
                        intent.putExtra("customer_id", selectedUserId);
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "695_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Crashlytics.log(Log.ERROR, "695_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Deletes the user in selectedUserId with the delete_user action, showing a progress dialog
     * while the request runs.
     */
    private class DeleteUserTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.please_wait));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String token = sharedPreferences.getString("token", "0");
            String userId = sharedPreferences.getString("user_id", "0");
            // The same parameter layout as the privileges request: the selected user as user_id
            // and the signed-in user as user_id_.
            String params = "token=" + token + "&user_id=" + selectedUserId + "&user_id_="
                    + userId;
            try {
                ApiClient apiClient = new ApiClient();

                response = apiClient.sendRequest(params, "delete_user", 2);
            } catch (Exception e) {
                // Logged, the shared failure flag is set, and the reply becomes the marker that
                // onPostExecute checks.
                Crashlytics.log(Log.ERROR, "695_3", e.getMessage());
                _1000.failed = true;
                response = "error";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if (context != null) {
                progressDialog.dismiss();
                // The "error" marker skips parsing and shows the error toast.
                if (!response.equals("error")) {
                    try {
                        JSONObject responseObj = new JSONObject(response);

                        if (responseObj.has("Exception")) {
                            if (responseObj.getString("Exception").contains("Token")) {
                                Toast.makeText(context, R.string.token_problem, Toast.LENGTH_SHORT).show();
                                context.startActivity(new Intent(context, _1015.class));
                            } else {
                                Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                            }
                        } else if (responseObj.getBoolean("success")) {
                            Toast.makeText(context, R.string.mission_done_successfully, Toast.LENGTH_SHORT).show();
                            // The local lists are not changed; instead the hosting activity is
                            // finished, so context must be an Activity for the cast below to
                            // succeed.
                            UserListAdapter.this.notifyDataSetChanged();
                            ((Activity) context).finish();
                        } else {
                            Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // Malformed JSON or a missing "success" key lands here and shows the error
                        // toast.
                        Crashlytics.log(Log.ERROR, "695_4", e.getMessage());
                        _1000.failed = true;
                        Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        // Any other failure, including a failed Activity cast, gets the same
                        // logging, failure flag and toast.
                        Crashlytics.log(Log.ERROR, "695_4", e.getMessage());
                        _1000.failed = true;
                        Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
