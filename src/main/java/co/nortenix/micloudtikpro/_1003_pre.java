/*
 * Shows a four-page intro of images in one ImageView, stepped forward by a tap or a right swipe
 * and backward by a left swipe, each step playing a slide animation. pageIndex runs 0 to 3 for the
 * four images; moving forward from 3 to 4 stores the "view_pre_images" preference, which _1000
 * checks to skip this screen on later launches, and opens _1005.
 */
package co.nortenix.micloudtikpro;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class _1003_pre extends AppCompatActivity {
    /**
     * Current page, kept between 0 and 4: forward moves stop at 4 and backward moves at 0. It
     * starts at 0, where no image is set in code, so the first page is whatever the layout shows.
     */
    int pageIndex = 0;
    ImageView imageView;

    /**
     * Starts the forward animation; the image is swapped right after, so the new page is the one
     * that slides in.
     */
    private void playSlideIn() {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide);
        imageView.startAnimation(animation);

    }

    /**
     * Backward counterpart using slide_2, called only from a left swipe.
     */
    private void playSlideOut() {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_2);
        imageView.startAnimation(animation);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_1003_pre);
        imageView = (ImageView) findViewById(R.id.img_1003);
        playSlideIn();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewClick) {
                // Example: at page 3 a tap makes pageIndex 4, which sets no image but saves the
                // preference and opens _1005; this activity is not finished, so returning to it
                // leaves pageIndex at 4, where taps do nothing and only a left swipe moves back.
                if (pageIndex < 4) {
                    pageIndex++;
                    playSlideIn();
                    if (pageIndex == 0)
                        imageView.setImageResource(R.drawable.splash_1);
                    if (pageIndex == 1)
                        imageView.setImageResource(R.drawable.splash_2);
                    if (pageIndex == 2)
                        imageView.setImageResource(R.drawable.splash_3);
                    if (pageIndex == 3)
                        imageView.setImageResource(R.drawable.splash_4);
                    if (pageIndex == 4) {
                        // The stored value is not read anywhere shown; _1000 only checks that the
                        // key exists.
                        PreferenceManager.getDefaultSharedPreferences(_1003_pre.this).edit().putString("view_pre_images", "1").apply();

                        Intent home = new Intent(_1003_pre.this, _1005.class);
                        startActivity(home);
                    }

                }
            }
        });
        // The right-swipe handler repeats the tap logic, so any change to the page order must be
        // made in both places.
        imageView.setOnTouchListener(new SwipeTouchListener(_1003_pre.this) {
            @Override
            public void onSwipeRight() {
                if (pageIndex < 4) {
                    pageIndex++;
                    playSlideIn();
                    if (pageIndex == 0)
                        imageView.setImageResource(R.drawable.splash_1);
                    if (pageIndex == 1)
                        imageView.setImageResource(R.drawable.splash_2);
                    if (pageIndex == 2)
                        imageView.setImageResource(R.drawable.splash_3);
                    if (pageIndex == 3)
                        imageView.setImageResource(R.drawable.splash_4);
                    if (pageIndex == 4) {
                        PreferenceManager.getDefaultSharedPreferences(_1003_pre.this).edit().putString("view_pre_images", "1").apply();

                        Intent home = new Intent(_1003_pre.this, _1005.class);
                        startActivity(home);
                    }

                }
            }

            @Override
            public void onSwipeLeft() {

                // Stops at 0, so the first image is the furthest back a left swipe goes; going
                // back never writes the preference or leaves the screen.
                if (pageIndex > 0) {
                    pageIndex--;
                    playSlideOut();
                    if (pageIndex == 0)
                        imageView.setImageResource(R.drawable.splash_1);
                    if (pageIndex == 1)
                        imageView.setImageResource(R.drawable.splash_2);
                    if (pageIndex == 2)
                        imageView.setImageResource(R.drawable.splash_3);
                    if (pageIndex == 3)
                        imageView.setImageResource(R.drawable.splash_4);

                }
            }

            // Vertical swipes are ignored.
            @Override
            public void onSwipeUp() {
            }

            @Override
            public void onSwipeDown() {
            }
        });

    }
}
