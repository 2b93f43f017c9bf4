/*
 * Robolectric tests for MainActivity's shell: device registration at launch, drawer rows, the
 * language button, the GPS prompt, and the version and announcement dialogs built from stub server
 * data. Dialogs are looked up as fragments, tagged "1" for the update notice and "2" for the
 * announcement. The tests that expect no dialog first wait on the server's request counts, so the
 * answers have arrived before they assert absence. Tests rewrite version.txt and announcement.txt
 * without restoring them, so @After puts both back after every test.
 */
package com.velrano.wmapp;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.velrano.wmapp.activity.MainActivity;
import com.velrano.wmapp.fragment.AboutUs;
import com.velrano.wmapp.fragment.EuropeLongTermWeatherForecasts;
import com.velrano.wmapp.fragment.EuropeSummaryWeatherForecasts;
import com.velrano.wmapp.fragment.FeedFacebookFragment;
import com.velrano.wmapp.fragment.Home2;
import com.velrano.wmapp.fragment.InfraredSatellite;
import com.velrano.wmapp.fragment.OverviewSummary;
import com.velrano.wmapp.fragment.TermAndConditions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Request names counted by TestApp.served; they differ from the data file names that the tests
     * rewrite.
     */
    private static final String VERSION = "Androidversion2.txt";
    private static final String MESSAGE = "en_message.txt";

    @Before
    public void startServer() throws Exception {
        TestApp.startServer();
    }

    @After
    public void restoreServerData() throws Exception {
        // Runs after each test whether or not it passed, since the tests that write these files
        // have no finally block.
        TestApp.restoreData("version.txt");
        TestApp.restoreData("announcement.txt");
    }

    @Test
    public void splashRegistersTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File log = new File(TestApp.STATE, "registration.log");
        // Deleting the log first means its appearance proves that this launch registered the
        // device.
        log.delete();
        TestApp.launch();
        assertTrue(TestApp.idleUntil(log::exists));

        List<String> lines = Files.readAllLines(log.toPath());
        // The last line is the newest entry, the one written by this launch.
        String last = lines.get(lines.size() - 1);
        // The expected regId is the token InstanceID returns for the same sender and scope, and
        // the deviceID is the device's ANDROID_ID.
        String token = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        assertTrue(last, last.contains("\"regId\": \"" + token + "\""));
        assertTrue(last, last.contains("\"deviceID\": \""
                + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) + "\""));
    }

    @Test
    public void drawerRowsOpenTheirPages() {
        MainActivity main = TestApp.launch();
        RecyclerView rows = main.findViewById(R.id.RecyclerView);
        // The drawer has 18 rows; openPage takes a row position.
        assertEquals(18, rows.getAdapter().getItemCount());

        assertTrue(TestApp.openPage(main, 7) instanceof AboutUs);
        assertTrue(TestApp.openPage(main, 9) instanceof TermAndConditions);
        assertTrue(TestApp.openPage(main, 14) instanceof EuropeLongTermWeatherForecasts);
        assertTrue(TestApp.openPage(main, 15) instanceof EuropeSummaryWeatherForecasts);
        assertTrue(TestApp.openPage(main, 16) instanceof InfraredSatellite);
        assertTrue(TestApp.openPage(main, 17) instanceof OverviewSummary);

        // Row 11 opens no page; instead it starts an ACTION_VIEW intent for a video address.
        TestApp.openPage(main, 11);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=SyUUAjB8G7c", video.getDataString());
    }

    @Test
    public void languageButtonSwitchesToEnglishAndBack() {
        MainActivity main = TestApp.launch();
        long dispatchers = TestApp.dispatchers();
        main.findViewById(R.id.btn_language).performClick();
        assertEquals("Home", firstDrawerTitle(main));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof Home2);
        // In English the button carries the Thai flag, and in Thai it carries the English flag.
        assertEquals(R.drawable.ic_thai_flag, flag(main));

        main.findViewById(R.id.btn_language).performClick();
        assertEquals("หน้าแรก", firstDrawerTitle(main));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof FeedFacebookFragment);
        assertEquals(R.drawable.ic_eng_flag, flag(main));
        // Each switch asks for the version and the announcement again, through the app's one queue.
        assertEquals(dispatchers, TestApp.dispatchers());
    }

    private static String firstDrawerTitle(MainActivity main) {
        RecyclerView rows = main.findViewById(R.id.RecyclerView);
        // Idling lets the drawer rebind its rows after the language switch, so row 0's holder
        // exists.
        shadowOf(getMainLooper()).idle();
        return ((TextView) rows.findViewHolderForAdapterPosition(0).itemView).getText().toString();
    }

    private static int flag(MainActivity main) {
        // getCreatedFromResId gives the resource id the button's drawable was loaded from.
        return shadowOf(((ImageButton) main.findViewById(R.id.btn_language)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void newerVersionShowsTheUpdateNoticeThatOpensTheStore() throws Exception {
        // A server version of "2" is newer than the app's, so notice "1" appears.
        TestApp.writeData("version.txt", "2");
        MainActivity main = TestApp.launch();
        FragmentManager fragments = main.getSupportFragmentManager();
        assertTrue(TestApp.idleUntil(() -> fragments.findFragmentByTag("1") != null));

        // The notice is a framework AlertDialog, not the support one; its positive button opens
        // the store page.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((DialogFragment) fragments.findFragmentByTag("1")).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.essand.wmapp", store.getDataString());
    }

    @Test
    public void versionWithAByteOrderMarkShowsTheNoticeAndAScreenLeftBeforeTheAnswersShowsNone() throws Exception {
        // A byte order mark before the number must not stop the version from parsing.
        TestApp.writeData("version.txt", "\uFEFF2");
        FragmentManager fragments = TestApp.launch().getSupportFragmentManager();
        assertTrue(TestApp.idleUntil(() -> fragments.findFragmentByTag("1") != null && fragments.findFragmentByTag("2") != null));

        // The user leaves the screen before the server's answers come.
        long version = TestApp.served(VERSION);
        long message = TestApp.served(MESSAGE);
        // A second screen is started and then stopped before its requests are answered.
        // awaitServed waits past the counts taken after the first launch, so both answers have
        // come by the time the asserts run.
        ActivityController<MainActivity> left = TestApp.start(true).create().start().resume();
        left.pause().stop();
        TestApp.awaitServed(VERSION, version);
        TestApp.awaitServed(MESSAGE, message);
        assertNull(left.get().getSupportFragmentManager().findFragmentByTag("1"));
        assertNull(left.get().getSupportFragmentManager().findFragmentByTag("2"));
    }

    @Test
    public void sameVersionAndEmptyAnnouncementShowNoDialog() throws Exception {
        // An empty announcement, together with the stock version, should give no dialog.
        TestApp.writeData("announcement.txt", "");
        // Counts taken before launch let awaitServed wait for this launch's answers.
        long version = TestApp.served(VERSION);
        long message = TestApp.served(MESSAGE);
        MainActivity main = TestApp.launch();
        TestApp.awaitServed(VERSION, version);
        TestApp.awaitServed(MESSAGE, message);

        assertNull(main.getSupportFragmentManager().findFragmentByTag("1"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("2"));
    }

    @Test
    public void announcementLosesItsByteOrderMark() throws Exception {
        TestApp.writeData("announcement.txt", "\uFEFFStorm warning");
        MainActivity main = TestApp.launch();
        FragmentManager fragments = main.getSupportFragmentManager();
        assertTrue(TestApp.idleUntil(() -> fragments.findFragmentByTag("2") != null));

        TextView message = ((DialogFragment) fragments.findFragmentByTag("2")).getDialog().findViewById(android.R.id.message);
        // The dialog shows the text with the byte order mark dropped.
        assertEquals("Storm warning", message.getText().toString());
    }

    @Test
    public void gpsOffPromptsAndEveryDrawerCloseOpensLocationSettings() {
        // launch(false) starts the screen with GPS off; the loop keeps the last support
        // AlertDialog shown.
        MainActivity main = TestApp.launch(false);
        AlertDialog prompt = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                prompt = (AlertDialog) dialog;
            }
        }
        assertEquals("Please open GPS.", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the location source settings.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Opening a page closes the drawer, which again starts the location settings.
        TestApp.openPage(main, 7);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
