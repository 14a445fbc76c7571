/*
 * Builds a batch of cards. onViewCreated fills the template spinner from the stored templates and
 * wires the Next button. next() then validates the four fields, generates distinct numeric
 * usernames, saves the price and template choice to the default prefs, and starts _120 with the
 * usernames in a bundle. The fragment's tag picks the screen title, and the password length and
 * card type travel as extras.
 */
package co.nortenix.micloudtikpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The batch form for hotspot cards (tag "card_hotspot") or user-manager cards (tag
 * "cards_add_usermanager"): makes that many random unique usernames and opens _120 with them.
 * The price and the chosen template stay in prefs for _130.
 */
public class HotspotCardFragment extends android.support.v4.app.Fragment {

    View rootView;
    Context context;
    SharedPreferences prefs;
    EditText etCardsNo, etUsernameLength, etPasswordLength, etPrice;
    Spinner spinTemplate;
    /**
     * Parsed template entries, each with "no" and "uri" keys. Entry i matches spinner item i, so
     * the selected position indexes this list directly.
     */
    ArrayList<HashMap<String, String>> templates;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_057_hotspot_card, container, false);
        context = getContext();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (context != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            etCardsNo = (EditText) rootView.findViewById(R.id.et_057_cards_no);
            etUsernameLength = (EditText) rootView.findViewById(R.id.et_057_username_length);
            etPasswordLength = (EditText) rootView.findViewById(R.id.et_057_password_length);
            etPrice = (EditText) rootView.findViewById(R.id.et_057_price);
            spinTemplate = (Spinner) rootView.findViewById(R.id.spin_057_template);

            templates = TemplateListFragment.readTemplates(prefs);
            ArrayList<String> templateNos = new ArrayList<>();
            for (HashMap<String, String> template : templates) {
                templateNos.add(template.get("no"));
            }
            spinTemplate.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, templateNos));

            Button btnNext = (Button) rootView.findViewById(R.id.btn_057_next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        }
    }

    private void next() {
        // Each field is checked in turn and only the first empty one is marked; nothing further
        // runs until all four hold text.
        if (etCardsNo.getText().toString().trim().length() < 1) {
            etCardsNo.setError(getString(R.string.field_cant_be_empty));
        } else if (etUsernameLength.getText().toString().trim().length() < 1) {
            etUsernameLength.setError(getString(R.string.field_cant_be_empty));
        } else if (etPasswordLength.getText().toString().trim().length() < 1) {
            etPasswordLength.setError(getString(R.string.field_cant_be_empty));
        } else if (etPrice.getText().toString().trim().length() < 1) {
            etPrice.setError(getString(R.string.field_cant_be_empty));
        } else {
            int cardsNo = Integer.parseInt(etCardsNo.getText().toString().trim());
            int usernameLength = Integer.parseInt(etUsernameLength.getText().toString().trim());
            int passwordLength = Integer.parseInt(etPasswordLength.getText().toString().trim());

            // There must be room for that many different usernames of that length.
            if (cardsNo < 1 || usernameLength < 1 || Math.pow(10, usernameLength) < cardsNo) {
                Toast.makeText(context, R.string.invalid_cards_no, Toast.LENGTH_SHORT).show();
                return;
            }

            Random random = new Random();
            ArrayList<String> users = new ArrayList<>();
            // Draws random digit strings and keeps only new ones, so the loop ends with exactly
            // cardsNo distinct usernames. Leading zeros are kept, for example "0471" for length 4.
            while (users.size() < cardsNo) {
                StringBuilder username = new StringBuilder();
                for (int i = 0; i < usernameLength; i++) {
                    username.append(random.nextInt(10));
                }
                if (!users.contains(username.toString())) {
                    users.add(username.toString());
                }
            }

            // getSelectedItemPosition returns -1 (INVALID_POSITION) when there are no templates,
            // and empty strings are stored for number and uri in that case.
            int position = spinTemplate.getSelectedItemPosition();
            SharedPreferences.Editor editor = prefs.edit();
            // apply() writes to disk in the background but updates the in-memory prefs at once, so
            // the screen started below already reads these values.
            editor.putString("card_price", etPrice.getText().toString().trim());
            editor.putString("card_template_no", position < 0 ? "" : templates.get(position).get("no"));
            editor.putString("card_template_uri", position < 0 ? "" : templates.get(position).get("uri"));
            editor.apply();

            Intent intent = new Intent(context, _120.class);
            // Any tag other than "card_hotspot" gets the user-manager title.
            if ("card_hotspot".equals(getTag())) {
                intent.putExtra("title", getString(R.string.cards_add_hotspot));
            } else {
                intent.putExtra("title", getString(R.string.cards_add_usermanager));
            }
            // The list is wrapped in a Bundle under "user_bundle", which is itself sent as the
            // "user_extra" extra, so the reader must unwrap both levels.
            Bundle bundleObject = new Bundle();
            bundleObject.putSerializable("user_bundle", users);
            intent.putExtra("user_extra", bundleObject);
            // Sent as a string; a length of 0 means the cards get no passwords.
            intent.putExtra("password_length", String.valueOf(passwordLength));
            // "1": username only, "2": username and password.
            intent.putExtra("card_type", passwordLength == 0 ? "1" : "2");
            // Read from prefs, with 0 as the default when no value has been saved.
            intent.putExtra("max_serial", prefs.getLong("max_serial", 0));
            startActivity(intent);
        }
    }
}
