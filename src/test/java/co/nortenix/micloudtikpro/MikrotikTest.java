/*
 * Tests the router screens against a RouterServer that accepts admin/secret and the BackendServer
 * from AppTest. Signing in on _1010 stores the login and router facts in preferences. It then
 * leads to _610 when the backend knows the router's serial and to _600 when it does not. _050
 * opens only with preference a set to t and extra k equal to OK. Each drawer item places a
 * fragment that queries the router in the background, so helpers wait for views to be filled
 * before reading them, and failures are awaited as toasts.
 */
package co.nortenix.micloudtikpro;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.BackendServer;
import stubs.RouterServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MikrotikTest extends AppTest {

    /**
     * The serial the router reports, as the serial preference check shows; registering it on the
     * backend lets the licence check find the network.
     */
    private static final String SERIAL = "5C2A04A1B2C3"; // routerboard.serial-number in router.properties

    /** Lets the router tasks still queued finish before the router stops (a cut connection waits 60 s). */

    private static Intent intent(Class<?> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Arguments come as key and value pairs, so an odd count fails on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** Types the router login into a new _1010, ticks "remember" or not and signs in. */
    private static _1010 signInToRouter(String password, boolean remember) {
        _1010 login = open(_1010.class);
        type(login, R.id.et_ip_add, RouterServer.HOST);
        type(login, R.id.et_username, "admin");
        type(login, R.id.et_password, password);
        // Clicks only when the state differs, since a login remembered from an earlier sign-in may
        // already have ticked the box.
        if (((CheckBox) login.findViewById(R.id.check_login)).isChecked() != remember) {
            click(login, R.id.check_login);
        }
        click(login, R.id.btn_login);
        return login;
    }

    /** _050 behind its gate, with the network monitor loaded. */
    private _050 openMain() throws Exception {
        // a set to t together with k equal to OK is what _050 requires; without them it sends the
        // user to _1010.
        prefs().edit().putString("a", "t").apply();
        _050 main = open(_050.class, intent(_050.class, "k", "OK"));
        // The network monitor is the first fragment shown, and its three interface rows prove its
        // router task has finished.
        assertEquals(3, rows(main.findViewById(R.id.relative_layout), R.id.list_052).size());
        return main;
    }

    /** Picks a drawer item and returns the view of the fragment it places. */
    private static View pick(_050 main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Without this the drawer's transaction is still pending, and findFragmentById would
        // return the previous fragment.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.relative_layout).getView();
    }

    /** The rows of a list once the fragment's router task has filled it. */
    private static List<String> rows(View root, int id) throws Exception {
        final ListView list = (ListView) root.findViewById(id);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is set only when the task's results arrive; after an error it stays
                // null, as the last test checks.
                return list.getAdapter() != null;
            }
        });
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are read from the adapter's items rather than from laid-out views, so rows off
            // screen count too.
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    private static void waitForText(final View root, final int id) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(root, id).length() > 0;
            }
        });
    }

    private static void waitForToast() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return toast() != null;
            }
        });
    }

    private static Map<String, String> row(String... pairs) {
        Map<String, String> row = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put(pairs[i], pairs[i + 1]);
        }
        return row;
    }

    @Test
    public void routerSignInRemembersTheLoginAndChecksTheLicence() throws Exception {
        router = RouterServer.start("admin", "secret");
        // Registered under the router's serial, so the licence check succeeds and sign-in leads to
        // _610.
        backend.registerNetwork("Net", "Town", "Owner", "owner", "pw", "o@example.com", "0999", SERIAL);
        assertEquals(_610.class.getName(), screen(next(signInToRouter("secret", true))));
        assertEquals("6.45.9", prefs().getString("version", null));
        assertEquals(SERIAL, prefs().getString("serial", null));
        // Sign-in also sets a to t, which _050 requires later.
        assertEquals("t", prefs().getString("a", null));
        _1010 again = open(_1010.class);
        assertEquals(RouterServer.HOST, text(again.getWindow().getDecorView(), R.id.et_ip_add));
        assertEquals("secret", text(again.getWindow().getDecorView(), R.id.et_password));
        assertTrue(((CheckBox) again.findViewById(R.id.check_login)).isChecked());
    }

    @Test
    public void routerSignInRefusals() throws Exception {
        router = RouterServer.start("admin", "secret");
        assertEquals(_600.class.getName(), screen(next(signInToRouter("secret", false))));
        assertEquals("", text(open(_1010.class).getWindow().getDecorView(), R.id.et_ip_add)); // login not remembered
        _1010 wrong = signInToRouter("wrong", true);
        waitForToast();
        assertEquals(string(R.string.invalid_username_password), toast());
        assertNull(shadowOf(wrong).getNextStartedActivity());
        // With the backend stopped, a correct router login ends in the sure_connecting_network
        // toast.
        backend.stop();
        signInToRouter("secret", true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return string(R.string.sure_connecting_network).equals(toast());
            }
        });
    }

    @Test
    public void mainScreenChecksVersionPostsNewsAndOpensEachFragment() throws Exception {
        startRouter();
        // The returned id is the one the app posts the notification under, which getNotification
        // looks up below.
        int offer = backend.addNotification("Offer", "Cards at half price", "", "", ""); // after the two seeded ones
        // version is static and shared by all tests, so finally resets it; 2 makes the app show
        // the update dialog.
        BackendServer.version = "2";
        try {
            _050 main = openMain();
            assertEquals(string(R.string.monitoring_network), main.getTitle().toString());
            NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification news = shadowOf(manager).getNotification(offer);
            assertEquals("Offer", shadowOf(news).getContentTitle().toString());
            assertEquals(String.valueOf(offer), prefs().getString("latest_news_id_account", null));
            // The notification's PendingIntent saves the intent for _897, which is opened here
            // directly.
            _897 page = open(_897.class, shadowOf(news.contentIntent).getSavedIntent());
            assertEquals("Cards at half price", text(page.getWindow().getDecorView(), R.id.tv_310_content));
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(update.isShowing());
            assertEquals(string(R.string.new_version_content), text(update.getWindow().getDecorView(), R.id.tv_310_content));
            // items and fragments line up by index; both card-management items share one fragment
            // class, as do both single-card items.
            int[] items = {R.id.nav_monitor_system, R.id.nav_monitoring, R.id.nav_search_user, R.id.nav_cards_management_hotspot,
                    R.id.nav_cards_management_usermanager, R.id.nav_one_card_hotspot, R.id.nav_one_card_usermanager,
                    R.id.nav_view_templates, R.id.nav_add_template, R.id.nav_about_company, R.id.nav_mikrotik_management,
                    R.id.nav_monitor_network};
            Class<?>[] fragments = {SystemMonitorFragment.class, UsersMonitoringFragment.class, UserSearchFragment.class,
                    HotspotCardFragment.class, HotspotCardFragment.class, OneCardFragment.class, OneCardFragment.class,
                    TemplateListFragment.class, AddTemplateFragment.class, AboutFragment.class, MikrotikFragment.class,
                    NetworkMonitorFragment.class};
            NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
            for (int i = 0; i < items.length; i++) {
                pick(main, items[i]);
                assertEquals(fragments[i], main.getSupportFragmentManager().findFragmentById(R.id.relative_layout).getClass());
                // The screen title follows the drawer item picked.
                assertEquals(drawer.getMenu().findItem(items[i]).getTitle(), main.getTitle());
            }
        } finally {
            BackendServer.version = "1";
        }
    }

    @Test
    public void systemMonitorShowsTheRouterFacts() throws Exception {
        startRouter();
        View system = pick(openMain(), R.id.nav_monitor_system);
        // Waits until the memory line is filled; the other lines are read after it and are
        // expected to be set by then.
        waitForText(system, R.id.tv_051_memory);
        assertEquals("Identity: MikroTik", text(system, R.id.tv_051_identity));
        assertEquals("Board: RB951Ui-2HnD", text(system, R.id.tv_051_board));
        assertEquals("Version: 6.45.9 (stable)", text(system, R.id.tv_051_version));
        assertEquals("Uptime: 3d4h12m31s", text(system, R.id.tv_051_uptime));
        assertEquals("CPU load: 4%", text(system, R.id.tv_051_cpu_load));
        assertEquals("Free memory: 101613568 of 134217728 bytes", text(system, R.id.tv_051_memory));
    }

    @Test
    public void networkMonitorListsTheInterfaces() throws Exception {
        startRouter();
        List<String> rows = rows(openMain().findViewById(R.id.relative_layout), R.id.list_052);
        assertEquals(Arrays.asList("ether1 (ether) running: true\nRx: 1843265021 bytes, Tx: 392817744 bytes",
                "ether2 (ether) running: true\nRx: 402118336 bytes, Tx: 1710045912 bytes",
                "wlan1 (wlan) running: false\nRx: 0 bytes, Tx: 0 bytes"), rows);
    }

    @Test
    public void usersMonitoringListsTheActiveUsers() throws Exception {
        startRouter();
        // Rows are added before openMain so the fragment's query finds them.
        router.addRow("/ip/hotspot/active", row("user", "card1", "address", "10.5.50.2", "uptime", "12m", "bytes-in", "100", "bytes-out", "2000"));
        router.addRow("/ip/hotspot/active", row("user", "card2", "address", "10.5.50.3", "uptime", "1h", "bytes-in", "300", "bytes-out", "4000"));
        List<String> rows = rows(pick(openMain(), R.id.nav_monitoring), R.id.list_052);
        assertEquals(Arrays.asList("card1 10.5.50.2\nUptime: 12m, in: 100 bytes, out: 2000 bytes",
                "card2 10.5.50.3\nUptime: 1h, in: 300 bytes, out: 4000 bytes"), rows);
    }

    private static String search(View view, String name) throws Exception {
        ((EditText) view.findViewById(R.id.et_054_username)).setText(name);
        ((TextView) view.findViewById(R.id.tv_054_result)).setText("");
        view.findViewById(R.id.btn_054_search).performClick();
        waitForText(view, R.id.tv_054_result);
        return text(view, R.id.tv_054_result);
    }

    @Test
    public void userSearchFindsHotspotAndUserManagerUsers() throws Exception {
        startRouter();
        router.addRow("/ip/hotspot/user", row("name", "card7", "password", "4321", "limit-uptime", "1d", "uptime", "2h",
                "bytes-in", "50", "bytes-out", "900"));
        router.addRow("/tool/user-manager/user", row("username", "um9", "password", "8765", "uptime-used", "5m",
                "download-used", "70", "upload-used", "30"));
        _050 main = openMain();
        View view = pick(main, R.id.nav_search_user);
        // For hotspot users, download shows bytes-out (900) and upload shows bytes-in (50);
        // user-manager rows show download-used and upload-used directly.
        assertEquals("Name: card7\nPassword: 4321\nUptime limit: 1d\nUptime used: 2h\nDownload: 900 bytes, upload: 50 bytes",
                search(view, "card7"));
        assertEquals("Name: um9\nPassword: 8765\nUptime used: 5m\nDownload: 70 bytes, upload: 30 bytes",
                search(view, "um9"));
        assertEquals(string(R.string.user_not_found), search(view, "nobody"));
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() throws Exception {
        startRouter();
        View about = pick(openMain(), R.id.nav_about_company);
        assertEquals(string(R.string.app_name), text(about, R.id.tv_055_app_name));
        assertEquals("Version: 1.0", text(about, R.id.tv_055_version));
        assertEquals(string(R.string.about_company2), text(about, R.id.tv_055_company));
    }

    @Test
    public void mikrotikManagementShowsTheRouterAndReboots() throws Exception {
        startRouter();
        View view = pick(openMain(), R.id.nav_mikrotik_management);
        waitForText(view, R.id.tv_056_version);
        assertEquals("Identity: MikroTik", text(view, R.id.tv_056_identity));
        assertEquals("Board: RB951Ui-2HnD", text(view, R.id.tv_056_board));
        view.findViewById(R.id.btn_056_reboot).performClick();
        // The confirmation is a support-library AlertDialog, so it is taken from ShadowDialog, not
        // ShadowAlertDialog.
        android.support.v7.app.AlertDialog sure = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.sure_reboot), ((TextView) sure.findViewById(android.R.id.message)).getText().toString());
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast();
        assertEquals(string(R.string.mission_done_successfully), toast());
    }

    @Test
    public void mainScreenSendsBackToRouterSignInWithoutItsGate() throws Exception {
        startRouter();
        prefs().edit().putString("a", "t").apply();
        // A wrong k value, a missing k, and a not set to t each send _050 back to _1010.
        assertEquals(_1010.class.getName(), screen(next(open(_050.class, intent(_050.class, "k", "OK!")))));
        assertEquals(_1010.class.getName(), screen(next(open(_050.class, intent(_050.class)))));
        prefs().edit().putString("a", "f").apply();
        assertEquals(_1010.class.getName(), screen(next(open(_050.class, intent(_050.class, "k", "OK")))));
    }

    @Test
    public void routerScreensRefuseAnEmptySearchAndReportAWrongLogin() throws Exception {
        startRouter();
        _050 main = openMain();
        View view = pick(main, R.id.nav_search_user);
        view.findViewById(R.id.btn_054_search).performClick();
        assertEquals(string(R.string.field_cant_be_empty), ((EditText) view.findViewById(R.id.et_054_username)).getError().toString());
        assertEquals("", text(view, R.id.tv_054_result));
        // The stored router password is changed, so the next router call is expected to fail with
        // error_in_mission.
        prefs().edit().putString("password", "wrong").apply();
        ((EditText) view.findViewById(R.id.et_054_username)).setText("card7");
        view.findViewById(R.id.btn_054_search).performClick();
        waitForToast();
        assertEquals(string(R.string.error_in_mission), toast());
        // Reset so that the next waitForToast waits for a new toast instead of finding this one.
        ShadowToast.reset();
        View network = pick(main, R.id.nav_monitor_network);
        waitForToast();
        assertEquals(string(R.string.error_in_mission), toast());
        // A failed load leaves the list without an adapter.
        assertNull(((ListView) network.findViewById(R.id.list_052)).getAdapter());
    }

    static List<String> texts(View view, List<String> into) {
        // Walks depth first in child order and collects only shown TextViews; Buttons are
        // TextViews too, so an action button's label is collected.
        if (view instanceof TextView && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void pagesShowWhatTheyAreGiven() throws Exception {
        // Checks only that the network-not-activated text is among what _610 shows.
        assertTrue(texts(open(_610.class).getWindow().getDecorView(), new ArrayList<String>()).contains(string(R.string.network_not_activated)));
        _320 message = open(_320.class, intent(_320.class, "topic", "Offer", "body", "Half price", "created_at", "2025-03-05",
                "imagePath", "", "action_name", "Visit", "action_content", "android.intent.action.VIEW,https://shop.example"));
        assertEquals(Arrays.asList("Offer", "2025-03-05", "Half price", "Visit"),
                texts(message.findViewById(android.R.id.content), new ArrayList<String>()));
        click(message, R.id.btn_310_action);
        Intent visit = shadowOf(message).getNextStartedActivity();
        assertEquals("https://shop.example", visit.getDataString());
        _897 news = open(_897.class, intent(_897.class, "topic", "Tip", "body", "Sell more", "created_at", "2025-03-06",
                "imagePath", "", "action_name", "", "action_content", "android.intent.action.VIEW,,,https://tip.example"));
        assertEquals(View.GONE, news.findViewById(R.id.img_310).getVisibility());
        assertEquals(string(R.string.ok), text(news.getWindow().getDecorView(), R.id.btn_310_action));
        click(news, R.id.btn_310_action);
        assertEquals("https://tip.example", shadowOf(news).getNextStartedActivity().getDataString());
    }
}
