/*
 * Prepares a single card. onViewCreated fills the template spinner from the stored templates and
 * wires the Next button. next() checks the username and price, writes the password, price and
 * template choice to the default prefs, and starts _120_one with a one-element username list. The
 * intent uses the same extra keys as HotspotCardFragment, with the typed password's length as
 * password_length.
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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One card whose username and password the user types, hotspot (tag "one_card_hotspot") or
 * user-manager (tag "one_card_usermanager"); opens _120_one. The typed password, the price and
 * the chosen template stay in prefs for _130_one / _130.
 */
public class OneCardFragment extends android.support.v4.app.Fragment {

    View rootView;
    Context context;
    SharedPreferences prefs;
    EditText etUsername, etPassword, etPrice;
    Spinner spinTemplate;
    /**
     * Same order as the spinner items, so the selected position indexes this list directly.
     */
    ArrayList<HashMap<String, String>> templates;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.l_058_one_card, container, false);
        context = getContext();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (context != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            etUsername = (EditText) rootView.findViewById(R.id.et_058_username);
            etPassword = (EditText) rootView.findViewById(R.id.et_058_password);
            etPrice = (EditText) rootView.findViewById(R.id.et_058_price);
            spinTemplate = (Spinner) rootView.findViewById(R.id.spin_058_template);

            templates = TemplateListFragment.readTemplates(prefs);
            ArrayList<String> templateNos = new ArrayList<>();
            for (HashMap<String, String> template : templates) {
                templateNos.add(template.get("no"));
            }
            spinTemplate.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, templateNos));

            Button btnNext = (Button) rootView.findViewById(R.id.btn_058_next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        }
    }

    private void next() {
        // Only the username and price are required; an empty password is allowed and gives a card
        // without one.
        if (etUsername.getText().toString().trim().length() < 1) {
            etUsername.setError(getString(R.string.field_cant_be_empty));
        } else if (etPrice.getText().toString().trim().length() < 1) {
            etPrice.setError(getString(R.string.field_cant_be_empty));
        } else {
            // Trimmed, so a password made only of spaces counts as empty.
            String password = etPassword.getText().toString().trim();

            // Returns -1 when no template exists, and empty strings are then stored for number and
            // uri.
            int position = spinTemplate.getSelectedItemPosition();
            SharedPreferences.Editor editor = prefs.edit();
            // The password goes only into prefs; the username travels in the intent below.
            editor.putString("one_card_password", password);
            editor.putString("card_price", etPrice.getText().toString().trim());
            editor.putString("card_template_no", position < 0 ? "" : templates.get(position).get("no"));
            editor.putString("card_template_uri", position < 0 ? "" : templates.get(position).get("uri"));
            editor.apply();

            // A list of one entry, wrapped like the batch form's list: under "user_bundle" inside
            // the "user_extra" bundle.
            ArrayList<String> users = new ArrayList<>();
            users.add(etUsername.getText().toString().trim());

            Intent intent = new Intent(context, _120_one.class);
            // Any tag other than "one_card_hotspot" gets the user-manager title.
            if ("one_card_hotspot".equals(getTag())) {
                intent.putExtra("title", getString(R.string.one_card_add_hotspot));
            } else {
                intent.putExtra("title", getString(R.string.one_card_add_usermanager));
            }
            Bundle bundleObject = new Bundle();
            bundleObject.putSerializable("user_bundle", users);
            intent.putExtra("user_extra", bundleObject);
            // For example, "abc12" gives password_length "5" and card_type "2", while an empty
            // password gives "0" and "1".
            intent.putExtra("password_length", String.valueOf(password.length()));
            // "1": username only, "2": username and password.
            intent.putExtra("card_type", password.length() == 0 ? "1" : "2");
            // 0 when no serial has been stored yet.
            intent.putExtra("max_serial", prefs.getLong("max_serial", 0));
            startActivity(intent);
        }
    }
}
