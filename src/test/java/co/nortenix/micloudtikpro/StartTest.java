/*
 * Robolectric tests of the opening screens. They cover the splash choosing between slides and home
 * by view_pre_images, the slides stepping by swipe and tap until they open home and set that
 * preference, and home's accounting button, whose target depends on logged_in. touch fakes a
 * gesture and slide reads which drawable resource the image shows; open, next, click, prefs and
 * screen come from AppTest.
 */
package co.nortenix.micloudtikpro;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    /**
     * Sends DOWN, an optional MOVE at the midpoint, then UP, all at y 100 with one down time.
     * Equal ends make a tap with no MOVE; 100 to 500 gives DOWN at 100, MOVE at 300 after 50 ms
     * and UP at 500 after 100 ms.
     */
    private static void touch(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        if (fromX != toX) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static int slide(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void splashOpensTheSlidesOnTheFirstRunAndHomeAfter() throws Exception {
        assertEquals(_1003_pre.class.getName(), next(open(_1000.class)).getComponent().getClassName());
        prefs().edit().putString("view_pre_images", "1").apply();
        assertEquals(_1005.class.getName(), next(open(_1000.class)).getComponent().getClassName());
        // also when the app is sent to the background during the delay
        ActivityController<_1000> splash = Robolectric.buildActivity(_1000.class).setup();
        splash.pause().stop();
        Intent home = next(splash.get());
        splash.start().resume();
        assertEquals(_1005.class.getName(), screen(home));
    }

    @Test
    public void slidesMoveOnBySwipeAndTapThenOpenHome() throws Exception {
        _1003_pre slides = open(_1003_pre.class);
        ImageView image = (ImageView) slides.findViewById(R.id.img_1003);
        // Expects a left-to-right swipe and a tap to step forward and a right-to-left swipe to
        // step back. Traced: slide 1 to 2, back to 1, tap to 2, tap to 3, swipe to 4, and a tap on
        // the last slide opens home.
        touch(image, 100, 500);
        assertEquals(R.drawable.splash_2, slide(image));
        touch(image, 500, 100);
        assertEquals(R.drawable.splash_1, slide(image));
        touch(image, 100, 100);
        assertEquals(R.drawable.splash_2, slide(image));
        touch(image, 100, 100);
        touch(image, 100, 500);
        assertEquals(R.drawable.splash_4, slide(image));
        touch(image, 100, 100);
        assertEquals(_1005.class.getName(), next(slides).getComponent().getClassName());
        assertEquals("1", prefs().getString("view_pre_images", null));
    }

    @Test
    public void homeOpensTheRouterOrTheAccountingSide() throws Exception {
        _1005 home = open(_1005.class);
        click(home, R.id.btn_5_network);
        assertEquals(_1010.class.getName(), next(home).getComponent().getClassName());
        click(home, R.id.btn_5_accounting);
        assertEquals(_1015.class.getName(), next(home).getComponent().getClassName());
        // home was created before this preference was set, so the accounting target is chosen at
        // click time, not when the screen opens.
        prefs().edit().putString("logged_in", "t").apply();
        click(home, R.id.btn_5_accounting);
        Intent accounting = next(home);
        assertEquals(_650.class.getName(), accounting.getComponent().getClassName());
    }
}
