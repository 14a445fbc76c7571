/*
 * Lists invoice lines under a title row, each line showing an invoice value, amount, price, card
 * name and username from five parallel lists at the same index. getCount reserves slot 0 for the
 * accent-colored titles. getView maps every later position p to index p-1 in each list.
 */
package co.nortenix.micloudtikpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class InvoiceItemAdapter extends BaseAdapter {
    Context context;
    /**
     * amounts sets the row count, so invoiceIds, costs, cardNames and usernames must each be at
     * least as long. All five lists are kept by reference.
     */
    ArrayList<String> invoiceIds, amounts, costs, cardNames, usernames;

    public InvoiceItemAdapter(Context context, ArrayList<String> invoiceIds, ArrayList<String> amounts, ArrayList<String> costs, ArrayList<String> cardNames, ArrayList<String> usernames){
        this.context = context;
        this.invoiceIds = invoiceIds;
        this.amounts = amounts;
        this.costs = costs;
        this.cardNames = cardNames;
        this.usernames = usernames;
    }
    @Override
    public int getCount() {
        // Example: two amounts give three rows, with positions 1 and 2 reading indexes 0 and 1. An
        // empty amounts list still shows the title row.
        return amounts.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Every position reports item 0 here and id 0 below, so a handler can tell rows apart only
        // by their position.
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Together with getViewTypeCount, this gives each position its own view type. A view is
        // then recycled only for the position that built it, which keeps the title row's accent
        // colors off data rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.l_865_row, null);
        }

        TextView tvInvoice = v.findViewById(R.id.tv_865_invoice_no);
        TextView tvAmount = v.findViewById(R.id.tv_865_amount);
        TextView tvCost = v.findViewById(R.id.tv_865_cost);
        TextView tvCardName = v.findViewById(R.id.tv_865_card_name);
        TextView tvUsername = v.findViewById(R.id.tv_865_username);

        if (position == 0){
            tvInvoice.setText(R.string.invoice_no);
            tvAmount.setText(R.string.amount);
            tvCost.setText(R.string.price);
            tvUsername.setText(R.string.username);
            tvCardName.setText(R.string.card_cat);

            tvInvoice.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            tvAmount.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            tvCost.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            tvUsername.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            tvCardName.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
        }

        else {
            // The invoice column is filled from invoiceIds, keeping only the text before the first
            // space.
            tvInvoice.setText(invoiceIds.get(position-1).split(" ")[0]);
            tvAmount.setText(amounts.get(position-1));
            tvCost.setText(costs.get(position-1));
            tvUsername.setText(usernames.get(position-1));
            tvCardName.setText(cardNames.get(position-1));
        }


        return v;
    }

    @Override
    public int getViewTypeCount() {
        return  getCount();
    }
}
