/*
 * Lists sales between a title row and a grand-total row, each sale showing a date, total, username
 * and customer name from four parallel lists at the same index. The row kind depends only on
 * position: 0 holds accent-colored column titles, amounts.size()+1 holds grandTotal, and each
 * position between maps to index position-1. Both the title and total rows hide the trailing icon.
 */
package co.nortenix.micloudtikpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SalesRowAdapter extends BaseAdapter {

    Context context;
    ArrayList<String> dates;
    /**
     * amounts sets the row count, so dates, usernames and customerNames must be at least as long.
     * All four lists are kept by reference.
     */
    ArrayList<String> amounts;
    ArrayList<String> usernames;
    ArrayList<String> customerNames;
    String grandTotal;
    public SalesRowAdapter(Context context, ArrayList<String> dates, ArrayList<String> amounts, ArrayList<String> usernames, ArrayList<String> customerNames, String grandTotal){
        this.context = context;
        this.dates = dates;
        this.amounts = amounts;
        this.usernames = usernames;
        this.customerNames = customerNames;
        this.grandTotal = grandTotal;
    }
        @Override
        public int getCount() {
            // Two extra slots: four sales give six rows, with the title at 0, the sales at 1 to 4
            // and the total at 5.
            return amounts.size()+2;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // getViewTypeCount returns getCount, so every position is its own view type. Views
            // carrying the hidden icon or accent colors are therefore never handed to a sale row,
            // which resets neither.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.l_785_row, null);
            }

            TextView tvDate = v.findViewById(R.id.tv_785_date);
            TextView tvAmount = v.findViewById(R.id.tv_785_total);
            TextView tvUsername = v.findViewById(R.id.tv_785_username);
            TextView tvCustomerName = v.findViewById(R.id.tv_785_customer_name);
            ImageView img =  v.findViewById(R.id.img_785_more);

            if (position == 0){
                tvDate.setText(R.string.date);
                tvAmount.setText(R.string.total);
                tvUsername.setText(R.string.username);
                tvCustomerName.setText(R.string.customer_name);
                img.setVisibility(View.INVISIBLE);

                tvDate.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
                tvAmount.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
                tvUsername.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
                tvCustomerName.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            }
            else if (position == amounts.size()+1){
                tvUsername.setText(R.string.total);
                tvAmount.setText(grandTotal);
                img.setVisibility(View.INVISIBLE);

                tvDate.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
                tvAmount.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
                tvUsername.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
                tvCustomerName.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            }
            else {
                // Keeps only the text before the first space, dropping anything after it in the
                // date value.
                tvDate.setText(dates.get(position-1).split(" ")[0]);
                tvAmount.setText(amounts.get(position-1));
                tvUsername.setText(usernames.get(position-1));
                tvCustomerName.setText(customerNames.get(position-1));
            }

            return v;
        }

        @Override
        public int getViewTypeCount() {
            return getCount();
        }
}
