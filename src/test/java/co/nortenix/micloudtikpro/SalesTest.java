/*
 * Exercises the sales, payment and cash receipt screens end to end, and supplies the static steps
 * ReportsTest imports: seeding data, opening drawer sections, answering dialogs, reading spinners,
 * list rows and toasts, and saving printed papers. Each step acts on the UI and then idles the
 * main looper or waits with waitFor, because backend answers arrive asynchronously. Tests that
 * need a request answered at a set moment hold the backend's lock around their actions and call
 * settle() afterwards. Printed papers are checked by reading the PDF saved in Downloads, whose
 * name holds the paper's kind, its id and an underscore.
 */
package co.nortenix.micloudtikpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static co.nortenix.micloudtikpro.AccountingSetupTest.settle;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sales, payments and cash receipts; its static steps serve ReportsTest too. */
public class SalesTest extends AppTest {

    /** Signs in; adds Day (500, 20 cards), Week (2000, 5) and the customers Ali (debt 100) and Sami. */
    static String stock(AppTest test) throws Exception {
        JSONObject me = test.signIn();
        // The auth string is the query prefix that every backend.handle call in both test classes
        // extends with '&'-joined fields.
        String auth = "token=" + me.getString("token") + "&user_id_=" + me.getString("user_id") + "&net_id=" + me.getString("net_id");
        // Cards and customers are added in a fixed order, and the card_id, cust_id and
        // recipient_id values used elsewhere rely on it: card 1 is Day and card 2 is Week.
        test.backend.handle("new_card", auth + "&name=Day&price=500&balance=20");
        test.backend.handle("new_card", auth + "&name=Week&price=2000&balance=5");
        test.backend.handle("new_customer", auth + "&name=Ali&point_name=Shop&phone=1&debt=100");
        test.backend.handle("new_customer", auth + "&name=Sami&point_name=Kiosk&phone=2&debt=0");
        return auth;
    }

