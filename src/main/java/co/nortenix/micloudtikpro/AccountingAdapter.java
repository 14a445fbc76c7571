/*
 * Feeds a ListView with a ledger table: a header row of column titles, then one row per entry
 * built from three index-aligned lists, then a final totals row. getView picks the kind of row
 * from the position, so entry rows read their lists at i - 1. Every position reports its own view
 * type, so the list only ever hands a row back the view it built earlier.
 */
package co.nortenix.micloudtikpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AccountingAdapter extends BaseAdapter {



    Context context;
    /**
     * These three lists must be the same length and index-aligned, since getCount sizes the table
     * from amounts alone.
     */
    ArrayList<String> amounts,dates,types;
    String totalDebit,totalCredit,totalLabel;

    public AccountingAdapter(Context context,ArrayList<String> amounts,ArrayList<String> dates,ArrayList<String> types,String totalLabel,String totalDebit,String totalCredit) {
        this.context=context;
        this.amounts=amounts;
        this.dates=dates;
        this.types=types;
        this.totalLabel=totalLabel;
        this.totalDebit=totalDebit;
        this.totalCredit=totalCredit;
    }

    @Override
    public int getCount() {
        // header row + entries + totals row
        return amounts.size()+2;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * The position is the view type, and there are as many types as rows, so a recycled
     * convertView always comes from the same position; this is why getView never resets the
     * colours or blank columns that another kind of row would leave.
     */
    @Override
    public int getItemViewType(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {


        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so no layout params from viewGroup are applied to the row
            // root.
            convertView = layoutInflater.inflate(R.layout.l_925, null);
        }

        TextView date = (TextView) convertView.findViewById(R.id.tv_925_date);
        TextView process = (TextView) convertView.findViewById(R.id.tv_925_table);
        TextView moneyDebit = (TextView) convertView.findViewById(R.id.tv_925_money_1);
        TextView moneyCredit = (TextView) convertView.findViewById(R.id.tv_925_money_2);




        // Row 0 is the header: fixed resource titles, with all four columns in the primary
        // accounting colour.
        if(i==0) {
            date.setText(R.string.date);
            process.setText(R.string.process);
            moneyDebit.setText(R.string.debit);
            moneyCredit.setText(R.string.credit);
            date.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            process.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            moneyDebit.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
            moneyCredit.setTextColor(context.getResources().getColor(R.color.colorPrimary_Accounting));
        }
        else if(i==amounts.size()+1)
        {
            // The totals row sits at amounts.size() + 1, so with 3 entries it is position 4. Only
            // its date and process columns are recoloured.
            moneyDebit.setText(totalDebit);
            moneyCredit.setText(totalCredit);
            process.setText(R.string.total);
            date.setText(totalLabel);
            date.setTextColor(context.getResources().getColor(R.color.green_));
            process.setTextColor(context.getResources().getColor(R.color.green_));
        }
        else {
            // Keeps only the text before the first space, so a date followed by a time shows just
            // the date part.
            date.setText(dates.get(i - 1).split(" ")[0]);
            // Type "0" puts the amount in the credit column. Types "1" and "2" put it in the debit
            // column, each with its own label. Any other type leaves the process and both amount
            // columns as inflated.
            if (types.get(i - 1).equals("0")) {
                process.setText(R.string.later_sell);
                moneyCredit.setText(amounts.get(i-1));

            }
            if (types.get(i - 1).equals("1")) {
                process.setText(R.string.cash_paper);
                moneyDebit.setText(amounts.get(i-1));

            }

            if (types.get(i - 1).equals("2")) {
                process.setText(R.string.return_later);
                moneyDebit.setText(amounts.get(i-1));

            }



        }


        return convertView;
    }
}
