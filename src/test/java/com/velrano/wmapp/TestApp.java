package com.velrano.wmapp;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.velrano.wmapp.activity.MainActivity;
import com.velrano.wmapp.activity.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does: the stand-in server for its hosts, the location a user grants, the
 * splash screen and then MainActivity.
 */
public final class TestApp {

    private TestApp() {
    }

    /**
     * Starts stubs/server once per JVM on a free port and points the JVM's HTTP clients at it.
     */
    public static synchronized void startServer() throws Exception {
        if (System.getProperty("http.proxyPort") != null) {
            return;
        }
        File state = new File("target/stand-in").getAbsoluteFile();
        File portFile = new File(state, "port");
        state.mkdirs();
        portFile.delete();
        final Process server = new ProcessBuilder("python3", "stubs/server/server.py",
                "--port-file", portFile.getPath(), "--state", state.getPath())
                .redirectErrorStream(true).redirectOutput(new File(state, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 600 && !portFile.exists(); i++) {
            Thread.sleep(50);
        }
        String port = new String(Files.readAllBytes(portFile.toPath()), StandardCharsets.UTF_8).trim();
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        System.setProperty("javax.net.ssl.trustStore", new File(state, "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * Grants location, turns GPS on with a fix in Bangkok, and shows the splash until it opens
     * MainActivity.
     */
    public static MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(13.75);
        location.setLongitude(100.5);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Lets the main looper deliver what the app's requests bring, until the condition holds or ten
     * seconds pass; answers the condition.
     */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
