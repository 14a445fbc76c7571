/*
 * Splash screen that starts the app. On creation it updates the security provider through Play
 * services, turns on Crashlytics reporting, resets the "a" preference to "f", and AES-encrypts its
 * own package name to compare against two fixed Base64 strings; each match schedules a delayed
 * jump to another screen. It then runs SplashTask, which waits about three seconds off the main
 * thread and, if the activity is still started, opens _1003_pre when the "view_pre_images"
 * preference is absent and _1005 when it exists. The started flag, set in onStart and cleared in
 * onDestroy, is shared by the task and the background threads.
 */
package co.nortenix.micloudtikpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class _1000 extends AppCompatActivity {

    /**
     * Set to true by the background tasks in _1010 whenever a login or server check throws; being
     * static, it stays visible across activities for the life of the process.
     */
    public static boolean hasError = false;
    public static boolean failed = false;
    /**
     * True between onStart and onDestroy; SplashTask's onPostExecute and both delayed threads read
     * it to decide whether to navigate.
     */
    boolean started = false;
    private String packageName;
    /**
     * Its bytes become the AES key in buildKey, so its length in bytes must be 16, 24 or 32, or
     * cipher.init rejects it.
     */
    private static String secretKey = "PLACEHOLDER_KEY_";

    // Encryption
    public static String encrypt(String value) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Encrypts the UTF-8 bytes of value with bare "AES", leaving mode and padding to the
        // provider's default, and returns Base64 text; the checks in onCreate compare this output
        // with fixed strings, so they rely on the same input giving the same text each run.
        Key key = buildKey();
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(value.getBytes("utf-8"));
        // Base64.DEFAULT ends the text with a newline, which is why onCreate trims the result
        // before comparing.
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    private static Key buildKey() {
        // getBytes() without a charset uses the platform default encoding, so the key bytes match
        // the string only while it holds plain ASCII.
        return new SecretKeySpec(secretKey.getBytes(), "AES");
    }

    /**
     * Delays the splash off the main thread, then picks the next screen in onPostExecute, which
     * runs on the main thread.
     */
    private class SplashTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String result = "error";
            try {

                // Setting up post data
                JSONObject postData = new JSONObject();
                postData.put("p", getPackageName());

                Thread.sleep(3000);

                // Reached only if the sleep finishes without an exception; this value differs from
                // "error", so onPostExecute goes on to navigate, while any exception leaves
                // "error" and the splash stays where it is.
                result = "errror";

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Navigation needs both a finished sleep and an activity that has been started and not
            // yet destroyed; otherwise nothing happens.
            if (started && !result.equals("error")) {
                try {
                    if (!result.equals("error")) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_1000.this);
                        // _1003_pre writes this key after its last page, so the intro pages show
                        // once and later launches open _1005 directly.
                        if (!pref.contains("view_pre_images")) {
                            Intent home = new Intent(_1000.this, _1003_pre.class);
                            startActivity(home);
                        } else {
                            Intent home = new Intent(_1000.this, _1005.class);
                            startActivity(home);
                        }

                    } else {
                        finish();
                    }
                }

                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks Play services to install or update the security provider synchronously; a repairable
     * failure shows the Play services error dialog over activity, a missing Play services only
     * logs, and startup continues either way.
     */
    private void checkPlayServices(Activity activity) {

        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), activity, 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    private void startSplashTask() {
        SplashTask splashTask = new SplashTask();
        splashTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_1000);
        checkPlayServices(this);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_splash);
        progressBar.setMax(100);
        // The bar is fixed at 75 of 100; nothing in this screen advances it.
        progressBar.setProgress(75);
        // Initializes Fabric with Crashlytics reporting enabled, which the Crashlytics.log calls
        // in _1010 depend on.
        Fabric.with(this, new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build()).build());
        // Resets "a" to "f" on every launch; _1010's server check sets it to "t" after a
        // successful reply.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("a", "f").apply();

        try {
            // Compare the encrypted package name against the expected values
            String encryptedName = encrypt(getPackageName());
            // trim() strips the newline Base64.DEFAULT appends. On a match, a thread waits three
            // seconds and opens _150_2 only if the activity has not been started by then.
            if (encryptedName.trim().equals("g8V6Z3f5iUW/4gM1TVx0wyBtggtV2hibYR")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            // started is read from this background thread after the sleep, so the
                            // outcome depends on whether onStart has run in the meantime.
                            if (!started) {
                                Intent i = new Intent(_1000.this, _150_2.class);
                                startActivity(i);
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }


            // The second match opens _1010 after three seconds, this time only while the activity
            // is started; the two checks are separate ifs and each runs its own thread.
            if (encryptedName.trim().equals("YEg8V6Z3f5503JW/4gM1TVx0wyBtggtV2hibYRU=")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            if (started) {

                                Intent i = new Intent(_1000.this, _1010.class);
                                startActivity(i);

                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }

        } catch (Exception e) {
            // Any exception from encrypt is only printed, so the splash task below still starts.
            e.printStackTrace();
        }
        packageName = getPackageName();
        // Started after both checks, so the splash navigation runs whether or not either package
        // check matched.
        startSplashTask();
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared in onDestroy rather than onStop, so a splash result that arrives while the
        // activity is stopped but alive still navigates.
        started = false;
    }
}
