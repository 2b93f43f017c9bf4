package com.velrano.wmapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.NetworkDispatcher;
import com.velrano.wmapp.activity.MainActivity;
import com.velrano.wmapp.activity.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does: the stand-in server for its hosts, the location a user grants, the
 * splash screen and then MainActivity.
 */
public final class TestApp {

    static final File STATE = new File("target/stand-in").getAbsoluteFile();
    static final File DATA = new File(STATE, "data");

    private TestApp() {
    }

    /**
     * Starts stubs/server once per JVM on a free port and points the JVM's HTTP clients at it.
     */
    public static synchronized void startServer() throws Exception {
        if (System.getProperty("http.proxyPort") != null) {
            return;
        }
        File portFile = new File(STATE, "port");
        STATE.mkdirs();
        portFile.delete();
        Path source = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = DATA.toPath().resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        final Process server = new ProcessBuilder("python3", "stubs/server/server.py", "--port-file", portFile.getPath(),
                "--state", STATE.getPath(), "--data", DATA.getPath())
                .redirectErrorStream(true).redirectOutput(new File(STATE, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 600 && !portFile.exists(); i++) {
            Thread.sleep(50);
        }
        String port = new String(Files.readAllBytes(portFile.toPath()), StandardCharsets.UTF_8).trim();
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        System.setProperty("javax.net.ssl.trustStore", new File(STATE, "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    public static MainActivity launch() {
        return launch(true);
    }

    public static MainActivity launch(boolean gps) {
        return start(gps).setup().get();
    }

    /**
     * Gives the device its id, grants location, turns GPS on or off with a fix in Bangkok, and
     * shows the splash until it opens MainActivity; answers that activity's controller, not yet
     * created, for a case that takes the screen through its life (leaves or turns it).
     */
    public static ActivityController<MainActivity> start(boolean gps) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        fix(13.75, 100.5);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next);
    }

    /** A GPS fix at the point, now, as the device reports it. */
    public static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Volley's network threads now running: each request queue starts its own and keeps them until stopped. */
    public static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** The device knows no last location, as after a fresh boot. */
    public static void forgetFix() {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setLastKnownLocation(provider, null);
        }
    }

    /** What a test does while the network is gone. */
    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the network gone (the proxy on a port that nothing listens on), then brings it back. */
    public static void offline(Step step) throws Exception {
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            step.run();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /**
     * The server's copy of a data file (stubs/server/data/name), which a test may rewrite; the
     * server reads it at each request.
     */
    public static void writeData(String name, String content) throws Exception {
        Files.write(new File(DATA, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public static void restoreData(String name) throws Exception {
        Files.copy(Paths.get("stubs/server/data", name), new File(DATA, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The lines of the server's log (one per request answered) that hold text.
     */
    public static long served(String text) throws Exception {
        try (Stream<String> lines = Files.lines(new File(STATE, "server.log").toPath())) {
            return lines.filter(line -> line.contains(text)).count();
        }
    }

    /**
     * Idles until the server has answered one more request holding text than before, then a moment
     * more so that its answer is delivered.
     */
    public static void awaitServed(String text, long before) throws Exception {
        idleUntil(() -> {
            try {
                return served(text) > before;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Opens the drawer, taps its row at position as a finger does, and lets the drawer close;
     * answers the page then in content_layout.
     */
    public static Fragment openPage(MainActivity main, int position) {
        main.findViewById(R.id.btn_navigation).performClick();
        drawFrames(main);
        RecyclerView rows = main.findViewById(R.id.RecyclerView);
        rows.scrollToPosition(position);
        drawFrames(main);
        View row = rows.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        drawFrames(main);
        return main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /**
     * A second of screen frames: each lets the main looper run, then draws the window, which moves
     * what is animating (the drawer) as the device's frames do.
     */
    public static void drawFrames(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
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
