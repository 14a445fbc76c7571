/*
 * Starts _910_Notification_Service each time a broadcast it is registered for arrives, logging
 * before and after. The broadcast intent's own contents are ignored.
 */
package co.nortenix.micloudtikpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class _900_Notification_Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e("_900_receiver", "started1");

        Intent i = new Intent(context, _910_Notification_Service.class);
        context.startService(i);

        Log.e("_900_receiver", "started2");
    }
}
