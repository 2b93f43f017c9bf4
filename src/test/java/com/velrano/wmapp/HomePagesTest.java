/*
 * Robolectric tests for the app's home pages: the feed list and its photo and video viewers, the
 * hourly feed cache in shared preferences, and the award slideshow in each language. Each test
 * starts the stub server, launches MainActivity through TestApp, and waits either on the main
 * looper with idleUntil or on the server's per-request counts with served and awaitServed. Tests
 * that rewrite a server data file restore it in a finally block, so later tests see the stock
 * data. The helpers feedRow and awards wait for their views and draw frames so that rows and pages
 * exist, then return the view to assert on.
 */
package com.velrano.wmapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.velrano.wmapp.activity.MainActivity;
import com.velrano.wmapp.activity.PhotoViewActivity;
import com.velrano.wmapp.activity.VideoViewActivity;
import com.velrano.wmapp.fragment.FeedFacebookFragment;
import com.velrano.wmapp.fragment.Home2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomePagesTest {

    /**
     * FEED and MESSAGE are request names whose answers TestApp.served counts; AWARDS names the
     * server data file that writeData replaces and restoreData puts back.
     */
    private static final String FEED = "getFeed.php";
    /**
     * Base of the photo addresses that the album row is expected to hand to the photo viewer.
     */
    private static final String PHOTO = "http://www.appserver.example/app/Feed/photo/";
    private static final String AWARDS = "PictureList.txt";
    private static final String MESSAGE = "en_message.txt";

    /**
     * Runs before every test, so each launch finds the stub server up.
     */
    @Before
    public void startServer() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void thaiHomeShowsThePageFeedAndCachesIt() throws Exception {
        MainActivity main = TestApp.launch();
        View row = feedRow(main, 0);
        assertEquals("พยากรณ์อากาศวันนี้: ฝนฟ้าคะนองร้อยละ 40 ของพื้นที่ภาคกลาง", text(row, R.id.message));
        assertEquals("15 มี.ค. 2560 เวลา 16:30 น.", text(row, R.id.time_call));
        // The row's first photo is the first child of layoutView; it counts as loaded once its
        // drawable is a BitmapDrawable.
        ImageView photo = (ImageView) ((ViewGroup) row.findViewById(R.id.layoutView)).getChildAt(0);
        assertTrue(TestApp.idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable));

        // Tapping the link is expected to start an ACTION_VIEW intent carrying the post's own web
        // address.
        row.findViewById(R.id.link_feed).performClick();
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, post.getAction());
        assertEquals("https://www.facebook.com/wmapp/posts/1001", post.getDataString());

        // The fetched feed is cached in the "WMApp" preferences: session_time begins with the
        // current yyyyMMddHH stamp, and data_list holds the raw feed, including the text of a
        // later post.
        SharedPreferences prefs = main.getSharedPreferences("WMApp", 0);
        assertTrue(prefs.getString("session_time", "").startsWith(hour(new Date())));
        assertTrue(prefs.getString("data_list", "").contains("วิธีใช้แผนที่พยากรณ์ฝนในแอป"));
    }

    @Test
    public void feedRowsOpenAllTheirPhotosInThePagerOrTheVideo() throws Exception {
        MainActivity main = TestApp.launch();
        ViewGroup album = feedRow(main, 2).findViewById(R.id.layoutView);
        // The album row shows two thumbnails, yet its click hands all three photo addresses to the
        // viewer.
        assertEquals(2, ((ViewGroup) album.getChildAt(0)).getChildCount());
        album.performClick();
        Intent photos = shadowOf(main).getNextStartedActivity();
        assertArrayEquals(new String[]{PHOTO + "photo1.png", PHOTO + "photo2.png", PHOTO + "photo3.png"},
                photos.getStringArrayExtra("urlList"));
        // Building PhotoViewActivity from the same intent checks that the pager gets one page per
        // address: 3.
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, photos).setup().get();
        assertEquals(3, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());

        // Row 3 is a video post: its layout holds a VideoView, and its click starts
        // VideoViewActivity with the video's path.
        ViewGroup video = feedRow(main, 3).findViewById(R.id.layoutView);
        assertTrue(video.getChildAt(0) instanceof VideoView);
        video.performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
        assertEquals("http://www.appserver.example/app/Feed/video/howto.mp4",
                shadowOf((VideoView) player.findViewById(R.id.video_feed)).getVideoPath());
    }

    @Test
    public void feedSavedThisHourIsShownAndAnOlderOneIsFetchedAgain() throws Exception {
        // The cache holds for the current hour only: keep clear of the hour's end.
        while (LocalTime.now().getMinute() == 59 && LocalTime.now().getSecond() > 30) {
            Thread.sleep(1000);
        }
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WMApp", 0);
        String cached = "[{\"time\":\"2017-03-01T00:00:00+0000\",\"message\":\"cached\",\"type\":\"photo\",\"fileList\":[]}]";
        Date now = new Date();
        // session_time is yyyyMMddHH followed by minutes and seconds, so at 14:20 the stamp ends
        // "140000". That falls within the current hour, so the cached list should be shown without
        // a fetch.
        prefs.edit().putString("data_list", cached).putString("session_time", hour(now) + "0000").commit();
        long before = TestApp.served(FEED);
        MainActivity main = TestApp.launch();
        // The pause gives a fetch time to happen; an unchanged served count then shows that none
        // was made.
        Thread.sleep(1000);
        assertEquals("cached", text(feedRow(main, 0), R.id.message));
        assertEquals(before, TestApp.served(FEED));

        // Going back an hour and appending "5959" gives the last second of the previous hour, for
        // example 13:59:59 when it is now 14:xx. The cache is then stale and the feed is fetched
        // again.
        prefs.edit().putString("session_time", hour(new Date(now.getTime() - 3600000)) + "5959").commit();
        main = TestApp.launch();
        TestApp.awaitServed(FEED, before);
        // The stock feed has four posts, so the refetched list replaces the single cached row.
        assertEquals(4, ((RecyclerView) main.findViewById(R.id.feed_list)).getAdapter().getItemCount());
    }

    @Test
    public void englishHomeAndAwardsSlideTheAwardsOfTheirLanguage() throws Exception {
        MainActivity main = TestApp.launch();
        // Switching to English shows Home2 with its award pager; the stock list has 8 awards, and
        // the slide timer is expected to move to page 1 on its own.
        main.findViewById(R.id.btn_language).performClick();
        ViewPager pager = awards(main, "eng");
        assertEquals(8, pager.getAdapter().getCount());
        assertTrue(TestApp.idleUntil(() -> pager.getCurrentItem() == 1));

        main.findViewById(R.id.btn_language).performClick();
        // Back in Thai, drawer row 8 opens Home2, whose award pictures must now carry the _th
        // suffix.
        assertTrue(TestApp.openPage(main, 8) instanceof Home2);
        awards(main, "th");
    }

    @Test
    public void feedLoadingWhileTheScreenTurnsShowsEveryPostOnTheNewScreen() throws Exception {
        String feed = new String(Files.readAllBytes(Paths.get("stubs/server/data/feed.csv")), StandardCharsets.UTF_8);
        // Appends a fifth post, a video, to the stock feed read from disk.
        TestApp.writeData("feed.csv", feed + "2017-03-09T01:00:00+0000,video,,https://www.facebook.com/wmapp/videos/1005,"
                + "http://www.appserver.example/app/Feed/video/howto.mp4\n");
        try {
            long before = TestApp.served(FEED);
            // The device turns before the feed has come: the page goes with its screen, and the
            // new screen's page fetches the feed again.
            ActivityController<MainActivity> screen = TestApp.start(true).create().start().resume();
            screen.recreate();
            // Passing before + 1 waits for the second fetch, the one made by the recreated screen.
            TestApp.awaitServed(FEED, before + 1);
            RecyclerView list = screen.get().findViewById(R.id.feed_list);
            assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null));
            // Five rows: the four stock posts plus the appended one.
            assertEquals(5, list.getAdapter().getItemCount());
        } finally {
            TestApp.restoreData("feed.csv");
        }
    }

    @Test
    public void awardsSkipANameTheAppLacksAndStopWithTheirPage() throws Exception {
        // Only one of these two names yields a page, so the English pager holds a single award.
        TestApp.writeData(AWARDS, "geneva\nnobel_peace");
        try {
            MainActivity main = TestApp.launch();
            // Counts the timer threads before the English page starts its slideshow.
            long timers = timers();
            main.findViewById(R.id.btn_language).performClick();
            assertEquals(1, awards(main, "eng").getAdapter().getCount());
            // Leaving the page stops its slideshow.
            main.findViewById(R.id.btn_language).performClick();
            assertTrue(TestApp.idleUntil(() -> timers() <= timers));

            // Two quick taps: the list, when asked for at all, comes after its page has gone and
            // before the announcement that the second tap asks for.
            long before = TestApp.served(MESSAGE);
            main.findViewById(R.id.btn_language).performClick();
            // Running the pending transactions after each tap makes each switch happen before the
            // next tap.
            main.getSupportFragmentManager().executePendingTransactions();
            main.findViewById(R.id.btn_language).performClick();
            main.getSupportFragmentManager().executePendingTransactions();
            TestApp.awaitServed(MESSAGE, before + 1);
            // After two taps the app is back in Thai, so the feed page fills the content area.
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof FeedFacebookFragment);
        } finally {
            TestApp.restoreData(AWARDS);
        }
    }

    /** The slideshow timers now running. */
    private static long timers() {
        // java.util.Timer names its thread "Timer-" plus a number by default; each live timer
        // thread counts once.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /**
     * The award pager once a page shows an image; asserts that it is an award picture of the language
     * (the slide timer may have moved on from the first page by then).
     */
    private static ViewPager awards(MainActivity main, String language) throws Exception {
        // Waits for the pager to be created and for its adapter to be set.
        assertTrue(TestApp.idleUntil(() -> main.findViewById(R.id.pager) != null
                && ((ViewPager) main.findViewById(R.id.pager)).getAdapter() != null));
        ViewPager pager = main.findViewById(R.id.pager);
        // A one-element array lets the lambda record the first decoded picture it finds.
        String[] shown = new String[1];
        assertTrue(TestApp.idleUntil(() -> {
            // Drawing frames lays out the pager, so its page views exist as children.
            TestApp.drawFrames(main);
            for (int i = 0; i < pager.getChildCount() && shown[0] == null; i++) {
                if (((ImageView) pager.getChildAt(i)).getDrawable() instanceof BitmapDrawable) {
                    // The description of a Robolectric shadow bitmap names the resource it was
                    // decoded from.
                    shown[0] = shadowOf(((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap()).getDescription();
                }
            }
            return shown[0] != null;
        }));
        // (?s) lets .* cross line breaks; for "eng", a description containing drawable/ plus word
        // characters plus "_eng " matches.
        assertTrue(shown[0], shown[0].matches("(?s).*drawable/\\w+_" + language + " .*"));
        return pager;
    }

    private static View feedRow(MainActivity main, int position) throws Exception {
        RecyclerView list = main.findViewById(R.id.feed_list);
        assertTrue(TestApp.idleUntil(() -> list.getAdapter() != null));
        // Scrolling binds the row and drawing frames creates its holder; an unbound position would
        // give null and throw.
        list.scrollToPosition(position);
        TestApp.drawFrames(main);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String hour(Date date) {
        // Formats in the default time zone, so 15 Mar 2017 16:30 gives "2017031516", the prefix
        // that session_time starts with.
        return new SimpleDateFormat("yyyyMMddHH").format(date);
    }
}
