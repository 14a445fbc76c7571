/*
 * Polls the server with the last stored notification id and posts each returned item as a system
 * notification that opens _897 with the item's fields as extras. onHandleIntent runs
 * fetchNotifications on the IntentService worker thread, so the blocking request stays off the UI
 * thread. In the shown code, _900_Notification_Receiver is what starts this service. The id of
 * each posted item is written to latest_news_id_account, which the next run sends back.
 */
package co.nortenix.micloudtikpro;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _910_Notification_Service extends IntentService {

    public _910_Notification_Service() {
        super("_910_Notification_Service");
    }

    private void fetchNotifications(){

        // "0" is sent when no id has been stored yet.
        String latestNewsId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("latest_news_id_account","0");

        try {

            String urlParameters = "token=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("token", "0") + "&user_id_=" + PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("user_id", "0") + "&id=" + latestNewsId;

            ApiClient apiClient = new ApiClient();
            String resultResponse = apiClient.sendRequest(urlParameters, "get_latest_notifications", 2);

            JSONObject jsonResponse = new JSONObject(resultResponse);

            // A reply with an Exception key or with success false posts nothing and leaves the
            // stored id unchanged.
            if(!jsonResponse.has("Exception")) {
                if(jsonResponse.getBoolean("success")) {

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    JSONArray notifications = jsonResponse.getJSONArray("notifications");

                    for(int i = 0; i < notifications.length(); i++) {

                        JSONObject notificationJS = notifications.getJSONObject(i);

                        Intent intent = new Intent(getApplicationContext(), _897.class);
                        intent.putExtra("topic", notificationJS.getString("topic"));
                        intent.putExtra("body", notificationJS.getString("body"));
                        intent.putExtra("imagePath", notificationJS.getString("imagePath"));
                        // Only a literal " 00:00:00" is removed. A midnight timestamp therefore
                        // shows as the date alone, while other times are kept whole.
                        intent.putExtra("created_at", notificationJS.getString("created_at").replace(" 00:00:00", ""));
                        intent.putExtra("action_name", notificationJS.getString("action_name"));
                        intent.putExtra("action_content", notificationJS.getString("action_content"));

                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                        // Places the manifest-declared parents of _1000 beneath _897 in the back
                        // stack that the notification opens.
                        stackBuilder.addParentStack(_1000.class);
                        stackBuilder.addNextIntent(intent);

                        // The server id serves as both request code and notification id, so each
                        // id gets its own PendingIntent and notification. A repeated id replaces
                        // the earlier notification, and FLAG_UPDATE_CURRENT swaps in the new
                        // extras.
                        PendingIntent pendingIntent = stackBuilder.getPendingIntent(notificationJS.getInt("id"), PendingIntent.FLAG_UPDATE_CURRENT);

                        notificationManager.notify(notificationJS.getInt("id"), new android.support.v4.app.NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.mipmap.app_icon)
                                .setContentTitle(notificationJS.getString("topic"))
                                .setContentText(notificationJS.getString("body"))
                                .setPriority(Notification.PRIORITY_DEFAULT)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .build());

                        // The id is saved after each post rather than once at the end. If a later
                        // item fails to parse, the ids already shown stay recorded, and otherwise
                        // the last array entry's id is what remains.
                        String latestId = notificationJS.getString("id");
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putString("latest_news_id_account", latestId);
                        editor.apply();
                    }
                }
            }
        }
        catch (JSONException e){

            // A malformed reply, or any other failure including the request itself, is logged and
            // sets _1000.failed; nothing is retried here.
            Crashlytics.log(Log.ERROR, "910_Get_Latest_Notif1", e.getMessage());
            _1000.failed = true;
        }
        catch (Exception e){

            Crashlytics.log(Log.ERROR, "910_Get_Latest_Notif2", e.getMessage());
            _1000.failed = true;
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The incoming intent's contents are not used.
        fetchNotifications();

    }
}
