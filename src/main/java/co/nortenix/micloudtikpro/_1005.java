/*
 * Menu screen with two buttons: one always opens _1010, the other opens _650 when the "logged_in"
 * preference equals "t" and _1015 otherwise. The preference is read on each tap, so a change made
 * elsewhere takes effect without recreating this screen.
 */
package co.nortenix.micloudtikpro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class _1005 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_1005);

        Button networkBtn = (Button) findViewById(R.id.btn_5_network);
        Button accountingBtn = (Button) findViewById(R.id.btn_5_accounting);

        networkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(_1005.this, _1010.class);
                startActivity(intent);
            }
        });

        accountingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing preference reads as "f", so a fresh install goes to _1015.
                if (PreferenceManager.getDefaultSharedPreferences(_1005.this)
                        .getString("logged_in", "f").equals("t")) {
                    Intent intent = new Intent(_1005.this, _650.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(_1005.this, _1015.class);
                    startActivity(intent);
                }

            }
        });
    }
}
