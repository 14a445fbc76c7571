/*
 * Gives every UI test a fresh BackendServer, a RouterServer when the test asks for one, and
 * helpers that open screens, type, click and wait under Robolectric. Before each test the backend
 * starts on a free port, and its URL is published as the micloud.backend system property. After
 * each test, queued AsyncTasks are drained before both servers stop. Every wait goes through
 * waitFor, which keeps running the main looper so that results posted back by background tasks
 * reach the screens; the default SharedPreferences are shared by the tests and the app.
 */
package co.nortenix.micloudtikpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.BackendServer;
import stubs.RouterServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in (and the router's where asked) for each test and offers the steps a user takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set before every test, so helpers may use it without a null check.
     */
    protected BackendServer backend;
    /**
     * Stays null unless the test calls startRouter or starts a router itself, which is why
     * stopStandIns checks it before stopping.
     */
    protected RouterServer router;

    @Before
    public void startStandIns() {
        // Port 0 lets the server take any free port, so its URL has to be read back and handed to
        // the app through the system property below.
        backend = BackendServer.start(0);
        System.setProperty("micloud.backend", backend.url());
    }

    /** Starts the router stand-in and keeps its login where _1010 leaves it. */
    protected void startRouter() {
        // Only the login admin/secret is accepted, and the preferences written next carry the same
        // values plus the version the router reports, so router screens connect without the
        // sign-in screen.
        router = RouterServer.start("admin", "secret");
        prefs().edit().putString("address", RouterServer.HOST).putString("username", "admin")
                .putString("password", "secret").putString("version", "6.45.9").apply();
    }

    @After
    public void stopStandIns() throws Exception {
        // Background tasks still queued are let finish first, or one waiting on a stopped router
        // would hold the queue for the next tests.
        final AtomicBoolean drained = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were queued, so this marker
        // runs only after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                drained.set(true);
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return drained.get();
            }
        });
        // Stopped only after the drain, so no finishing task meets a closed server.
        backend.stop();
        if (router != null) {
            router.stop();
        }
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for at most 15 seconds; on timeout the test fails instead of hanging.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Idling delivers what background tasks posted to the main thread, such as
            // onPostExecute results, before the condition is checked again.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // setup takes the activity through create, start, resume and visible, so its views exist
        // when it is returned.
        return controller.setup().get();
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted to the main looper, so its effects are visible to the
        // caller at once.
        ShadowLooper.idleMainLooper();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the next screen the activity starts and returns its intent. */
    protected static Intent next(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        // peek left the intent queued; get removes it, so a later call waits for the screen
        // started after this one.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Clicks and returns the screen then opened, shown. */
    protected static <T extends Activity> T follow(Activity from, int id) throws Exception {
        click(from, id);
        return follow(next(from));
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Intent intent) throws Exception {
        // The class is found from the intent's component name, so the caller's type parameter has
        // to match that screen or the cast fails at use.
        return open((Class<T>) Class.forName(screen(intent)), intent);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Types the username and password into _1015 and presses sign in. */
    protected static _1015 login(String username, String password) {
        _1015 login = open(_1015.class);
        type(login, R.id.et_1015_username, username);
        type(login, R.id.et_1015_password, password);
        click(login, R.id.btn_1015_login);
        return login;
    }

    /** Registers a network with its owner on the backend and signs in as that owner, as _1015 does. */
    protected JSONObject signIn() throws Exception {
        backend.registerNetwork("Net", "Town", "Owner", "owner", "pw", "owner@example.com", "0999", "SER1");
        // Logs in by calling the backend's handler directly rather than through a screen; the JSON
        // answer supplies the token, ids and names.
        JSONObject login = new JSONObject(backend.handle("login", "username=owner&password=pw"));
        // logged_in is set to t and each answer field is copied under the key the app reads, so
        // screens behind the login open straight away.
        prefs().edit().putString("logged_in", "t").putString("token", login.getString("token"))
                .putString("user_id", login.getString("user_id")).putString("net_id", login.getString("net_id"))
                .putString("box_id", login.getString("box_id")).putString("accou_user_name", login.getString("name"))
                .putString("net_name", login.getString("net_name")).putString("user_privs", login.getString("privs")).apply();
        return login;
    }
}
