/*
 * Feeds a ListView whose rows each hold four card views. getCount turns the user list into rows of
 * four. getView fills one row's cards from users and passwords and from the shared template,
 * price, expiry and type, and hides the slots past the last user. Each row's height is set from
 * the parent's height so that nine rows fill it.
 */
package co.nortenix.micloudtikpro;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One sheet page of up to 36 cards, 4 cards a row. Card k gets the serial maxSerial - 36 + k + 1,
 * maxSerial being the page's last serial as _150_2 passes it.
 */
public class PageAdapter extends BaseAdapter {

    Context context;
    ArrayList<String> users;
    ArrayList<String> passwords;
    Uri templateUri;
    String price, expiryDate, templateNo, cardType;
    long maxSerial;

    public PageAdapter(Context context, ArrayList<String> users, ArrayList<String> passwords, Uri templateUri, String price, String expiryDate, String templateNo, long maxSerial, String cardType) {
        this.context = context;
        this.users = users;
        this.passwords = passwords;
        this.templateUri = templateUri;
        this.price = price;
        this.expiryDate = expiryDate;
        this.templateNo = templateNo;
        this.maxSerial = maxSerial;
        this.cardType = cardType;
    }

    @Override
    public int getCount() {
        // Rounds up: 36 users give 9 rows, 37 give 10, and 0 give none.
        return (users.size() + 3) / 4;
    }

    @Override
    public Object getItem(int position) {
        // Rows are identified only by their position; nothing is stored per row.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as it is, and each of its four cards has its visibility set
        // again below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.l_151_page, null);
        }
        // Nine rows share the list's height, so a full page of 36 cards shows at once.
        if (parent.getHeight() > 0) {
            v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getHeight() / 9));
        }

        int[] cardIds = {R.id.card_151_1, R.id.card_151_2, R.id.card_151_3, R.id.card_151_4};
        for (int i = 0; i < 4; i++) {
            View card = v.findViewById(cardIds[i]);
            // Card index across the whole list: row 2, slot 3 is user 11.
            int k = position * 4 + i;
            if (k >= users.size()) {
                // INVISIBLE rather than GONE, so the cards of a partly filled last row keep their
                // width and position.
                card.setVisibility(View.INVISIBLE);
                continue;
            }
            card.setVisibility(View.VISIBLE);

            ImageView imgTemplate = card.findViewById(R.id.img_152_template);
            TextView tvUsername = card.findViewById(R.id.tv_152_username);
            TextView tvPassword = card.findViewById(R.id.tv_152_password);
            TextView tvPrice = card.findViewById(R.id.tv_152_price);
            TextView tvExpiry = card.findViewById(R.id.tv_152_expiry);
            TextView tvSerial = card.findViewById(R.id.tv_152_serial);

            imgTemplate.setImageURI(templateUri);
            tvUsername.setText(context.getString(R.string.card_user) + ": " + users.get(k));
            // Card type "1" is a card without a password.
            if (!"1".equals(cardType) && k < passwords.size()) {
                tvPassword.setVisibility(View.VISIBLE);
                tvPassword.setText(context.getString(R.string.card_pass) + ": " + passwords.get(k));
            } else {
                tvPassword.setVisibility(View.GONE);
            }
            tvPrice.setText(context.getString(R.string.price) + ": " + price);
            tvExpiry.setText(context.getString(R.string.card_expiry) + ": " + expiryDate);
            // With maxSerial 100, card 0 reads 65 and card 35 reads 100.
            tvSerial.setText(context.getString(R.string.card_serial) + " " + (maxSerial - 36 + k + 1));
        }

        return v;
    }
}
