/*
 * Checks the earthquake report page against the test server. Quakes become coloured markers whose
 * info windows follow the app language, and the hour and magnitude dialogs reload the report. The
 * map buttons switch the map type and centre it on the device location. A malformed or failed
 * answer closes the loading dialog, and a push opens either the report at its quake or the home
 * page. Values GoogleMap does not expose, namely the info-window adapter and a marker icon's hue,
 * are read by reflection through field. report, which three of the tests start from, opens the
 * page from the drawer and waits for the quake request.
 */
package com.velrano.wmapp;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.velrano.wmapp.activity.MainActivity;
import com.velrano.wmapp.fragment.EarthQuakeReport2;
import com.velrano.wmapp.fragment.FeedFacebookFragment;
import com.velrano.wmapp.service.MessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EarthquakesTest {

    /**
     * Host and path of the quake list request. Comparing served counts for it before and after an
     * action tells when the report has its data.
     */
    private static final String QUAKES = "quake-data.example/EarthquakeList/eq_service.php";

    @Before
    public void startServer() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void reportShowsTheLastDaysQuakesColouredWithInfoWindowsInTheCurrentLanguage() throws Exception {
        MainActivity main = TestApp.launch();
        // The quake in the window is expected at the server's time minus 4 hours. This time is
        // taken once before the first request and once after the second, so the shown minute
        // matches one of the two even if a minute boundary passes during the test.
        ZonedDateTime asked = ZonedDateTime.now(ZoneOffset.UTC).minusHours(4);
        Fragment page = report(main);
        assertEquals("แผ่นดินไหวในช่วง 24 ชั่วโมงที่ผ่านมา ขนาด 0 ถึง 10", description(page));
        List<Marker> quakes = quakes(map(page));
        assertEquals(5, quakes.size());
        // The three newest quakes must carry default-marker hues 120, 0 and 270, compared exactly.
        assertEquals(120f, hue(quakes.get(0)), 0f);
        assertEquals(0f, hue(quakes.get(1)), 0f);
        assertEquals(270f, hue(quakes.get(2)), 0f);

        View window = infoWindow(page, quakes.get(1));
        assertEquals("Northern Sumatra Indonesia", text(window, R.id.tv_place));
        assertEquals("ขนาด: 5.6", text(window, R.id.tv_mag));
        assertEquals("ละติจูด: 2.95 องศา", text(window, R.id.tv_lat));
        assertEquals("ลองจิจูด: 95.93 องศา", text(window, R.id.tv_lng));
        assertEquals("ความลึก: 35 กม.", text(window, R.id.tv_depth));
        String thai = text(window, R.id.tv_date) + " " + text(window, R.id.tv_time);

        // After the language button, report reopens the page and waits for a fresh quake answer
        // before the English window is read.
        main.findViewById(R.id.btn_language).performClick();
        page = report(main);
        ZonedDateTime answered = ZonedDateTime.now(ZoneOffset.UTC).minusHours(4);
        window = infoWindow(page, quakes(map(page)).get(1));
        assertEquals("Magnitude: 5.6", text(window, R.id.tv_mag));
        assertEquals("Depth: 35 km", text(window, R.id.tv_depth));
        String english = text(window, R.id.tv_date) + " " + text(window, R.id.tv_time);
        List<String> thaiTimes = new ArrayList<>();
        List<String> englishTimes = new ArrayList<>();
        for (ZonedDateTime when : new ZonedDateTime[]{asked, answered}) {
            Locale th = new Locale("th");
            // The year is appended separately as Gregorian plus 543, because yyyy in the pattern
            // would print the Gregorian year.
            thaiTimes.add(shown("'วันที่: 'dd MMMM ", th, when) + (when.getYear() + 543) + shown(" 'เวลา: 'HH:mm 'UTC'", th, when));
            englishTimes.add(shown("'Date: 'MMMM dd, yyyy 'Time: 'HH:mm 'UTC'", Locale.ENGLISH, when));
        }
        // The shown text is the assertion message, so a failure prints what the window actually
        // held.
        assertTrue(thai, thaiTimes.contains(thai));
        assertTrue(english, englishTimes.contains(english));
    }

    @Test
    public void hourAndMagnitudeDialogsReloadTheReport() throws Exception {
        Fragment page = report(TestApp.launch());
        GoogleMap map = map(page);

        page.getView().findViewById(R.id.btn_hour).performClick();
        Dialog hours = ShadowDialog.getLatestDialog();
        long before = TestApp.served(QUAKES);
        // before was taken ahead of this empty OK, so the later check of exactly one new request
        // also proves the empty OK sent none and only showed the toast.
        hours.findViewById(R.id.btn_ok_hour).performClick();
        assertEquals("กรุณาใส่จำนวนชั่วโมง", ShadowToast.getTextOfLatestToast());
        ((EditText) hours.findViewById(R.id.et_hour)).setText("500");
        hours.findViewById(R.id.btn_ok_hour).performClick();
        assertFalse(hours.isShowing());
        TestApp.awaitServed(QUAKES, before);
        assertEquals(1, TestApp.served(QUAKES) - before);
        assertEquals("แผ่นดินไหวในช่วง 168 ชั่วโมงที่ผ่านมา ขนาด 0 ถึง 10", description(page));
        assertEquals(10, quakes(map).size());

        page.getView().findViewById(R.id.btn_calendar).performClick();
        Dialog magnitudes = ShadowDialog.getLatestDialog();
        pick(magnitudes, R.id.min_picker, 5);
        pick(magnitudes, R.id.max_picker, 6);
        before = TestApp.served(QUAKES);
        magnitudes.findViewById(R.id.btn_ok_mag).performClick();
        TestApp.awaitServed(QUAKES, before);
        assertEquals("แผ่นดินไหวในช่วง 168 ชั่วโมงที่ผ่านมา ขนาด 5 ถึง 6", description(page));
        // Narrowing to magnitudes 5 to 6 over the same 168 hours leaves 3 of the 10 quakes.
        assertEquals(3, quakes(map).size());
    }

    @Test
    public void mapTypeAndOwnLocationButtons() {
        MainActivity main = TestApp.launch();
        Fragment page = TestApp.openPage(main, 6);
        GoogleMap map = map(page);
        // Each click of btn_map toggles between satellite and normal.
        page.getView().findViewById(R.id.btn_map).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        page.getView().findViewById(R.id.btn_map).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        page.getView().findViewById(R.id.btn_location).performClick();
        // The own-location button centres the map at zoom 8 on the device location, 13.75, 100.5.
        assertEquals("13.75,100.5 zoom 8.0", camera(map));

        // Left on satellite, the report opened again has a normal map that the button turns to satellite.
        page.getView().findViewById(R.id.btn_map).performClick();
        page = TestApp.openPage(main, 6);
        page.getView().findViewById(R.id.btn_map).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(page).getMapType());
    }

    @Test
    public void aMalformedOrFailedAnswerClosesTheLoadingDialog() throws Exception {
        MainActivity main = TestApp.launch();
        try {
            // Replaces the quake data with one row whose latitude is not a number. restoreData
            // runs in finally, so the file comes back even when an assertion fails.
            TestApp.writeData("quakes.csv", "hours_ago,place,magnitude,latitude,longitude,depth\n2,Banda Sea,5.3,n/a,129.91,120\n");
            report(main);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            TestApp.restoreData("quakes.csv");
        }
        // Inside offline the report's request fails instead of returning bad data. idleUntil polls
        // because the failure arrives after openPage returns.
        TestApp.offline(() -> {
            TestApp.openPage(main, 6);
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(TestApp.idleUntil(() -> !loading.isShowing()));
        });
    }

    @Test
    public void eachQuakePushOpensTheReportAtItsQuakeAndOtherPushesTheHomePage() throws Exception {
        // The report was seen before in this process: the push must centre it all the same.
        TestApp.openPage(TestApp.launch(), 6);

        // Each notification, while the others are still posted, opens its own point.
        push("Magnitude 6.1 near Taiwan", "0", "23.81;121.63");
        Intent tap = tap(push("Magnitude 5.4 near Sumatra", "0", "2.5;96.1"));
        // Type "0" marks a quake push, and the tapped Intent carries it as the fragmentType extra.
        assertEquals("0", tap.getStringExtra("fragmentType"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Runs the tasks posted during setup before the camera is read.
        shadowOf(getMainLooper()).idle();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        assertTrue(page instanceof EarthQuakeReport2);
        // A pushed quake centres at zoom 5, unlike the zoom 8 of the own-location button.
        assertEquals("2.5,96.1 zoom 5.0", camera(map(page)));

        // A push of type "1" with empty data opens the home feed instead of the report.
        main = Robolectric.buildActivity(MainActivity.class, tap(push("Storm ahead", "1", ""))).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof FeedFacebookFragment);
    }

    /** The messaging host starts the service with the data message; answers the notification posted. */
    private static Notification push(String message, String type, String data) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Counts the notifications already posted, so the check below proves this push added
        // exactly one.
        int posted = shadowOf(manager).size();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("message", message).putExtra("type", type).putExtra("data", data);
        // Creates the service directly and delivers one start command with no flags and start id
        // 1.
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
        assertEquals(posted + 1, shadowOf(manager).size());
        Notification shown = null;
        // Several notifications can be posted at once, so the one shown is picked by its text; a
        // later match overwrites an earlier one.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (message.equals(shadowOf(notification).getContentText().toString())) {
                shown = notification;
            }
        }
        assertEquals("WMApp", shadowOf(shown).getContentTitle().toString());
        return shown;
    }

    /** Answers the Intent that a tap on the notification starts. */
    private static Intent tap(Notification shown) throws Exception {
        // Sending the PendingIntent records the activity start on the application's shadow instead
        // of launching it.
        shown.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Opens the earthquake report from the drawer; answers it once its quakes have come. */
    private static Fragment report(MainActivity main) throws Exception {
        long before = TestApp.served(QUAKES);
        Fragment page = TestApp.openPage(main, 6);
        TestApp.awaitServed(QUAKES, before);
        return page;
    }

    /** What the map shows in the marker's info window. */
    private static View infoWindow(Fragment page, Marker marker) throws Exception {
        // Takes the adapter the page set on the map, by reflection, and asks it for this marker's
        // window view.
        return ((GoogleMap.InfoWindowAdapter) field(map(page), "infoWindowAdapter")).getInfoContents(marker);
    }

    private static String shown(String pattern, Locale language, ZonedDateTime when) {
        return DateTimeFormatter.ofPattern(pattern, language).format(when);
    }

    /**
     * Uses Java's default double and float text, so a zoom of 8 reads as 8.0 and a latitude of
     * 13.75 as 13.75.
     */
    private static String camera(GoogleMap map) {
        CameraPosition camera = map.getCameraPosition();
        return camera.target.latitude + "," + camera.target.longitude + " zoom " + camera.zoom;
    }

    private static GoogleMap map(Fragment page) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** The quake markers, newest first (the current-location marker left out). */
    private static List<Marker> quakes(GoogleMap map) {
        List<Marker> quakes = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Only quake markers carry a snippet, so testing for one leaves the current-location
            // marker out.
            if (marker.getSnippet() != null) {
                quakes.add(marker);
            }
        }
        return quakes;
    }

    private static void pick(Dialog dialog, int picker, int value) {
        NumberPicker numbers = dialog.findViewById(picker);
        numbers.setValue(value);
        shadowOf(numbers).getOnValueChangeListener().onValueChange(numbers, 0, value);
    }

    private static String description(Fragment page) {
        return text(page.getView(), R.id.txt_description);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The marker's default-marker hue, which the stand-in keeps but does not show. */
    private static float hue(Marker marker) throws Exception {
        return (float) field(field(marker, "icon"), "hue");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class and not its superclasses, so each
        // name must be declared directly on the runtime class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
