// Stand-in for Crashlytics (not served by any registry here): only the members the app calls; reports go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    /**
     * Only writes to the log here; the real logException also records the throwable as a non-fatal
     * issue for crash reports.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", String.valueOf(throwable.getMessage()), throwable);
    }

    public static class Builder {
        /**
         * The kit is ignored here, unlike the real builder, which uses it.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
