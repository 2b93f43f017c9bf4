/*
 * Robolectric tests that drive MainActivity's wall map, new-post form, comment block and post feed
 * against the test server that TestApp starts before each test. Most user actions are wrapped in
 * reload, which compares how often the server has answered getTest.php before and after the
 * action, so a test waits for exactly one fresh post load. hold and release swap the AsyncTask
 * executor so background loads queue until released, which lets a test leave, cancel or cut the
 * network while a load is pending. Markers are found by title and their pin drawable is read by
 * reflection. Feed rows are read by binding every adapter position into a new view holder.
 */
package com.velrano.wmapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.FacebookActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.FirebaseDatabase;
import com.velrano.wmapp.activity.MainActivity;
import com.velrano.wmapp.fragment.MapFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RealTimePostsTest {

    /**
     * Server path of the post list; reload and the date tests count requests to it.
     */
    private static final String POSTS = "getTest.php";
    private static final String SILOM = "ฝนตกหนักแถวสีลม";
    private static final String SOMCHAI = "Somchai P. กรุงเทพมหานคร";
    /**
     * Extra rows that two tests append to posts.csv. The first column is minutes_ago, as the
     * header written at the end of the feed test shows, so 1440 puts a post one day back. 1440.01
     * makes the Chai R. row slightly older than the Wipa C. row. These rows carry one more field
     * between longitude and image_path than that header has.
     */
    private static final String YESTERDAY = "1440,100006,Niran T.,Storm last night,-Seed0006,18.79,98.98,2,null,chiang mai\n"
            + "1440,100007,Wipa C.,Flooded soi,-Seed0007,13.74,100.52,3,null,mahanakhon\n"
            + "1440.01,100008,Chai R.,Water rising,-Seed0008,13.76,100.49,3,null,mahanakhon\n";

    @Before
    public void startServer() throws Exception {
        TestApp.startServer();
    }

    @After
    public void restoreServerData() throws Exception {
        // posts.csv is rewritten by some tests, so it is put back after each one to keep the
        // seeded posts for the next test.
        TestApp.restoreData("posts.csv");
    }

    @Test
    public void wallMapShowsTheLatestPostsAndReloadsByProvinceAndDate() throws Exception {
        MainActivity main = TestApp.launch();
        Fragment wall = open(main, 12);
        View page = wall.getView();
        GoogleMap map = map(wall);
        // The rain and sun posts get different pins, compared by resource id and not by drawn
        // pixels.
        assertEquals(R.drawable.rainpin, pin(marker(map, SILOM)));
        assertEquals(R.drawable.sunpin, pin(marker(map, "ท้องฟ้าแจ่มใส อากาศดี")));
        click(page, R.id.btn_map);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // Province item 10 must trigger a new request; reload fails otherwise.
        reload(() -> {
            click(page, R.id.btn_province);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        });
        assertEquals("เชียงใหม่", text(page, R.id.txt_descriptionProvince));
        assertEquals(2, map.getMarkers().size());

        // The current file is read first, so the seeded rows stay and the extra rows come after
        // them.
        TestApp.writeData("posts.csv", read("posts.csv") + YESTERDAY);
        // One day back on the "EarthQuakeReport" picker makes the page ask the server again.
        reload(() -> pickDate(main, page.findViewById(R.id.btnDatePost), "EarthQuakeReport", -1));
        assertEquals(2, map.getMarkers().size());
        assertEquals(R.drawable.littlepin, pin(marker(map, "Storm last night")));

        // A date one day ahead must be refused on the device: the no-data alert shows, and the
        // served count stays equal, so no request went out.
        long before = TestApp.served(POSTS);
        pickDate(main, page.findViewById(R.id.btnDatePost), "EarthQuakeReport", 1);
        assertEquals(main.getString(R.string.feed_alert_no_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(before, TestApp.served(POSTS));
    }

    @Test
    public void wallMapWithoutAFixOpensAndReloads() throws Exception {
        MainActivity main = TestApp.launch();
        // Dropping the known position before the page opens makes the location button leave the
        // camera unset and the checkpoint button open no form.
        TestApp.forgetFix();
        Fragment wall = open(main, 12);
        View page = wall.getView();
        click(page, R.id.btn_location);
        assertNull(map(wall).getCameraPosition());
        click(page, R.id.btn_checkpoint);
        assertNull(wall.getChildFragmentManager().findFragmentById(R.id.blockPost));

        reload(() -> {
            click(page, R.id.btn_province);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        });
        // With no fix, the province reload gives one marker, where the seeded wall with a fix
        // shows two.
        assertEquals(1, map(wall).getMarkers().size());
    }

    @Test
    public void newPostIsSentAndItsMarkerShows() throws Exception {
        MainActivity main = TestApp.launch();
        Fragment wall = openNewPost(main);
        View form = wall.getChildFragmentManager().findFragmentById(R.id.blockPost).getView();

        ((TextView) form.findViewById(R.id.inputDescription)).setText("Hail in Bang Rak");
        click(form, R.id.stOne);
        click(form, R.id.selectGallery);
        // The gallery button starts an ACTION_PICK activity for a result, so the test answers it
        // itself.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The content Uri is backed by a real PNG, so the form can decode a drawable from it.
        shadowOf(main.getContentResolver()).registerInputStream(photo,
                new FileInputStream("stubs/server/data/RealtimePost/images/sun.png"));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertNotNull(((ImageView) form.findViewById(R.id.imageUpload)).getDrawable());

        // Submitting must lead to a fresh post-list request, after which the new marker exists.
        reload(() -> click(form, R.id.submitPost));
        // The last line of the server's post log is the body the app just sent.
        List<String> log = Files.readAllLines(new File(TestApp.STATE, "posts.log").toPath());
        String sent = log.get(log.size() - 1);
        Marker post = marker(map(wall), "Hail in Bang Rak");
        assertEquals(R.drawable.sunpin, pin(post));
        // The marker tag is a ':'-separated string. Field 3 must match the sent Firebase id, and
        // field 4 holds the uploaded image path.
        String[] tag = ((String) post.getTag()).split(":");
        assertTrue(sent, sent.contains("\"id_firebase\": \"" + tag[3] + "\"") && sent.contains("\"id_facebook\": \"100009\""));
        assertTrue(tag[4], tag[4].startsWith("upload/"));
        assertNull(wall.getChildFragmentManager().findFragmentById(R.id.blockPost));
        assertEquals(View.VISIBLE, wall.getView().findViewById(R.id.btn_checkpoint).getVisibility());
        // After a successful post the next started activity is FacebookActivity.
        assertEquals(FacebookActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newPostThatFailsStaysAndOneCancelledEndsQuietly() throws Exception {
        MainActivity main = TestApp.launch();
        Fragment wall = openNewPost(main);
        FragmentManager forms = wall.getChildFragmentManager();
        View form = forms.findFragmentById(R.id.blockPost).getView();
        ((TextView) form.findViewById(R.id.inputDescription)).setText("Hail in Bang Rak");

        // The network is gone while the post is sent: the form stays and says so.
        List<Runnable> sending = hold();
        // The send is queued by hold and only runs inside offline, so it fails with no network.
        click(form, R.id.submitPost);
        TestApp.offline(() -> release(sending));
        assertNotNull(forms.findFragmentById(R.id.blockPost));
        assertEquals("Can not send the post", ShadowToast.getTextOfLatestToast());

        // Sent again, and the form is cancelled before the answer comes.
        List<Runnable> held = hold();
        // The second send is queued again and cancelled before it runs. Releasing it afterwards
        // must not bring the form back or throw.
        click(form, R.id.submitPost);
        click(form, R.id.cancelPost);
        release(held);
        assertNull(forms.findFragmentById(R.id.blockPost));
    }

    @Test
    public void pagesLeftWhileTheyLoadEndQuietly() throws Exception {
        MainActivity main = TestApp.launch();
        Fragment wall = open(main, 12);
        List<Runnable> held = hold();
        click(wall.getView(), R.id.btn_province);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        // Another page is opened while the wall's province load is still held. Releasing it then
        // runs a load for a page that is gone, and the new page must still show its rows.
        Fragment feed = TestApp.openPage(main, 13);
        release(held);
        assertTrue(rows((RecyclerView) feed.getView().findViewById(R.id.list_feed)).contains(SOMCHAI));

        held = hold();
        // The same check for the feed's pull-to-refresh, left for page 7 before its load runs. The
        // test passes if release throws nothing.
        pull(feed.getView().findViewById(R.id.swipeRefreshLayout));
        TestApp.openPage(main, 7);
        release(held);
    }

    @Test
    public void markerCommentsShowThePostAndCommentsAsTheyArrive() throws Exception {
        MainActivity main = TestApp.launch();
        // The comment form reads the stored Facebook id and name, so they are written before the
        // wall opens.
        logIn(main);
        Fragment wall = open(main, 12);
        GoogleMap map = map(wall);
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(13.8);
        moved.setLongitude(100.55);
        // The simulated fix is stamped a minute after the current time.
        moved.setTime(System.currentTimeMillis() + 60000);
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(moved);
        idle();
        // The marker for the new position is expected to be the last one added.
        Marker here = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals(13.8, here.getPosition().latitude, 1e-9);
        // Tapping the info window of the own-position marker must open no post block.
        map.clickInfoWindow(here);
        idle();
        assertNull(wall.getChildFragmentManager().findFragmentById(R.id.blockPost));

        map.clickInfoWindow(marker(map, SILOM));
        idle();
        Fragment comments = wall.getChildFragmentManager().findFragmentById(R.id.blockPost);
        View view = comments.getView();
        assertEquals("Somchai P.", text(view, R.id.nameProfilePost));
        assertEquals(SILOM, text(view, R.id.descriptPost));

        ListView list = view.findViewById(R.id.listviewComment);
        // Baseline count; the comments added below are checked at count, count + 1 and count + 2.
        int count = list.getAdapter().getCount();
        Map<String, Object> other = new HashMap<>();
        other.put("name", "Anong K.");
        other.put("facebookId", "100002");
        other.put("comment", "Still raining?");
        // A comment is written under the post's Firebase key, as another user's device would. The
        // open block must pick it up through its live listener.
        FirebaseDatabase.getInstance().getReference().child("-Seed0001").push().updateChildren(other);
        idle();
        assertEquals("Anong K.: Still raining?", comment(list, count));

        ((TextView) view.findViewById(R.id.commentText)).setText("Yes, heavy");
        click(view, R.id.submitComment);
        // The user's own comment shows under the name saved by logIn.
        assertEquals("Test User: Yes, heavy", comment(list, count + 1));

        // The app goes to the background and comes back: comments still arrive.
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        // A full pause-to-resume cycle. The next pushed comment must still arrive, giving count +
        // 3 rows in all.
        device.callActivityOnPause(main);
        device.callActivityOnStop(main);
        device.callActivityOnRestart(main);
        device.callActivityOnStart(main);
        device.callActivityOnResume(main);
        other.put("comment", "Stopped now");
        FirebaseDatabase.getInstance().getReference().child("-Seed0001").push().updateChildren(other);
        idle();
        assertEquals(count + 3, list.getAdapter().getCount());
        assertEquals("Anong K.: Stopped now", comment(list, count + 2));
        // The post's photo loads off the main thread, so the test idles until the drawable is set.
        assertTrue(TestApp.idleUntil(() -> ((ImageView) view.findViewById(R.id.imagePostMain)).getDrawable() != null));

        click(view, R.id.closeBlock);
        assertNull(wall.getChildFragmentManager().findFragmentById(R.id.blockPost));
        assertEquals(View.VISIBLE, wall.getView().findViewById(R.id.btn_checkpoint).getVisibility());
    }

    @Test
    public void postFeedListsPostsAndOpensCommentsAndLocation() throws Exception {
        MainActivity main = TestApp.launch();
        View page = open(main, 13).getView();
        RecyclerView rows = page.findViewById(R.id.list_feed);
        // The list starts with posts from more than one province.
        assertTrue(rows(rows).toString(), rows(rows).containsAll(Arrays.asList(SOMCHAI, "Anong K. เชียงใหม่")));
        reload(() -> pull(page.findViewById(R.id.swipeRefreshLayout)));

        // Province item 3 keeps Bangkok rows only; the Chiang Mai row must drop out.
        reload(() -> {
            click(page, R.id.btnProvince);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        });
        List<String> bangkok = rows(rows);
        assertTrue(bangkok.toString(), bangkok.contains(SOMCHAI) && !bangkok.contains("Anong K. เชียงใหม่"));

        // The row must be scrolled in and laid out before findViewHolderForAdapterPosition can
        // return its holder.
        rows.scrollToPosition(bangkok.indexOf(SOMCHAI));
        TestApp.drawFrames(main);
        View row = rows.findViewHolderForAdapterPosition(bangkok.indexOf(SOMCHAI)).itemView;
        // The row's comment button opens the comment block in the activity's blockPostFeed
        // container, not inside the page.
        click(row, R.id.commentFeed);
        View comments = main.getSupportFragmentManager().findFragmentById(R.id.blockPostFeed).getView();
        assertEquals(SILOM, text(comments, R.id.descriptPost));
        click(comments, R.id.closeBlock);
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.blockPostFeed));

        // The location button puts a MapFeed in the same container, holding the post's marker with
        // its rain pin.
        click(row, R.id.localFeed);
        Marker pin = marker(map((MapFeed) main.getSupportFragmentManager().findFragmentById(R.id.blockPostFeed)), SILOM);
        assertEquals(13.728, pin.getPosition().latitude, 1e-9);
        assertEquals(R.drawable.rainpin, pin(pin));
        main.onBackPressed();
        ImageView photo = row.findViewById(R.id.imageMainFeed);
        assertTrue(TestApp.idleUntil(() -> photo.getDrawable() != null));

        TestApp.writeData("posts.csv", read("posts.csv") + YESTERDAY);
        reload(() -> pickDate(main, page.findViewById(R.id.btnDate), "RealPostFeed", -1));
        // The newest post of the hour comes first; the row that showed a photo shows none now.
        assertEquals(Arrays.asList("Wipa C. กรุงเทพมหานคร", "Chai R. กรุงเทพมหานคร"), rows(rows));
        TestApp.drawFrames(main);
        // The same row view is still attached to the list and bound again, so a photo left from
        // its earlier post would show here. It must be cleared.
        assertEquals(rows, row.getParent());
        assertNull(photo.getDrawable());

        // The server's posts lack a key: the list shows the posts read before it, here none.
        TestApp.writeData("posts.csv", "minutes_ago,id_facebook,name_facebook,description,id_firebase,latitude,longitude,"
                + "image_path,province\n1440,100007,Wipa C.,Flooded soi,-Seed0007,13.74,100.52,null,mahanakhon\n");
        reload(() -> pull(page.findViewById(R.id.swipeRefreshLayout)));
        TestApp.drawFrames(main);
        assertEquals(0, rows.getChildCount());
    }

    /** Opens the drawer page and waits for its posts. */
    private static Fragment open(MainActivity main, int position) throws Exception {
        // One-element array, because the lambda cannot assign a local variable.
        Fragment[] page = new Fragment[1];
        reload(() -> page[0] = TestApp.openPage(main, position));
        return page[0];
    }

    /** Does what the user does, then idles until the page has asked the server for posts once more. */
    private static void reload(Runnable action) throws Exception {
        // Count first, then act. awaitServed waits for a count above before, and the assertion
        // fails the test if no new request came.
        long before = TestApp.served(POSTS);
        action.run();
        TestApp.awaitServed(POSTS, before);
        assertTrue(TestApp.served(POSTS) > before);
    }

    /** Holds the pages' background loads (AsyncTask), as a slow network does, until released. */
    private static List<Runnable> hold() {
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask runnable is added to the list instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held loads now and delivers what they bring. */
    private static void release(List<Runnable> held) {
        // The override is removed before the held runnables run, so any load they start runs at
        // once instead of being queued again. The idle then delivers the results posted back to
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        idle();
    }

    /** Logs in, opens the wall map and taps its new-post button; answers the wall. */
    private static Fragment openNewPost(MainActivity main) throws Exception {
        logIn(main);
        // The post form is only used here with the INTERNET permission granted.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        Fragment wall = open(main, 12);
        click(wall.getView(), R.id.btn_checkpoint);
        return wall;
    }

    /** What a Facebook login leaves for the post and comment forms. */
    private static void logIn(Context context) {
        // commit writes synchronously, so the values are there when the pages read them.
        context.getSharedPreferences("WMApp", Context.MODE_PRIVATE).edit()
                .putString("facebookId", "100009").putString("facebookName", "Test User").commit();
    }

    private static void idle() {
        // Runs every task already due on the main looper, including those queued by the step
        // before.
        shadowOf(getMainLooper()).idle();
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The callback is expected to run before getMapAsync returns. If it did not, this returns
     * null.
     */
    private static GoogleMap map(Fragment page) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        // The failure names the missing title.
        throw new AssertionError(title + " is not on the map");
    }

    /** The drawable a marker's pin was made from (the stand-in keeps it, drawing nothing). */
    private static int pin(Marker marker) throws Exception {
        // The pin is read from Marker's private "icon" field and then from the descriptor's
        // "resourceId" field. If either field is renamed, getDeclaredField throws
        // NoSuchFieldException.
        Field icon = Marker.class.getDeclaredField("icon");
        icon.setAccessible(true);
        Object descriptor = icon.get(marker);
        Field id = descriptor.getClass().getDeclaredField("resourceId");
        id.setAccessible(true);
        return id.getInt(descriptor);
    }

    private static String comment(ListView list, int position) {
        // A null convertView makes the adapter build a new row, so the result does not depend on
        // what the ListView has laid out.
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.nameProfileComment) + ": " + text(row, R.id.comment);
    }

    /** Each feed row's name and province label, in the order shown. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView rows) {
        // The unchecked cast lets the adapter's holder type be used here.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rows.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound into its own new holder of view type 0. This reads every
            // item, including rows scrolled off the screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, 0);
            adapter.bindViewHolder(holder, i);
            shown.add(text(holder.itemView, R.id.nameProfileFeed) + " " + text(holder.itemView, R.id.provinceFeed));
        }
        return shown;
    }

    private static String read(String name) throws Exception {
        // Read as UTF-8 so the Thai rows stay intact when the file is rewritten.
        return new String(Files.readAllBytes(new File(TestApp.DATA, name).toPath()), "UTF-8");
    }

    /** Opens the page's date picker, moves its date by days (the hour stays) and presses OK. */
    private static void pickDate(MainActivity main, View button, String tag, int days) {
        // Calendar.add carries across month and year ends, so one day back from the first of a
        // month lands on the last day of the month before.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        button.performClick();
        idle();
        // Each page registers its picker under its own tag in the activity's fragment manager:
        // "EarthQuakeReport" for the wall and "RealPostFeed" for the feed.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A finger pulls the list down from its top. */
    private static void pull(View layout) {
        // Ten MOVE events follow a DOWN at y 10, at y 40, 80 and so on up to 400, then an UP at
        // 400 half a second after the DOWN. The 390-pixel drag is meant to set off the
        // swipe-refresh.
        float x = layout.getWidth() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 400; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, x, 400, 0));
    }
}
