/*
 * Hosts the main drawer screen. The navigation drawer swaps tagged fragments into R.id.content_650
 * or starts other activities, and onCreate shows the users-management fragment and starts two
 * background requests. Three AsyncTasks send token and user_id from the default SharedPreferences
 * through ApiClient. One posts system notifications for new server entries, one offers a store
 * update when the server's version number is above the installed versionCode, and one logs out
 * after a confirmation dialog. Each task's onPostExecute acts only while the started flag is true,
 * and any failure sets the shared _1000.failed flag, which onStop turns into one logged exception
 * carrying the app version and then clears.
 */
package co.nortenix.micloudtikpro;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _650 extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set true in onStart and false in onStop. Every task's onPostExecute checks it, so a reply
     * that arrives while the activity is stopped changes no UI and starts nothing.
     */
    private boolean started = false;

    /**
     * Runs LogoutTask; it is called only from the positive button of the log-out dialog in
     * onNavigationItemSelected.
     */
    private void logout() {
        new LogoutTask().execute();
    }

    /**
     * Sends the logout request off the main thread. On a success reply it marks the user logged
     * out, cancels the notification alarm and opens _1005; otherwise it shows an error toast.
     */
    private class LogoutTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String request;
            try {
                // Form-style body where token and user_id come from the default SharedPreferences,
                // each falling back to "0" when absent.
                request = "token=" + PreferenceManager.getDefaultSharedPreferences(_650.this).getString("token", "0") +
                        "&user_id_=" + PreferenceManager.getDefaultSharedPreferences(_650.this).getString("user_id", "0");
                request = new ApiClient().sendRequest(request, "logout", 2);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "650_Log_out_0", e.getMessage());
                _1000.failed = true;
                // Any failure becomes the text "error", which onPostExecute cannot parse as a JSON
                // object, so it lands in the JSONException branch and shows the error toast.
                request = "error";
            }

            return request;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(_650.this, R.string.please_wait, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(String respond) {
            super.onPostExecute(respond);
            if (started) {
                try {
                    JSONObject json = new JSONObject(respond);
                    if (json.has("Exception")) {
                        // A server exception whose message mentions "Token" sends the user to
                        // _1015; any other exception only shows the generic error toast.
                        if (json.getString("Exception").contains("Token")) {
                            Toast.makeText(_650.this, R.string.token_problem, Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(_650.this, _1015.class));
                        } else {
                            Toast.makeText(_650.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                        }

                    } else if (json.getBoolean("success")) {
                        // Stored as the string "f", not a boolean, before the alarm is cancelled
                        // and _1005 opens.
                        PreferenceManager.getDefaultSharedPreferences(_650.this).edit().putString("logged_in", "f").apply();
                        Intent intent = new Intent(_650.this, _900_Notification_Receiver.class);
                        // AlarmManager.cancel removes only an alarm whose PendingIntent equals
                        // this one, meaning the same _900_Notification_Receiver intent and request
                        // code 0.
                        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(),
                                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) _650.this.getSystemService(ALARM_SERVICE);
                        // Cancel the pending notification alarm
                        if (sender != null && alarmManager != null) {
                            alarmManager.cancel(sender);
                            Log.e("alarm", "alarm cancelled from 650");
                        }
                        Intent i = new Intent(_650.this, _1005.class);
                        startActivity(i);
                    } else {
                        // Reached when success is false; a missing success key instead throws
                        // JSONException and reaches the catch below.
                        Toast.makeText(_650.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "880_2", e.getMessage());
                    _1000.failed = true;
                    Toast.makeText(_650.this, R.string.error_in_mission, Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * Runs VersionCheckTask; onCreate starts it once, after the notification fetch.
     */
    private void checkForUpdate() {
        new VersionCheckTask().execute();
    }

    /**
     * Fetches the latest version number and shows a dialog only when that number is greater than
     * the installed versionCode. The dialog's button opens the app's store page. An equal or lower
     * number, a failure or a server exception shows nothing.
     */
    private class VersionCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String request;
            try {
                request = "token=" + PreferenceManager.getDefaultSharedPreferences(_650.this).getString("token", "0") +
                        "&user_id_=" + PreferenceManager.getDefaultSharedPreferences(_650.this).getString("user_id", "0");
                request = new ApiClient().sendRequest(request, "get_version", 2);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "650_Get_Version", e.getMessage());
                _1000.failed = true;
                request = "error";
            }

            return request;

        }


        @Override
        protected void onPostExecute(String respond) {
            super.onPostExecute(respond);
            if (started) {
                // The "error" text from a failed request is skipped here, so no parse error is
                // logged for it.
                if (!respond.equals("error")) {
                    try {
                        JSONObject jsonObject = new JSONObject(respond);
                        if (!jsonObject.has("Exception")) {
                            if (jsonObject.getBoolean("success")) {

                                String latest_version = jsonObject.getString("version");

                                int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                                // The version arrives as text, and trim lets " 42 " parse to 42,
                                // while text such as "1.2" throws NumberFormatException, caught
                                // below. With 42 against an installed versionCode of 41 the dialog
                                // appears; with an installed 42 or higher it does not.
                                int latestVersion = Integer.parseInt(latest_version.trim());

                                Log.e("current_version", String.valueOf(currentVersion));
                                Log.e("latest_version", respond);

                                if (latestVersion > currentVersion) {
                                    // The date and title views of this layout are hidden, so only
                                    // the content text and the action button show in the dialog.
                                    View view = getLayoutInflater().inflate(R.layout.l_896, null);
                                    TextView tvTitle = (TextView) view.findViewById(R.id.tv_310_title);
                                    TextView tvContent = (TextView) view.findViewById(R.id.tv_310_content);
                                    TextView tvDate = (TextView) view.findViewById(R.id.tv_310_date);
                                    Button btnAction = (Button) view.findViewById(R.id.btn_310_action);
                                    tvDate.setVisibility(View.GONE);
                                    tvTitle.setVisibility(View.GONE);
                                    tvTitle.setText(R.string.new_version_title);
                                    tvContent.setText(R.string.new_version_content);

                                    btnAction.setText(R.string.update_app);
                                    btnAction.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            final String appPackageName = getPackageName();
                                            try {
                                                // Tries the market: scheme first. When no installed
                                                // app handles it, startActivity throws
                                                // ActivityNotFoundException and the same package id
                                                // is opened as a store web page instead.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (ActivityNotFoundException anfe) {
                                                Crashlytics.log(Log.ERROR, "650_Get_Version2", anfe.getMessage());
                                                _1000.failed = true;
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }
                                        }
                                    });
                                    new AlertDialog.Builder(_650.this)
                                            .setView(view)
                                            .show();
                                }


                            }
                        }

                    } catch (JSONException e) {
                        Crashlytics.log(Log.ERROR, "650_Get_Version2_5", e.getMessage());
                        _1000.failed = true;
                    } catch (NumberFormatException e) {
                        Crashlytics.log(Log.ERROR, "650_Get_Version3", e.getMessage());
                        _1000.failed = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        Crashlytics.log(Log.ERROR, "650_Get_Version4", e.getMessage());
                        _1000.failed = true;
                        e.printStackTrace();
                    }
                }


            }
        }
    }

    /**
     * Asks the server for notifications, sending the stored id, and posts one system notification
     * per returned entry. It advances the stored id as it goes.
     */
    private class LatestNotificationsTask extends AsyncTask<Void, Void, String> {

        /**
         * Starts as the stored latest_news_id_account value ("0" when none is stored) and is
         * overwritten with each posted entry's id.
         */
        String latestNotificationId;

        @Override
        protected String doInBackground(Void... params) {
            String request;
            // Read on the background thread and sent as the request's id parameter.
            latestNotificationId = PreferenceManager.getDefaultSharedPreferences(_650.this).getString("latest_news_id_account", "0");
            try {
                String token = PreferenceManager.getDefaultSharedPreferences(_650.this).getString("token", "0");
                String user_id = PreferenceManager.getDefaultSharedPreferences(_650.this).getString("user_id", "0");
                request = "token="
                        + token
                        + "&id="
                        + latestNotificationId
                        + "&user_id_="
                        + user_id;

                request = new ApiClient().sendRequest(request, "get_latest_notifications", 2);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "650_Get_Latest_Notif", e.getMessage());
                _1000.failed = true;
                // Unlike in LogoutTask, a failure here shows no toast: "error" fails the JSON
                // parse and is only logged.
                request = "error";
            }

            return request;
        }

        @Override
        protected void onPostExecute(String respond) {
            super.onPostExecute(respond);
            if (started) {
                try {
                    JSONObject jsonObject = new JSONObject(respond);
                    if (!jsonObject.has("Exception")) {
                        if (jsonObject.getBoolean("success")) {
                            NotificationManager mNotificationManager;

                            mNotificationManager = (NotificationManager) _650.this.getSystemService(Context.NOTIFICATION_SERVICE);

                            JSONArray notifications = jsonObject.getJSONArray("notifications");
                            // An empty array posts nothing and leaves the stored id unchanged.
                            // Each entry needs topic, body, imagePath, created_at, action_name,
                            // action_content and id. A missing key throws JSONException and ends
                            // the loop, so entries before it stay posted and their ids stay saved.
                            for (int m = 0; m < notifications.length(); m++) {
                                JSONObject notifyObject = notifications.getJSONObject(m);

                                Intent resultIntent = new Intent(_650.this, _897.class);
                                resultIntent.putExtra("topic", notifyObject.getString("topic"));
                                resultIntent.putExtra("body", notifyObject.getString("body"));
                                resultIntent.putExtra("imagePath", notifyObject.getString("imagePath"));
                                // A created_at ending in the midnight time " 00:00:00" is passed
                                // with that suffix removed, so only its date part reaches _897.
                                resultIntent.putExtra("created_at", notifyObject.getString("created_at").replace(" 00:00:00", ""));
                                resultIntent.putExtra("action_name", notifyObject.getString("action_name"));
                                resultIntent.putExtra("action_content", notifyObject.getString("action_content"));
                                // Create the TaskStackBuilder and add the intent, which inflates the back stack
                                TaskStackBuilder stackBuilder = TaskStackBuilder.create(_650.this);
                                // Adds the parent activities declared for _1000 in the manifest,
                                // so Back from a _897 opened by a notification returns through
                                // that parent chain.
                                stackBuilder.addParentStack(_1000.class);
                                stackBuilder.addNextIntent(resultIntent);

                                // The notification's own id is the request code; with one shared
                                // code, FLAG_UPDATE_CURRENT would give every notification the extras
                                // of the last entry.
                                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                                        notifyObject.getInt("id"),
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                                // now finally create the Notification object and and send it to
                                // Android Notification Service.
                                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_650.this)
                                        .setSmallIcon(R.mipmap.app_icon)
                                        .setContentTitle(notifyObject.getString("topic"))
                                        .setContentText(notifyObject.getString("body"))
                                        .setPriority(Notification.PRIORITY_DEFAULT)
                                        .setDefaults(Notification.DEFAULT_ALL)
                                        .setContentIntent(resultPendingIntent)
                                        .setAutoCancel(true);

                                Notification mNotification = mBuilder.build();

                                // Posted under its own id, so a later fetch replaces no unread one
                                mNotificationManager.notify(notifyObject.getInt("id"), mNotification);

                                // Saving latest notification's id to sharedPreferences
                                latestNotificationId = notifyObject.getString("id");
                                // Written once per entry, so after the loop the stored value is
                                // the id of the last array entry. A failure midway keeps the id of
                                // the last entry that was posted.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_650.this).edit();
                                editor.putString("latest_news_id_account", latestNotificationId);
                                editor.apply();
                            }

                        }


                    }
                } catch (JSONException e) {
                    Crashlytics.log(Log.ERROR, "650_2_2", e.getMessage());
                    _1000.failed = true;
                }
            }
        }


    }

    /**
     * Runs LatestNotificationsTask; onCreate starts it once, before the version check.
     */
    private void fetchLatestNotifications() {
        new LatestNotificationsTask().execute();
    }

    /**
     * Each branch tests a distinct item id, so at most one runs. Fragment items replace the
     * content only when no fragment with that item's tag is present, so choosing the item already
     * shown keeps the existing fragment and its state. The account statement and log-out items
     * have no such check. The drawer is closed for every item, and true is returned so the item
     * shows as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_user_management && getSupportFragmentManager().findFragmentByTag("user_management") == null) {
            setTitle(R.string.users_management);
            // replace removes whatever fragment sits in content_650, so only the newest tag stays
            // findable and a previous item can be opened again later.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_650, new ManagementFragment(), "user_management").commit();
        }
        if (id == R.id.nav_customer_management && getSupportFragmentManager().findFragmentByTag("customer_management") == null) {
            setTitle(R.string.customers_management);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_650, new ManagementFragment(), "customer_management").commit();
        }

        if (id == R.id.nav_cards_management && getSupportFragmentManager().findFragmentByTag("cards_management") == null) {
            setTitle(R.string.cards_management);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_650, new ManagementFragment(), "cards_management").commit();
        }
        if (id == R.id.nav_supplies_management && getSupportFragmentManager().findFragmentByTag("supplies_management") == null) {
            setTitle(R.string.supplies_management);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_650, new ManagementFragment(), "supplies_management").commit();
        }
        if (id == R.id.nav_sales_management && getSupportFragmentManager().findFragmentByTag("sales_management") == null) {
            setTitle(R.string.sales_management);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_650, new ManagementFragment(), "sales_management").commit();
        }
        if (id == R.id.nav_payment_management && getSupportFragmentManager().findFragmentByTag("payment_management") == null) {
            setTitle(R.string.payment_management);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_650, new ManagementFragment(), "payment_management").commit();
        }
        if (id == R.id.nav_cash_management && getSupportFragmentManager().findFragmentByTag("cash_management") == null) {
            setTitle(R.string.cash_management);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_650, new ManagementFragment(), "cash_management").commit();
        }
        if (id == R.id.nav_returns_management && getSupportFragmentManager().findFragmentByTag("returns_management") == null) {
            setTitle(R.string.returns_management);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_650, new ManagementFragment(), "returns_management").commit();
        }
        if (id == R.id.nav_damaged_management && getSupportFragmentManager().findFragmentByTag("damaged_management") == null) {
            setTitle(R.string.damaged_management);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_650, new ManagementFragment(), "damaged_management").commit();
        }

        // Opens a separate activity rather than a fragment, with no tag check.
        if (id == R.id.nav_customer_account_statement) {
            startActivity(new Intent(this, _920_Account_Statement_Acti.class));
        }
        if (id == R.id.nav_general_reports && getSupportFragmentManager().findFragmentByTag("general_reports") == null) {
            setTitle(R.string.general_reports);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_650, new ReportsFragment(), "general_reports").commit();
        }

        if (id == R.id.nav_log_out) {

            // Logout starts only from the positive button; Cancel passes a null listener, which
            // just dismisses the dialog.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.sure_log_out)
                    .setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            logout();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();


        }
        if (id == R.id.nav_latest_news && getSupportFragmentManager().findFragmentByTag("latest_news") == null) {
            setTitle(R.string.latest_news);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_650, new NewsFragment(), "latest_news").commit();
        }
        if (id == R.id.nav_about_company && getSupportFragmentManager().findFragmentByTag("about") == null) {
            setTitle(R.string.about_company2);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_650, new AboutFragment(), "about").commit();
        }

        // Closed for every item, including the ones that start an activity or only open the
        // log-out dialog.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * With the drawer open, a first Back only closes it; the next Back gets the default handling.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_650);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation icon, and syncState sets that
        // icon to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The name and logo views live in the NavigationView's first header rather than the
        // activity layout, so they are looked up there.
        View headerView = navigationView.getHeaderView(0);
        TextView tvUserName = headerView.findViewById(R.id.tv_650_user_name);
        ImageView logo = headerView.findViewById(R.id.img_650_icon);
        Glide.with(this).load(getResources().getDrawable(R.mipmap.app_icon)).into(logo);
        // Falls back to a single space when no name is stored.
        tvUserName.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("accou_user_name", " "));

        // On a fresh start no tagged fragment exists, so users management is shown. When the
        // activity is recreated and the fragment manager restores that tagged fragment, this check
        // skips a second replace.
        if (getSupportFragmentManager().findFragmentByTag("user_management") == null) {
            setTitle(R.string.users_management);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_650, new ManagementFragment(), "user_management").commit();
        }

        // Call method to fetch latest notifications
        fetchLatestNotifications();
        // Call method to check for a new version
        checkForUpdate();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    /**
     * Clears started first. Then, if any request or parse failed since the last report, it logs
     * one exception carrying the installed versionCode and resets the flag. When the package
     * lookup fails the version reported is 0, giving "Usage Statistics _650: v:0".
     */
    @Override
    protected void onStop() {
        super.onStop();
        started = false;

        // for usage statistics
        if (_1000.failed) {
            PackageManager pm = _650.this.getPackageManager();
            PackageInfo info = null;
            int currentVersion = 0;
            try {
                info = pm.getPackageInfo(_650.this.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Crashlytics.log(Log.ERROR, "650_Accounting", e.getMessage());
                _1000.failed = true;
            }
            if (info != null) {
                currentVersion = info.versionCode;
            }
            Crashlytics.logException(new Exception("Usage Statistics _650: v:" + currentVersion));
            _1000.failed = false;
        }
    }
}
