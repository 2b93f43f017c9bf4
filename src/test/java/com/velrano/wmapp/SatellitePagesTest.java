/*
 * Robolectric tests for the satellite, infrared and overview map pages, run against the test
 * server, with series.csv restored after each test. A test opens a drawer page, waits until the
 * map holds an expected number of ground overlays, and checks which tiles were loaded by reading
 * the last matching tile URL from the server log with lastStamp. shift does date arithmetic in the
 * stamp's own format, and pickDate sets a page's date picker from such a stamp. Two tests change
 * series.csv before launch to control what the newest-time lists report, and one replaces the
 * platform Geocoder with a fixed answer.
 */
package com.velrano.wmapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.velrano.wmapp.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SatellitePagesTest {

    /**
     * Path prefixes that lastStamp and the tile checks look for in the server log.
     */
    private static final String AMP = "amp_retrievals/";
    private static final String MTSAT = "new_mtsat/";

    @Before
    public void startServer() throws Exception {
        TestApp.startServer();
    }

    @After
    public void restoreServerData() throws Exception {
        TestApp.restoreData("series.csv");
    }

    @Test
    public void millimetreWaveShowsTheDaysTilesAndItsButtonsReloadThem() throws Exception {
        MainActivity main = TestApp.launch();
        Fragment page = TestApp.openPage(main, 5);
        GoogleMap map = map(page);
        assertTrue(overlays(map, 288));
        // The last requested N18 rain tile gives the day in yyyyMMdd form.
        String day = lastStamp(AMP + "rr/N18_");
        TextView description = page.getView().findViewById(R.id.txt_description);
        // The description names the satellite and ends with the stamp's first four digits plus
        // 543.
        assertTrue(description.getText().toString(), description.getText().toString().contains("(NOAA-18)")
                && description.getText().toString().endsWith(String.valueOf(Integer.parseInt(day.substring(0, 4)) + 543)));
        // The first marker is the known position, at latitude 13.75.
        Marker marker = map.getMarkers().get(0);
        assertEquals(13.75, marker.getPosition().latitude, 1e-9);
        assertEquals(main.getString(R.string.current_location), marker.getTitle());
        // A fix from the moving device reaches the page once: one marker more.
        int markers = map.getMarkers().size();
        // A fix from the moving device adds exactly one marker.
        TestApp.fix(14.0, 100.6);
        shadowOf(getMainLooper()).idle();
        assertEquals(markers + 1, map.getMarkers().size());

        // Tile _1_1 of the water-path layer for N18 on that day must be requested after the button
        // press.
        String tile = AMP + "int_rnw/N18_" + day + "_1_1.png";
        long served = TestApp.served(tile);
        click(page, R.id.fab_water_path);
        TestApp.awaitServed(tile, served);

        tile = AMP + "int_rnw/N19_" + day + "_1_1.png";
        served = TestApp.served(tile);
        click(page, R.id.btn_satellite);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(getMainLooper()).idle();
        TestApp.awaitServed(tile, served);
        assertTrue(description.getText().toString().contains("(NOAA-19)"));

        // One day before, in the same yyyyMMdd form the tile names use.
        String before = shift(day, "yyyyMMdd", Calendar.DAY_OF_MONTH, -1);
        tile = AMP + "int_rnw/N19_" + before + "_1_1.png";
        served = TestApp.served(tile);
        pickDate(page, before);
        TestApp.awaitServed(tile, served);

        click(page, R.id.fab_map_type);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    @Test
    public void infraredStepsHalfHoursAndLoadsAPickedDayAtItsWholeHour() throws Exception {
        // The latest time falls on a whole hour, so the picker hands back minute 0.
        TestApp.writeData("series.csv", new String(Files.readAllBytes(new File("stubs/server/data/series.csv").toPath()),
                "UTF-8").replace("mtsat,10,", "mtsat,60,"));
        MainActivity main = TestApp.launch();
        Fragment page = TestApp.openPage(main, 16);
        GoogleMap map = map(page);
        // The latest time gets a full set of 36 tiles before the checks.
        assertTrue(overlays(map, 36));
        String latest = lastStamp(MTSAT + "new_rr/new_rr_");
        TextView description = page.getView().findViewById(R.id.txt_description);
        // Characters 8 to 10 of a yyyyMMddHHmm stamp are the hour, so the description shows that
        // hour with minute 00.
        assertTrue(description.getText().toString(), description.getText().toString().contains(latest.substring(8, 10) + ":00"));

        click(page, R.id.fab_brightness);
        assertTrue(overlays(map, 36));
        // The brightness layer loads at the same time as the rain layer.
        assertEquals(latest, lastStamp(MTSAT + "new_tb/new_tb_"));

        // The same hour and minute one day earlier; after the pick, the brightness tiles must
        // carry exactly that stamp.
        String picked = shift(latest, "yyyyMMddHHmm", Calendar.DAY_OF_MONTH, -1);
        pickDate(page, picked);
        assertTrue(overlays(map, 36));
        assertEquals(picked, lastStamp(MTSAT + "new_tb/new_tb_"));

        click(page, R.id.btn_previous);
        assertTrue(overlays(map, 36));
        // The previous button steps back 30 minutes, so a stamp ending 1200 becomes one ending
        // 1130 on the same day.
        assertEquals(shift(picked, "yyyyMMddHHmm", Calendar.MINUTE, -30), lastStamp(MTSAT + "new_tb/new_tb_"));
    }

    @Test
    public void overviewShowsThePlaceTheTableTilesAndTheSlidingPanel() throws Exception {
        MainActivity main = TestApp.launch();
        Fragment page = TestApp.openPage(main, 17);
        GoogleMap map = map(page);
        TextView city = page.getView().findViewById(R.id.txt_cityname);
        RecyclerView table = page.getView().findViewById(R.id.list_summary);
        // The city name comes from a lookup and the table fills on its own, so the test waits for
        // both: a non-empty name and 8 rows.
        assertTrue(TestApp.idleUntil(() -> city.length() > 0 && table.getAdapter().getItemCount() == 8));
        assertEquals("กรุงเทพมหานคร, ประเทศไทย", city.getText().toString());
        assertTrue(overlays(map, 36));

        click(page, R.id.btn_forecasts);
        assertTrue(overlays(map, 15));
        TestApp.drawFrames(main);
        View row = table.findViewHolderForAdapterPosition(2).itemView;
        // Row 0 carries a fixed label, not a clock time.
        assertEquals("ขณะนี้", ((TextView) table.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_time)).getText().toString());
        // Row 2's time starts with its two-digit hour. Tapping its temperature loads the
        // temperature tiles whose stamp ends in that hour and 00.
        String hour = ((TextView) row.findViewById(R.id.row_time)).getText().toString().substring(0, 2);
        row.findViewById(R.id.row_temp).performClick();
        assertTrue(overlays(map, 15));
        assertTrue(lastStamp("weather_forecasting/temp/temp_").endsWith(hour + "00"));

        View panel = page.getView().findViewById(R.id.hiding_layout);
        View colorbar = page.getView().findViewById(R.id.img_colorbar2);
        // The arrow toggles the panel: the first tap slides it down and shows the second colorbar,
        // the second tap returns it to 0 and hides the colorbar.
        click(page, R.id.arrow_view);
        TestApp.drawFrames(main);
        assertTrue(panel.getTranslationY() > 0);
        assertEquals(View.VISIBLE, colorbar.getVisibility());
        click(page, R.id.arrow_view);
        TestApp.drawFrames(main);
        assertEquals(0f, panel.getTranslationY(), 0f);
        assertEquals(View.INVISIBLE, colorbar.getVisibility());
    }

    @Test
    public void buttonsPressedBeforeTheNewestTimeIsKnownLoadNothing() throws Exception {
        // The newest-time lists fail, so no page learns its time.
        TestApp.writeData("series.csv", new String(Files.readAllBytes(new File("stubs/server/data/series.csv").toPath()),
                "UTF-8").replaceAll("(?m)^(mtsat|amp),.*\n", ""));
        MainActivity main = TestApp.launch();
        // Requests whose path holds "_null_" are counted before and after the button presses; the
        // count must not grow. The tile-dispatcher thread count is also taken as a baseline.
        long nulls = TestApp.served("_null_");
        long threads = TestApp.dispatchers();
        for (int position : new int[]{16, 5, 17}) {
            Fragment page = TestApp.openPage(main, position);
            click(page, R.id.fab_surface);
            // Page 5 is only sent the surface button; the other two also get the next button.
            if (position != 5) {
                click(page, R.id.btn_next);
            }
        }
        TestApp.drawFrames(main);
        assertEquals(nulls, TestApp.served("_null_"));
        // Each page left has ended its tile queue's threads; the open one keeps its four.
        assertTrue(TestApp.idleUntil(() -> TestApp.dispatchers() <= threads + 4));
    }

    @Test
    public void pagesWithoutAKnownLocationWaitForTheFirstFix() throws Exception {
        MainActivity main = TestApp.launch();
        TestApp.forgetFix();
        Fragment page = TestApp.openPage(main, 16);
        click(page, R.id.btn_location);
        // With no known position the location button leaves the camera unset.
        assertNull(map(page).getCameraPosition());

        page = TestApp.openPage(main, 17);
        TextView city = page.getView().findViewById(R.id.txt_cityname);
        assertTrue(overlays(map(page), 36));
        // The overview page still loads its 36 tiles without a fix, but shows no city until the
        // first fix arrives.
        assertEquals(0, city.length());
        TestApp.fix(13.75, 100.5);
        assertTrue(TestApp.idleUntil(() -> city.length() > 0));
    }

    @Test
    @Config(shadows = DoiSuthepGeocoder.class)
    public void placeSearchSuggestsNameAndAddressAndMovesTheCameraToTheChoice() throws Exception {
        MainActivity main = TestApp.launch();
        Fragment page = TestApp.openPage(main, 16);
        AutoCompleteTextView search = page.getView().findViewById(R.id.search_box);
        // As the window manager does on a device: the window is shown and focused (the dropdown needs both).
        main.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        main.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        search.requestFocus();
        TestApp.drawFrames(main);
        search.setText("Doi");
        assertTrue(TestApp.idleUntil(search::isPopupShowing));
        View suggestion = search.getAdapter().getView(0, null, (ViewGroup) search.getParent());
        assertEquals("Doi Suthep", ((TextView) suggestion.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Chiang Mai, Thailand", ((TextView) suggestion.findViewById(android.R.id.text2)).getText().toString());

        // Committing completion 0 picks the first suggestion. The page then moves the camera to
        // zoom 5 over the place and writes the full address line into the box.
        search.onCommitCompletion(new CompletionInfo(0, 0, null));
        GoogleMap map = map(page);
        assertTrue(TestApp.idleUntil(() -> map.getCameraPosition() != null && map.getCameraPosition().zoom == 5));
        CameraPosition camera = map.getCameraPosition();
        assertEquals(18.8, camera.target.latitude, 1e-9);
        assertEquals(98.92, camera.target.longitude, 1e-9);
        assertEquals("Doi Suthep, Chiang Mai, Thailand", search.getText().toString());
    }

    /** The platform geocoder, answering every name with one place near Chiang Mai. */
    @Implements(Geocoder.class)
    public static class DoiSuthepGeocoder {
        /**
         * The listener is called before the method returns, whatever the name and max are.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            Address address = new Address(Locale.ENGLISH);
            address.setFeatureName("Doi Suthep");
            address.setAddressLine(0, "Doi Suthep, Chiang Mai, Thailand");
            address.setLatitude(18.8);
            address.setLongitude(98.92);
            listener.onGeocode(Collections.singletonList(address));
        }
    }

    private static GoogleMap map(Fragment page) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static void click(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Waits (up to a minute) until the map holds count tiles. */
    private static boolean overlays(GoogleMap map, int count) throws Exception {
        // Up to six rounds of idleUntil with a 10 ms sleep between them. The result is the final
        // comparison, so more tiles than count fails as well.
        for (int i = 0; i < 6 && !TestApp.idleUntil(() -> map.getGroundOverlays().size() == count); i++) {
            Thread.sleep(10);
        }
        return map.getGroundOverlays().size() == count;
    }

    /** The date or time in the last tile URL the server was asked for after prefix. */
    private static String lastStamp(String prefix) throws Exception {
        List<String> lines = Files.readAllLines(new File(TestApp.STATE, "server.log").toPath());
        Matcher stamp = null;
        for (String line : lines) {
            // The digits after prefix up to the next underscore. Every line is scanned and the
            // last match is kept, so the newest request wins. With no match at all, group throws
            // and the test fails.
            Matcher m = Pattern.compile(Pattern.quote(prefix) + "(\\d+)_").matcher(line);
            stamp = m.find() ? m : stamp;
        }
        return stamp.group(1);
    }

    private static String shift(String stamp, String format, int field, int amount) throws Exception {
        // Locale.ROOT keeps ASCII digits. Calendar.add carries into the day, so a stamp ending
        // 0000 shifted by -30 minutes gives 2330 on the day before.
        SimpleDateFormat form = new SimpleDateFormat(format, Locale.ROOT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(form.parse(stamp));
        calendar.add(field, amount);
        return form.format(calendar.getTime());
    }

    /** Opens the page's date picker, sets the date of stamp (yyyyMMdd...) and presses OK. */
    private static void pickDate(Fragment page, String stamp) {
        click(page, R.id.btn_calendar);
        // The picker sits in the page's fragment manager under the tag "TAG".
        AlertDialog dialog = (AlertDialog) ((DialogFragment) page.getFragmentManager().findFragmentByTag("TAG")).getDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(Integer.parseInt(stamp.substring(0, 4)),
                Integer.parseInt(stamp.substring(4, 6)) - 1, Integer.parseInt(stamp.substring(6, 8)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
