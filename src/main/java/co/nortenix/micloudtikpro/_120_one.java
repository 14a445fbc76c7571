/*
 * Same steps as _120 and the same layout l_120: it requires a non-empty hours, days and amount. It
 * converts hours to seconds and the amount to a value scaled by 1024*1024, then passes these on
 * with the received user list, password length, card type, serial and title. It opens _130_one
 * when the title matches one_card_add_hotspot and _130 otherwise.
 */
package co.nortenix.micloudtikpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

public class _120_one extends AppCompatActivity {

    EditText etHours, etDays, etAmount;
    /**
     * True between onStart and onStop, that is, while this screen is visible.
     */
    boolean isStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_120);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // "f" is the fallback when "a" was never stored, so that case also opens _1010.
        String token = sharedPreferences.getString("a", "f");

        if (token.equals("f")) {
            // onCreate goes on after this call, so this screen is still built and sits behind
            // _1010.
            startActivity(new Intent(_120_one.this, _1010.class));
        }


        setTitle(getIntent().getStringExtra("title"));

        final Bundle bundleObject = getIntent().getBundleExtra("user_extra");
        // Kept final so the anonymous listener below can reuse the same list when forwarding.
        final ArrayList user = (ArrayList) bundleObject.getSerializable("user_bundle");
        final String password_length = getIntent().getStringExtra("password_length");

        etHours = (EditText) findViewById(R.id.et_120_hours_no);
        etDays = (EditText) findViewById(R.id.et_120_days_no);
        etAmount = (EditText) findViewById(R.id.et_120_amount_size);

        Button btnBack = (Button) findViewById(R.id.btn_120_back);
        Button btnNext = (Button) findViewById(R.id.btn_120_next);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each empty field stops the chain at itself, so later fields are not checked
                // until it is filled.
                if (etHours.getText().toString().length() < 1) {
                    etHours.setError(getString(R.string.field_cant_be_empty));
                } else if (etDays.getText().toString().length() < 1) {
                    etDays.setError(getString(R.string.field_cant_be_empty));
                } else if (etAmount.getText().toString().length() < 1) {
                    etAmount.setError(getString(R.string.field_cant_be_empty));
                } else {

                    Intent intent;

                    // The same title check picks the next screen. With CLEAR_TOP, an existing
                    // _130_one is brought forward and anything above it is closed.
                    if (getTitle().equals(getString(R.string.one_card_add_hotspot))) {
                        intent = new Intent(_120_one.this, _130_one.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else {
                        intent = new Intent(_120_one.this, _130.class);
                    }

                    Bundle bundleObject = new Bundle();
                    bundleObject.putSerializable("user_bundle", user);
                    intent.putExtra("user_extra", bundleObject);
                    intent.putExtra("password_length", password_length);

                    // Three hours gives 3 * 60 * 60 = 10800 seconds.
                    int hour = Integer.valueOf(etHours.getText().toString().trim());
                    int total = hour * 60 * 60;

                    long amount = Long.valueOf(etAmount.getText().toString().trim());
                    // An amount of 10 becomes 10 * 1048576 = 10485760.
                    final long total_amount = amount * 1024 * 1024;

                    intent.putExtra("uptime", String.valueOf(total));
                    intent.putExtra("days_no", etDays.getText().toString().trim());
                    intent.putExtra("download_amount", String.valueOf(total_amount));
                    intent.putExtra("card_type", getIntent().getStringExtra("card_type"));
                    intent.putExtra("max_serial", getIntent().getLongExtra("max_serial", 0));
                    // Forwarding the current title lets the next screen repeat the same
                    // title-based choice.
                    intent.putExtra("title", getTitle());
                    startActivity(intent);
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Always reports the selection as consumed, whatever the item id.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
    }
}
