/*
 * Shows payment or cash entries under a title row, each entry giving a recipient name, an amount
 * and a note from three parallel lists at the same index. paymentType is compared with two string
 * resources to pick the title of the name column. The rest of the title row and the row count work
 * the same for both kinds.
 */
package co.nortenix.micloudtikpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PaymentRowAdapter extends BaseAdapter {

    Context context;
    ArrayList<String> amounts;
    ArrayList<String> descriptions;
    ArrayList<String> recipientNames;
    /**
     * Must be non-null, since the title row calls equals on it. A value matching neither resource
     * leaves the name column title as the layout defines it.
     */
    String paymentType;

    public PaymentRowAdapter(Context context, ArrayList<String> amounts, ArrayList<String> recipientNames, ArrayList<String> descriptions, String paymentType){
        this.context = context;
        this.amounts = amounts;
        this.recipientNames = recipientNames;
        this.descriptions = descriptions;
        this.paymentType = paymentType;
    }
    @Override
    public int getCount() {
        // amounts sets the row count, plus one for the title, so recipientNames and descriptions
        // must be at least as long.
        return amounts.size()+1;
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
        // One view type per position keeps the title row's enlarged, accent-colored text from
        // being recycled into an entry row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.l_805_payment_row, null);
        }

        TextView tvRecipientName = v.findViewById(R.id.tv_805_recieption_name);
        TextView tvAmount = v.findViewById(R.id.tv_805_amount);
        TextView tvDescription = v.findViewById(R.id.tv_805_description);

        if (position == 0){
            if (paymentType.equals(context.getString(R.string.payment_paper)))
                tvRecipientName.setText(R.string.receipt_name);
            if (paymentType.equals(context.getString(R.string.cash_paper)))
                tvRecipientName.setText(R.string.customer_name);
            tvAmount.setText(R.string.amount);
            tvDescription.setText(R.string.notes);
            tvRecipientName.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            tvAmount.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            tvDescription.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));

            tvRecipientName.setTextSize(15);
            tvAmount.setTextSize(15);
            tvDescription.setTextSize(15);

        }
        else {
            tvRecipientName.setText(recipientNames.get(position-1));
            tvAmount.setText(amounts.get(position-1));
            // A note stored as the literal text "null" is shown as a single space instead.
            if (!descriptions.get(position-1).equals("null"))
                tvDescription.setText(descriptions.get(position-1));
            else tvDescription.setText(" ");
        }

        return v;
    }

    @Override
    public int getViewTypeCount() {
        return  getCount();
    }
}
