/*
 * Shows a summary table of card categories: a title row, one row per category with its card count
 * and total, and a closing row with the grand total. Category rows come from three parallel lists
 * read at index position-1. getCount reserves the two extra slots for the title and grand-total
 * rows.
 */
package co.nortenix.micloudtikpro;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class InvoiceCardAdapter extends BaseAdapter {

    Context context;
    /**
     * categories sets the row count. cardNumbers and totals are read at the same index, so they
     * must be at least as long.
     */
    ArrayList<String> categories;
    ArrayList<String> cardNumbers;
    String grandTotal;
    ArrayList<String> totals;
    
    public InvoiceCardAdapter(Context context, ArrayList<String> categories, ArrayList<String> cardNumbers, ArrayList<String> totals, String grandTotal){
        this.context = context;
        this.categories = categories;
        this.cardNumbers = cardNumbers;
        this.totals = totals;
        this.grandTotal = grandTotal;
    }

    @Override
    public int getCount() {
        // Example: three categories give five rows, with the title at 0, the categories at 1 to 3
        // and the grand total at 4.
        return categories.size()+2;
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
        // Each position gets its own view type. Styling set on the title or grand-total row (text
        // size, gravity, the hidden count column) is therefore never reused for a category row,
        // whose branch resets none of it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.l_775_invoice_row, null);
        }
        
        TextView tvCategory = v.findViewById(R.id.tv_775_card_cat);
        TextView tvCardNumber = v.findViewById(R.id.tv_775_card_no);
        TextView tvTotal = v.findViewById(R.id.tv_775_total);

        if (position == 0){
            tvCategory.setText(R.string.card_cat);
            tvCardNumber.setText(R.string.cards_no);
            tvTotal.setText(R.string.total);

            tvCategory.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            tvCardNumber.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            tvTotal.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));

            tvCategory.setTextSize(15);
            tvTotal.setTextSize(15);
            tvCardNumber.setTextSize(15);
        }
        else if (position == categories.size()+1){
            tvCardNumber.setVisibility(View.INVISIBLE);
            tvCategory.setText(R.string.total);
            tvTotal.setText(grandTotal);
            tvCategory.setTextSize(15);
            tvTotal.setTextSize(15);
            tvCategory.setGravity(Gravity.CENTER);
            tvTotal.setGravity(Gravity.CENTER);

        }
        else {
            tvCategory.setText(categories.get(position-1));
            tvCardNumber.setText(cardNumbers.get(position-1));
            tvTotal.setText(totals.get(position-1));
        }

        return v;
    }

    @Override
    public int getViewTypeCount() {
        return  getCount();
    }

}
