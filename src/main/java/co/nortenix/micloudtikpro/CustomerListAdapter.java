/*
 * Shows a customer table in a list: row 0 is a fixed header, and each later row i draws entry i-1
 * of six parallel lists (names, point names, phones, debts, ids, deleted flags). Rows take no
 * clicks themselves; only their edit and delete icons act. Edit opens the customer form with the
 * row's values as extras. Delete asks for confirmation and runs DeleteCustomerTask, which sends
 * the customer id to the server and, on success, removes that index from all six lists and
 * redraws. The chosen row's list index passes from the click handler to the task through
 * selectedPosition.
 */
package co.nortenix.micloudtikpro;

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

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerListAdapter extends BaseAdapter {

    Context context;
    Boolean canEdit, canDelete;

    /**
     * Parallel lists indexed by customer: entry k of each describes the same customer, so they
     * must stay equal in length and be changed together; deletedFlags holds "1" for a deleted
     * customer.
     */
    ArrayList<String> names, pointNames, phones, debts, ids, deletedFlags;
    /**
     * List index (row position minus one) of the customer whose icon was last tapped; set in a
     * click handler and read later by DeleteCustomerTask, both on its background thread and after
     * it finishes.
     */
    int selectedPosition;

    /**
     * Keeps the caller's list objects themselves, so removals after a delete also change them;
     * canEdit and canDelete only decide whether an icon acts or shows the no-privilege toast.
     */
    public CustomerListAdapter(Context context, ArrayList<String> names, ArrayList<String> pointNames,
                               ArrayList<String> phones, ArrayList<String> debts, ArrayList<String> ids, ArrayList<String> deletedFlags,
                               boolean canEdit, boolean canDelete) {
        this.context = context;
        this.names = names;
        this.pointNames = pointNames;
        this.phones = phones;
        this.debts = debts;
        this.ids = ids;
        this.deletedFlags = deletedFlags;
        this.canEdit = canEdit;
        this.canDelete = canDelete;
    }



    @Override
    public int getCount() {
        // One extra row for the header: with 3 customers there are 4 rows, numbered 0 to 3.
        return names.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        // Item and id are both just the row position, which the click handlers rely on when they
        // call getItemId.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Every row is disabled, so the list itself reacts to no row taps; only the icon listeners
        // do.
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // Each row gets its own view type because getItemViewType returns the position, so the
        // number of types equals the row count and grows with the data.
        return this.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A recycled row would keep the look of the row it showed before (a deleted row's grey
        // text and hidden actions), so each row is inflated anew.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = layoutInflater.inflate(R.layout.l_715_row, null);

        final ImageView deleteImage = view.findViewById(R.id.img_715_delete);
        final ImageView editImage = view.findViewById(R.id.img_715_edit);
        TextView nameTextView = view.findViewById(R.id.tv_715_name);
        TextView pointNameTextView = view.findViewById(R.id.tv_715_point_name);
        TextView phoneTextview = view.findViewById(R.id.tv_715_phone);
        final TextView debtTextView = view.findViewById(R.id.tv_715_debt);
        TextView deletedTextView = view.findViewById(R.id.tv_715_deleted);

        // Copied into a final local so the click listeners below can capture it.
        final int position = i;

        // position 0 is the header row
        if (position == 0) {
            nameTextView.setText(R.string.full_name);
            pointNameTextView.setText(R.string.point_name);
            phoneTextview.setText(R.string.phone_no);
            debtTextView.setText(R.string.debt);

            nameTextView.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            pointNameTextView.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            phoneTextview.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            debtTextView.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));

            // The header keeps the icons' space in the layout but hides them.
            deleteImage.setVisibility(View.INVISIBLE);
            editImage.setVisibility(View.INVISIBLE);
        } else {
            // Data rows are shifted by one past the header: row 1 shows list index 0.
            nameTextView.setText(names.get(position - 1));
            pointNameTextView.setText(pointNames.get(position - 1));
            phoneTextview.setText(phones.get(position - 1));
            debtTextView.setText(debts.get(position - 1));

            // deleted customers are shown greyed out without actions
            if (deletedFlags.get(position - 1).equals("1")) {
                // No click listeners are attached on this branch, so a deleted customer's row has
                // no actions at all.
                deleteImage.setVisibility(View.INVISIBLE);
                editImage.setVisibility(View.INVISIBLE);
                deletedTextView.setVisibility(View.VISIBLE);

                nameTextView.setTextColor(context.getResources().getColor(R.color.text_color));
                pointNameTextView.setTextColor(context.getResources().getColor(R.color.text_color));
                phoneTextview.setTextColor(context.getResources().getColor(R.color.text_color));
                debtTextView.setTextColor(context.getResources().getColor(R.color.text_color));
            } else {
                deleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (canDelete) {
                            // getItemId returns its argument, so this is the list index position -
                            // 1; for example, tapping row 3 stores 2.
                            selectedPosition = (int) getItemId(position - 1);
                            new AlertDialog.Builder(context).setTitle(R.string.sure_delete_cust)
                                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Runs only after the user confirms; the task reads
                                            // selectedPosition when it builds its request.
                                            new DeleteCustomerTask().execute();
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
                            selectedPosition = (int) getItemId(position - 1);
                            // The form receives caller "715" plus the customer's id, name, point
                            // name (as profile_name), phone and debt from the same index.
                            Intent intent = new Intent(context, _700_Create_Customer.class);
                            intent.putExtra("caller", "715");
                            intent.putExtra("id", ids.get(selectedPosition));
                            intent.putExtra("name", names.get(selectedPosition));
                            intent.putExtra("profile_name", pointNames.get(selectedPosition));
                            intent.putExtra("phone", phones.get(selectedPosition));
                            intent.putExtra("debt", debts.get(selectedPosition));
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, R.string.no_privilege, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        return view;
    }

    /**
     * Deletes the customer at selectedPosition on the server: onPreExecute shows a progress dialog
     * on the UI thread, doInBackground sends the request, and onPostExecute dismisses the dialog
     * and reacts to the reply.
     */
    private class DeleteCustomerTask extends AsyncTask<Void, Void, String> {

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
            String response;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Missing preferences fall back to "0" rather than null, so the request is still
            // built.
            String token = sharedPreferences.getString("token", "0");
            String user_id = sharedPreferences.getString("user_id", "0");
            // Form-encoded parameters: the session token, the customer's id taken from the ids
            // list, and the signed-in user's id as user_id_.
            String params = "token=" + token + "&customer_id=" + ids.get(selectedPosition) +
                    "&user_id_=" + user_id;
            try {
                ApiClient apiClient = new ApiClient();

                // Sent as the delete_customer action; the reply is parsed as a JSON object in
                // onPostExecute.
                response = apiClient.sendRequest(params, "delete_customer", 2);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "715_1", e.getMessage());
                // Besides logging, this sets the shared failure flag on _1000.
                _1000.failed = true;
                // This marker makes onPostExecute skip parsing and show the error toast.
                response = "error";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if (context != null) {
                progressDialog.dismiss();
                if (!response.equals("error")) {
                    try {
                        JSONObject responseObj = new JSONObject(response);

                        // An "Exception" key means the server refused; if its text contains
                        // "Token", a token message is shown and _1015 is started, otherwise the
                        // generic error toast appears.
                        if (responseObj.has("Exception")) {
                            if (responseObj.getString("Exception").contains("Token")) {
                                Toast.makeText(context, R.string.token_problem, Toast.LENGTH_SHORT).show();
                                context.startActivity(new Intent(context, _1015.class));
                            } else {
                                Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                            }
                        } else if (responseObj.getBoolean("success")) {
                            // Only a true "success" changes the local lists.
                            Toast.makeText(context, R.string.mission_done_successfully, Toast.LENGTH_SHORT).show();
                            // The same index is removed from all six lists so they stay aligned;
                            // notifyDataSetChanged then redraws, and every later customer moves up
                            // one row.
                            ids.remove(selectedPosition);
                            names.remove(selectedPosition);
                            pointNames.remove(selectedPosition);
                            phones.remove(selectedPosition);
                            debts.remove(selectedPosition);
                            deletedFlags.remove(selectedPosition);
                            CustomerListAdapter.this.notifyDataSetChanged();
                        } else {
                            Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // Malformed JSON or a missing "success" key lands here, so the user still
                        // sees the error toast.
                        Crashlytics.log(Log.ERROR, "715_2", e.getMessage());
                        _1000.failed = true;
                        Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Crashlytics.log(Log.ERROR, "715_2", e.getMessage());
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
