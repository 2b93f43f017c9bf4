/*
 * Checks the cyclone page and the two screens it opens against the test server. The list switches
 * between ongoing and historic storms, the detail screen lays rain or brightness tiles and markers
 * on its map, and the video screen shows a GIF and closes its loading dialog. Before each action
 * that loads data, the test reads TestApp.served for the request's path and afterwards calls
 * awaitServed with that value, so the assertions run only once the answer has come. Page wraps a
 * MainActivity with the cyclone page open and reads the list, title and button colours from it.
 */
package com.velrano.wmapp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.velrano.wmapp.activity.CycloneDetail;
import com.velrano.wmapp.activity.CycloneVideo;
import com.velrano.wmapp.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CyclonesTest {

    private static final String ONGOING = "getValueStromJson.php";
    private static final String HISTORIC = "getValueStromJson_History.php";

    @Before
    public void startServer() throws Exception {
        TestApp.startServer();
    }

    @Test
    public void listShowsOngoingThenHistoricThenOngoingStorms() throws Exception {
        long ongoing = TestApp.served(ONGOING);
        Page page = new Page(TestApp.launch());
        TestApp.awaitServed(ONGOING, ongoing);
        page.expect("พายุหมุนเขตร้อนที่กำลังเกิดขึ้น", 2, "SAOLA : Typhoon", true);
        Intent row = page.tapRow(0);
        String date = row.getStringExtra("date");
        // The first two characters of the row's time are the hour. parseInt drops a leading zero,
        // so an hour of 09 is expected as 9:00 in the description.
        int hour = Integer.parseInt(row.getStringExtra("time").substring(0, 2));
        LocalDate day = LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE);
        // The expected text uses the Thai month name and the Buddhist-era year, which is the
        // Gregorian year plus 543.
        assertEquals("วันที่ " + day.format(DateTimeFormatter.ofPattern("d MMMM", new Locale("th"))) + " "
                + (day.getYear() + 543) + " เวลา " + hour + ":00 น.", page.rowText(0, R.id.stormDesc));

        long historic = TestApp.served(HISTORIC);
        page.main.findViewById(R.id.btn_historic).performClick();
        TestApp.awaitServed(HISTORIC, historic);
        page.expect("พายุหมุนเขตร้อนในอดีต", 3, "DOKSURI : Typhoon", false);

        ongoing = TestApp.served(ONGOING);
        page.main.findViewById(R.id.btn_ongoing).performClick();
        TestApp.awaitServed(ONGOING, ongoing);
        page.expect("พายุหมุนเขตร้อนที่กำลังเกิดขึ้น", 2, "SAOLA : Typhoon", true);

        // Left on the historic list and opened again, the page lists ongoing storms and marks them so.
        historic = TestApp.served(HISTORIC);
        page.main.findViewById(R.id.btn_historic).performClick();
        TestApp.awaitServed(HISTORIC, historic);
        // The row Intent's status extra is false for a storm tapped on the historic list and true
        // on the ongoing list.
        assertFalse(page.tapRow(0).getBooleanExtra("status", true));
        ongoing = TestApp.served(ONGOING);
        // A new Page reopens the page from the drawer on the same activity. The checks after it
        // show the page loads the ongoing list again instead of keeping the historic one.
        page = new Page(page.main);
        TestApp.awaitServed(ONGOING, ongoing);
        page.expect("พายุหมุนเขตร้อนที่กำลังเกิดขึ้น", 2, "SAOLA : Typhoon", true);
        assertTrue(page.tapRow(0).getBooleanExtra("status", false));
    }

    @Test
    public void detailShowsTheStormWithItsRainOrBrightnessTilesAndMarkers() throws Exception {
        long ongoing = TestApp.served(ONGOING);
        Page page = new Page(TestApp.launch());
        TestApp.awaitServed(ONGOING, ongoing);
        Intent row = page.tapRow(0);
        // Rain tile path prefix: the row's date, its two-digit hour and the literal 50_. Every
        // tile request of the batch starts with it, so served counts the whole batch.
        String tiles = "new_rr/new_rr_" + row.getStringExtra("date") + row.getStringExtra("time").substring(0, 2) + "50_";
        long served = TestApp.served(tiles);

        // Records the dispatcher thread count before the detail screen opens, so the last check
        // can require the screen's own threads to be gone.
        long threads = TestApp.dispatchers();
        ActivityController<CycloneDetail> screen = Robolectric.buildActivity(CycloneDetail.class, row).setup();
        CycloneDetail detail = screen.get();
        assertEquals("SAOLA", ((TextView) detail.findViewById(R.id.txt_title)).getText().toString());
        String description = ((TextView) detail.findViewById(R.id.txt_description)).getText().toString();
        assertTrue(description, description.endsWith("ละติจูด 18.2 ลองจิจูด 128.6\nความเร็วลม 150 นอต ลมกระโชก 185 นอต"));

        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());
        assertTrue(TestApp.idleUntil(() -> map[0].getGroundOverlays().size() == 36));
        // 36 overlays and exactly 36 new tile answers mean one request per tile, with none
        // repeated.
        assertEquals(36, TestApp.served(tiles) - served);
        // Counts markers at the storm's position, and markers at latitude 13.75 that carry the
        // current-location title. Each kind is expected twice.
        int storm = 0, device = 0;
        for (Marker marker : map[0].getMarkers()) {
            storm += marker.getPosition().latitude == 18.2 && marker.getPosition().longitude == 128.6 ? 1 : 0;
            device += marker.getPosition().latitude == 13.75 && "ตำแหน่งปัจจุบัน".equals(marker.getTitle()) ? 1 : 0;
        }
        // One pair from the location client's connection, one from the fix that the provider hands over once.
        assertEquals(2, storm);
        assertEquals(2, device);

        // replace changes every rr, so new_rr/new_rr_ becomes new_tb/new_tb_ and the rest of the
        // path stays the same.
        String brightness = tiles.replace("rr", "tb");
        served = TestApp.served(brightness);
        detail.findViewById(R.id.btn_brightness).performClick();
        // The brightness tiles are added beside the 36 rain tiles, giving 72, rather than
        // replacing them.
        assertTrue(TestApp.idleUntil(() -> map[0].getGroundOverlays().size() == 72));
        assertEquals(36, TestApp.served(brightness) - served);
        // Closed, the page ends its tile queue's threads.
        screen.pause().stop().destroy();
        assertTrue(TestApp.idleUntil(() -> TestApp.dispatchers() == threads));
    }

    @Test
    public void videoButtonShowsTheLatestGifAndClosesTheLoadingDialog() throws Exception {
        Page page = new Page(TestApp.launch());
        page.main.findViewById(R.id.btn_video).performClick();
        Intent open = shadowOf(page.main).getNextStartedActivity();
        assertEquals(CycloneVideo.class.getName(), open.getComponent().getClassName());
        // Read before the screen is built because the GIF request is made while setup runs.
        long gif = TestApp.served("/Capturez/createGIF/Image/");
        CycloneVideo video = Robolectric.buildActivity(CycloneVideo.class, open).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        TestApp.awaitServed("/Capturez/createGIF/Image/", gif);
        ImageView view = video.findViewById(R.id.gifView);
        // Both conditions must hold at the same moment: the image has a drawable and the loading
        // dialog is gone.
        assertTrue(TestApp.idleUntil(() -> view.getDrawable() != null && !loading.isShowing()));
    }

    /** The cyclone page opened from the drawer. */
    private static final class Page {
        final MainActivity main;

        Page(MainActivity main) {
            this.main = main;
            // Drawer position 4 is the cyclone page. Opening it sends the ongoing-list request
            // that the callers wait for.
            TestApp.openPage(main, 4);
        }

        void expect(String title, int rows, String first, boolean ongoing) {
            assertEquals(title, ((TextView) main.findViewById(R.id.txt_title)).getText().toString());
            assertEquals(rows, list().getAdapter().getItemCount());
            assertEquals(first, rowText(0, R.id.stormName));
            // The selected list's button has a red background and the other button a white one.
            // The ongoing button's text colour is always the opposite of its own background.
            assertEquals(ongoing ? 0xFFFF0000 : 0xFFFFFFFF, background(R.id.btn_ongoing));
            assertEquals(ongoing ? 0xFFFFFFFF : 0xFFFF0000, background(R.id.btn_historic));
            assertEquals(ongoing ? 0xFFFFFFFF : 0xFFFF0000, ((Button) main.findViewById(R.id.btn_ongoing)).getCurrentTextColor());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }

        Intent tapRow(int position) {
            // Clicking the row starts the detail activity. Robolectric records that Intent instead
            // of launching it, and getNextStartedActivity hands it back.
            list().findViewHolderForAdapterPosition(position).itemView.performClick();
            return shadowOf(main).getNextStartedActivity();
        }

        String rowText(int position, int id) {
            return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
        }

        private RecyclerView list() {
            // Draws frames first so that findViewHolderForAdapterPosition finds holders for the
            // rows bound by the latest answer.
            TestApp.drawFrames(main);
            return main.findViewById(R.id.list_storm);
        }

        private int background(int id) {
            return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
        }
    }
}
