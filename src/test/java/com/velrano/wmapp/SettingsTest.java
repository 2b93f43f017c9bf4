/*
 * Drives the settings screens through their UI under Robolectric and checks three effects of each
 * action: the stored preferences, the request body that the local server logged, and the text,
 * toast, dialog or map marker shown. Each network step first counts the matching server log lines,
 * then acts, then waits for one more line, because the server and its log stay up across all tests
 * in the JVM. The helpers at the end reach into the dialogs, the number pickers, the map fragment
 * and the server's setting.log.
 */
package com.velrano.wmapp;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.velrano.wmapp.activity.EarthquakeSetting;
import com.velrano.wmapp.activity.MainActivity;
import com.velrano.wmapp.fragment.Setting;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Path text that server log lines for each setting request contain; served and awaitServed
     * count the lines that hold it, and the earthquake request goes to a different host.
     */
    private static final String CYCLONE = "//forecast.example/WMApp/Notification/android/setting.php";
    private static final String QUAKE = "//notify-host.example/WMApp/Notification/android/setting.php";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Only the first test in the JVM starts the server; later calls return at once because the
        // proxy port is already set.
        TestApp.startServer();
    }

    @Test
    public void settingsStoreAndPostTheCycloneAlertAndTheStartModeAndOpenEarthquakeSettings() throws Exception {
        MainActivity main = TestApp.launch();
        // Row 10 of the drawer must lead to the Setting fragment, or this cast fails.
        Setting page = (Setting) TestApp.openPage(main, 10);
        Switch cyclone = page.getView().findViewById(R.id.cyclone_switch);

        // Taking the count first means the wait sees only this click's request, not requests
        // logged by earlier tests.
        long before = TestApp.served(CYCLONE);
        cyclone.performClick();
        TestApp.awaitServed(CYCLONE, before);
        // The default is the opposite of the expected value, so a missing key fails the assertion;
        // the same holds for the later preference checks.
        assertTrue(app.getSharedPreferences("setting_pref", Context.MODE_PRIVATE).getBoolean("cyclone_notify_status", false));
        // deviceId is the ANDROID_ID that TestApp.start writes to secure settings; lastPost joins
        // the three values with spaces.
        assertEquals("5ca1ab1e0ddba11 tropical 1", lastPost("deviceId", "checkSetting", "status"));
        assertEquals("คุณจะได้รับการแจ้งเตือนเมื่อเกิดพายุหมุนเขตร้อน", message(ShadowDialog.getLatestDialog()));

        before = TestApp.served(CYCLONE);
        cyclone.performClick();
        TestApp.awaitServed(CYCLONE, before);
        assertFalse(app.getSharedPreferences("setting_pref", Context.MODE_PRIVATE).getBoolean("cyclone_notify_status", true));
        // The second click turns the alert off: the request has the same checkSetting value, and
        // status is now 0.
        assertEquals("tropical 0", lastPost("checkSetting", "status"));

        SharedPreferences start = app.getSharedPreferences("wmapp", Context.MODE_PRIVATE);
        // The start-mode choice goes to the separate wmapp preferences file; choosing the last
        // page clears short_select_now and leaves short_save true.
        page.getView().findViewById(R.id.radioNow).performClick();
        assertTrue(start.getBoolean("short_select_now", false));
        page.getView().findViewById(R.id.radioLast).performClick();
        assertFalse(start.getBoolean("short_select_now", true));
        assertTrue(start.getBoolean("short_save", false));

        page.getView().findViewById(R.id.earthquake_view).performClick();
        // Only the started intent is checked; Robolectric does not create the activity it names.
        assertEquals(EarthquakeSetting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void earthquakeSettingsSaveWhatIsPickedAndShowTheSavedPositionOnOpen() throws Exception {
        // Launching first puts the device id, the location permission and the enabled GPS in
        // place.
        TestApp.launch();
        Intent open = new Intent(app, EarthquakeSetting.class);
        EarthquakeSetting setting = Robolectric.buildActivity(EarthquakeSetting.class, open).setup().get();
        // Nothing saved yet: no saved-location pin.
        assertTrue(map(setting).getMarkers().isEmpty());
        ((Switch) setting.findViewById(R.id.quake_switch)).performClick();

        Dialog magnitude = input(setting, R.id.layout_magnitude);
        // With only the minimum set, OK is refused with a toast and the dialog stays up, so the
        // same dialog is used again below.
        pick(magnitude, R.id.min_picker, 3);
        magnitude.findViewById(R.id.btn_ok_mag).performClick();
        assertEquals("Wrong Input", ShadowToast.getTextOfLatestToast());
        pick(magnitude, R.id.max_picker, 7);
        magnitude.findViewById(R.id.btn_ok_mag).performClick();
        assertEquals("ขนาด 3 ถึง 7", text(setting, R.id.txt_magnitude));
        // A rejected and then cancelled pick changes nothing.
        magnitude = input(setting, R.id.layout_magnitude);
        // Picking 8 as the minimum is refused, and cancel then closes the dialog without applying
        // anything, so 3 to 7 remains.
        pick(magnitude, R.id.min_picker, 8);
        magnitude.findViewById(R.id.btn_ok_mag).performClick();
        magnitude.findViewById(R.id.btn_cancel).performClick();
        assertEquals("ขนาด 3 ถึง 7", text(setting, R.id.txt_magnitude));

        // Pressing OK with the field untouched stores 0.
        input(setting, R.id.layout_range).findViewById(R.id.btn_ok).performClick();
        assertEquals("0", text(setting, R.id.txt_range));
        Dialog range = input(setting, R.id.layout_range);
        ((EditText) range.findViewById(R.id.et_range)).setText("20000");
        range.findViewById(R.id.btn_ok).performClick();
        assertEquals("18000", text(setting, R.id.txt_range));

        // No fix yet and nothing saved: the save waits for a fix.
        setting.findViewById(R.id.btn_save).performClick();
        // The fix that launch simulated came before this screen existed and does not count as its
        // current position.
        assertEquals("ยังไม่ทราบตำแหน่งปัจจุบันของคุณ กรุณารอสักครู่แล้วบันทึกอีกครั้ง", ShadowToast.getTextOfLatestToast());
        TestApp.fix(18.79, 98.98);
        // Idling delivers the new fix on the main looper; the newest marker then marks the current
        // position.
        shadowOf(getMainLooper()).idle();
        assertEquals("ตำแหน่งปัจจุบัน 18.79,98.98", last(map(setting)));

        long before = TestApp.served(QUAKE);
        setting.findViewById(R.id.btn_save).performClick();
        TestApp.awaitServed(QUAKE, before);
        // The values come in key order: status 1 from the switch, magnitudes 3 and 7, distance
        // 18000, then the fix.
        assertEquals("earthquake 1 3 7 18000 18.79 98.98",
                lastPost("checkSetting", "status", "magnitudeMin", "magnitudeMax", "distance", "latitude", "longitude"));
        // After a successful save, the newest marker shows the saved position instead of the
        // current one.
        assertEquals("ตำแหน่งที่บันทึกไว้ 18.79,98.98", last(map(setting)));
        assertEquals("บันทึกการตั้งค่าการแจ้งเตือนแผ่นดินไหวแล้ว", message(ShadowDialog.getLatestDialog()));

        // A new instance built from the same intent reads back what the save stored.
        ActivityController<EarthquakeSetting> reopened = Robolectric.buildActivity(EarthquakeSetting.class, open).setup();
        setting = reopened.get();
        assertTrue(((Switch) setting.findViewById(R.id.quake_switch)).isChecked());
        assertEquals("ขนาด 3 ถึง 7", text(setting, R.id.txt_magnitude));
        assertEquals("18000", text(setting, R.id.txt_range));
        assertEquals("ตำแหน่งที่บันทึกไว้ 18.79,98.98", last(map(setting)));
        // Before a fix, a save keeps the saved position; the screen is left before the answer comes.
        before = TestApp.served(QUAKE);
        setting.findViewById(R.id.btn_save).performClick();
        // The screen is destroyed before the answer arrives; the idling inside awaitServed then
        // delivers that answer after destroy, and it must not throw.
        reopened.pause().stop().destroy();
        TestApp.awaitServed(QUAKE, before);
        // Exactly one request went out, and it carries the saved coordinates because no new fix
        // came.
        assertEquals(before + 1, TestApp.served(QUAKE));
        assertEquals("18.79 98.98", lastPost("latitude", "longitude"));
    }

    /** Taps a row of the earthquake settings; answers the InputDialog that it opens. */
    private static Dialog input(EarthquakeSetting setting, int row) {
        // The click shows an InputDialog fragment tagged WMApp; idling lets the fragment
        // transaction run so that findFragmentByTag can find it.
        setting.findViewById(row).performClick();
        shadowOf(getMainLooper()).idle();
        return ((DialogFragment) setting.getSupportFragmentManager().findFragmentByTag("WMApp")).getDialog();
    }

    private static void pick(Dialog dialog, int picker, int value) {
        NumberPicker numbers = dialog.findViewById(picker);
        // NumberPicker.setValue does not notify its listener, so the listener is called by hand
        // with an old value of 0, as a user's pick would do.
        numbers.setValue(value);
        shadowOf(numbers).getOnValueChangeListener().onValueChange(numbers, 0, value);
    }

    private static GoogleMap map(EarthquakeSetting setting) {
        // The one-element array lets the lambda store the map; the result is null unless
        // getMapAsync calls back before it returns.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) setting.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** The newest marker's title and position. */
    private static String last(GoogleMap map) {
        List<Marker> markers = map.getMarkers();
        // This throws on a map with no markers, so callers use it only where a marker is expected.
        Marker marker = markers.get(markers.size() - 1);
        return marker.getTitle() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude;
    }

    private static String text(EarthquakeSetting setting, int id) {
        return ((TextView) setting.findViewById(id)).getText().toString();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is an AlertDialog's message view; for a dialog without it, this
        // throws a NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The values of these keys that the server's setting.php got last. */
    private static String lastPost(String... keys) throws Exception {
        // Each line of setting.log under TestApp.STATE is read as one JSON object, and the last
        // line is the newest request.
        List<String> lines = Files.readAllLines(new File(TestApp.STATE, "setting.log").toPath());
        JSONObject post = new JSONObject(lines.get(lines.size() - 1));
        StringBuilder values = new StringBuilder();
        for (String key : keys) {
            // getString throws for a missing key; for example, the keys checkSetting and status on
            // {"checkSetting":"tropical","status":"0"} give "tropical 0".
            values.append(values.length() == 0 ? "" : " ").append(post.getString(key));
        }
        return values.toString();
    }

    @Test
    public void aFailedEarthquakeSettingsSaveIsShown() throws Exception {
        TestApp.launch();
        EarthquakeSetting setting = Robolectric.buildActivity(EarthquakeSetting.class, new Intent(app, EarthquakeSetting.class)).setup().get();
        // A fix comes first so that the save does not stop at the no-position toast and does send
        // its request.
        TestApp.fix(18.79, 98.98);
        shadowOf(getMainLooper()).idle();
        // offline points the proxy at a closed port; idleUntil allows about ten seconds for the
        // failure toast and returns false if it never appears.
        TestApp.offline(() -> {
            setting.findViewById(R.id.btn_save).performClick();
            assertTrue(TestApp.idleUntil(() -> "ไม่สามารถบันทึกการตั้งค่าการแจ้งเตือนแผ่นดินไหวได้ กรุณาลองอีกครั้ง".equals(ShadowToast.getTextOfLatestToast())));
        });
    }
}
