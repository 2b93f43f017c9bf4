/*
 * Checks the forecast pages reached from the drawer: the Asia short-term map, the Asia and Europe
 * long-term maps, and the Asia and Europe summary tables. A map page passes when a full grid of
 * ground-overlay tiles appears whose bounds match the expected 10-degree cells, and when each
 * layer or hour button leads to the matching tile path being served. A summary page is checked by
 * choosing a country, province or date and reading the table back. Further tests cover the no-data
 * notice, first loads that fail with no device location, and a date picker kept open across a
 * rotation. Expected paths are built from the latest time, which is the first line of the server's
 * date list.
 */
package com.velrano.wmapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.velrano.wmapp.activity.MainActivity;
import com.velrano.wmapp.fragment.PickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForecastPagesTest {

    /**
     * Path shared by the forecast tiles and by the date lists under dbs/.
     */
    private static final String WF = "/wmo_data/google_map/weather_forecasting/";
    /**
     * Table request sent after a province or a date is chosen on a summary page.
     */
    private static final String SELECT = "getValueTableSelectAll.php";
    /**
     * Ten-digit stamps: four digits of year, then two each of month, day and hour.
     */
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("yyyyMMddHH");

    @Before
    public void startServer() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void shortTermAsksOnceAndLaysTheLatestOrTheCurrentHour() throws Exception {
        MainActivity main = TestApp.launch();
        Fragment page = TestApp.openPage(main, 1);
        // On its first opening the short-term page shows a chooser tagged dialog; the second
        // opening further down must find none.
        DialogFragment popup = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(popup);
        String latest = firstLine("forecast.example", "db_list");
        // 15 cells in 3 rows of 5, starting at latitude 0 and longitude 90, so the tiles cover 0
        // to 30 north and 90 to 140 east.
        GoogleMap map = awaitTiles(page, 15, 3, 5, 0, 90);
        assertTrue(TestApp.served(WF + "rr/rr_" + latest + "00_1_1.png") > 0);
        String description = text(page, R.id.txt_description);
        // substring(8) keeps both hour digits with any leading zero, so an hour of 06 must end the
        // description as 06:00.
        assertTrue(description, description.startsWith(main.getString(R.string.dec_surface) + "\n")
                && description.endsWith(" เวลา " + latest.substring(8) + ":00 น."));
        assertEquals(R.drawable.colorbar_th_forecasts_surface, colourBar(page));
        Marker me = map.getMarkers().get(0);
        // The first marker is the device location, at longitude 100.5.
        assertTrue(main.getString(R.string.current_location).equals(me.getTitle()) && me.getPosition().longitude == 100.5);

        // Choosing the current hour requests this hour's tile by the test machine's clock.
        String now = WF + "rr/rr_" + LocalDateTime.now().format(HOUR) + "00_3_5.png";
        long before = TestApp.served(now);
        popup.getView().findViewById(R.id.select_now).performClick();
        TestApp.awaitServed(now, before);
        assertTrue(TestApp.served(now) > before);
        // The count must have risen by at least two since before: reopening the page shows no
        // chooser and requests the current-hour tiles again.
        page = TestApp.openPage(main, 1);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
        awaitTiles(page, 15, 3, 5, 0, 90);
        assertTrue(TestApp.served(now) > before + 1);
    }

    @Test
    public void shortTermLayersHoursMapTypeAndPickerWithNoData() throws Exception {
        MainActivity main = TestApp.launch();
        Fragment page = TestApp.openPage(main, 1);
        String latest = firstLine("forecast.example", "db_list");
        GoogleMap map = awaitTiles(page, 15, 3, 5, 0, 90);
        // Buttons and the layer folders they load, paired by index; the surface button leads back
        // to rr.
        int[] buttons = {R.id.fab_wind, R.id.fab_temp, R.id.fab_hydrometer, R.id.fab_humidity, R.id.fab_solar, R.id.fab_surface};
        String[] layers = {"wind", "temp", "int_precip", "rh", "swdown", "rr"};
        for (int i = 0; i < buttons.length; i++) {
            tap(page, buttons[i], WF + layers[i] + "/" + layers[i] + "_" + latest + "00_3_5.png");
        }
        // On the short-term page each next or previous steps one hour. One next followed by two
        // previous ends one hour before the latest.
        tap(page, R.id.btn_next, WF + "rr/rr_" + shift(latest, 1) + "00_3_5.png");
        tap(page, R.id.btn_previous, WF + "rr/rr_" + latest + "00_3_5.png");
        tap(page, R.id.btn_previous, WF + "rr/rr_" + shift(latest, -1) + "00_3_5.png");
        awaitTiles(page, 15, 3, 5, 0, 90);

        FloatingActionButton mapType = page.getView().findViewById(R.id.fab_map_type);
        mapType.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(main.getString(R.string.normal), mapType.getLabelText());
        mapType.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        // A year back the server has no tiles: one "no data" notice for the whole batch.
        LocalDate yearAgo = LocalDate.now().minusYears(1);
        page.getView().findViewById(R.id.btn_calendar).performClick();
        AlertDialog picker = picker(main, "AsiaShortTermWeatherForecasts", yearAgo);
        NumberPicker hours = picker.findViewById(R.id.timePicker);
        // setValue does not call the value-change listener, so the listener is called by hand with
        // hour 5.
        hours.setValue(5);
        shadowOf(hours).getOnValueChangeListener().onValueChange(hours, 0, 5);
        String missing = WF + "rr/rr_" + yearAgo.atTime(5, 0).format(HOUR) + "00_3_5.png";
        long before = TestApp.served(missing);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.awaitServed(missing, before);
        assertEquals(1, noDataNotices(main));
        // Every tile of the missing hour fails, so no overlay is left on the map.
        assertTrue(map.getGroundOverlays().isEmpty());
    }

    @Test
    public void asiaLongTermStepsThreeHoursAndShowsHumidity() throws Exception {
        MainActivity main = TestApp.launch();
        Fragment page = TestApp.openPage(main, 3);
        // The Asia long-term page reads its latest time from a different host's list,
        // db_list_d1_long.
        String latest = firstLine("www.forecast-host.example", "db_list_d1_long");
        awaitTiles(page, 15, 3, 5, 0, 90);
        assertTrue(TestApp.served("longterm_se_new/rr/rr_" + latest + "00_1_1.png") > 0);

        tap(page, R.id.fab_humidity, "longterm_se_new/rh/rh_" + latest + "00_3_5.png");
        assertEquals(R.drawable.colorbar_th_forecasts_humidity, colourBar(page));
        // On long-term pages each tap of next or previous steps three hours.
        tap(page, R.id.btn_next, "longterm_se_new/rh/rh_" + shift(latest, 3) + "00_3_5.png");
        awaitTiles(page, 15, 3, 5, 0, 90);
    }

    @Test
    public void europeLongTermCoversEuropeInThirtyTwoTilesAndShowsHumidity() throws Exception {
        MainActivity main = TestApp.launch();
        Fragment page = TestApp.openPage(main, 14);
        String latest = firstLine("forecast-host.example", "db_list_europe");
        // 32 cells in 4 rows of 8, starting at latitude 30 and longitude -10, so the tiles cover
        // 30 to 70 north and 10 west to 70 east.
        awaitTiles(page, 32, 4, 8, 30, -10);
        assertTrue(TestApp.served("europe/rr/rr_" + latest + "00_1_1.png") > 0);

        tap(page, R.id.fab_wind, "europe/wind/wind_" + latest + "00_4_8.png");
        assertEquals(R.drawable.colorbar_th_long_term_forecasts_wind, colourBar(page));
        // The wind layer stays chosen across the step, so previous asks for the wind tile three
        // hours back.
        tap(page, R.id.btn_previous, "europe/wind/wind_" + shift(latest, -3) + "00_4_8.png");
        awaitTiles(page, 32, 4, 8, 30, -10);
        // Switching layer keeps the stepped hour.
        tap(page, R.id.fab_humidity, "europe/rh/rh_" + shift(latest, -3) + "00_4_8.png");
        assertEquals(R.drawable.colorbar_th_forecasts_humidity, colourBar(page));
        awaitTiles(page, 32, 4, 8, 30, -10);
    }

    @Test
    public void asiaSummaryLoadsTheChosenProvinceOrSaysNoData() throws Exception {
        MainActivity main = TestApp.launch();
        // Position 2 is the Asia summary. Its first table comes from the default-table request,
        // not from SELECT.
        Fragment page = openSummary(main, 2, "getValueTableDefault.php");
        String bangkok = table(page);
        // table gives the row count before the colon, so 8 rows are expected.
        assertTrue(bangkok, bangkok.startsWith("8:"));
        assertTrue(text(page, R.id.txt_description).startsWith("กรุงเทพมหานคร\nวันที่ " + LocalDate.now().getDayOfMonth() + " "));

        choose(page, R.id.btnCountry, 1);
        // Finds Vientiane's position by its key, 15, in the key array, so the test follows
        // whatever order the list has.
        int vientiane = Arrays.asList(main.getResources().getStringArray(R.array.laos_province_key)).indexOf("15");
        String laos = choose(page, R.id.btnProvince, vientiane);
        assertTrue(laos, laos.startsWith("8:") && !laos.equals(bangkok));
        assertEquals(main.getResources().getStringArray(R.array.laos_province_list)[vientiane], text(page, R.id.btnProvince));

        pickDate(page, "AsiaSummaryWeatherForecasts", LocalDate.now().minusYears(1));
        assertEquals(1, noDataNotices(main));
        // The year-old date has no data, so the table still shows the Laos rows.
        assertEquals(laos, table(page));
        // noDataNotices counts every dialog shown so far in the test, so the notice from the
        // year-old date is still counted there as 1.
        firstProvinceAfterCountry(page, 3, "AsiaSummaryWeatherForecasts", 1);
    }

    @Test
    public void europeSummaryLoadsTheChosenProvinceAndDate() throws Exception {
        MainActivity main = TestApp.launch();
        Fragment page = openSummary(main, 15, "getValueTableDefaultEurope.php");
        String burgenland = table(page);
        assertTrue(burgenland, burgenland.startsWith("8:"));
        assertTrue(text(page, R.id.txt_description).startsWith("Burgenland\nวันที่ "));

        choose(page, R.id.btnCountry, 1);
        String brussels = choose(page, R.id.btnProvince, 1);
        assertTrue(brussels, brussels.startsWith("8:") && !brussels.equals(burgenland));
        // The Europe date picker is found under the tag WMApp, and the Asia one under
        // AsiaSummaryWeatherForecasts.
        pickDate(page, "WMApp", LocalDate.now().plusDays(1));
        String tomorrow = table(page);
        assertTrue(tomorrow, tomorrow.startsWith("8:") && !tomorrow.equals(brussels));
        assertEquals(0, noDataNotices(main));
        firstProvinceAfterCountry(page, 2, "WMApp", 0);
    }

    @Test
    public void pagesWhoseFirstLoadFailsWithNoFixStayOpenAndWait() throws Exception {
        MainActivity main = TestApp.launch();
        // forgetFix leaves the pages with no device location, so they have nothing to mark or
        // centre on.
        TestApp.forgetFix();
        // With no row for the date lists and the tables the server fails those requests.
        String series = new String(Files.readAllBytes(Paths.get("stubs/server/data/series.csv")), StandardCharsets.UTF_8);
        // In multiline mode the pattern removes every line that starts with db_list or summary.
        // The original text is written back in finally.
        TestApp.writeData("series.csv", series.replaceAll("(?m)^(db_list|summary).*\n", ""));
        try {
            Set<Thread> shortTermOpen = null;
            GoogleMap[] map = new GoogleMap[1];
            for (int position : new int[]{1, 3, 14}) {
                long before = TestApp.served("StopIteration");
                Fragment page = TestApp.openPage(main, position);
                // The first load fails, so the wait is on a StopIteration answer rather than on a
                // tile path.
                TestApp.awaitServed("StopIteration", before);
                // Keeps the dispatcher threads alive while the first page, short-term, is open.
                // After that page has been left, at least one of them must end.
                if (shortTermOpen == null) {
                    shortTermOpen = Thread.getAllStackTraces().keySet().stream()
                            .filter(t -> t instanceof NetworkDispatcher).collect(Collectors.toSet());
                }
                // Taps layer, next, previous and calendar. With no time loaded, none of them may
                // open a picker.
                for (int id : new int[]{R.id.fab_wind, R.id.btn_next, R.id.btn_previous, R.id.btn_calendar}) {
                    page.getView().findViewById(id).performClick();
                }
                shadowOf(getMainLooper()).idle();
                assertFalse(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PickerDialog));
                ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
                assertTrue(map[0].getMarkers().isEmpty());
                page.getView().findViewById(R.id.btn_location).performClick();
            }
            // Europe's page, opened last, has no fix to go to; the short-term page's queue ended with it.
            assertNull(map[0].getCameraPosition());
            Set<Thread> dispatchers = shortTermOpen;
            assertTrue(TestApp.idleUntil(() -> dispatchers.stream().anyMatch(t -> !t.isAlive())));

            // On each summary page the loading dialog must close after the failed load. Choosing a
            // province or tapping the date must then open no picker.
            for (int position : new int[]{2, 15}) {
                Fragment page = TestApp.openPage(main, position);
                Dialog loading = ShadowDialog.getLatestDialog();
                assertTrue(TestApp.idleUntil(() -> !loading.isShowing()));
                page.getView().findViewById(R.id.btnProvince).performClick();
                // Item position 1 is the second province in the list.
                ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
                page.getView().findViewById(R.id.btnDate).performClick();
                shadowOf(getMainLooper()).idle();
                assertFalse(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PickerDialog));
            }
        } finally {
            TestApp.restoreData("series.csv");
        }
    }

    @Test
    public void aPickerLeftOpenThroughARotationOnlyClosesOnOk() throws Exception {
        MainActivity main = TestApp.launch();
        Fragment page = openSummary(main, 2, "getValueTableDefault.php");
        page.getView().findViewById(R.id.btnDate).performClick();
        shadowOf(getMainLooper()).idle();
        // recreate rebuilds the activity as a rotation does. The picker's dialog is shown again
        // and is found below by its date picker.
        main.recreate();
        shadowOf(getMainLooper()).idle();
        AlertDialog restored = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.datePicker) != null) {
                restored = (AlertDialog) dialog;
            }
        }
        restored.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(restored.isShowing());
    }

    /** The first line of a date list, which the pages take as the latest time. */
    private static String firstLine(String host, String list) throws Exception {
        // The first line is a ten-digit stamp; the caller builds expected tile paths from it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL("http://" + host + WF + "dbs/" + list).openStream()))) {
            return reader.readLine();
        }
    }

    private static String shift(String stamp, int hours) {
        // Adding hours crosses day ends: a stamp at hour 23 plus 1 gives hour 00 of the next day.
        return LocalDateTime.parse(stamp, HOUR).plusHours(hours).format(HOUR);
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static int colourBar(Fragment page) {
        // getCreatedFromResId returns the resource the colour bar's drawable was loaded from, for
        // comparison with R.drawable ids.
        return shadowOf(((ImageView) page.getView().findViewById(R.id.img_colorbar)).getDrawable()).getCreatedFromResId();
    }

    /** Waits for count tiles on the page's map and checks they make the grid of 10-degree cells from south, west. */
    private static GoogleMap awaitTiles(Fragment page, int count, int rows, int cols, double south, double west) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        assertTrue(TestApp.idleUntil(() -> map[0].getGroundOverlays().size() == count));
        Set<String> expected = new HashSet<>();
        Set<String> laid = new HashSet<>();
        for (int cell = 0; cell < rows * cols; cell++) {
            // The cell index splits into row cell / cols and column cell % cols. With 5 columns,
            // cell 7 is row 1 and column 2, so it spans south+10 to south+20 and west+20 to
            // west+30.
            double s = south + 10 * (cell / cols), w = west + 10 * (cell % cols);
            // Bounds are compared as text, so the doubles must match exactly; whole-number starts
            // stepped by 10 do.
            expected.add(s + "," + w + "," + (s + 10) + "," + (w + 10));
        }
        for (GroundOverlay tile : map[0].getGroundOverlays()) {
            LatLngBounds b = tile.getBounds();
            laid.add(b.southwest.latitude + "," + b.southwest.longitude + "," + b.northeast.latitude + "," + b.northeast.longitude);
        }
        // The overlay count was checked first, so set equality also proves that no two tiles share
        // a cell.
        assertEquals(expected, laid);
        return map[0];
    }

    /** Taps a page button and waits until the server has answered the request for tile. */
    private static void tap(Fragment page, int id, String tile) throws Exception {
        long before = TestApp.served(tile);
        page.getView().findViewById(id).performClick();
        TestApp.awaitServed(tile, before);
        // The tile path is the assertion message, naming the request that never came.
        assertTrue(tile, TestApp.served(tile) > before);
    }

    /** The picker the page opened, set to day and not yet confirmed. */
    private static AlertDialog picker(MainActivity main, String tag, LocalDate day) {
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        return dialog;
    }

    private static Fragment openSummary(MainActivity main, int position, String table) throws Exception {
        long before = TestApp.served(table);
        Fragment page = TestApp.openPage(main, position);
        TestApp.awaitServed(table, before);
        return page;
    }

    /** Taps a summary button and the row at index of the list it opens; answers the table then. */
    private static String choose(Fragment page, int button, int index) throws Exception {
        page.getView().findViewById(button).performClick();
        long before = TestApp.served(SELECT);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        // Only a province choice sends a table request, so only then is there an answer to wait
        // for; a country choice just changes the province list.
        if (button == R.id.btnProvince) {
            TestApp.awaitServed(SELECT, before);
        }
        return table(page);
    }

    private static void pickDate(Fragment page, String tag, LocalDate day) throws Exception {
        page.getView().findViewById(R.id.btnDate).performClick();
        long before = TestApp.served(SELECT);
        picker((MainActivity) page.getActivity(), tag, day).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.awaitServed(SELECT, before);
    }

    /** After a country is chosen, a date pick asks for the province that its label shows, the first. */
    private static void firstProvinceAfterCountry(Fragment page, int country, String tag, int notices) throws Exception {
        choose(page, R.id.btnCountry, country);
        pickDate(page, tag, LocalDate.now().plusDays(1));
        String table = table(page);
        assertEquals(notices, noDataNotices((MainActivity) page.getActivity()));
        assertEquals(table, choose(page, R.id.btnProvince, 0));
    }

    /** The table's row count and the temperatures of the rows on screen. */
    private static String table(Fragment page) {
        TestApp.drawFrames(page.getActivity());
        RecyclerView list = page.getView().findViewById(R.id.list_summary);
        // The full row count comes from the adapter, but temperatures come only from rows laid out
        // as children, so rows off screen add nothing.
        StringBuilder rows = new StringBuilder(list.getAdapter().getItemCount() + ":");
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(' ').append(((TextView) list.getChildAt(i).findViewById(R.id.txt_temp)).getText());
        }
        return rows.toString();
    }

    private static int noDataNotices(MainActivity main) {
        shadowOf(getMainLooper()).idle();
        int count = 0;
        // Counts every dialog shown during the test, open or closed, whose message is the no-data
        // text.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && main.getString(R.string.no_data).contentEquals(message.getText())) {
                count++;
            }
        }
        return count;
    }
}
