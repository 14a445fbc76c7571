/*
 * Main screen: a navigation-drawer activity that swaps one fragment at a time into
 * relative_layout, tagging each so a screen already showing is not rebuilt. onCreate first gates
 * access (the "k" intent extra or an encrypted package-name check, then the "a" preference) and
 * sends the user to _1010 on failure, then builds the toolbar and drawer, shows the network
 * monitor and starts two background requests through ApiClient. Those tasks report back in
 * onPostExecute only while isStarted is true, which onStart and onStop maintain. Failures are
 * logged to Crashlytics and flagged through the shared static fields _1000.hasError and
 * _1000.failed; onStop sends one report when hasError is set and then clears it.
 */
package co.nortenix.micloudtikpro;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the drawer listener itself, so onCreate registers this activity directly on the
 * NavigationView.
 */
public class _050 extends android.support.v7.app.AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * True only between onStart and onStop; both AsyncTasks test it before touching the UI, so
     * results that arrive after the activity stops are dropped.
     */
    boolean isStarted = false;
    /**
     * Static and shared by every instance: onCreate overwrites it with the "k" extra before
     * encrypt runs, so this initializer is only the key until the first onCreate. Its bytes become
     * the AES key, and AES accepts only 16, 24 or 32 bytes; this literal is 16 characters, but any
     * other length passed in "k" makes cipher.init throw InvalidKeyException.
     */
    private static String secretKey = "action_setting_1";

    /**
     * Encrypts the UTF-8 bytes with the current key and returns Base64 text. No IV is supplied, so
     * the same text and key always yield the same output, which is what lets onCreate compare the
     * result with a fixed string. Base64 flag 0 is DEFAULT, which ends the text with a newline, so
     * callers trim before comparing.
     */
    public static String encrypt(String originalText) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key key = createKey();
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] stringBytes = cipher.doFinal(originalText.getBytes("utf-8"));
        return Base64.encodeToString(stringBytes,0);

    }

    /**
     * Built fresh on every call from whatever secretKey holds at that moment, using the platform
     * default charset for the bytes.
     */
    private static Key createKey(){
        return new SecretKeySpec(secretKey.getBytes(), "AES");
    }
    /**
     * An AsyncTask can be executed only once, so each call creates a new task instance.
     */
    private void startVersionCheck()
    {
        new VersionCheckTask().execute();
    }

    private void startNotificationFetch()
    {
        new LatestNotificationsTask().execute();
    }

    /**
     * Each branch looks up its fragment by a unique tag and replaces the container only when that
     * tag is absent, so picking the screen already shown just closes the drawer; the title changes
     * only when a replace happens. Ids that match no branch also just close the drawer, and
     * returning true marks the item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_monitor_system) {
            SystemMonitorFragment systemMonitorFragment = (SystemMonitorFragment)
                    getSupportFragmentManager().findFragmentByTag("monitor_system");
            if (systemMonitorFragment == null) {
                setTitle(R.string.monitoring_system);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new SystemMonitorFragment(), "monitor_system")
                        .commit();
            }


        } else if (id == R.id.nav_monitor_network) {
            NetworkMonitorFragment networkMonitorFragment = (NetworkMonitorFragment)
                    getSupportFragmentManager().findFragmentByTag("monitor_network");
            if (networkMonitorFragment == null) {
                setTitle(R.string.monitoring_network);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new NetworkMonitorFragment(), "monitor_network")
                        .commit();
            }

        } else if (id == R.id.nav_monitoring) {
            UsersMonitoringFragment usersMonitoringFragment = (UsersMonitoringFragment)
                    getSupportFragmentManager().findFragmentByTag("users_monitoring");
            if (usersMonitoringFragment == null) {
                setTitle(R.string.users_monitoring);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new UsersMonitoringFragment(), "users_monitoring")
                        .commit();
            }

        } else if (id == R.id.nav_search_user) {
            UserSearchFragment userSearchFragment = (UserSearchFragment)
                    getSupportFragmentManager().findFragmentByTag("user_search");
            if (userSearchFragment == null) {
                setTitle(R.string.user_search);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new UserSearchFragment(), "user_search")
                        .commit();
            }

        } else if (id == R.id.nav_cards_management_hotspot) {
            // Both card-management screens require API 19 (KITKAT) or later; older devices get a
            // toast and the current screen stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                HotspotCardFragment hotspotCardFragment = (HotspotCardFragment)
                        getSupportFragmentManager().findFragmentByTag("card_hotspot");
                if (hotspotCardFragment == null) {
                    setTitle(R.string.cards_add_hotspot);

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.relative_layout, new HotspotCardFragment(), "card_hotspot")
                            .commit();

                }
            } else {
                Toast.makeText(_050.this, R.string.use_modern_device, Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.nav_cards_management_usermanager ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                // The same HotspotCardFragment class is used under two tags, "card_hotspot" and
                // "cards_add_usermanager", so switching between the two menu items does replace it
                // with a fresh instance; the OneCardFragment branches below work the same way.
                HotspotCardFragment hotspotCardFragment = (HotspotCardFragment)
                        getSupportFragmentManager().findFragmentByTag("cards_add_usermanager");
                if (hotspotCardFragment == null) {
                    setTitle(R.string.cards_add_usermanager);

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.relative_layout, new HotspotCardFragment(), "cards_add_usermanager")
                            .commit();

                }
            } else {
                Toast.makeText(_050.this, R.string.use_modern_device, Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.nav_one_card_hotspot) {

            OneCardFragment oneCardFragment = (OneCardFragment)
                    getSupportFragmentManager().findFragmentByTag("one_card_hotspot");
            if (oneCardFragment == null) {
                setTitle(R.string.one_card_add_hotspot);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new OneCardFragment(), "one_card_hotspot")
                        .commit();
            }

        } else if (id == R.id.nav_one_card_usermanager) {

            OneCardFragment oneCardFragment = (OneCardFragment)
                    getSupportFragmentManager().findFragmentByTag("one_card_usermanager");
            if (oneCardFragment == null) {
                setTitle(R.string.one_card_add_usermanager);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new OneCardFragment(), "one_card_usermanager")
                        .commit();
            }

        } else if (id == R.id.nav_view_templates) {

            TemplateListFragment templateListFragment = (TemplateListFragment)
                    getSupportFragmentManager().findFragmentByTag("view_temps");
            if (templateListFragment == null) {
                setTitle(R.string.view_templates);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new TemplateListFragment(), "view_temps")
                        .commit();
            }

        } else if (id == R.id.nav_add_template) {

            AddTemplateFragment addTemplateFragment = (AddTemplateFragment)
                    getSupportFragmentManager().findFragmentByTag("add_temp");
            if (addTemplateFragment == null) {
                setTitle(R.string.add_template);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new AddTemplateFragment(), "add_temp")
                        .commit();
            }

        } else if (id == R.id.nav_about_company) {

            AboutFragment aboutFragment = (AboutFragment)
                    getSupportFragmentManager().findFragmentByTag("about");
            if (aboutFragment == null) {
                setTitle(R.string.about_company);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new AboutFragment(), "about")
                        .commit();
            }

        } else if (id == R.id.nav_mikrotik_management) {

            MikrotikFragment mikrotikFragment = (MikrotikFragment)
                    getSupportFragmentManager().findFragmentByTag("mikrotik_management");
            if (mikrotikFragment == null) {
                setTitle(R.string.mikrotik_management);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.relative_layout, new MikrotikFragment(), "mikrotik_management")
                        .commit();
            }

        }

        // Runs after every branch, including the unmatched and already-showing cases, so the
        // drawer always closes on selection.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Back closes an open drawer first; otherwise, from any screen but the network monitor, it
     * returns to that monitor. Only when the network monitor is already showing does back fall
     * through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (this.getSupportFragmentManager().findFragmentByTag("monitor_network") == null){
            setTitle(R.string.monitoring_network);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.relative_layout, new NetworkMonitorFragment(), "monitor_network")
                    .commit();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_050);
        // getStringExtra returns null when "k" is absent; the equals call below then throws, which
        // lands in the catch and sends the user to _1010 with hasError set.
        secretKey = getIntent().getStringExtra("k");

        // Sends the user to the login screen unless the caller passed "OK" or the encrypted package name matches
        try {
            if (!secretKey.equals("OK")) {
                // Passing "OK" in "k" skips this test; any other value is used as the key to
                // encrypt the package name, and the trimmed Base64 must equal this fixed string or
                // the login screen is started.
                if (!encrypt(getPackageName()).trim().equals("W8yFhoy4FwUuGDIztVPaCiRBAU2MchR6byeb7Xy/0lU=")) {
                    Intent intent = new Intent(_050.this, _1010.class);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            Crashlytics.log(6, "050_OnCreate", e.getMessage());
            _1000.hasError = true;
            e.printStackTrace();
            Intent intent = new Intent(_050.this, _1010.class);
            startActivity(intent);

        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_050.this);
        // The "a" preference defaults to "f", so a fresh install with no stored value is treated
        // as logged out and sent to _1010.
        String isLoggedIn = prefs.getString("a", "f");

        if (isLoggedIn.equals("f")) {
            Intent intent = new Intent(_050.this, _1010.class);
            startActivity(intent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState aligns the hamburger icon with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Both requests start on every onCreate, including recreation after a configuration
        // change.
        startNotificationFetch();
        startVersionCheck();

        // After recreation the fragment manager restores the previous fragments, so this lookup
        // keeps a second network monitor from being added on top; on a first launch the tag is
        // absent and the monitor is shown.
        NetworkMonitorFragment networkMonitorFragment = (NetworkMonitorFragment)
                getSupportFragmentManager().findFragmentByTag("monitor_network");
        if (networkMonitorFragment == null) {
            setTitle(R.string.monitoring_network);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.relative_layout, new NetworkMonitorFragment(), "monitor_network")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is displayed, so onOptionsItemSelected below is
        // reached only through the default handling.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared before the report below so any task finishing from here on skips its UI work.
        isStarted = false;

        try {
            // Sends at most one non-fatal report per stop: the app's versionCode goes in the
            // message, or 0 if the package lookup fails. The flag is reset to false even when that
            // lookup itself set it again.
            if (_1000.hasError) {
                PackageInfo versionInfo = null;
                try {
                    versionInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Crashlytics.log(Log.ERROR, "050_OnStop", e.getMessage());
                    _1000.hasError = true;
                    e.printStackTrace();
                }

                int appVersionCode = versionInfo != null ? versionInfo.versionCode : 0;
                Crashlytics.logException(new Exception("Usage Statistics _050: v:" + appVersionCode));
                _1000.hasError = false;
            }

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "050_stop_catch", e.getMessage());
            _1000.hasError = true;
        }
    }

    /**
     * Asks the server for the latest version code and, if it exceeds the installed versionCode,
     * shows a dialog linking to the store.
     */
    private class VersionCheckTask extends AsyncTask<Void, Void, String>
    {

        @Override
        protected String doInBackground(Void... params ) {
            String response;
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_050.this);
                // The token defaults to "0" when none is stored, and it is sent as-is to the
                // "get_version" call.
                String token = prefs.getString("token", "0");

                ApiClient apiClient = new ApiClient();
                String postData = "token=" + token;
                response = apiClient.sendRequest(postData, "get_version", 2);

            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "650_Get_Version", e.getMessage());
                _1000.failed = true;

                // The literal "error" is a sentinel that onPostExecute checks before parsing.
                response = "error";
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response)
        {
            super.onPostExecute(response);
            // The response is ignored if the activity has stopped, since a dialog cannot be shown
            // then.
            if (!_050.this.isStarted) {
                return;
            }

            if (!response.equals("error")) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // A reply carrying an "Exception" key is a server-side failure and is dropped
                    // silently.
                    if (responseJson.has("Exception")) {
                        return;
                    }

                    // getBoolean and getString throw JSONException when the key is missing; that
                    // is caught below and sets _1000.failed.
                    if (responseJson.getBoolean("success")) {
                        String latestVersion = responseJson.getString("version");
                        int currentVersion = _050.this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                        // The version must be an integer string: for example, "12" against an
                        // installed versionCode of 11 shows the dialog, while text such as "1.2"
                        // throws NumberFormatException, which is caught below.
                        int currentNewVersion = Integer.parseInt(latestVersion.trim());

                        Log.e("current_version", String.valueOf(currentVersion));
                        Log.e("latest_version", response);

                        if (currentNewVersion > currentVersion) {
                            View itemLayout = getLayoutInflater().inflate(R.layout.l_896, null);
                            TextView title = itemLayout.findViewById(R.id.tv_310_title);
                            TextView content = itemLayout.findViewById(R.id.tv_310_content);
                            TextView date = itemLayout.findViewById(R.id.tv_310_date);
                            Button actionButton = itemLayout.findViewById(R.id.btn_310_action);

                            // Title and date are hidden, so only the content text and the button
                            // show, even though the title text is still set.
                            date.setVisibility(View.GONE);
                            title.setVisibility(View.GONE);

                            title.setText(R.string.new_version_title);
                            content.setText(R.string.new_version_content);
                            actionButton.setText(R.string.update_app);


                            actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final String appPackageName = getPackageName();
                                    // Tries the market: scheme first, and falls back to the web
                                    // store page when no installed app handles it.
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        _1000.failed = true;
                                        Crashlytics.log(Log.ERROR, "650_Get_Version2", anfe.getMessage());
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            });

                            // The dialog has only the inflated view and no buttons of its own; the
                            // update button inside it is the only action.
                            new AlertDialog.Builder(_050.this)
                                    .setView(itemLayout)
                                    .show();
                        }
                    }

                } catch (JSONException e) {
                    _1000.failed = true;
                    Crashlytics.log(Log.ERROR, "650_Get_Version2_5", e.getMessage());
                } catch (NumberFormatException e) {
                    _1000.failed = true;
                    Crashlytics.log(Log.ERROR, "650_Get_Version3", e.getMessage());
                } catch (PackageManager.NameNotFoundException e) {
                    _1000.failed = true;
                    Crashlytics.log(Log.ERROR, "650_Get_Version4", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches notifications newer than the last id stored under "latest_news_id_account" and posts
     * each as a system notification that opens _897.
     */
    private class LatestNotificationsTask extends AsyncTask<Void, Void, String>
    {
        String latestNewsId;

        @Override
        protected String doInBackground(Void... params ) {
            String response;
            // Read on the background thread; the default "0" asks the server for notifications
            // from the start.
            latestNewsId = PreferenceManager.getDefaultSharedPreferences(_050.this).getString("latest_news_id_account", "0");

            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_050.this);
                String token = prefs.getString("token", "0");

                ApiClient apiClient = new ApiClient();
                String postData = "token=" + token + "&id=" + latestNewsId;
                response = apiClient.sendRequest(postData, "get_latest_notifications", 2);

            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "650_Get_Latest_Notif", e.getMessage());
                _1000.failed = true;
                response = "error";
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response)
        {
            super.onPostExecute(response);
            // Unlike the version task there is no "error" check here, so the sentinel fails to
            // parse and ends in the JSONException branch.
            if (isStarted) {
                try {
                    JSONObject object = new JSONObject(response);

                    if (object.has("Exception")) {
                        return;
                    }

                    if (object.getBoolean("success")) {
                        NotificationManager mNotificationManager;
                        mNotificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        JSONArray notifications = object.getJSONArray("notifications");
                        // If an entry lacks a field, the JSONException stops the loop; entries
                        // already posted keep their notification and their saved id.
                        for (int i = 0; i < notifications.length(); i++) {
                            JSONObject notifyObject = notifications.getJSONObject(i);

                            Intent resultIntent = new Intent(_050.this, _897.class);
                            resultIntent.putExtra("topic", notifyObject.getString("topic"));
                            resultIntent.putExtra("body", notifyObject.getString("body"));
                            resultIntent.putExtra("imagePath", notifyObject.getString("imagePath"));
                            // Only a literal " 00:00:00" suffix is removed, so a midnight
                            // timestamp keeps just its date, while any other time of day is passed
                            // unchanged.
                            resultIntent.putExtra("created_at", notifyObject.getString("created_at").replace(" 00:00:00", ""));
                            resultIntent.putExtra("action_name", notifyObject.getString("action_name"));
                            resultIntent.putExtra("action_content", notifyObject.getString("action_content"));

                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(_050.this);
                            // addParentStack inserts whatever parent chain is declared for _1000,
                            // so back from _897 walks that chain instead of exiting.
                            stackBuilder.addParentStack(_1000.class);
                            stackBuilder.addNextIntent(resultIntent);
                            // The notification id serves as the request code, giving each
                            // notification its own PendingIntent; a repeated id reuses that
                            // PendingIntent and FLAG_UPDATE_CURRENT replaces its extras.
                            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notifyObject.getInt("id"), PendingIntent.FLAG_UPDATE_CURRENT);

                            // Posting with an id already shown replaces that notification instead
                            // of adding a second one.
                            mNotificationManager.notify(notifyObject.getInt("id"), new NotificationCompat.Builder(_050.this)
                                    .setSmallIcon(R.mipmap.app_icon)
                                    .setContentTitle(notifyObject.getString("topic"))
                                    .setContentText(notifyObject.getString("body"))
                                    .setPriority(Notification.PRIORITY_DEFAULT)
                                    .setColor(Color.WHITE)
                                    .setContentIntent(resultPendingIntent)
                                    .setAutoCancel(true)
                                    .build());

                            // Saved after each notification, so the stored id ends as that of the
                            // last array entry processed; the next fetch sends it as "id" to
                            // resume from there.
                            latestNewsId = notifyObject.getString("id");
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_050.this);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("latest_news_id_account", latestNewsId);
                            editor.apply();
                        }
                    }

                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "650_2_2",  e.getMessage());
                    _1000.failed = true;
                }
            }
        }
    }

}
