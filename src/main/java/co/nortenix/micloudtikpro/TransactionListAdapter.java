/*
 * Shows transactions in a list: a header row first, then one row per entry from four parallel
 * lists of card number, date, username and card category. Rows cannot be selected. A view handed
 * back by the list is reused, and only the header is recoloured.
 */
package co.nortenix.micloudtikpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class TransactionListAdapter extends BaseAdapter {

    Context context;
    /**
     * Index i in all four lists is one transaction, shown at row i + 1. getCount uses only
     * cardsNumbers, so the other lists must be at least as long.
     */
    private ArrayList<String> cardsNumbers;
    private ArrayList<String> dates;
    private ArrayList<String> usernames;
    private ArrayList<String> cardCategories;

    public TransactionListAdapter(Context context, ArrayList<String> cardsNumbers, ArrayList<String> dates, ArrayList<String> usernames, ArrayList<String> cardCategories) {
        this.context = context;
        this.cardsNumbers = cardsNumbers;
        this.dates = dates;
        this.usernames = usernames;
        this.cardCategories = cardCategories;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }


    @Override
    public int getCount() {
        // For example, 5 card numbers give 6 rows, with row 0 as the header.
        return cardsNumbers.size() + 1;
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
        // Each position is its own view type, so a recycled convertView only ever comes from the
        // same position. That is why the header's colours never carry over into a data row.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return getCount();
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Inflated only when the list has no view to reuse.
        View vi = convertView;

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            vi = mInflater.inflate(R.layout.l_755_row, null);
        }
        TextView cardNoTxt = (TextView) vi.findViewById(R.id.tv_755_cards_no);
        TextView dateTxt = (TextView) vi.findViewById(R.id.tv_755_date);
        TextView usernameTxt = (TextView) vi.findViewById(R.id.tv_755_username);
        TextView cardCatTxt = (TextView) vi.findViewById(R.id.tv_755_card_cat);


        // row 0 is the header
        if (position == 0) {

            // The header keeps the layout's own text and gets only the accent colour.
            cardNoTxt.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            dateTxt.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            usernameTxt.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            cardCatTxt.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));

        } else {

            // position - 1 turns the row number into the list index.
            cardNoTxt.setText(cardsNumbers.get(position - 1));
            dateTxt.setText(dates.get(position - 1));
            usernameTxt.setText(usernames.get(position - 1));
            cardCatTxt.setText(cardCategories.get(position - 1));

        }

        return vi;
    }


}
