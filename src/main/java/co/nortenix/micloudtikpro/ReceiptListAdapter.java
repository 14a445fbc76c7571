/*
 * Lists payment or cash receipts between a title row and a closing total row, each receipt showing
 * a date, amount, username and recipient name from parallel lists at the same index. viewType is
 * compared with two string resources to pick the title of the name column, and grandTotal fills
 * the closing row. getView decides the row kind from its position: 0 is the title,
 * amounts.size()+1 is the total, and anything between maps to index position-1.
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

public class ReceiptListAdapter extends BaseAdapter {

    Context context;
    ArrayList<String> dates;
    ArrayList<String> amounts;
    ArrayList<String> usernames;
    ArrayList<String> recipientNames;
    /**
     * viewType must be non-null because the title row calls equals on it. grandTotal is shown
     * exactly as given.
     */
    String grandTotal, viewType;

    public ReceiptListAdapter(Context context, ArrayList<String> amounts, ArrayList<String> dates, ArrayList<String> usernames, ArrayList<String> recipientNames, String viewType, String grandTotal){
        this.context = context;
        this.amounts = amounts;
        this.dates = dates;
        this.usernames = usernames;
        this.recipientNames  = recipientNames;
        this.viewType = viewType;
        this.grandTotal = grandTotal;
    }
    @Override
    public int getCount() {
        // amounts sets the row count. dates, usernames and recipientNames are read at the same
        // index and must be at least as long.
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
        // Each position gets its own view type, so a recycled view comes back only to the position
        // that built it. This keeps the hidden icon and accent colors of the title and total rows
        // off receipt rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.l_815_row, null);
        }

            TextView tvDate = v.findViewById(R.id.tv_815_date);
            TextView tvAmount = v.findViewById(R.id.tv_815_amount);
            TextView tvUsername = v.findViewById(R.id.tv_815_username);
            TextView tvRecipientName = v.findViewById(R.id.tv_815_receptionist_name);
            ImageView img =  v.findViewById(R.id.img_815_more);

            if (position == 0){
                tvDate.setText(R.string.date);
                tvAmount.setText(R.string.amount);
                tvUsername.setText(R.string.username);
                if (viewType.equals(context.getString(R.string.view_payments)))
                    tvRecipientName.setText(R.string.receipt_name);
                if (viewType.equals(context.getString(R.string.view_caches)))
                    tvRecipientName.setText(R.string.customer_name);

                // The title and total rows both hide the icon, so only receipt rows show it.
                img.setVisibility(View.INVISIBLE);

                tvDate.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
                tvAmount.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
                tvUsername.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
                tvRecipientName.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            }
            else if (position == amounts.size()+1){
                img.setVisibility(View.INVISIBLE);

                tvAmount.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
                tvUsername.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
                tvUsername.setText(R.string.total);
                tvAmount.setText(grandTotal);

            }
            else {
                // Shows only the text before the first space of the date value.
                tvDate.setText(dates.get(position-1).split(" ")[0]);
                tvAmount.setText(amounts.get(position-1));
                tvUsername.setText(usernames.get(position-1));
                tvRecipientName.setText(recipientNames.get(position-1));
            }


        return v;
    }

    @Override
    public int getViewTypeCount() {
        return  getCount();
    }
}
