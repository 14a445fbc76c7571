/*
 * Drives the card flows of _050's drawer from end to end and checks both the rows that land on
 * RouterServer and the text of the saved PDF. The flows run from the batch and single-card forms,
 * through the limits screens _120 or _120_one and the adding screens _130 or _130_one, to _150_2,
 * which writes the PDF to Downloads. Each helper opens the screen named by the previous intent and
 * waits for the next intent it starts. Before each test, the two template images are served from
 * content URIs, storage writing is granted and preference a is set to t, which _050 needs together
 * with extra k set to OK. Further tests cover templates, serial numbering across pages, leaving
 * and resuming the sheet, permission handling and the refusal of empty fields.
 */
package co.nortenix.micloudtikpro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardsTest extends AppTest {

    /**
     * Content URIs the picker returns; image makes them readable with the bytes of two drawables,
     * whose bitmaps the tests tell apart by width (64 for BIG, 32 for SMALL).
     */
    private static final Uri BIG = Uri.parse("content://com.android.providers.media.documents/document/image%3A1");
    private static final Uri SMALL = Uri.parse("content://com.android.providers.media.documents/document/image%3A2");

    @Before
    public void images() throws Exception {
        image(BIG, "splash_1.png");
        image(SMALL, "up_icon.png");
        // Granted up front so _150_2 writes the PDF without asking; the permission test denies it
        // again later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs().edit().putString("a", "t").apply();
    }

    private static void image(Uri uri, String png) throws Exception {
        // The path is relative, so it resolves against the working directory, which must be the
        // module folder.
        final byte[] bytes = Files.readAllBytes(Paths.get("src/main/res/drawable", png));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                new Supplier<InputStream>() {
                    public InputStream get() {
                        // A new stream is made for every request, so the same URI can be opened
                        // again and again, for example by the form preview and later by a list.
                        return new ByteArrayInputStream(bytes);
                    }
                });
    }

    /** _050 behind its gate with a drawer item chosen; returns the screen's content. */
    private static View screen(int item) {
        _050 main = open(_050.class, new Intent(RuntimeEnvironment.getApplication(), _050.class).putExtra("k", "OK"));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
        // Forgets intents started while _050 opened, so tap and next see only what the form itself
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main.findViewById(R.id.relative_layout);
    }

    private static void fill(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static Intent tap(View root, int button) throws Exception {
        root.findViewById(button).performClick();
        // The view's context is the activity hosting the fragment, and that activity's next
        // started screen is awaited.
        return next((Activity) root.getContext());
    }

    /** Fills _120 or _120_one (hours, days, MB) and returns the screen it opens. */
    private static Intent limits(Intent intent, String hours, String days, String mb) throws Exception {
        // The class comes from the intent, so the same steps serve both _120 and _120_one, which
        // share field ids.
        Activity screen = open(Class.forName(screen(intent)).asSubclass(Activity.class), intent);
        type(screen, R.id.et_120_hours_no, hours);
        type(screen, R.id.et_120_days_no, days);
        type(screen, R.id.et_120_amount_size, mb);
        click(screen, R.id.btn_120_next);
        return next(screen);
    }

    private static Intent batch(int item, String cards, String passLength, int template) throws Exception {
        View form = screen(item);
        fill(form, R.id.et_057_cards_no, cards);
        // Username length 6 and price 500 are fixed; only the count, the password length and the
        // template vary between callers.
        fill(form, R.id.et_057_username_length, "6");
        fill(form, R.id.et_057_password_length, passLength);
        fill(form, R.id.et_057_price, "500");
        // A negative index leaves the spinner on its own initial choice.
        if (template >= 0) {
            ((Spinner) form.findViewById(R.id.spin_057_template)).setSelection(template);
        }
        // Limits of 2 hours, 30 days and 5 MB, which the router rows later show as 7200 seconds (2
        // × 3600) and 5242880 bytes (5 × 1024 × 1024).
        return limits(tap(form, R.id.btn_057_next), "2", "30", "5");
    }

    private static Intent oneCard(int item, String user, String password) throws Exception {
        View form = screen(item);
        fill(form, R.id.et_058_username, user);
        fill(form, R.id.et_058_password, password);
        fill(form, R.id.et_058_price, "300");
        Intent to120 = tap(form, R.id.btn_058_next);
        // Single cards go through _120_one for both drawer items used here.
        assertEquals(_120_one.class.getName(), screen(to120));
        // 3 hours, 7 days and 2 MB, which become 10800 seconds and 2097152 bytes in the checks
        // that follow.
        return limits(to120, "3", "7", "2");
    }

    /** _130 adds the users, then opens the sheet. */
    private static Intent add(Intent to130) throws Exception {
        assertEquals(_130.class.getName(), screen(to130));
        // _130 starts the sheet itself once the users are added, so waiting for its next intent
        // also waits for the router work.
        Intent sheet = next(open(_130.class, to130));
        assertEquals(_150_2.class.getName(), screen(sheet));
        return sheet;
    }

    private static void toastShown(final int text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return string(text).equals(toast());
            }
        });
    }

    /** Opens the sheet, waits until it is built, saved and opened; returns the saved file's text. */
    private static String sheet(final _150_2 sheet) throws Exception {
        // The success toast comes first; the path line is filled only once the file has been
        // written.
        toastShown(R.string.mission_done_successfully);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(sheet.getWindow().getDecorView(), R.id.tv_150_file_path).length() > 0;
            }
        });
        String path = text(sheet.getWindow().getDecorView(), R.id.tv_150_file_path);
        assertTrue(path.startsWith(string(R.string.file_saved_in)));
        // The text is the saved-in label followed by an absolute path, so everything from the
        // first slash onward is the file.
        File file = new File(path.substring(path.indexOf('/')));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, file.getParentFile().getName());
        // The PDF is read as UTF-8 text, because card lines and %Page markers appear in it as
        // plain strings.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static String error(View root, int id) {
        CharSequence error = ((EditText) root.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Picks the image in the system picker that the template form opened. */
    private static void pick(View form, Uri image) {
        form.findViewById(R.id.btn_060_choose).performClick();
        Activity main = (Activity) form.getContext();
        // The form starts the picker for a result; receiveResult hands the chosen URI back as if
        // the user had picked it.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
    }

    private static String inDays(int days) {
        Calendar date = Calendar.getInstance();
        // Expiry dates in the checks are today plus the limit's days, formatted yyyy-MM-dd as
        // printed on the cards.
        date.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
    }

    private static int width(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    /** A screen of the card flow opened with the extras its callers give. */
    private static Intent cards(Class<?> screen, int title, String... users) {
        Bundle bundle = new Bundle();
        // The users go in as an ArrayList under user_bundle inside the user_extra bundle. The
        // title is the string resource that the flow uses to pick its next screen.
        bundle.putSerializable("user_bundle", new ArrayList<String>(Arrays.asList(users)));
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("title", string(title))
                .putExtra("user_extra", bundle);
    }

    @Test
    public void batchHotspotCardsGoToTheRouterAndOnASheetOfPages() throws Exception {
        startRouter();
        // Templates are kept as lines of number|image URI. With spinner index 1, the second
        // template, SMALL, is chosen, which the 32-pixel width checked below confirms.
        prefs().edit().putString("templates", "1|" + BIG + "\n2|" + SMALL + "\n").apply();
        final _150_2 sheet = open(_150_2.class, add(batch(R.id.nav_cards_management_hotspot, "40", "4", 1)));
        List<Map<String, String>> users = router.rows("/ip/hotspot/user");
        // 40 cards make 40 hotspot users with 4-character passwords, and max_serial moves up to 40
        // for the next sheet.
        assertEquals(40, users.size());
        assertEquals("7200", users.get(0).get("limit-uptime"));
        assertEquals("5242880", users.get(0).get("limit-bytes-total"));
        assertEquals(4, users.get(0).get("password").length());
        assertEquals(40, prefs().getLong("max_serial", 0));

        String pdf = sheet(sheet);
        // Splitting at %Page gives the part before the first page plus one part per page, so 3
        // parts mean 2 pages: cards 1 to 36 on the first and 37 to 40 on the second.
        String[] pages = pdf.split("%Page ");
        assertEquals(3, pages.length);
        for (int k = 0; k < 40; k++) {
            Map<String, String> user = users.get(k);
            // Each card prints user, password, price, an expiry 30 days on and its serial,
            // numbered from 1 in router row order.
            assertTrue(pages[k < 36 ? 1 : 2].contains("User: " + user.get("name") + "\nPass: " + user.get("password")
                    + "\nPrice: 500\nExpires: " + inDays(30) + "\nNo. " + (k + 1) + "\n"));
        }
        ListView list = (ListView) sheet.findViewById(R.id.list_150);
        ImageView template = (ImageView) list.getChildAt(0).findViewById(R.id.img_152_template);
        assertEquals(32, width(template));

        // The sheet opens the file by itself once saved; the started intent wraps an ACTION_VIEW
        // of the .pdf under EXTRA_INTENT.
        Intent read = shadowOf(sheet).getNextStartedActivity();
        Intent view = read.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith(".pdf"));
        // The read and share buttons must both point at the same file URI as that first intent.
        click(sheet, R.id.btn_150_read);
        assertEquals(view.getData(), ((Intent) next(sheet).getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        click(sheet, R.id.btn_150_share);
        Intent share = next(sheet);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Back returns to _050 and passes k as OK again, so the main screen opens past its check.
        sheet.onBackPressed();
        Intent back = next(sheet);
        assertEquals(_050.class.getName(), screen(back));
        assertEquals("OK", back.getStringExtra("k"));
    }

    @Test
    public void batchUserManagerCardsWithoutPasswordGoToUserManagerAndTheSheet() throws Exception {
        startRouter();
        // Password length 0 and template -1: user-manager users get no password, and the sheet
        // prints no Pass line.
        _150_2 sheet = open(_150_2.class, add(batch(R.id.nav_cards_management_usermanager, "3", "0", -1)));
        List<Map<String, String>> users = router.rows("/tool/user-manager/user");
        assertEquals(3, users.size());
        assertTrue(router.rows("/ip/hotspot/user").isEmpty());
        String pdf = sheet(sheet);
        for (int k = 0; k < 3; k++) {
            Map<String, String> user = users.get(k);
            // customer is the router login name that startRouter stored.
            assertEquals("admin", user.get("customer"));
            assertFalse(user.containsKey("password"));
            assertEquals("7200", user.get("uptime-limit"));
            assertEquals("5242880", user.get("transfer-limit"));
            assertTrue(pdf.contains("User: " + user.get("username") + "\nPrice: 500\nExpires: " + inDays(30) + "\nNo. " + (k + 1) + "\n"));
        }
        assertFalse(pdf.contains("Pass"));
    }

    @Test
    public void oneHotspotCardIsAddedAndShown() throws Exception {
        startRouter();
        Intent to130 = oneCard(R.id.nav_one_card_hotspot, "ali", "pw1");
        assertEquals(_130_one.class.getName(), screen(to130));
        final _130_one added = open(_130_one.class, to130);
        // The username line is filled only once the router has answered, so the toast and rows can
        // be read after this wait.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(added.getWindow().getDecorView(), R.id.tv_130_one_username).length() > 0;
            }
        });
        assertEquals(string(R.string.user_added), toast());
        View shown = added.getWindow().getDecorView();
        assertEquals(string(R.string.username) + ": ali", text(shown, R.id.tv_130_one_username));
        assertEquals(string(R.string.password) + ": pw1", text(shown, R.id.tv_130_one_password));
        assertEquals(string(R.string.hours) + ": 3", text(shown, R.id.tv_130_one_hours));
        assertEquals(string(R.string.download_mb) + ": 2", text(shown, R.id.tv_130_one_download));
        assertEquals(string(R.string.days) + ": 7", text(shown, R.id.tv_130_one_days));
        // Hotspot single cards land under /ip/hotspot/user, with 3 hours as 10800 seconds and 2 MB
        // as 2097152 bytes.
        Map<String, String> user = router.rows("/ip/hotspot/user").get(0);
        assertEquals("ali", user.get("name"));
        assertEquals("pw1", user.get("password"));
        assertEquals("10800", user.get("limit-uptime"));
        assertEquals("2097152", user.get("limit-bytes-total"));
    }

    @Test
    public void oneUserManagerCardIsAddedAndGoesToTheSheet() throws Exception {
        startRouter();
        Intent sheet = add(oneCard(R.id.nav_one_card_usermanager, "sara", "pw2"));
        Map<String, String> user = router.rows("/tool/user-manager/user").get(0);
        assertEquals("sara", user.get("username"));
        assertEquals("pw2", user.get("password"));
        assertEquals("10800", user.get("uptime-limit"));
        assertEquals("2097152", user.get("transfer-limit"));
        // The sheet's extras hold one-element lists for user and password, price 300, card_type 2
        // and the expiry 7 days on.
        assertEquals(Arrays.asList("sara"), sheet.getBundleExtra("user_extra").getSerializable("user_bundle"));
        assertEquals(Arrays.asList("pw2"), sheet.getBundleExtra("password_extra").getSerializable("password_bundle"));
        assertEquals("300", sheet.getStringExtra("price"));
        assertEquals("2", sheet.getStringExtra("card_type"));
        assertEquals(inDays(7), sheet.getStringExtra("expiry_date"));
    }

    @Test
    public void templatesAreAddedWithAPickedImageAndListed() throws Exception {
        View form = screen(R.id.nav_add_template);
        // Both templates go through the same form in turn: number, picked image, preview width,
        // then save.
        for (String[] template : new String[][]{{"1", BIG.toString()}, {"2", SMALL.toString()}}) {
            fill(form, R.id.et_060_template_no, template[0]);
            pick(form, Uri.parse(template[1]));
            assertEquals(template[1].equals(BIG.toString()) ? 64 : 32, width((ImageView) form.findViewById(R.id.img_060_template)));
            form.findViewById(R.id.btn_060_save).performClick();
            assertEquals(string(R.string.mission_done_successfully), toast());
        }
        ListView list = (ListView) screen(R.id.nav_view_templates).findViewById(R.id.list_059);
        // Idling lets the list lay out its rows, so getChildAt returns them.
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getChildCount());
        assertEquals("1", text(list.getChildAt(0), R.id.tv_059_no));
        assertEquals(64, width((ImageView) list.getChildAt(0).findViewById(R.id.img_059_template)));
        assertEquals("2", text(list.getChildAt(1), R.id.tv_059_no));
        assertEquals(32, width((ImageView) list.getChildAt(1).findViewById(R.id.img_059_template)));
        // The batch form's spinner offers the saved template numbers in order, so position 1 holds
        // 2.
        Spinner offered = (Spinner) screen(R.id.nav_cards_management_hotspot).findViewById(R.id.spin_057_template);
        assertEquals(2, offered.getCount());
        assertEquals("2", offered.getItemAtPosition(1));
    }

    @Test
    public void serialsGoOnAcrossPagesFromTheLastSheet() throws Exception {
        // 37 cards at 36 per page give a full first page and a single card on the second.
        String[] users = new String[37];
        for (int k = 0; k < 37; k++) {
            users[k] = "u" + k;
        }
        String pdf = sheet(open(_150_2.class, cards(_150_2.class, R.string.cards_add_hotspot, users)
                .putExtra("max_serial", 40L).putExtra("price", "500").putExtra("card_type", "1")
                .putExtra("expiry_date", "2030-01-31")));
        String[] pages = pdf.split("%Page ");
        assertEquals(3, pages.length);
        assertTrue(pages[1].contains("User: u0\nPrice: 500\nExpires: 2030-01-31\nNo. 41\n"));
        assertTrue(pages[1].contains("User: u35\nPrice: 500\nExpires: 2030-01-31\nNo. 76\n"));
        assertTrue(pages[2].contains("User: u36\nPrice: 500\nExpires: 2030-01-31\nNo. 77\n"));
    }

    @Test
    public void sheetIsBuiltWhenLeftAndBackAsksAgainAfterADenialAndReportsAFailedSave() throws Exception {
        Intent one = cards(_150_2.class, R.string.cards_add_hotspot, "u0").putExtra("price", "500");
        // pause and stop put the sheet in the background while its build runs; the success toast
        // still arrives, and the path line is filled after resuming.
        ActivityController<_150_2> left = Robolectric.buildActivity(_150_2.class, one).setup();
        left.pause().stop();
        toastShown(R.string.mission_done_successfully);
        left.start().resume();
        assertTrue(sheet(left.get()).contains("User: u0\nPrice: 500\n"));

        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(write);
        // With storage denied and a rationale due, the sheet is expected to ask for the permission
        // with request code 1.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(write, true);
        assertEquals(1, shadowOf(open(_150_2.class, one)).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(write);
        _150_2 full = open(_150_2.class, one);
        // A directory now takes the exact name the sheet writes to, built from its timestamp
        // field, so the save fails and the error toast is awaited.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "MiCloudTik_" + full.timestamp + ".pdf").mkdir());
        toastShown(R.string.error_in_mission);
    }

    @Test
    public void limitsGoToTheScreenTheTitleNames() throws Exception {
        // Each row gives a limits screen, a title resource and the expected next screen. The title
        // decides, not the limits screen: _120 with a single-card title leads to _130_one, and
        // _120_one with the user-manager single title leads to _130.
        Object[][] routes = {{_120.class, R.string.cards_add_hotspot, _130.class},
                {_120.class, R.string.cards_add_usermanager, _130.class},
                {_120.class, R.string.one_card_add_hotspot, _130_one.class},
                {_120_one.class, R.string.one_card_add_hotspot, _130_one.class},
                {_120_one.class, R.string.one_card_add_usermanager, _130.class}};
        for (Object[] route : routes) {
            // password_length, card_type and max_serial are given only to be checked as passed on
            // unchanged.
            Intent to130 = limits(cards((Class<?>) route[0], (Integer) route[1], "u1").putExtra("password_length", "4")
                    .putExtra("card_type", "2").putExtra("max_serial", 9L), "2", "30", "5");
            assertEquals(((Class<?>) route[2]).getName(), screen(to130));
            assertEquals(string((Integer) route[1]), to130.getStringExtra("title"));
            // 2 hours become uptime 7200 and 5 MB become 5242880 bytes; days pass on as typed.
            assertEquals("7200", to130.getStringExtra("uptime"));
            assertEquals("30", to130.getStringExtra("days_no"));
            assertEquals("5242880", to130.getStringExtra("download_amount"));
            assertEquals("4", to130.getStringExtra("password_length"));
            assertEquals("2", to130.getStringExtra("card_type"));
            assertEquals(9L, to130.getLongExtra("max_serial", 0));
            assertEquals(Arrays.asList("u1"), to130.getBundleExtra("user_extra").getSerializable("user_bundle"));
        }
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        String empty = string(R.string.field_cant_be_empty);
        Activity limits = open(_120.class, cards(_120.class, R.string.cards_add_hotspot, "u1"));
        int[] fields = {R.id.et_120_hours_no, R.id.et_120_days_no, R.id.et_120_amount_size};
        for (int field : fields) {
            // Cleared every round, so started() sees only what this click started.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            click(limits, R.id.btn_120_next);
            // Each click flags the first empty field in order, and that field is then filled with
            // 1 before the next round.
            assertEquals(empty, error(limits.getWindow().getDecorView(), field));
            assertNull(started());
            type(limits, field, "1");
        }

        View batch = screen(R.id.nav_cards_management_hotspot);
        batch.findViewById(R.id.btn_057_next).performClick();
        assertEquals(empty, error(batch, R.id.et_057_cards_no));
        // Count 11 with username length 1 and password length 0 gets past the empty checks but is
        // refused with the invalid_cards_no toast.
        fill(batch, R.id.et_057_cards_no, "11");
        fill(batch, R.id.et_057_username_length, "1");
        fill(batch, R.id.et_057_password_length, "0");
        batch.findViewById(R.id.btn_057_next).performClick();
        assertEquals(empty, error(batch, R.id.et_057_price));
        fill(batch, R.id.et_057_price, "500");
        batch.findViewById(R.id.btn_057_next).performClick();
        assertEquals(string(R.string.invalid_cards_no), toast());

        View one = screen(R.id.nav_one_card_hotspot);
        one.findViewById(R.id.btn_058_next).performClick();
        assertEquals(empty, error(one, R.id.et_058_username));
        fill(one, R.id.et_058_username, "ali");
        one.findViewById(R.id.btn_058_next).performClick();
        assertEquals(empty, error(one, R.id.et_058_price));

        View template = screen(R.id.nav_add_template);
        template.findViewById(R.id.btn_060_save).performClick();
        // The template number is checked first, then whether an image was picked; nothing is
        // started and templates stays empty.
        assertEquals(empty, error(template, R.id.et_060_template_no));
        fill(template, R.id.et_060_template_no, "1");
        template.findViewById(R.id.btn_060_save).performClick();
        assertEquals(string(R.string.choose_image), toast());
        assertNull(started());
        assertEquals("", prefs().getString("templates", ""));
    }
}
