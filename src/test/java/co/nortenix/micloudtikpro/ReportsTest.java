/*
 * Drives the damage, return, account statement, general report and latest news screens through
 * Robolectric against the test backend. Data is seeded with backend.handle calls, and results are
 * read back from list rows, dialogs, toasts and the backend's own answers. books() and moves()
 * build a fixed ledger on top of SalesTest.stock, so every expected number below follows from
 * those seeds. The screen steps (section, search, tapRow, answer, loaded) come from SalesTest. The
 * notification tests fire the scheduled alarm by hand and run the service it starts synchronously.
 */
package co.nortenix.micloudtikpro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import static co.nortenix.micloudtikpro.AccountingSetupTest.settle;
import static co.nortenix.micloudtikpro.SalesTest.*;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportsTest extends AppTest {

    /** Invoice 1: cash, Day 3 + Week 2 = 5500; 2: Ali later, Week 1 = 2000; 3: Ali later, Day 2 = 1000. */
    private String books() throws Exception {
        // stock() leaves Day at 500 with 20 cards, Week at 2000 with 5, and customer 1 with a debt
        // of 100; each item lists card_id, amount and the line cost, so 3 Day cards cost 1500.
        String auth = stock(this), sale = auth + "&user_id=1&box_id=1&items=";
        backend.handle("sale", sale + "[{card_id:1,amount:3,cost:1500},{card_id:2,amount:2,cost:4000}]&type=0&customer_name=Walk in&cust_id=-1&total=5500");
        // Type 1 with cust_id 1 and no customer name charges the customer: after both later
        // invoices the debt is 100 + 2000 + 1000 = 3100, while the box holds only the 5500 of the
        // cash invoice.
        backend.handle("sale", sale + "[{card_id:2,amount:1,cost:2000}]&type=1&cust_id=1&customer_name=-1&total=2000");
        backend.handle("sale", sale + "[{card_id:1,amount:2,cost:1000}]&type=1&cust_id=1&customer_name=-1&total=1000");
        return auth;
    }

    /** Fills the damage screen (category position, count, notes) and presses damage. */
    private static void damage(_830_Damage screen, int category, String count, String notes) {
        select(screen, R.id.spinner_830_card_cats, category);
        type(screen, R.id.et_830_cards_no, count);
        type(screen, R.id.et_830_notes, notes);
        click(screen, R.id.btn_830_damage);
    }

    @Test
    public void damagesAboveTheStockAreRefusedOthersAreListedWithTheirNotes() throws Exception {
        String auth = stock(this);
        _830_Damage damage = follow(section(R.id.nav_damaged_management), R.id.tv_660_add);
        loaded(damage, R.id.spinner_830_card_cats, 2);
        // Position 1 is Week, which stock() left at 5 cards, so asking for 6 is refused and the
        // toast reports the 5 still available.
        damage(damage, 1, "6", "torn & wet");
        assertEquals("Available cards : 5", toast());
        damage(damage, 1, "2", "torn & wet");
        // A successful damage finishes the screen, so a fresh one is opened for the second entry;
        // the backend then holds Day 20 − 1 = 19 and Week 5 − 2 = 3, as the view_card check shows.
        waitFor(damage::isFinishing);
        assertEquals(string(R.string.mission_done_successfully), toast());
        damage = follow(section(R.id.nav_damaged_management), R.id.tv_660_add);
        loaded(damage, R.id.spinner_830_card_cats, 2);
        damage(damage, 0, "1", "");
        waitFor(damage::isFinishing);
        assertTrue(backend.handle("view_card", auth).contains("\"balance\":19},{\"id\":2,\"name\":\"Week\",\"price\":2000,\"balance\":3}"));
        _840_View_Damages list = follow(section(R.id.nav_damaged_management), R.id.tv_660_view);
        // Three entries are the header and one row per damage; notes are not among the row's
        // visible texts, so they are read from the dialog a row tap opens.
        String rows = search(list, R.id.btn_840_search, R.id.list_840, 3);
        assertTrue(rows, rows.startsWith("Date|Card cat|Cards no|Username|\n") && rows.contains("|Week|2|Owner|\n") && rows.contains("|Day|1|Owner|\n"));
        // Row 1 is the Week damage with its notes; row 2 is the Day one, whose empty notes show
        // the no_notes string instead.
        tapRow(list, R.id.list_840, 1);
        assertEquals("|torn & wet", answer(BUTTON_POSITIVE));
        tapRow(list, R.id.list_840, 2);
        assertEquals("|" + string(R.string.no_notes), answer(BUTTON_POSITIVE));
    }

    /** Fills the return screen (invoice, category position, count) and presses return. */
    private static void giveBack(_850_Return screen, String invoice, int category, String count) {
        type(screen, R.id.et_850_invoice_no, invoice);
        select(screen, R.id.spinner_850_card_cats, category);
        type(screen, R.id.et_850_cards_no, count);
        click(screen, R.id.btn_850_return);
    }

    @Test
    public void returnsRefuseWrongInvoicesCardsAndCountsAndAreListed() throws Exception {
        String auth = books();
        _850_Return ret = follow(section(R.id.nav_returns_management), R.id.tv_660_add);
        loaded(ret, R.id.spinner_850_card_cats, 2);
        // Notes are typed once and stay in the field across the refused attempts, so the accepted
        // return on invoice 1 carries them, while the second screen sends none.
        type(ret, R.id.et_850_notes, "bad & late");
        // The refusals come in order: invoice 9 does not exist, invoice 2 sold no Day cards, and
        // invoice 1 sold only 3 Day cards, so 4 cannot come back.
        giveBack(ret, "9", 0, "1");
        waitToast(string(R.string.wrong_invoice));
        giveBack(ret, "2", 0, "1");
        waitToast(string(R.string.wrong_card_name));
        giveBack(ret, "1", 0, "4");
        waitToast(string(R.string.cards_used_up));
        giveBack(ret, "1", 0, "2");
        waitFor(ret::isFinishing);
        ret = follow(section(R.id.nav_returns_management), R.id.tv_660_add);
        loaded(ret, R.id.spinner_850_card_cats, 2);
        giveBack(ret, "2", 1, "1");
        waitFor(ret::isFinishing);
        // Returning Week from later invoice 2 lowers the debt to 3100 − 2000 = 1100, while
        // returning 2 Day cards from cash invoice 1 takes 1000 out of the box: 5500 − 1000 = 4500.
        assertTrue(backend.handle("view_customers", auth).contains("\"debt\":\"1100\""));
        assertTrue(backend.handle("view_box", auth + "&box_id=1").contains("\"box\":\"4500\""));
        _860_View_Returns list = follow(section(R.id.nav_returns_management), R.id.tv_660_view);
        assertEquals("Invoice no|Card cat|Amount|Price|Username|\n1|Day|2|1000|Owner|\n2|Week|1|2000|Owner|\n",
                search(list, R.id.btn_860_search, R.id.list_860, 3));
        // Only the first return had notes, so row 1 shows them and row 2 falls back to no_notes.
        tapRow(list, R.id.list_860, 1);
        assertEquals("|bad & late", answer(BUTTON_POSITIVE));
        tapRow(list, R.id.list_860, 2);
        assertEquals("|" + string(R.string.no_notes), answer(BUTTON_POSITIVE));
    }

    /** books(), Ali's cash 250, a payment of 300, returns of Week 1 (invoice 2) and Day 2 (invoice 1). */
    private String moves() throws Exception {
        String auth = books();
        // After these moves the customer owes 3100 − 250 − 2000 = 850 and the box holds 5500 + 250
        // − 300 − 1000 = 4450, the figures the statement and report tests assert.
        backend.handle("cash", auth + "&user_id=1&cust_id=1&box_id=1&amount=250&description=.");
        backend.handle("pay", auth + "&user_id=1&box_id=1&recipient_name=.&recipient_id=1&amount=300&note=.&below_0=0");
        backend.handle("return", auth + "&user_id=1&box_id=1&amount=1&invoice_id=2&card_id=2&notes=.");
        backend.handle("return", auth + "&user_id=1&box_id=1&amount=2&invoice_id=1&card_id=1&notes=.");
        return auth;
    }

    @Test
    public void statementListsTheCustomersMovesWithTotalsAndDebt() throws Exception {
        moves();
        _920_Account_Statement_Acti statement;
        synchronized (backend) {    // search pressed before the customers came loads them once more
            statement = follow(next(section(R.id.nav_customer_account_statement)));
            click(statement, R.id.btn_920_search);
        }
        // Once the block is left, settle() lets the held requests finish before the spinner is
        // checked for its two customers.
        settle();
        loaded(statement, R.id.spinner_920_recipient_name, 2);
        // Six entries are the header, two later sales as credits, the cash receipt and the later
        // return as debits, and a total row where -750.0 is 2250 − 3000; dates are masked to D so
        // the text does not depend on the day the test runs.
        assertEquals("Date|Process|Debit|Credit|\nD|Later sell||2000|\nD|Later sell||1000|\nD|Cash receipt|250||\n"
                + "D|Return later|2000||\n-750.0|Total|2250.0|3000.0|\n",
                search(statement, R.id.btn_920_search, R.id.list_920, 6).replaceAll("\\d{4}-\\d\\d-\\d\\d", "D"));
        // The initial balance is the 100 from stock(), and the current debt is 100 + 3000 − 2250 =
        // 850.
        assertEquals("100|850|", texts(statement, R.id.tv_920_initial_balance, R.id.tv_920_current_debit));
        // Position 1 is the customer with no moves, so only the header and a zero total appear and
        // both balances read 0.
        select(statement, R.id.spinner_920_recipient_name, 1);
        assertTrue(search(statement, R.id.btn_920_search, R.id.list_920, 2).endsWith("\n0.0|Total|0.0|0.0|\n"));
        assertEquals("0|0|", texts(statement, R.id.tv_920_initial_balance, R.id.tv_920_current_debit));
    }

    /** The reports section once the box and, after a search, the profits show. */
    private View reports() throws Exception {
        _650 main = section(R.id.nav_general_reports);
        View view = root(main);
        // The box text is waited for first, before the search is pressed; visibility of
        // layout_880_result marks the profits as shown.
        waitFor(() -> text(view, R.id.tv_880_box).length() > 0);
        click(main, R.id.btn_880_search);
        waitFor(() -> view.findViewById(R.id.layout_880_result).getVisibility() == View.VISIBLE);
        return view;
    }

    /** Box and profits with their colours (the resource's), then the arrow's drawable. */
    private static String shown(View view) {
        String shown = "";
        for (int id : new int[]{R.id.tv_880_box, R.id.tv_880_profits}) {
            TextView tv = (TextView) view.findViewById(id);
            // Any colour other than red_dark counts as green.
            shown += tv.getText() + (tv.getCurrentTextColor() == view.getResources().getColor(R.color.red_dark) ? " red " : " green ");
        }
        // The arrow is identified by the resource id its drawable was created from, e.g.
        // R.drawable.up_icon for a gain.
        return shown + shadowOf(((ImageView) view.findViewById(R.id.img_880_arrow)).getDrawable()).getCreatedFromResId();
    }

    private static String texts(Activity screen, int... ids) {
        String texts = "";
        // Each view's text is followed by '|', so two ids give strings like "100|850|".
        for (int id : ids) texts += text(root(screen), id) + "|";
        return texts;
    }

    @Test
    public void reportsShowTheBoxAndTheProfitsOfTheRange() throws Exception {
        moves();
        // Box 4450 is traced in moves(); profits 5200 equals the 8500 sold less the 3000 returned
        // and the 300 paid. Both are positive, so both are green with the up arrow.
        assertEquals("4450 green 5200 green " + R.drawable.up_icon, shown(reports()));
    }

    @Test
    public void latestNewsListsEveryNotificationWithItsAction() throws Exception {
        stock(this);
        // The last field packs an action and a URI separated by commas, with empty fields between;
        // the row's action button must start ACTION_VIEW with that URI as data.
        backend.addNotification("Offer", "New cards", "", "Open", "android.intent.action.VIEW,,,https://example.com/offer");
        _650 main = section(R.id.nav_latest_news);
        ListView lv = (ListView) main.findViewById(R.id.list_890);
        // Two notifications already exist for the account, so the new one makes three rows.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
        assertTrue(row(lv, 0).startsWith("Welcome|") && row(lv, 1).startsWith("Tip|"));
        // A row holds the title, a creation time of digits, dashes, colons and spaces, the
        // content, and the action button's label, which row() collects because buttons are
        // TextViews.
        assertTrue(row(lv, 2).matches("Offer\\|[-\\d :]+\\|New cards\\|Open\\|"));
        // Clearing the list makes next(main) return the activity the action button starts, not one
        // left from opening the section.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        lv.getAdapter().getView(2, null, lv).findViewById(R.id.btn_895_action).performClick();
        Intent offer = next(main);
        assertEquals(Intent.ACTION_VIEW + " https://example.com/offer", offer.getAction() + " " + offer.getData());
    }

    /** Fires the alarm as the system does and runs the service the receiver starts. */
    private static void ring(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // send() only queues the broadcast; idling the main looper delivers it to the receiver,
        // which must start the notification service.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(_910_Notification_Service.class.getName(), service.getComponent().getClassName());
        // Robolectric records the service start without running it, so the IntentService is built
        // from the recorded intent and its handling is driven directly.
        Robolectric.buildIntentService(_910_Notification_Service.class, service).create().handleIntent();
    }

    private static String posted(NotificationManager nm) {
        StringBuilder b = new StringBuilder();
        // Titles are joined with ';' in the order the shadow manager returns them, e.g.
        // "Welcome;Tip;" after the first ring.
        for (Notification n : shadowOf(nm).getAllNotifications()) b.append(shadowOf(n).getContentTitle()).append(';');
        return b.toString();
    }

    @Test
    public void signInSetsTheAlarmWhoseServicePostsNewNotificationsThatOpenTheMessage() throws Exception {
        backend.registerNetwork("Net", "Town", "Owner", "owner", "pw", "owner@example.com", "0999", "SER1");
        _1015 login = login("owner", "pw");
        assertEquals(_650.class.getName(), next(login).getComponent().getClassName());
        Application app = RuntimeEnvironment.getApplication();
        // Signing in is what schedules the alarm; it repeats every half hour, and the test fires
        // it twice by hand.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ring(alarm);
        assertEquals("Welcome;Tip;", posted(nm));
        backend.addNotification("Offer", "New cards", "", "Open", "android.intent.action.VIEW,,,https://example.com/offer");
        // The second ring posts only the new notification, so none is posted twice, and the id of
        // the latest one seen, 3, is kept in the preferences.
        ring(alarm);
        assertEquals("Welcome;Tip;Offer;", posted(nm));
        assertEquals("3", prefs().getString("latest_news_id_account", null));
        // Notification 3 is the offer; its content intent opens _897 with the title, content and
        // action label, and the image stays hidden because no image was given.
        shadowOf(nm).getNotification(3).contentIntent.send();
        ShadowLooper.idleMainLooper();
        _897 message = follow(shadowOf(app).getNextStartedActivity());
        assertEquals("Offer|New cards|Open|", texts(message, R.id.tv_310_title, R.id.tv_310_content, R.id.btn_310_action));
        assertEquals(View.GONE, message.findViewById(R.id.img_310).getVisibility());
        click(message, R.id.btn_310_action);
        assertEquals(Uri.parse("https://example.com/offer"), next(message).getData());

        // A comma-joined action starts that action with the URI as data; a bare action name starts
        // it with no data, and for the app's own action a "k" extra holds test_encoding_english.
        // The assertion rebuilds the same string from the started intent.
        String[] actions = {"android.intent.action.VIEW,https://example.com/x", "com.example.micloudtik.main"};
        for (String action : actions) {
            _320 page = open(_320.class, new Intent(app, _320.class).putExtra("topic", "T").putExtra("body", "B")
                    .putExtra("created_at", "2024-1-1").putExtra("imagePath", "").putExtra("action_name", "Go").putExtra("action_content", action));
            assertEquals("T|B|2024-1-1|Go|", texts(page, R.id.tv_310_title, R.id.tv_310_content, R.id.tv_310_date, R.id.btn_310_action));
            click(page, R.id.btn_310_action);
            Intent started = next(page);
            assertEquals(action, started.getAction() + (started.getData() == null ? "" : "," + started.getData()));
            assertEquals(action.contains("micloudtik") ? string(R.string.test_encoding_english) : null, started.getStringExtra("k"));
        }
    }

    @Test
    public void lossesShowRedWithADownArrowAndBadFormsOrExpiredSessionsAreRefused() throws Exception {
        String auth = stock(this);
        // below_0=1 lets the payment go through on an empty box, so the box and the profits both
        // read -300 in red with the down arrow.
        backend.handle("pay", auth + "&user_id=1&box_id=1&recipient_name=.&recipient_id=1&amount=300&note=.&below_0=1");
        assertEquals("-300 red -300 red " + R.drawable.down_icon, shown(reports()));

        _830_Damage damage = open(_830_Damage.class);
        loaded(damage, R.id.spinner_830_card_cats, 2);
        // A zero count, 1001 and a number too big for an int are all refused with the same
        // message.
        for (String count : new String[]{"0", "1001", "99999999999"}) {
            damage(damage, 1, count, "");
            assertEquals(string(R.string.invalid_cards_no), toast());
        }
        // Damaging 4 Week cards through the backend leaves 1, so asking for 3 is refused with that
        // figure; waitToast is needed because this refusal comes back asynchronously.
        backend.handle("damage", auth + "&user_id=1&card_id=2&amount=4&description=.");
        damage(damage, 1, "3", "");
        waitToast("Available cards : =1");
        _850_Return ret = open(_850_Return.class);
        loaded(ret, R.id.spinner_850_card_cats, 2);
        // An empty invoice and a zero count are refused at once, so the toast is read without
        // waiting.
        giveBack(ret, "", 0, "1");
        assertEquals(string(R.string.enter_invoice_no), toast());
        giveBack(ret, "1", 0, "0");
        assertEquals(string(R.string.invalid_cards_no), toast());

        // After logout the old token fails: the return attempt and reopening latest news both lead
        // back to sign-in, the latter with token_problem.
        backend.handle("logout", auth);
        giveBack(ret, "1", 0, "1");
        signInAgain(ret);
        _650 main = section(R.id.nav_latest_news);
        waitToast(string(R.string.token_problem));
        signInAgain(main);
    }
}
