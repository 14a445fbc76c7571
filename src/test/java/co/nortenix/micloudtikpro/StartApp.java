/*
 * Drives the app under Robolectric as a user would and prints each screen it reaches. It starts
 * RouterServer with one account and launches the app twice. The first launch has no
 * view_pre_images preference and the second has it set, so the splash leads to a different screen
 * each time. From home it then opens the router sign-in, fills it with that account and follows
 * the sign-in. show builds a screen from an intent and lists its visible texts through texts;
 * next, click, type, prefs, router and backend are inherited from AppTest.
 */
package co.nortenix.micloudtikpro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.RouterServer;

/**
 * A try of the app as a user starts it, against both stand-ins; prints each screen it reaches.
 * Not run by default (its name matches none of surefire's patterns):
 * mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTest {

    /**
     * Walks the tree depth-first in child order. A hidden group is still entered, but its
     * TextViews are dropped because isShown needs every ancestor visible, and an empty TextView
     * with no hint adds nothing.
     */
    private static void texts(View view, List<String> into) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                into.add(text.getText().toString());
            } else if (text.getHint() != null) {
                into.add("(" + text.getHint() + ")");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** Opens the screen the intent names and prints its class, title and visible texts. */
    private static Activity show(Intent intent) throws Exception {
        // The intent must name an explicit component that is an Activity class; otherwise
        // getComponent gives null or asSubclass throws.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        List<String> texts = new ArrayList<String>();
        texts(activity.getWindow().getDecorView(), texts);
        System.out.println("screen " + screen.getSimpleName() + " | title: " + activity.getTitle() + " | texts: " + texts);
        return activity;
    }

    @Test
    public void start() throws Exception {
        router = RouterServer.start("admin", "secret");
        System.out.println("backend " + backend.url() + ", router " + RouterServer.HOST + ":" + RouterServer.PORT);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        System.out.println("first run:");
        show(next(show(launch)));
        prefs().edit().putString("view_pre_images", "1").apply();
        System.out.println("later runs:");
        Activity home = show(next(show(launch)));
        click(home, R.id.btn_5_network);
        Activity login = show(next(home));
        type(login, R.id.et_ip_add, RouterServer.HOST);
        type(login, R.id.et_username, "admin");
        type(login, R.id.et_password, "secret");
        click(login, R.id.btn_login);
        System.out.println("router sign-in as admin reaches:");
        show(next(login));
    }
}
