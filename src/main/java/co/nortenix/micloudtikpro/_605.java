/*
 * Shows the l_605 layout; the screen has no fields or behaviour of its own.
 */
package co.nortenix.micloudtikpro;

import android.os.Bundle;

public class _605 extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_605);
    }
}
