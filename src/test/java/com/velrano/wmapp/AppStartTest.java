/*
 * Drives the splash screen on Robolectric's paused main looper. After 4 s of simulated time the
 * splash is still open; by 5 s it has finished and started MainActivity. That activity, built from
 * the same Intent, must show the feed fragment in its content area.
 */
package com.velrano.wmapp;

import android.content.Intent;

import com.velrano.wmapp.activity.MainActivity;
import com.velrano.wmapp.activity.SplashScreen;
import com.velrano.wmapp.fragment.FeedFacebookFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensMainActivityWithTheHomePage() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // idleFor advances the looper clock and runs only the tasks due by then, so these two
        // steps pin the splash delay between 4 and 5 seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(splash.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout)
                instanceof FeedFacebookFragment);
    }
}
