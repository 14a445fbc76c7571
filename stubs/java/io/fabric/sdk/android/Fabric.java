// Stand-in for Fabric (not served by any registry here): starting the kits only logs, through android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Only logs a count here; the real Fabric.with initializes each kit it is given.
     */
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", kits.length + " kit(s) started");
    }
}