    /** _650 with a drawer item chosen. */
    static _650 section(int item) {
        _650 main = open(_650.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Idling lets the chosen item's handling run before the caller looks up the section's
        // views.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Holds the dialog answered last. answer() waits for a different one, so two dialogs in a row,
     * such as a confirmation and then a box warning, are each answered once.
     */
    private static Dialog answered;

    /** Waits for a new dialog, presses a button and returns "title|message". */
    static String answer(int which) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != answered
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = answered = ShadowDialog.getLatestDialog();
        // Framework dialogs expose their title and message through their shadow. Support-library
        // dialogs are read from their message view, so their title part is always empty, e.g.
        // "|Current box amount 0".
        boolean framework = d instanceof AlertDialog;
        String said = framework ? shadowOf((AlertDialog) d).getTitle() + "|" + shadowOf((AlertDialog) d).getMessage()
                : "|" + ((TextView) d.findViewById(android.R.id.message)).getText();
        (framework ? ((AlertDialog) d).getButton(which) : ((android.support.v7.app.AlertDialog) d).getButton(which)).performClick();
        ShadowLooper.idleMainLooper();
        return said;
    }

    static void select(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // Idling runs the spinner's selection handling before the next step reads or submits the
        // form.
        ShadowLooper.idleMainLooper();
    }

    static void loaded(Activity screen, int spinner, int entries) throws Exception {
        // This counts the spinner's entries, so callers pass the exact number they expect, e.g. 2
        // for the two cards.
        waitFor(() -> ((Spinner) screen.findViewById(spinner)).getCount() == entries);
    }

    static void waitToast(String text) throws Exception {
        waitFor(() -> text.equals(toast()));
    }

    static void signInAgain(Activity screen) throws Exception {
        // Passes only if the next activity this screen started is the sign-in screen _1015.
        assertEquals(_1015.class.getName(), next(screen).getComponent().getClassName());
    }

    static View root(Activity screen) {
        return screen.getWindow().getDecorView();
    }

    /** The texts of one row of a list, each followed by '|'. */
    static String row(ListView list, int position) {
        StringBuilder b = new StringBuilder();
        collect(list.getAdapter().getView(position, null, list), b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        // Children are visited depth first, before the view itself, so texts come out in layout
        // order; buttons are TextViews too, and their labels are included.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
        // Only visible TextViews count; a visible but empty one still adds '|', which is why
        // callers sometimes collapse "||".
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('|');
    }

    /** Presses search, waits for that many rows and returns them, a line each. */
    static String search(Activity screen, int button, int list, int rows) throws Exception {
        click(screen, button);
        AdapterView<?> view = (AdapterView<?>) screen.findViewById(list);
        // rows counts every adapter entry, header and total lines included: 3 means the header,
        // one data row and the total.
        waitFor(() -> view.getVisibility() == View.VISIBLE && view.getAdapter() != null && view.getAdapter().getCount() == rows);
        String text = "";
        for (int i = 0; i < rows; i++) text += row((ListView) view, i) + "\n";
        return text;
    }

    static void tapRow(Activity screen, int list, int position) {
        ListView lv = (ListView) screen.findViewById(list);
        // The position doubles as the item id passed to the click listener.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Saves the print screen's PDF, waits for the viewer chooser and returns the text of the file in Downloads. */
    static String print(Activity paper, int save, String prefix) throws Exception {
        // Write permission is granted first so that saving to Downloads is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(paper, save);
        assertEquals(Intent.ACTION_CHOOSER, next(paper).getAction());
        // The first file whose name starts with prefix wins; prefixes end with '_' after the id,
        // so id 1 does not match id 10.
        for (File f : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()) {
            if (f.getName().startsWith(prefix)) return new String(Files.readAllBytes(f.toPath()), "UTF-8");
        }
        throw new AssertionError("no " + prefix);
    }

    private static ViewGroup rows(_760_Sale2 sale) {
        return (ViewGroup) sale.findViewById(R.id.table_760_details);
    }

    /** Waits for card row i of the sale (under the table's header row), then picks its category and count. */
    private static View item(_760_Sale2 sale, int i, int category, String count) throws Exception {
        // Child 0 of the table is the header, so card row i is child i + 1; the wait covers rows
        // that appear only after the categories load.
        waitFor(() -> rows(sale).getChildCount() > i + 1);
        View row = rows(sale).getChildAt(i + 1);
        ((Spinner) row.findViewById(R.id.spinner_765_card_cats)).setSelection(category);
        // Idling after the selection lets the row react to the new category before the count is
        // typed.
        ShadowLooper.idleMainLooper();
        ((EditText) row.findViewById(R.id.et_765_cards_no)).setText(count);
        return row;
    }

    @Test
    public void cashAndLaterSalesPrintInvoicesThatTheSalesListShowsAndReprints() throws Exception {
        String auth = stock(this);
        _760_Sale2 sale = follow(section(R.id.nav_sales_management), R.id.tv_660_add);
        // 3 Day cards at 500 give 1500 and 6 Week cards at 2000 give 12000, but only 5 Week exist,
        // so the sale is refused until the count drops to 2, making 1500 + 4000 = 5500.
        assertEquals("1500", text(item(sale, 0, 0, "3"), R.id.tv_765_total));
        click(sale, R.id.btn_760_add_cat);
        assertEquals("12000", text(item(sale, 1, 1, "6"), R.id.tv_765_total));
        type(sale, R.id.et_760_customer_cash, "Walk in");
        click(sale, R.id.btn_760_sale);
        assertEquals("Remaining cards of category Week is 5", toast());
        item(sale, 1, 1, "2");
        click(sale, R.id.btn_760_sale);
        assertEquals("Proceed? Total 5500.0|", answer(BUTTON_POSITIVE));
        _770_Print_Invoice invoice = follow(next(sale));
        assertEquals(string(R.string.mission_done_successfully), toast());
        // The PDF text lists the title, network name, invoice header and then each item's name,
        // count and cost on separate lines.
        String pdf = print(invoice, R.id.btn_770_save, "MiCloudTikPro_sale_1_");
        assertTrue(pdf, pdf.contains("Cash invoice\nNet\n") && pdf.contains("Invoice no : 1\nCustomer name : Walk in\nDone by Owner\n")
                && pdf.contains("Day\n3\n1500\nWeek\n2\n4000\nTotal\n5500.0\n"));

        // The second invoice reuses the form with the later radio: Day stays at 3 and Week drops
        // to 1, so 1500 + 2000 = 3500 is added to customer 1's debt of 100, making 3600.
        click(sale, R.id.radio_760_later);
        select(sale, R.id.spinner_760_customer_later, 0);
        item(sale, 1, 1, "1");
        click(sale, R.id.btn_760_sale);
        answer(BUTTON_POSITIVE);
        assertEquals("Ali", next(sale).getStringExtra("customer"));
        assertTrue(backend.handle("view_customers", auth).contains("\"debt\":\"3600\""));

        _780_View_Sales list = follow(section(R.id.nav_sales_management), R.id.tv_660_view);
        // The cash filter shows only the cash invoice plus a total row; "||" is collapsed because
        // an empty cell adds a lone '|'.
        assertEquals("Date|Customer name|Username|Total|\nD|Walk in|Owner|5500|\n|Total|5500.0|\n",
                search(list, R.id.btn_780_search, R.id.list_780, 3).replace("||", "|").replaceAll("\\d{4}-\\d\\d-\\d\\d", "D"));
        click(list, R.id.radio_780_later);
        assertTrue(search(list, R.id.btn_780_search, R.id.list_780, 3).contains("|Ali|Owner|3500|"));
        // Tapping row 1 of the later list reprints invoice 2, whose file has the same layout as
        // the first print.
        tapRow(list, R.id.list_780, 1);
        pdf = print(follow(next(list)), R.id.btn_770_save, "MiCloudTikPro_sale_2_");
        assertTrue(pdf, pdf.contains("Later invoice\n") && pdf.contains("Invoice no : 2\nCustomer name : Ali\n")
                && pdf.contains("Day\n3\n1500\nWeek\n1\n2000\nTotal\n3500\n"));
    }

    @Test
    public void paymentsPastTheBoxArePaidAnywayPrintedListedAndReprinted() throws Exception {
        stock(this);
        _790_Payment pay = follow(section(R.id.nav_payment_management), R.id.tv_660_add);
        // Four recipient entries; the confirmation quotes the name at position 1.
        loaded(pay, R.id.spinner_790_recipients, 4);
        select(pay, R.id.spinner_790_recipients, 1);
        type(pay, R.id.et_790_amount, "300");
        type(pay, R.id.et_790_notes, "May rent");
        click(pay, R.id.btn_790_save);
        // With the box at 0, a second dialog reports the box amount; pressing positive pays
        // anyway, leaving -300, which the next payment's warning shows.
        assertEquals("|Pay 300 for Shop rent?", answer(BUTTON_POSITIVE));
        assertEquals("|Current box amount 0", answer(BUTTON_POSITIVE));
        String pdf = print(follow(next(pay)), R.id.btn_800_save, "MiCloudTikPro_pay_1_");
        assertTrue(pdf, pdf.contains("Payment paper\nNet\n") && pdf.contains("Payment id : 1\nDone by Owner\n")
                && pdf.contains("Receipt name\nAmount\nNotes\nShop rent\n300\nMay rent\n"));
        // The text radio switches to a typed receipt name; empty notes are printed as '.'.
        click(pay, R.id.radio_790_text);
        type(pay, R.id.et_790_receipt_name, "Ahmad");
        type(pay, R.id.et_790_amount, "200");
        type(pay, R.id.et_790_notes, "");
        click(pay, R.id.btn_790_save);
        answer(BUTTON_POSITIVE);
        assertEquals("|Current box amount -300", answer(BUTTON_POSITIVE));
        assertEquals("2", next(pay).getStringExtra("payment_id"));

        _810_View_Payment_Cashes list;
        synchronized (backend) {    // search pressed before the recipients came loads them once more
            list = follow(section(R.id.nav_payment_management), R.id.tv_660_view);
            click(list, R.id.btn_810_search);
        }
        settle();
        loaded(list, R.id.spinner_810_recipient_name, 5);
        // Position 4 lists both payments: the header, two rows and a 500.0 total.
        select(list, R.id.spinner_810_recipient_name, 4);
        String rows = search(list, R.id.btn_810_search, R.id.list_810, 4);
        assertTrue(rows, rows.startsWith("Date|Receipt name|") && rows.contains("|Shop rent|Owner|300|\n")
                && rows.contains("|Ahmad|Owner|200|\n") && rows.endsWith("|Total|500.0|\n"));
        tapRow(list, R.id.list_810, 2);
        pdf = print(follow(next(list)), R.id.btn_800_save, "MiCloudTikPro_pay_2_");
        assertTrue(pdf, pdf.contains("Payment id : 2\n") && pdf.contains("\nAhmad\n200\n.\n"));
    }

    @Test
    public void cashReceiptsLowerTheDebtArePrintedListedAndReprinted() throws Exception {
        String auth = stock(this);
        _820_Cash cash = follow(section(R.id.nav_cash_management), R.id.tv_660_add);
        loaded(cash, R.id.spinner_820_customer_name, 2);
        // Customer 1 pays 250 and then customer 2, at position 1, pays 50; customer 1's debt goes
        // from 100 to 100 − 250 = -150.
        type(cash, R.id.et_820_amount, "250");
        type(cash, R.id.et_820_notes, "part");
        click(cash, R.id.btn_820_save);
        String pdf = print(follow(next(cash)), R.id.btn_800_save, "MiCloudTikPro_cash_1_");
        assertTrue(pdf, pdf.contains("Cash receipt\nNet\n") && pdf.contains("Cash id : 1\nDone by Owner\n")
                && pdf.contains("Customer name\nAmount\nNotes\nAli\n250\npart\n"));
        select(cash, R.id.spinner_820_customer_name, 1);
        type(cash, R.id.et_820_amount, "50");
        type(cash, R.id.et_820_notes, "");
        click(cash, R.id.btn_820_save);
        assertEquals("2", next(cash).getStringExtra("cash_id"));
        assertTrue(backend.handle("view_customers", auth).contains("\"debt\":\"-150\""));

        _810_View_Payment_Cashes list = follow(section(R.id.nav_cash_management), R.id.tv_660_view);
        loaded(list, R.id.spinner_810_recipient_name, 3);
        select(list, R.id.spinner_810_recipient_name, 2);
        // Position 2 shows both receipts, 250 + 50 = 300; position 1 below shows only the 50.
        String rows = search(list, R.id.btn_810_search, R.id.list_810, 4);
        assertTrue(rows, rows.startsWith("Date|Customer name|") && rows.contains("|Ali|Owner|250|\n")
                && rows.contains("|Sami|Owner|50|\n") && rows.endsWith("|Total|300.0|\n"));
        select(list, R.id.spinner_810_recipient_name, 1);
        synchronized (backend) {    // no second search while the first is loading
            click(list, R.id.btn_810_search);
            // While the backend is held, the search button stays disabled, so a second press
            // cannot start another search.
            assertFalse(list.findViewById(R.id.btn_810_search).isEnabled());
        }
        settle();
        assertTrue(search(list, R.id.btn_810_search, R.id.list_810, 3).endsWith("|Total|50.0|\n"));
        tapRow(list, R.id.list_810, 1);
        pdf = print(follow(next(list)), R.id.btn_800_save, "MiCloudTikPro_cash_2_");
        assertTrue(pdf, pdf.contains("Cash id : 2\n") && pdf.contains("\nSami\n50\n.\n"));
    }

    @Test
    public void saleNeedsANameAndCountsAndIsRefusedWhenTheCardsWereSoldMeanwhile() throws Exception {
        String auth = stock(this);
        _760_Sale2 sale = open(_760_Sale2.class);
        // Adding a second row and deleting it returns the table to the header plus one row; the
        // empty count of that row is refused further down.
        item(sale, 0, 1, "");
        click(sale, R.id.btn_760_add_cat);
        rows(sale).getChildAt(2).findViewById(R.id.img_765_delete).performClick();
        assertEquals(2, rows(sale).getChildCount());
        click(sale, R.id.btn_760_sale);
        assertEquals(string(R.string.enter_customer_name), toast());
        type(sale, R.id.et_760_customer_cash, "Walk in");
        click(sale, R.id.btn_760_sale);
        assertEquals(string(R.string.enter_cards_no), toast());
        item(sale, 0, 1, "99999999999");
        click(sale, R.id.btn_760_sale);
        assertEquals("Remaining cards of category Week is 5", toast());
        // The backend's Week stock drops to 1 behind the screen, so the screen's own check passes
        // and asks to confirm. The backend then refuses with the new count, and the balance stays
        // at 1.
        backend.handle("damage", auth + "&user_id=1&card_id=2&amount=4&description=.");
        item(sale, 0, 1, "3");
        click(sale, R.id.btn_760_sale);
        answer(BUTTON_POSITIVE);
        waitToast("Remaining cards of Week is 1");
        assertTrue(backend.handle("view_card", auth).contains("\"name\":\"Week\",\"price\":2000,\"balance\":1"));
    }

    @Test
    public void paymentsAndCashRefuseBadAmountsAndExpiredSessionsSignInAgain() throws Exception {
        String auth = stock(this);
        _790_Payment pay;
        synchronized (backend) {    // save pressed before the recipients came loads them once more
            pay = open(_790_Payment.class);
            click(pay, R.id.btn_790_save);
        }
        settle();
        loaded(pay, R.id.spinner_790_recipients, 4);
        // An empty amount asks for one; zero, 100001, a lone '.' and a lone '-' are invalid, while
        // 100000 below is accepted.
        for (String amount : new String[]{"", "0", "100001", ".", "-"}) {
            type(pay, R.id.et_790_amount, amount);
            click(pay, R.id.btn_790_save);
            assertEquals(string(amount.isEmpty() ? R.string.enter_amount : R.string.invalid_payment_amount), toast());
        }
        click(pay, R.id.radio_790_text);
        click(pay, R.id.btn_790_save);
        assertEquals(string(R.string.enter_reciept_name), toast());
        click(pay, R.id.radio_790_list);
        type(pay, R.id.et_790_amount, "100000");
        click(pay, R.id.btn_790_save);
        answer(BUTTON_POSITIVE);
        // Answering the box warning with negative cancels the payment, so the box stays at 0.
        answer(BUTTON_NEGATIVE);
        assertTrue(backend.handle("view_box", auth + "&box_id=1").contains("\"box\":\"0\""));

        ActivityController<_820_Cash> cashScreen;
        synchronized (backend) {
            // The controller is kept so that the screen can be paused, stopped and resumed below.
            cashScreen = Robolectric.buildActivity(_820_Cash.class).setup();
            click(cashScreen.get(), R.id.btn_820_save);
        }
        _820_Cash cash = cashScreen.get();
        settle();
        loaded(cash, R.id.spinner_820_customer_name, 2);
        for (String amount : new String[]{"0", ".", "-"}) {
            type(cash, R.id.et_820_amount, amount);
            click(cash, R.id.btn_820_save);
            assertEquals(string(R.string.invalid_payment_amount), toast());
        }
        type(cash, R.id.et_820_amount, "10");
        type(cash, R.id.et_820_notes, "A & B");
        synchronized (backend) {    // no second tap while the first is sent, answered while the screen is stopped
            click(cash, R.id.btn_820_save);
            assertFalse(cash.findViewById(R.id.btn_820_save).isEnabled());
            // Stopping the screen while the request is held makes the answer arrive while it is
            // stopped. After resume, next(cash) takes the print screen it started, the button is
            // enabled again, and the notes reach the backend with their '&' intact.
            cashScreen.pause().stop();
        }
        settle();
        cashScreen.start().resume();
        next(cash);
        assertTrue(cash.findViewById(R.id.btn_820_save).isEnabled());
        assertTrue(backend.handle("view_cashes", auth + "&box_id=1&cust_id=-1").contains("\"description\":\"A & B\""));
        // After logout the old token fails: the cash screen goes back to sign-in with
        // token_problem, and the payment screen does too after its confirmation.
        backend.handle("logout", auth);
        type(cash, R.id.et_820_amount, "10");
        click(cash, R.id.btn_820_save);
        signInAgain(cash);
        assertEquals(string(R.string.token_problem), toast());
        click(pay, R.id.btn_790_save);
        answer(BUTTON_POSITIVE);
        signInAgain(pay);
    }

    @Test
    public void noCategoriesAddNoRowAndASaleAnsweredWhileStoppedOpensItsInvoiceOnReturn() throws Exception {
        JSONObject me = signIn();
        ActivityController<_760_Sale2> controller = Robolectric.buildActivity(_760_Sale2.class).setup();
        _760_Sale2 sale = controller.get();
        waitFor(() -> sale.findViewById(R.id.prog_760).getVisibility() == View.GONE);
        // No cards exist yet, so once the progress bar hides the table holds only its header.
        assertEquals(1, rows(sale).getChildCount());    // the header alone: no row without a category
        backend.handle("new_card", "token=" + me.getString("token") + "&user_id_=" + me.getString("user_id")
                + "&net_id=" + me.getString("net_id") + "&name=Day&price=500&balance=20");
        // With a card now in the backend, add-category produces a row.
        click(sale, R.id.btn_760_add_cat);
        item(sale, 0, 0, "2");
        type(sale, R.id.et_760_customer_cash, "Walk in");
        click(sale, R.id.btn_760_sale);
        synchronized (backend) {    // the sale is answered while the screen is stopped
            answer(BUTTON_POSITIVE);
            controller.pause().stop();
        }
        waitFor(() -> sale.findViewById(R.id.prog_760).getVisibility() == View.GONE);
        controller.start().resume();
        // The invoice screen is started only after the resume, and it is the next activity the
        // sale screen started.
        assertEquals(_770_Print_Invoice.class.getName(), screen(next(sale)));
    }

    @Test
    public void papersWaitForTheirPageAndSayWhenTheyCannotBeWritten() throws Exception {
        // A cash paper built from extras: rows_no 1 with amount_0, customer_name_0 and
        // description_0 gives a single row.
        _800_Print_Payment paper = open(_800_Print_Payment.class, new Intent().putExtra("title", string(R.string.cash_paper))
                .putExtra("cash_id", "7").putExtra("rows_no", 1).putExtra("amount_0", "250").putExtra("customer_name_0", "Ali").putExtra("description_0", "part"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(paper, R.id.btn_800_save);
        Thread.sleep(5000);    // the UI thread busy when the page should be drawn
        assertEquals(Intent.ACTION_CHOOSER, next(paper).getAction());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file name is the kind, the id and the screen's timestamp field, so the exact file
        // can be opened.
        File pdf = new File(downloads, "MiCloudTikPro_cash_7_" + paper.timestamp + ".pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "UTF-8").contains("\nAli\n250\npart\n"));

        _770_Print_Invoice invoice = open(_770_Print_Invoice.class, new Intent().putExtra("title", string(R.string.cash_invoice))
                .putExtra("invoice_id", "8").putExtra("total", "0"));
        // A folder where each paper's file should go: writing it fails.
        assertTrue(pdf.delete() && pdf.mkdir() && new File(downloads, "MiCloudTikPro_sale_8_" + invoice.timestamp + ".pdf").mkdir());
        // Each screen must show error_in_mission and start no chooser; resetting the toasts keeps
        // the second wait from matching the first screen's toast.
        for (Activity screen : new Activity[]{paper, invoice}) {
            click(screen, screen == paper ? R.id.btn_800_save : R.id.btn_770_save);
            waitToast(string(R.string.error_in_mission));
            assertNull(shadowOf(screen).getNextStartedActivity());
            ShadowToast.reset();
        }
    }
}
