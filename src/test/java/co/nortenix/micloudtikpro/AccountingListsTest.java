/*
 * Drives the accounting list and form screens end to end under Robolectric against the in-process
 * backend, checking both what each screen shows and what the backend holds afterwards. Every test
 * first calls owner() to sign in and build the auth string, which rows() and the direct
 * backend.handle calls reuse to seed or read data behind the screens. A screen is opened, its
 * fields are filled and its buttons clicked, and the intent it starts is then followed into the
 * next screen. list() waits for a fresh adapter before any row is read or tapped. hold() and
 * back() park the serial AsyncTask executor so that a reply can be made to arrive while a screen
 * is stopped.
 */
package co.nortenix.micloudtikpro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import static co.nortenix.micloudtikpro.AccountingSetupTest.drawer;
import static co.nortenix.micloudtikpro.AccountingSetupTest.said;
import static co.nortenix.micloudtikpro.AccountingSetupTest.settle;
import static co.nortenix.micloudtikpro.AccountingSetupTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountingListsTest extends AppTest {

    /**
     * Stays null until owner() sets it, so rows() and every direct backend call in a test need
     * owner() to run first.
     */
    private String auth;

    /** Signs in as the owner; keeps token, user_id_ and net_id for calls made behind the screens. */
    private void owner() throws Exception {
        JSONObject login = signIn();
        // Later calls append their own parameters after this string, as in auth +
        // "&customer_id=2".
        auth = "token=" + login.getString("token") + "&user_id_=" + login.getString("user_id") + "&net_id=1";
    }

    private JSONArray rows(String action, String key) throws Exception {
        // Sends the action straight to the backend with the owner's auth and returns the named
        // array from the JSON reply, for example rows("view_users", "users") for the user list.
        // getJSONArray throws if the reply has no such key.
        return new JSONObject(backend.handle(action, auth)).getJSONArray(key);
    }

    /** Opens the screen the intent names. */
    /** Waits for the list to get an adapter other than the one it had. */
    private static ListView list(Activity screen, int id, final Adapter old) throws Exception {
        final ListView list = (ListView) screen.findViewById(id);
        // Comparing against old lets a caller that re-runs a search wait for the replacement
        // adapter. Passing null just waits for the first adapter. The main looper is then idled so
        // queued main-thread work has run before rows are read.
        waitFor(() -> list.getAdapter() != null && list.getAdapter() != old);
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static void tap(ListView list, int position, int id) {
        // getChildAt counts visible children, so a position matches an adapter position only while
        // the list is unscrolled. The looper is idled so work the click posts runs before the
        // caller checks anything.
        list.getChildAt(position).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        // Delete buttons ask for confirmation in an alert dialog. If no dialog was shown,
        // getLatestAlertDialog gives null and this call fails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean shown(ListView list, int position, int id) {
        return list.getChildAt(position).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void check(Activity screen, int... ids) {
        // Clicks happen in argument order, so callers tick the boxes first and put the next button
        // last.
        for (int id : ids) {
            click(screen, id);
        }
    }

    /**
     * Creates a user through the mailed-code step with privileges 21 and 22, signs in as that
     * user, edits the privileges to 21 and 31, and finally deletes the user, checking the backend
     * after each step.
     */
    @Test
    public void createsAUserThroughTheMailedCodeThenEditsAndDeletesIt() throws Exception {
        owner();
        _650 main = open(_650.class);
        Activity form = follow(main, R.id.img_660_add);
        AccountingSetupTest.fill(form, new int[]{R.id.et_670_user_full_name, R.id.et_670_username, R.id.et_670_password,
                R.id.et_670_email, R.id.et_670_phone}, "Clerk", "clerk", "Blue+Sky7", "clerk+1@example.com", "0888");
        click(form, R.id.btn_670_next);
        Intent code = next(form);
        // Type "3" marks the code step as part of creating a user. Registration in
        // AccountingSetupTest expects "2".
        assertEquals("3", code.getStringExtra("type"));
        Activity verify = follow(code);
        type(verify, R.id.et_1017_code, backend.mailedCode("clerk+1@example.com"));
        click(verify, R.id.btn_1017_verify);
        Intent privileges = next(verify);
        // The caller extra tells the privileges screen that it was reached from user creation.
        assertEquals("670", privileges.getStringExtra("caller"));
        Activity choose = follow(privileges);
        check(choose, R.id.check_680_custom_21, R.id.check_680_custom_22, R.id.btn_680_next);
        waitToast(R.string.user_added);
        assertEquals(_650.class.getName(), screen(next(choose)));
        _1015 login = login("clerk", "Blue+Sky7");
        assertEquals(_650.class.getName(), screen(next(login)));
        // The new user's privileges are stored in preferences without a trailing comma.
        assertEquals("21,22", prefs().getString("user_privs", null));

        Activity users = follow(main, R.id.tv_660_view);
        ListView list = list(users, R.id.list_690, null);
        assertEquals("clerk", text(list.getChildAt(2), R.id.tv_695_user_name));
        tap(list, 2, R.id.img_695_edit);
        Intent edit = next(users);
        // The edit intent carries the privileges with a trailing comma ("21,22,"), while the
        // stored and logged-in form has none.
        assertEquals("21,22,", edit.getStringExtra("privs"));
        Activity change = follow(edit);
        assertTrue(((CheckBox) change.findViewById(R.id.check_680_custom_22)).isChecked());
        // Clicking the already ticked 22 clears it and 31 is added, so the set goes 21,22 to 21 to
        // 21,31. The next login reads that result back.
        check(change, R.id.check_680_custom_22, R.id.check_680_cards_31, R.id.btn_680_next);
        waitToast(R.string.user_updated);
        assertTrue(change.isFinishing());
        // The password is sent as Blue%2BSky7 because in a query string a raw + would decode to a
        // space.
        assertEquals("21,31", new JSONObject(backend.handle("login", "username=clerk&password=Blue%2BSky7")).getString("privs"));

        tap(list, 2, R.id.img_695_delete);
        confirm();
        waitToast(R.string.mission_done_successfully);
        assertTrue(users.isFinishing());
        // After the delete, only the owner is left.
        assertEquals(1, rows("view_users", "users").length());
    }

    /**
     * Deleting a row must mark only that row. The test seeds a deleted customer beside live ones
     * and checks each row's markers before and after deleting Ali & Sons.
     */
    @Test
    public void customersAreCreatedUpdatedAndDeletedWhileOtherRowsKeepTheirLook() throws Exception {
        owner();
        _650 main = open(_650.class);
        drawer(main, R.id.nav_customer_management);
        Activity create = follow(main, R.id.img_660_add);
        AccountingSetupTest.fill(create, new int[]{R.id.et_700_customer_name, R.id.et_700_point_name, R.id.et_700_phone,
                R.id.et_700_opening_balance}, "Ali & Sons", "Shop", "0777", "150");
        click(create, R.id.btn_700_save);
        waitToast(R.string.mission_done_successfully);
        assertTrue(create.isFinishing());
        // These customers are created directly on the backend, and the customer with id 2 is then
        // deleted, so the list opens with a deleted row next to live ones.
        backend.handle("new_customer", auth + "&name=Bob&point_name=P&phone=1&debt=0");
        backend.handle("new_customer", auth + "&name=Cy&point_name=P&phone=2&debt=0");
        backend.handle("delete_customer", auth + "&customer_id=2");

        Activity customers = follow(main, R.id.tv_660_view);
        ListView list = list(customers, R.id.list_710, null);
        // The ampersand in the name survives both the form submission and the list, which shows
        // the value is encoded on the way out.
        assertEquals("Ali & Sons 150", text(list.getChildAt(1), R.id.tv_715_name) + " " + text(list.getChildAt(1), R.id.tv_715_debt));
        assertTrue(shown(list, 2, R.id.tv_715_deleted));
        tap(list, 1, R.id.img_715_edit);
        Activity update = follow(next(customers));
        // The opening balance can be set only at creation; the update form locks it.
        assertFalse(update.findViewById(R.id.et_700_opening_balance).isEnabled());
        type(update, R.id.et_700_phone, "0111");
        click(update, R.id.btn_700_save);
        waitToast(R.string.update_list);
        // Reading the backend confirms that the phone changed and the name was kept.
        JSONObject ali = rows("view_all_customers", "customers").getJSONObject(0);
        assertEquals("Ali & Sons 0111", ali.getString("name") + " " + ali.getString("phone"));

        tap(list, 1, R.id.img_715_delete);
        confirm();
        waitToast(R.string.mission_done_successfully);
        // Deleted customers stay in the list, so the count is still 3 and only their look changes.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(shown(list, 1, R.id.tv_715_deleted));
        assertEquals("Cy", text(list.getChildAt(2), R.id.tv_715_name));
        assertFalse(shown(list, 2, R.id.tv_715_deleted));
        assertTrue(shown(list, 2, R.id.img_715_delete));
        // Deletion sets a deleted flag on the backend record rather than removing it.
        assertEquals(1, rows("view_all_customers", "customers").getJSONObject(0).getInt("deleted"));
    }

    @Test
    public void cardCategoriesAreCreatedUpdatedAndDeletedWhileOtherRowsKeepTheirLook() throws Exception {
        owner();
        _650 main = open(_650.class);
        drawer(main, R.id.nav_cards_management);
        Activity create = follow(main, R.id.img_660_add);
        AccountingSetupTest.fill(create, new int[]{R.id.et_720_card_name, R.id.et_720_price, R.id.et_720_cards_no},
                "Day & Night", "500", "20");
        click(create, R.id.btn_720_save);
        waitToast(R.string.mission_done_successfully);
        // An empty balance is accepted by the backend when a category is seeded this way.
        backend.handle("new_card", auth + "&name=Week&price=2000&balance=");
        backend.handle("new_card", auth + "&name=Month&price=7000&balance=3");
        backend.handle("delete_card", auth + "&card_id=2");

        Activity cards = follow(main, R.id.tv_660_view);
        ListView list = list(cards, R.id.list_730, null);
        assertEquals("20", text(list.getChildAt(1), R.id.tv_735_cards_no));
        assertTrue(shown(list, 2, R.id.tv_735_deleted));
        tap(list, 1, R.id.img_735_edit);
        Activity update = follow(next(cards));
        // The cards number row is hidden when updating, so stock can change only through supplies.
        assertEquals(View.GONE, update.findViewById(R.id.row_720_cards_no).getVisibility());
        type(update, R.id.et_720_price, "600");
        click(update, R.id.btn_720_save);
        waitToast(R.string.update_list);
        JSONObject day = rows("view_all_card", "cards").getJSONObject(0);
        assertEquals("Day & Night", day.getString("name"));
        assertEquals(600, day.getInt("price"));
        // Changing only the price keeps the balance of 20 set at creation.
        assertEquals(20, day.getInt("balance"));

        tap(list, 1, R.id.img_735_delete);
        confirm();
        waitToast(R.string.mission_done_successfully);
        // The row after the deleted one must not take on the deleted look: its marker stays hidden
        // and its edit button stays visible.
        assertEquals("Month", text(list.getChildAt(2), R.id.tv_735_name));
        assertFalse(shown(list, 2, R.id.tv_735_deleted));
        assertTrue(shown(list, 2, R.id.img_735_edit));
        assertEquals(1, rows("view_all_card", "cards").getJSONObject(0).getInt("deleted"));
    }

    /**
     * While the backend is held, the save reply and then the list reply are only released once the
     * screen is stopped. Resuming must still finish the form and fill the list.
     */
    @Test
    public void categoriesSavedOrListedWhileTheScreenIsStoppedShowWhenItComesBack() throws Exception {
        owner();
        ActivityController<_720_Create_Card_Cat> save = Robolectric.buildActivity(_720_Create_Card_Cat.class,
                new Intent(RuntimeEnvironment.getApplication(), _720_Create_Card_Cat.class).putExtra("caller", "660")).setup();
        AccountingSetupTest.fill(save.get(), new int[]{R.id.et_720_card_name, R.id.et_720_price}, "Day", "500");
        synchronized (backend) { // the reply waits until the screen is stopped
            click(save.get(), R.id.btn_720_save);
            save.pause().stop();
        }
        // Once the block exits the reply goes out. settle() waits until it has been delivered to
        // the stopped screen.
        settle();
        save.start().resume();
        assertTrue(save.get().isFinishing());
        ActivityController<_730_View_Card_Cat> controller;
        synchronized (backend) {
            controller = Robolectric.buildActivity(_730_View_Card_Cat.class).setup();
            controller.pause().stop();
        }
        settle();
        controller.start().resume();
        assertEquals(2, ((ListView) controller.get().findViewById(R.id.list_730)).getAdapter().getCount());
        // The progress bar must also be hidden by the delayed reply, not only the adapter filled.
        assertEquals(View.GONE, controller.get().findViewById(R.id.prog_730).getVisibility());
    }

    /**
     * Seeds Day (balance 5) and Week (balance 0). Adds a supply of 30 Week cards, then searches
     * supplies by category and by end date.
     */
    @Test
    public void suppliesRaiseTheStockAndAreListedByCategoryAndDate() throws Exception {
        owner();
        backend.handle("new_card", auth + "&name=Day&price=500&balance=5");
        backend.handle("new_card", auth + "&name=Week&price=2000&balance=0");
        _650 main = open(_650.class);
        drawer(main, R.id.nav_supplies_management);
        Activity supply = follow(main, R.id.img_660_add);
        settle();
        ((Spinner) supply.findViewById(R.id.spinner_740_card_cats)).setSelection(1);
        type(supply, R.id.et_740_cards_no, "30");
        click(supply, R.id.btn_740_supply);
        waitToast(R.string.mission_done_successfully);
        assertEquals(30, rows("view_all_card", "cards").getJSONObject(1).getInt("balance"));

        Activity supplies = follow(main, R.id.tv_660_view);
        settle();
        Spinner category = (Spinner) supplies.findViewById(R.id.spinner_750_card_cats);
        // The all-categories entry follows the two categories, at position 2.
        assertEquals(string(R.string.all_cats), category.getItemAtPosition(2));
        category.setSelection(2);
        click(supplies, R.id.btn_750_search);
        ListView list = list(supplies, R.id.list_750, null);
        assertEquals(2, list.getAdapter().getCount());
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        View row = list.getChildAt(1);
        // The row shows the supplied count, today's date in yyyy-MM-dd form, the signed-in owner's
        // name and the category.
        assertEquals("30 " + today + " Owner Week", text(row, R.id.tv_755_cards_no) + " " + text(row, R.id.tv_755_date)
                + " " + text(row, R.id.tv_755_username) + " " + text(row, R.id.tv_755_card_cat));
        category.setSelection(0);
        // The current adapter is kept so that list() waits for the one the new search produces.
        Adapter before = list.getAdapter();
        click(supplies, R.id.btn_750_search);
        // Searching for Day gives 1 item instead of 2, since the only supply was for Week.
        assertEquals(1, list(supplies, R.id.list_750, before).getAdapter().getCount());

        click(supplies, R.id.tv_750_end_date);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Calendar.MONTH is zero-based, so month 0 shows as 1, and the expected label has no zero
        // padding.
        assertEquals(yesterday.get(Calendar.YEAR) + "/" + (yesterday.get(Calendar.MONTH) + 1) + "/"
                + yesterday.get(Calendar.DAY_OF_MONTH), text(supplies.getWindow().getDecorView(), R.id.tv_750_end_date));
        category.setSelection(2);
        before = list.getAdapter();
        click(supplies, R.id.btn_750_search);
        // With the end date set to yesterday, the same all-categories search that gave 2 items
        // gives 1, so today's supply is excluded by date.
        assertEquals(1, list(supplies, R.id.list_750, before).getAdapter().getCount());
    }

    @Test
    public void listActionsNeedTheirRightsAndALiveSession() throws Exception {
        owner();
        backend.handle("new_customer", auth + "&name=Ali&point_name=P&phone=1&debt=0");
        backend.handle("new_card", auth + "&name=Day&price=500&balance=5");
        Activity customers = open(_710_View_Customers.class);
        ListView list = list(customers, R.id.list_710, null);
        // Counting toasts shows that each of the two taps gave its own refusal, and no
        // confirmation dialog was opened.
        int before = ShadowToast.shownToastCount();
        tap(list, 1, R.id.img_715_edit);
        tap(list, 1, R.id.img_715_delete);
        assertEquals(before + 2, ShadowToast.shownToastCount());
        assertEquals(string(R.string.no_privilege), toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Activity cards = open(_730_View_Card_Cat.class, new Intent(RuntimeEnvironment.getApplication(), _730_View_Card_Cat.class)
                .putExtra("can_delete", true));
        list = list(cards, R.id.list_730, null);
        // Logging out on the backend invalidates the token the screen is still using.
        backend.handle("logout", auth);
        tap(list, 1, R.id.img_735_delete);
        confirm();
        waitToast(R.string.token_problem);
        assertEquals(_1015.class.getName(), screen(next(cards)));
        // The failed delete leaves the list as it was.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void privilegesNeedAChoiceAndAFreeUsername() throws Exception {
        owner();
        // Username "owner" is already taken by the signed-in owner, so saving must end in a
        // duplicate refusal.
        Activity choose = open(_680_Create_User_Privileges.class, new Intent(RuntimeEnvironment.getApplication(),
                _680_Create_User_Privileges.class).putExtra("caller", "670").putExtra("username", "owner").putExtra("password", "x"));
        click(choose, R.id.btn_680_next);
        assertEquals(string(R.string.select_one_priv), toast());
        click(choose, R.id.check_680_admin);
        // Ticking admin hides the custom privilege list.
        assertEquals(View.GONE, choose.findViewById(R.id.scroll_680_privs).getVisibility());
        click(choose, R.id.btn_680_next);
        waitToast(R.string.duplicate_username);
        assertFalse(choose.isFinishing());
        // The refused save creates no user; only the owner remains.
        assertEquals(1, rows("view_users", "users").length());
    }

    @Test
    public void privilegesSavedWithADoubleTapStayAsChosen() throws Exception {
        owner();
        backend.handle("signup", auth + "&name=Clerk&username=clerk&password=pw&email=c@example.com&phone=1&privileges=21");
        Activity choose = open(_680_Create_User_Privileges.class, new Intent(RuntimeEnvironment.getApplication(), _680_Create_User_Privileges.class)
                .putExtra("caller", "695").putExtra("privs", "21,").putExtra("customer_id", rows("view_users", "users").getJSONObject(1).getString("id")));
        click(choose, R.id.check_680_user_11);
        // The held executor keeps the first save from running, so the second tap lands while it is
        // still pending.
        CountDownLatch hold = hold();
        check(choose, R.id.btn_680_next, R.id.btn_680_next);
        hold.countDown();
        settle();
        assertEquals("11,21", new JSONObject(backend.handle("login", "username=clerk&password=pw")).getString("privs"));
    }

    /** Holds the background tasks queued from now on until the latch is counted down. */
    private static CountDownLatch hold() {
        // SERIAL_EXECUTOR runs tasks one at a time, so this blocking task delays every AsyncTask
        // queued after it on that executor until countDown.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        return hold;
    }

    /** Stops the screen, lets the held reply come while it is stopped, and shows it again. */
    private static <T extends Activity> T back(ActivityController<T> screen, CountDownLatch hold) throws Exception {
        screen.pause().stop();
        hold.countDown();
        // settle() queues its own task behind the released ones, so by the time it returns their
        // replies have reached the stopped screen.
        settle();
        return screen.start().resume().get();
    }

    @Test
    public void repliesThatComeWhileAScreenIsStoppedShowWhenItComesBack() throws Exception {
        owner();
        CountDownLatch hold = hold();
        assertNotNull(((ListView) back(Robolectric.buildActivity(_710_View_Customers.class).setup(), hold).findViewById(R.id.list_710)).getAdapter());
        ActivityController<_680_Create_User_Privileges> choose = Robolectric.buildActivity(_680_Create_User_Privileges.class, new Intent(RuntimeEnvironment.getApplication(),
                _680_Create_User_Privileges.class).putExtra("caller", "695").putExtra("privs", "1,").putExtra("customer_id", "1")).setup();
        hold = hold();
        click(choose.get(), R.id.btn_680_next);
        assertTrue(back(choose, hold).isFinishing());
        ActivityController<_670_Create_User> user = Robolectric.buildActivity(_670_Create_User.class).setup();
        AccountingSetupTest.fill(user.get(), new int[]{R.id.et_670_user_full_name, R.id.et_670_username, R.id.et_670_password,
                R.id.et_670_email, R.id.et_670_phone}, "Clerk", "clerk", "pw", "clerk@example.com", "0888");
        hold = hold();
        click(user.get(), R.id.btn_670_next);
        assertNotNull(shadowOf(back(user, hold)).getNextStartedActivity());
        ActivityController<_600> register = Robolectric.buildActivity(_600.class).setup();
        AccountingSetupTest.fill(register.get(), new int[]{R.id.et_600_net_name, R.id.et_600_net_location, R.id.et_600_user_full_name,
                R.id.et_600_username, R.id.et_600_password, R.id.et_600_email, R.id.et_600_phone}, "N", "T", "O", "o", "pw", "o@example.com", "1");
        hold = hold();
        click(register.get(), R.id.btn_600_save);
        assertNotNull(shadowOf(back(register, hold)).getNextStartedActivity());
    }

    @Test
    public void withoutCategoriesSupplyAndSearchSendNothing() throws Exception {
        owner();
        Activity supply = open(_740_Supply.class);
        settle();
        type(supply, R.id.et_740_cards_no, "5");
        assertEquals(string(R.string.no_cards_cats), said(supply, R.id.btn_740_supply));
        Activity supplies = open(_750_View_Supplies.class);
        settle();
        assertEquals(string(R.string.no_cards_cats), said(supplies, R.id.btn_750_search));
        settle();
        // The refused supply leaves the form open, and the search leaves the list without an
        // adapter even after settling.
        assertFalse(supply.isFinishing());
        assertNull(((ListView) supplies.findViewById(R.id.list_750)).getAdapter());
    }
}
