/*
 * Shows card categories in a list: a header row comes first, then one row per category, built from
 * five parallel lists the caller passes in and this adapter holds by reference. Rows flagged "1"
 * show a deleted label and no actions. Other rows get delete and edit icons, and the canDelete and
 * canEdit flags are checked on each tap. Edit opens _720_Create_Card_Cat with the row's values.
 * Delete asks for confirmation, then DeleteCardTask posts the card id as "delete_card"; on success
 * it removes that index from all five lists, which also changes the caller's lists, and redraws.
 * The tapped index passes from the click handlers to the task through selectedPosition.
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CardCategoryAdapter extends BaseAdapter {

    Context context;
    /**
     * Index i in cardIds, cardNames, prices, balances and deletedFlags describes the same
     * category, shown at row i + 1. Each list must be at least as long as cardNames, because
     * getCount counts only cardNames.
     */
    private ArrayList<String> cardIds;
    private ArrayList<String> cardNames;
    private ArrayList<String> prices;
    private ArrayList<String> balances;
    /**
     * The value "1" marks a deleted category. Any other value, "0" included, leaves the row
     * active.
     */
    private ArrayList<String> deletedFlags;
    /**
     * Zero-based list index of the row last tapped for edit or delete. DeleteCardTask reads it
     * twice: once to build the request and again to remove the entries after the answer arrives.
     */
    int selectedPosition;
    /**
     * Boxed from the constructor's primitives. They are checked when an icon is tapped, not when
     * the row is drawn, so the icons stay visible and a tap without the right shows a no-privilege
     * toast.
     */
    Boolean canEdit ,canDelete ;

    public CardCategoryAdapter(Context context, ArrayList<String> cardIds, ArrayList<String> cardNames, ArrayList<String> prices, ArrayList<String> balances, ArrayList<String> deletedFlags, boolean canEdit, boolean canDelete) {
        this.context = context;
        this.cardIds = cardIds;
        this.cardNames = cardNames;
        this.prices = prices;
        this.balances = balances;
        this.deletedFlags = deletedFlags;
        this.canEdit = canEdit;
        this.canDelete = canDelete;
    }


    /**
     * No row can be selected as a whole; only the icon listeners react to taps.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }


    @Override
    public int getCount() {
        // One extra row for the header. For example, 3 categories give 4 rows: row 0 is the header
        // and rows 1 to 3 map to indexes 0 to 2.
        return cardNames.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The position itself stands in for the item, so getItemId(position - 1) in the click
        // handlers is simply the list index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type. The type count is derived from getCount, so each
        // type stays below the count, as ListView requires.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return getCount();
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row would keep the look of the row it showed before (a deleted row's grey
        // text and hidden actions), so each row is inflated anew.
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi = mInflater.inflate(R.layout.l_735_row, null);
        ImageView deleteImage = (ImageView) vi.findViewById(R.id.img_735_delete);
        ImageView editImage = (ImageView) vi.findViewById(R.id.img_735_edit);
        TextView nameTxt = (TextView) vi.findViewById(R.id.tv_735_name);
        TextView priceTxt = (TextView) vi.findViewById(R.id.tv_735_price);
        TextView cardsTxt = (TextView) vi.findViewById(R.id.tv_735_cards_no);
        TextView deletedTxt = (TextView) vi.findViewById(R.id.tv_735_deleted);


        // row 0 is the header
        if (position == 0) {

            // The header keeps the text the layout gives it and is only recoloured.
            nameTxt.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            priceTxt.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            cardsTxt.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));

            deleteImage.setVisibility(View.INVISIBLE);
            editImage.setVisibility(View.INVISIBLE);

        } else {

            // Row positions are one ahead of list indexes because of the header.
            nameTxt.setText(cardNames.get(position - 1));
            priceTxt.setText(prices.get(position - 1));
            cardsTxt.setText(balances.get(position - 1));

            // A null flag would throw here.
            if (deletedFlags.get(position - 1).equals("1")) {
                // Deleted rows get no click listeners, so their hidden icons can never trigger
                // edit or delete.
                deletedTxt.setVisibility(View.VISIBLE);
                deleteImage.setVisibility(View.INVISIBLE);
                editImage.setVisibility(View.INVISIBLE);

                nameTxt.setTextColor(context.getResources().getColor(R.color.text_color));
                priceTxt.setTextColor(context.getResources().getColor(R.color.text_color));
                cardsTxt.setTextColor(context.getResources().getColor(R.color.text_color));
            } else {
                deleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(canDelete) {
                        // Set before the dialog opens, because the task started from the positive
                        // button reads it later.
                        selectedPosition = (int) getItemId(position - 1);

                        new AlertDialog.Builder(context)
                                .setTitle(R.string.sure_delete_card_cat)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // An AsyncTask can run only once, so each confirmation
                                        // creates a new one.
                                        DeleteCardTask deleteCardTask = new DeleteCardTask();
                                        deleteCardTask.execute();

                                    }
                                })
                                .setNegativeButton(R.string.cancel, null).show();
                        }else {
                            Toast.makeText(context,R.string.no_privilege,Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                editImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(canEdit) {
                            selectedPosition = (int) getItemId(position - 1);
                            // The "735" caller tag and the row's id, name, price and balance go
                            // along as extras for the edit screen.
                            Intent intent = new Intent(context, _720_Create_Card_Cat.class);
                            intent.putExtra("caller", "735");
                            intent.putExtra("id", cardIds.get(selectedPosition));
                            intent.putExtra("name", cardNames.get(selectedPosition));
                            intent.putExtra("price", prices.get(selectedPosition));
                            intent.putExtra("balance", balances.get(selectedPosition));
                            context.startActivity(intent);
                        }else {
                            Toast.makeText(context,R.string.no_privilege,Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        return vi;
    }


    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground runs deleteCard off
     * it, and onPostExecute passes the server text to onDeleteResult.
     */
    private class DeleteCardTask extends AsyncTask<Void, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Void... strings) {
            return deleteCard();
        }

        @Override
        protected void onPostExecute(String result) {
            onDeleteResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.please_wait));
            progressDialog.show();
        }


        /**
         * Reads the token and user id from the default preferences, each "0" if missing, and sends
         * them with the selected card id. Any exception during the request is logged, sets
         * _1000.failed and comes back as the string "error".
         */
        protected String deleteCard(Void... params) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String token = sharedPreferences.getString("token", "0");
            String userId = sharedPreferences.getString("user_id", "0");

            String postData = "token=" + token + "&card_id=" + cardIds.get(selectedPosition) + "&user_id_=" + userId;

            String result;
            try {
                ApiClient apiClient = new ApiClient();
                result = apiClient.request(postData,"delete_card", 2);

            } catch (Exception e) {
                com.crashlytics.android.Crashlytics.log(Log.ERROR, "735_1", e.getMessage());
                _1000.failed = true;
                result = "error";
            }
            return result;
        }


        /**
         * The "error" string only dismisses the dialog. An "Exception" key whose text contains
         * "Token" shows a toast and opens _1015, and any other exception text shows a generic
         * error. Without "Exception", the "success" boolean decides; if it is missing, a
         * JSONException lands in the catch below.
         */
        protected void onDeleteResult(String result) {
            super.onPostExecute(result);

            if (context != null) {
                progressDialog.dismiss();

                // A failed request gets no toast here; the only visible sign is the dialog
                // closing.
                if (!result.equals("error")) {

                    try {

                        JSONObject jsonObject = new JSONObject(result);

                        if (jsonObject.has("Exception")) {

                            if (jsonObject.getString("Exception").contains("Token")) {

                                Toast.makeText(context, R.string.token_problem, Toast.LENGTH_SHORT).show();
                                context.startActivity(new Intent(context, _1015.class));

                            } else {
                                Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                            }

                        } else {

                            if (jsonObject.getBoolean("success")) {

                                Toast.makeText(context, R.string.mission_done_successfully, Toast.LENGTH_SHORT).show();

                                //update list
                                cardIds.remove(selectedPosition);
                                // Removing the same index from every list keeps them aligned. For
                                // example, deleting row 3 removes index 2, and every later row
                                // moves up one.
                                cardNames.remove(selectedPosition);
                                prices.remove(selectedPosition);
                                balances.remove(selectedPosition);
                                deletedFlags.remove(selectedPosition);
                                // Redraws the list so the deleted row disappears and the remaining
                                // rows take new positions.
                                notifyDataSetChanged();

                            } else {
                                Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (JSONException e) {
                        com.crashlytics.android.Crashlytics.log(Log.ERROR, "735_2", e.getMessage());
                        _1000.failed = true;
                        Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }catch (Exception e) {
                        com.crashlytics.android.Crashlytics.log(Log.ERROR, "735_2", e.getMessage());
                        _1000.failed = true;
                        Toast.makeText(context, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    }


}
