/*
 * Covers network registration, sign-in and sign-out, the accounting main screen's new-version
 * dialog and news notifications, privilege-based section buttons, and form validation, all against
 * the in-process BackendServer. Its static helpers waitToast, settle, said, drawer and fill are
 * also used by AccountingListsTest through static imports, so changes to them affect both classes.
 * Registration follows the same route as user creation: the form asks for a mailed code,
 * _1017_Reset_Pass checks the code read back from backend.mailedCode, and the owner can then log
 * in.
 */
package co.nortenix.micloudtikpro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountingSetupTest extends AppTest {

    /**
     * Values are in IDS_600 order. The & and + characters test that they are encoded; the password
     * is reused for login below.
     */
    private static final String[] FORM_600 = {"Nahr & Co", "Town", "Owner", "owner", "Sea+Salt&9", "owner+net@example.com", "0999"};
    private static final int[] IDS_600 = {R.id.et_600_net_name, R.id.et_600_net_location, R.id.et_600_user_full_name,
            R.id.et_600_username, R.id.et_600_password, R.id.et_600_email, R.id.et_600_phone};

    /** Waits for a toast with the given text. */
    static void waitToast(final int id) throws Exception {
        // The check is by message text from the resource, so any toast showing that text ends the
        // wait.
        waitFor(() -> string(id).equals(toast()));
    }

    /** Waits until the background tasks started so far have delivered their results. */
    static void settle() throws Exception {
        // A one-element array gives the lambda and the anonymous task a shared flag they can
        // change.
        final boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) { return null; }
            protected void onPostExecute(Void none) { done[0] = true; }
        }.execute();
        waitFor(() -> done[0]);
    }

    /** Clicks and returns the text of the toast the click shows ("" if none). */
    static String said(Activity screen, int id) {
        int before = ShadowToast.shownToastCount();
        click(screen, id);
        // The toast count is compared rather than the latest text, so a toast left over from an
        // earlier step is not mistaken for this click's.
        return ShadowToast.shownToastCount() > before ? toast() : "";
    }

    /** Picks a drawer item of _650 as a tap on it does. */
    static void drawer(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Idling runs the drawer's switch of title and content before the caller asserts on it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    static void fill(Activity screen, int[] ids, String... values) {
        // values needs at least as many entries as ids or indexing fails; extra values are
        // ignored.
        for (int i = 0; i < ids.length; i++) {
            type(screen, ids[i], values[i]);
        }
    }

    /** Types the mailed code into _1017 and presses verify. */
    private _1017_Reset_Pass verify(Intent intent, String code) {
        // Returns the screen so callers can follow its next intent or type another code.
        _1017_Reset_Pass check = open(_1017_Reset_Pass.class, intent);
        type(check, R.id.et_1017_code, code);
        click(check, R.id.btn_1017_verify);
        return check;
    }

    /**
     * The serial is stored before registering so the network is linked to it. The licence check
     * then finds the network but reports allowed as "0". The new owner logs in with privileges
     * "1".
     */
    @Test
    public void registersANetworkAndItsOwnerWhoseLicenceStaysRefused() throws Exception {
        prefs().edit().putString("serial", "SER9").apply();
        _600 form = open(_600.class);
        fill(form, IDS_600, FORM_600);
        click(form, R.id.btn_600_save);
        Intent code = next(form);
        assertEquals(_1017_Reset_Pass.class.getName(), screen(code));
        assertEquals("2", code.getStringExtra("type"));
        _1017_Reset_Pass check = verify(code, backend.mailedCode("owner+net@example.com"));
        Activity registered = follow(next(check));
        assertEquals(_605.class, registered.getClass());
        assertEquals(string(R.string.mission_done_successfully), toast());
        assertTrue(MikrotikTest.texts(registered.getWindow().getDecorView(), new ArrayList<String>()).contains(string(R.string.network_registered)));
        JSONObject licence = new JSONObject(backend.handle("check_network", "serial_no=SER9&pkg=x"));
        assertTrue(licence.getBoolean("network_found"));
        assertEquals("0", licence.getString("allowed"));
        _1015 login = login("owner", "Sea+Salt&9");
        assertEquals(_650.class.getName(), screen(next(login)));
        assertEquals("Nahr & Co", prefs().getString("net_name", null));
        assertEquals("1", prefs().getString("user_privs", null));
    }

    @Test
    public void signsInWithTheRightPasswordOnlyAndSignsOutFromTheDrawer() throws Exception {
        backend.registerNetwork("Net", "Town", "Owner", "owner", "pw", "owner@example.com", "0999", "SER1");
        // A wrong password must leave no token in preferences.
        _1015 login = login("owner", "wrong");
        waitToast(R.string.invalid_username_password);
        assertNull(prefs().getString("token", null));
        type(login, R.id.et_1015_password, "pw");
        click(login, R.id.btn_1015_login);
        assertEquals(_650.class.getName(), screen(next(login)));
        assertEquals("t", prefs().getString("logged_in", null));
        assertEquals("Owner", prefs().getString("accou_user_name", null));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // A successful login sets logged_in to "t", stores the user's name and schedules an alarm.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        _650 main = open(_650.class);
        drawer(main, R.id.nav_log_out);
        // Confirming logout from the drawer leads to _1005, sets logged_in to "f" and cancels the
        // alarm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(_1005.class.getName(), screen(next(main)));
        assertEquals("f", prefs().getString("logged_in", null));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        String token = prefs().getString("token", null);
        // The stored token is now refused by the backend, whose reply mentions Token.
        assertTrue(backend.handle("view_users", "token=" + token + "&net_id=1").contains("Token"));
    }

    @Test
    public void accountingMainOffersTheNewVersionPostsNewsAndOpensSections() throws Exception {
        signIn();
        // BackendServer.version is static and shared by every test, so the finally block puts back
        // "1" even if an assertion fails.
        BackendServer.version = "99";
        try {
            _650 main = open(_650.class);
            // A version of 99 must bring up the new-version dialog, and both unseen news items
            // must be posted as notifications.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && shadowOf(notifications()).getAllNotifications().size() == 2);
            assertEquals(string(R.string.new_version_content),
                    text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.tv_310_content));
            // The last seen news id moves to 2, and notification 2 carries that item's title.
            assertEquals("2", prefs().getString("latest_news_id_account", null));
            assertEquals("Tip", shadowOf(shadowOf(notifications()).getNotification(2)).getContentTitle());
            assertEquals("Owner", text(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0), R.id.tv_650_user_name));
            assertEquals(string(R.string.users_management), main.getTitle().toString());
            drawer(main, R.id.nav_cards_management);
            assertEquals(string(R.string.view_card_category), text(main.findViewById(R.id.content_650), R.id.tv_660_view));
            drawer(main, R.id.nav_latest_news);
            assertTrue(fragment(main, "latest_news") instanceof NewsFragment);
            drawer(main, R.id.nav_general_reports);
            assertTrue(fragment(main, "general_reports") instanceof ReportsFragment);
            drawer(main, R.id.nav_customer_account_statement);
            assertEquals(_920_Account_Statement_Acti.class.getName(), screen(next(main)));
        } finally {
            BackendServer.version = "1";
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Fragment fragment(AppCompatActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void noDialogForTheSameVersionAndOnlyUnseenNewsArePosted() throws Exception {
        signIn();
        prefs().edit().putString("latest_news_id_account", "1").apply();
        backend.addNotification("Third", "Body", "", "", "");
        open(_650.class);
        settle();
        assertEquals("3", prefs().getString("latest_news_id_account", null));
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sectionButtonsFollowTheUserPrivileges() throws Exception {
        signIn();
        prefs().edit().putString("user_privs", "22,23,31").apply();
        _650 main = open(_650.class);
        String refused = string(R.string.no_privilege);
        assertEquals(refused, said(main, R.id.img_660_add));
        drawer(main, R.id.nav_customer_management);
        assertEquals(refused, said(main, R.id.img_660_add));
        click(main, R.id.tv_660_view);
        Intent list = next(main);
        assertEquals(_710_View_Customers.class.getName(), screen(list));
        assertTrue(list.getBooleanExtra("can_update", false));
        assertFalse(list.getBooleanExtra("can_delete", true));
        drawer(main, R.id.nav_cards_management);
        assertEquals(refused, said(main, R.id.img_660_view));
        click(main, R.id.tv_660_add);
        Intent create = next(main);
        assertEquals(_720_Create_Card_Cat.class.getName(), screen(create));
        assertEquals("660", create.getStringExtra("caller"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void formsRefuseEmptyFieldsAndBadEmails() throws Exception {
        String all = string(R.string.enter_all_details), email = string(R.string.enter_valid_email);
        _600 register = open(_600.class);
        fill(register, IDS_600, FORM_600);
        // A value of blanks counts as empty.
        type(register, R.id.et_600_net_location, "  ");
        assertEquals(all, said(register, R.id.btn_600_save));
        type(register, R.id.et_600_net_location, "Town");
        // Emails without @ or with nothing after @ are refused.
        type(register, R.id.et_600_email, "owner.example.com");
        assertEquals(email, said(register, R.id.btn_600_save));

        _670_Create_User user = open(_670_Create_User.class);
        fill(user, new int[]{R.id.et_670_user_full_name, R.id.et_670_username, R.id.et_670_password, R.id.et_670_email,
                R.id.et_670_phone}, "Clerk", "clerk", "pw", "clerk@", "0888");
        assertEquals(email, said(user, R.id.btn_670_next));
        type(user, R.id.et_670_phone, "");
        assertEquals(all, said(user, R.id.btn_670_next));

        Intent create = new Intent().putExtra("caller", "660");
        Activity customer = open(_700_Create_Customer.class, create.setClass(RuntimeEnvironment.getApplication(), _700_Create_Customer.class));
        fill(customer, new int[]{R.id.et_700_customer_name, R.id.et_700_point_name, R.id.et_700_phone}, "Ali", "Shop", "0777");
        assertEquals(all, said(customer, R.id.btn_700_save));
        Activity card = open(_720_Create_Card_Cat.class, create.setClass(RuntimeEnvironment.getApplication(), _720_Create_Card_Cat.class));
        type(card, R.id.et_720_card_name, "Day");
        // A card category with only a name, like a customer without an opening balance, is
        // refused.
        assertEquals(all, said(card, R.id.btn_720_save));

        signIn();
        Activity supply = open(_740_Supply.class);
        settle();
        type(supply, R.id.et_740_cards_no, " ");
        assertEquals(all, said(supply, R.id.btn_740_supply));
        settle();
        // No refused form may start a screen or finish.
        for (Activity screen : new Activity[]{register, user, customer, card, supply}) {
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void wrongCodesAndTakenUsernamesAreRefused() throws Exception {
        signIn();
        Intent register = new Intent(RuntimeEnvironment.getApplication(), _1017_Reset_Pass.class).putExtra("type", "2")
                .putExtra("email", "other@example.com").putExtra("username", "owner").putExtra("password", "x")
                .putExtra("net_name", "N").putExtra("net_location", "T").putExtra("name", "O").putExtra("phone", "1");
        // Sending the mail first gives backend.mailedCode a code to return for this address.
        backend.handle("send_Mail2", "email=other@example.com");
        _1017_Reset_Pass check = verify(register, "0");
        waitToast(R.string.invalid_user_data);
        type(check, R.id.et_1017_code, backend.mailedCode("other@example.com"));
        click(check, R.id.btn_1017_verify);
        waitToast(R.string.duplicate_username);
        assertNull(shadowOf(check).getNextStartedActivity());
    }
}
