package com.velrano.wmapp;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.velrano.wmapp.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

    @Test
    public void appStartedAgainstTheServerShowsItsAnnouncement() throws Exception {
        TestApp.startServer();
        MainActivity main = TestApp.launch();
        final FragmentManager fragments = main.getSupportFragmentManager();
        assertTrue(TestApp.idleUntil(() -> fragments.findFragmentByTag("2") != null));

        TextView message = ((DialogFragment) fragments.findFragmentByTag("2")).getDialog().findViewById(android.R.id.message);
        String announcement = new String(Files.readAllBytes(Paths.get("stubs/server/data/announcement.txt")),
                StandardCharsets.UTF_8).trim();
        assertEquals(announcement, message.getText().toString());
    }
}
