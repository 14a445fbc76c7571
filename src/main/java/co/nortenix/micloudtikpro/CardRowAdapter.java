/*
 * Shows a header row above one row per entry, each row pairing a date, an amount, a username and a
 * card name read from parallel lists at the same index. getCount adds the header slot. getView
 * fills position 0 with accent-colored column titles and maps every later position p to list index
 * p-1.
 */
package co.nortenix.micloudtikpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CardRowAdapter extends BaseAdapter {

    Context context;
    /**
     * The lists are kept by reference. amounts sets the row count, so dates, usernames and
     * cardNames must each be at least as long.
     */
    ArrayList<String> dates;
    ArrayList<String> amounts;
    ArrayList<String> usernames;
    ArrayList<String> cardNames;

    public CardRowAdapter(Context context, ArrayList<String> amounts, ArrayList<String> dates, ArrayList<String> usernames, ArrayList<String> cardNames, ArrayList<String> cardCats){
        this.context = context;
        this.amounts = amounts;
        this.dates = dates;
        this.usernames = usernames;
        this.cardNames  = cardNames;
    }
    @Override
    public int getCount() {
        // Example: three amounts give four rows, and positions 1 to 3 read list indexes 0 to 2.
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
        // Each position is its own view type, so a recycled view only comes back to the position
        // that built it. The data branch never resets text color, so this keeps the header's
        // accent color off data rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.l_845_row, null);
        }

        TextView tvDate = v.findViewById(R.id.tv_845_date);
        TextView tvAmount = v.findViewById(R.id.tv_845_amount);
        TextView tvUsername = v.findViewById(R.id.tv_845_username);
        TextView tvCardName = v.findViewById(R.id.tv_845_card_name);

        if (position == 0){
            tvDate.setText(R.string.date);
            tvAmount.setText(R.string.cards_no);
            tvUsername.setText(R.string.username);
            tvCardName.setText(R.string.card_cat);

            tvDate.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            tvAmount.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            tvUsername.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            tvCardName.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
        }

        else {
            // Keeps only the text before the first space of the date value.
            tvDate.setText(dates.get(position-1).split(" ")[0]);
            tvAmount.setText(amounts.get(position-1));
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
