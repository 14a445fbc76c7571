/*
 * Shows the l_610 layout and keeps a flag that is true between onStart and onStop, rather than
 * until onDestroy as in the other screens.
 */
package co.nortenix.micloudtikpro;

import android.os.Bundle;

public class _610 extends android.support.v7.app.AppCompatActivity {
    private boolean started = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_610);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }
}
