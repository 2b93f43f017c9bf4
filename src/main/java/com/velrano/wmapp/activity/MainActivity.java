/*
 * Hosts the app's navigation drawer and swaps one page at a time into the content area. The page
 * comes from the launch intent, a tap on a drawer row or the current language. A drawer tap only
 * records the page in the shared fragment field and restyles the toolbar buttons; the page is
 * committed when the drawer finishes closing, and only if GPS is on. The language button switches
 * the locale and calls onConfigurationChanged directly, which rebuilds the layout, the drawer list
 * and the home page. Creation and every rebuild fetch two remote text files, one compared with the
 * installed version and one shown as an announcement.
 */
package com.velrano.wmapp.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velrano.wmapp.R;
import com.velrano.wmapp.adapter.NavigationAdapter;
import com.velrano.wmapp.fragment.AboutUs;
import com.velrano.wmapp.fragment.AsiaLongTermWeatherForecasts;
import com.velrano.wmapp.fragment.AsiaShortTermWeatherForecasts;
import com.velrano.wmapp.fragment.AsiaSummaryWeatherForecasts;
import com.velrano.wmapp.fragment.CycloneList;
import com.velrano.wmapp.fragment.EarthQuakeReport2;
import com.velrano.wmapp.fragment.EuropeLongTermWeatherForecasts;
import com.velrano.wmapp.fragment.EuropeSummaryWeatherForecasts;
import com.velrano.wmapp.fragment.FeedFacebookFragment;
import com.velrano.wmapp.fragment.Home2;
import com.velrano.wmapp.fragment.InfraredSatellite;
import com.velrano.wmapp.fragment.MessageDialog;
import com.velrano.wmapp.fragment.MillimeterWaveSatellite;
import com.velrano.wmapp.fragment.OverviewSummary;
import com.velrano.wmapp.fragment.RealPostFeed;
import com.velrano.wmapp.fragment.RealWallPost;
import com.velrano.wmapp.fragment.Setting;
import com.velrano.wmapp.fragment.TermAndConditions;
import com.velrano.wmapp.service.StandardRequestQueue;
import com.velrano.wmapp.utils.Constant;

import java.util.Locale;

/**
 * The activity is its own button click, drawer and drawer-row touch listener, so all three kinds
 * of event meet in the shared fragment, language and button fields below; the deprecation
 * suppression covers calls such as setDrawerListener, updateConfiguration and
 * Configuration.locale.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity implements View.OnClickListener, DrawerLayout.DrawerListener, RecyclerView.OnItemTouchListener {


    private final String LOG_TAG = MainActivity.class.getSimpleName();
    private NavigationAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * A LinearLayoutManager lays the drawer rows out as a vertical list by default.
     */
    private RecyclerView.LayoutManager layoutManager;
    private DrawerLayout drawer;
    /**
     * Drawer titles, reloaded after each language change so they follow the new locale; they go to
     * the adapter together with ICONS, so the title array's order must match the icon order.
     */
    private String TITLES[];
    /**
     * The page chosen last, set by the launch intent, a drawer tap or a rebuild. onDrawerClosed
     * commits whatever it holds, even when no new row was tapped.
     */
    private Fragment fragment = null;
    /**
     * Reports true only on a completed single tap, so scrolls, flings and long presses over the
     * drawer rows do not change the page.
     */
    private GestureDetector gestureDetector;
    private ImageButton btnLanguage, btnNavigation;
    /**
     * Icons are listed in drawer order. Index 0 is home, 4 cyclone, 5 millimetre wave, 6
     * earthquake, 7 about us, 10 settings, 11 how-to, 12 and 13 real-time posts, 14 and 15 Europe
     * and 16 and 17 satellite overviews, matching the positions handled in onInterceptTouchEvent.
     */
    final int ICONS[] = {R.drawable.home, R.drawable.icon_menu_asia_long_term_weather_forecasts, R.drawable.icon_menu_asia_long_term_weather_forecasts,
            R.drawable.icon_menu_asia_long_term_weather_forecasts, R.drawable.icon_menu_cyclone, R.drawable.icon_menu_passive_millimeterwave,
            R.drawable.icon_menu_global_earthquake, R.drawable.icon_menu_about_us, R.drawable.iconawards, R.drawable.icon_term_and_condition,
            R.drawable.icon_menu_setting, R.drawable.icon_menu_how_to_use, R.drawable.icon_menu_global_earthquake, R.drawable.home,
            R.drawable.icon_menu_asia_long_term_weather_forecasts, R.drawable.icon_menu_asia_long_term_weather_forecasts,
            R.drawable.icon_menu_passive_millimeterwave, R.drawable.icon_menu_passive_millimeterwave};


    /**
     * Request code passed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Listens on the local broadcast manager for a completed registration and then re-reads the
     * sent-token flag through updateUI.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * The language state lives in three fields that must change together. langFlag false, language "th"
     * and an English-flag button mean Thai; true, "en" and a Thai-flag button mean English. The
     * flag shows the language a tap will switch to.
     */
    private boolean langFlag = false;
    /**
     * Drawable id shown on the language button, kept in a field because onConfigurationChanged
     * inflates a new button and must restore the same icon.
     */
    private int imgFlag;
    /**
     * Read by onConfigurationChanged and drawer position 0 to choose between the English and Thai
     * home pages.
     */
    private String language = Constant.TH;

    /**
     * Marked for API 23 because it calls Activity.requestPermissions directly. The steps run in
     * order: set the layout and locale, request location permission, check Play Services, wire the
     * drawer, show the launch page, fetch both remote files, then check GPS.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //----------setDefault Language-----------------
        Locale locale = new Locale(Constant.TH);
        // Forces Thai on the application resources at every creation, whatever the device locale,
        // so language starts as "th" to match.
        Configuration config = new Configuration();
        config.locale = locale;
        this.getApplicationContext().getResources().updateConfiguration(config, null);

        // Created before the Play Services check so it exists when registered below.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // UI update to indicate the token status.
                updateUI(getApplicationContext());
            }
        };

        // Request code 0; the answer arrives in onRequestPermissionsResult, which only passes it
        // on to the superclass.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // ask for the location permission if it has not been granted yet
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

        // The receiver is registered only when Play Services is usable. Otherwise
        // checkPlayServices has already shown a resolution dialog or logged that the device is
        // unsupported.
        if (checkPlayServices()) {
            getGCMPreferences(this);
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                    new IntentFilter(Constant.REGISTRATION_COMPLETE));
        } else {
            Log.e(LOG_TAG, "No valid Google Play Services APK found.");
        }

        // Reads the token flag once at start, before any broadcast could arrive.
        updateUI(this);

        TITLES = getResources().getStringArray(R.array.title_array);
        drawer = findViewById(R.id.drawer_layout);
        // Drawer callbacks come to this activity, and onDrawerClosed is where a picked page is
        // committed.
        drawer.setDrawerListener(this);


        btnNavigation = findViewById(R.id.btn_navigation);
        btnNavigation.setOnClickListener(this);
        btnLanguage = findViewById(R.id.btn_language);
        // Starts on the English flag because the screen starts in Thai, so a tap switches to
        // English.
        imgFlag = R.drawable.ic_eng_flag;
        btnLanguage.setImageResource(imgFlag);
        btnLanguage.setOnClickListener(this);

        adapter = new NavigationAdapter(TITLES, ICONS);

        layoutManager = new LinearLayoutManager(this);

        recyclerView = findViewById(R.id.RecyclerView);
        // Tells RecyclerView that changes to the items do not resize the list itself, so it can
        // skip a layout pass.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);


        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        // onInterceptTouchEvent turns taps on rows into page choices.
        recyclerView.addOnItemTouchListener(this);

        Intent intent = getIntent();
        String fragmentType = intent.getStringExtra("fragmentType");
        String latitude = intent.getStringExtra("latitude");
        String longitude = intent.getStringExtra("longitude");
        // A launch extra fragmentType of "0" opens the earthquake page at once; any other value,
        // or none, opens the home feed. With the literal first, a missing extra (null) falls to
        // the else branch instead of throwing.
        if ("0".equals(fragmentType)) {

            Bundle bundle = new Bundle();
            // Either coordinate is null when its extra is absent, and it is passed on unchanged.
            bundle.putString("latitude", latitude);
            bundle.putString("longitude", longitude);

            fragment = new EarthQuakeReport2();
            fragment.setArguments(bundle);

            // Toolbar styling follows two patterns: the dark nav icon on a white background, or
            // the white icon on a transparent background. The language button is visible only on
            // the home pages.
            btnNavigation.setImageResource(R.drawable.icon_nav);
            btnNavigation.setBackgroundColor(Color.WHITE);
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            btnLanguage.setVisibility(View.INVISIBLE);
        } else {

            fragment = new FeedFacebookFragment();
            btnNavigation.setImageResource(R.drawable.icon_nav_white);
            btnNavigation.setBackgroundColor(Color.TRANSPARENT);
            btnLanguage.setVisibility(View.VISIBLE);
        }


        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The launch page is tagged "page". The replacements in onConfigurationChanged and
            // onDrawerClosed add theirs without a tag.
            fragmentTransaction.replace(R.id.content_layout, fragment, "page");
            // commit() schedules the transaction on the main thread rather than running it
            // immediately.
            fragmentTransaction.commit();
        }


        // The version file holds an integer, read without a byte order mark or surrounding
        // whitespace; any other content skips the check. A dialog appears only when it is greater
        // than the installed versionCode, e.g. remote 12 against installed 11, and only while the
        // screen can still show one (not after its state was saved).
        StandardRequestQueue appVersionRequestQueue = new StandardRequestQueue(getApplicationContext(), new StandardRequestQueue.RequestCallback() {

            @Override
            public void onRequestSuccess(String response) {


                try {
                    // Reads the installed versionCode for this app's own package name.
                    int versionCode = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
                    int latestVersion = Integer.parseInt(response.replace("\uFEFF", "").trim());
                    if (latestVersion > versionCode && !getSupportFragmentManager().isStateSaved()) {
                        // The dialog texts are read when the response arrives, so they follow
                        // whichever locale is active then.
                        MessageDialog.newInstance(getResourceString(R.string.announce), getResourceString(R.string.new_version)).show(getSupportFragmentManager(), MessageDialog.CHOOSER_DIALOG_TAG);
                    }
                } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                    Log.d(LOG_TAG, e.getMessage());
                }

            }

        });

        appVersionRequestQueue.request("http://forecast-service.example/wmo_data/google_map/weather_forecasting/messages/Androidversion2.txt");


        StandardRequestQueue appMessageRequestQueue = new StandardRequestQueue(getApplicationContext(), new StandardRequestQueue.RequestCallback() {

            @Override
            public void onRequestSuccess(String response) {

                // An empty response shows no dialog, nor does a screen whose state was saved.
                if (!response.isEmpty() && !getSupportFragmentManager().isStateSaved()) {

                    // strip a leading byte order mark
                    String description = "";
                    if (response.charAt(0) == '\uFEFF') {
                        description = response.substring(1);
                    } else {
                        description = response;
                    }

                    // The announcement uses its own tag, separate from the update dialog's.
                    MessageDialog.newInstance(getResourceString(R.string.announce), description).show(getSupportFragmentManager(), MessageDialog.ANNOUNCEMENT_DIALOG_TAG);
                }
            }

        });

        appMessageRequestQueue.request("http://forecast-service.example/wmo_data/google_map/weather_forecasting/messages/android/en_message.txt");
        // GPS is checked here at each creation, and onDrawerClosed checks it again before each
        // page change.
        checkGPS();
    }

    /**
     * When the GPS provider is off, shows a two-button prompt: Setting opens the system location
     * settings and Cancel only dismisses. Nothing appears when GPS is on.
     */
    private void checkGPS() {
        //check gps, if gps is not open ask the user to open it
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsOpen = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsOpen) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("Please open GPS.");
            builder.setPositiveButton("Setting", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }

    }

    /**
     * Only forwards to the superclass, so granting or denying location leaves this screen
     * unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Rebuilds the whole screen. It runs for configuration changes delivered to this activity and
     * is also called directly by the language button for each switch. It re-inflates the layout,
     * reconnects the listeners and the drawer adapter with titles in the new locale, restores the
     * flag from imgFlag, shows the home page for the current language and fetches both remote
     * files again.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pushes the new configuration into the base context's resources, so strings and titles
        // read below use its locale.
        getBaseContext().getResources().updateConfiguration(newConfig,
                getBaseContext().getResources().getDisplayMetrics());


        // Inflating again drops every view reference held before, which is why each view field
        // below is looked up and wired anew.
        setContentView(R.layout.activity_main);

        TITLES = getResources().getStringArray(R.array.title_array);
        drawer = findViewById(R.id.drawer_layout);
        drawer.setDrawerListener(this);


        btnNavigation = findViewById(R.id.btn_navigation);
        btnNavigation.setOnClickListener(this);
        btnLanguage = findViewById(R.id.btn_language);
        // Uses the saved imgFlag rather than a fixed drawable so the button keeps showing the
        // language a tap will switch to.
        btnLanguage.setImageResource(imgFlag);
        btnLanguage.setOnClickListener(this);

        adapter = new NavigationAdapter(TITLES, ICONS);

        layoutManager = new LinearLayoutManager(this);

        recyclerView = findViewById(R.id.RecyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        recyclerView.addOnItemTouchListener(this);


        Log.d("rrrr", newConfig.locale + " ");

        // Picks the home page by language, the same rule as drawer position 0.
        if (language.equals(Constant.EN)) {
            Log.d("rrrr", newConfig.locale + " hhhh");
            fragment = new Home2();
        } else {
            fragment = new FeedFacebookFragment();
        }

        // The home pages always get the white icon on a transparent background, with the language
        // button shown.
        btnNavigation.setImageResource(R.drawable.icon_nav_white);
        btnNavigation.setBackgroundColor(Color.TRANSPARENT);
        btnLanguage.setVisibility(View.VISIBLE);


        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_layout, fragment);
            fragmentTransaction.commit();
        }
        // Both remote files are requested again on every rebuild, so a language switch can bring
        // up the update and announcement dialogs again.
        StandardRequestQueue appVersionRequestQueue = new StandardRequestQueue(getApplicationContext(), new StandardRequestQueue.RequestCallback() {

            @Override
            public void onRequestSuccess(String response) {


                try {
                    int versionCode = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
                    int latestVersion = Integer.parseInt(response.replace("\uFEFF", "").trim());
                    if (latestVersion > versionCode && !getSupportFragmentManager().isStateSaved()) {
                        MessageDialog.newInstance(getResourceString(R.string.announce), getResourceString(R.string.new_version)).show(getSupportFragmentManager(), MessageDialog.CHOOSER_DIALOG_TAG);
                    }
                } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                    Log.d(LOG_TAG, e.getMessage());
                }

            }

        });

        appVersionRequestQueue.request("http://forecast-service.example/wmo_data/google_map/weather_forecasting/messages/Androidversion2.txt");


        StandardRequestQueue appMessageRequestQueue = new StandardRequestQueue(getApplicationContext(), new StandardRequestQueue.RequestCallback() {

            @Override
            public void onRequestSuccess(String response) {

                if (!response.isEmpty() && !getSupportFragmentManager().isStateSaved()) {

                    // strip a leading byte order mark
                    String description = "";
                    if (response.charAt(0) == '\uFEFF') {
                        description = response.substring(1);
                    } else {
                        description = response;
                    }

                    MessageDialog.newInstance(getResourceString(R.string.announce), description).show(getSupportFragmentManager(), MessageDialog.ANNOUNCEMENT_DIALOG_TAG);
                }
            }

        });

        appMessageRequestQueue.request("http://forecast-service.example/wmo_data/google_map/weather_forecasting/messages/android/en_message.txt");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the app as active to the Facebook analytics logger; onPause makes the matching
        // deactivateApp call.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the token-status receiver from the local broadcast manager while the activity is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        AppEventsLogger.deactivateApp(this);
    }


    /**
     * Dispatches on view id: the navigation button opens the drawer from the start edge, and the
     * language button switches between Thai and English. Other ids are ignored.
     */
    @Override
    public void onClick(View v) {


        int id = v.getId();
        switch (id) {
            case R.id.btn_navigation:
                drawer.openDrawer(Gravity.START);
                break;
            case R.id.btn_language:

                Locale locale;
                // Flips langFlag, language and imgFlag together to keep the three consistent.
                if (!langFlag) {
                    langFlag = true;

                    locale = new Locale(Constant.EN);
                    imgFlag = R.drawable.ic_thai_flag;
                    language = Constant.EN;
                } else {
                    langFlag = false;

                    locale = new Locale(Constant.TH);
                    imgFlag = R.drawable.ic_eng_flag;
                    language = Constant.TH;
                }
                // Edits the base context's own Configuration in place and hands that same object
                // to onConfigurationChanged, which applies it again and rebuilds the screen.
                // Example: from Thai, one tap sets langFlag true, language "en" and the Thai flag,
                // and the home page becomes Home2.
                Resources resources = this.getBaseContext().getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                Configuration conf = resources.getConfiguration();

                conf.locale = locale;
                resources.updateConfiguration(conf, dm);

                onConfigurationChanged(conf);

                break;
            default:
                break;
        }

    }


    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    /**
     * The page chosen in onInterceptTouchEvent is committed here. If GPS is off, or no page is
     * set, the system location settings open instead, and this happens on every close, including
     * one without a tap.
     */
    @Override
    public void onDrawerClosed(View drawerView) {

        if (fragment != null && checkOpenGPS()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_layout, fragment);
            fragmentTransaction.commit();
        } else {
            // The chosen page stays in fragment and is committed on a later close once GPS is on.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }


    /**
     * Turns a single tap on a drawer row into a page choice. It closes the drawer, sets fragment
     * and restyles the buttons according to the adapter position. It returns false in every case,
     * so the list still scrolls and rows get their own touches. A tap outside any row does
     * nothing, and a position beyond 17 only closes the drawer.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            // Closing starts before the switch below runs, but onDrawerClosed fires only when the
            // animation ends, and by then fragment holds the new choice.
            drawer.closeDrawer(Gravity.START);

            Log.d(LOG_TAG, "" + recyclerView.getChildAdapterPosition(child));
            switch (recyclerView.getChildAdapterPosition(child)) {
                case 0:

                    if (language.equals(Constant.EN)) {
                        fragment = new Home2();
                        btnNavigation.setImageResource(R.drawable.icon_nav_white);
                        btnNavigation.setBackgroundColor(Color.TRANSPARENT);
                        btnLanguage.setVisibility(View.VISIBLE);
                    } else {
                        fragment = new FeedFacebookFragment();
                        btnNavigation.setImageResource(R.drawable.icon_nav_white);
                        btnNavigation.setBackgroundColor(Color.TRANSPARENT);
                        btnLanguage.setVisibility(View.VISIBLE);
                    }

                    break;
                case 1:

                    fragment = new AsiaShortTermWeatherForecasts();
                    btnNavigation.setImageResource(R.drawable.icon_nav);
                    btnNavigation.setBackgroundColor(Color.WHITE);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                case 2:

                    fragment = new AsiaSummaryWeatherForecasts();
                    btnNavigation.setImageResource(R.drawable.icon_nav_white);
                    btnNavigation.setBackgroundColor(Color.TRANSPARENT);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                case 3:

                    fragment = new AsiaLongTermWeatherForecasts();
                    btnNavigation.setImageResource(R.drawable.icon_nav);
                    btnNavigation.setBackgroundColor(Color.WHITE);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                case 4:

                    fragment = new CycloneList();
                    btnNavigation.setImageResource(R.drawable.icon_nav_white);
                    btnNavigation.setBackgroundColor(Color.TRANSPARENT);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                case 5:

                    fragment = new MillimeterWaveSatellite();
                    btnNavigation.setImageResource(R.drawable.icon_nav);
                    btnNavigation.setBackgroundColor(Color.WHITE);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                case 6:

                    fragment = new EarthQuakeReport2();
                    btnNavigation.setImageResource(R.drawable.icon_nav);
                    btnNavigation.setBackgroundColor(Color.WHITE);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                case 7:

                    fragment = new AboutUs();
                    btnNavigation.setBackgroundColor(Color.TRANSPARENT);
                    btnNavigation.setImageResource(R.drawable.icon_nav_white);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                case 8:

                    // Opens the same page type as the English home, whatever the language, with
                    // the language button hidden.
                    fragment = new Home2();
                    btnNavigation.setBackgroundColor(Color.TRANSPARENT);
                    btnNavigation.setImageResource(R.drawable.icon_nav_white);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                case 9:

                    fragment = new TermAndConditions();
                    btnNavigation.setBackgroundColor(Color.TRANSPARENT);
                    btnNavigation.setImageResource(R.drawable.icon_nav_white);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                case 10:

                    fragment = new Setting();
                    btnNavigation.setBackgroundColor(Color.TRANSPARENT);
                    btnNavigation.setImageResource(R.drawable.icon_nav_white);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                // Opens a video in an external app instead of a page, leaving fragment unchanged.
                // The link follows the current resource locale, not the language field.
                case 11:
                    String url = "";
                    String lang = getResources().getConfiguration().locale.getLanguage();
                    if (Constant.EN.equals(lang)) {
                        url = "https://www.youtube.com/watch?v=zRoTS4111_M";
                    } else {
                        url = "https://www.youtube.com/watch?v=SyUUAjB8G7c";
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    break;
                case 12:

                    fragment = new RealWallPost();
                    btnNavigation.setImageResource(R.drawable.icon_nav);
                    btnNavigation.setBackgroundColor(Color.WHITE);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                case 13:

                    fragment = new RealPostFeed();
                    btnNavigation.setImageResource(R.drawable.icon_nav_white);
                    btnNavigation.setBackgroundColor(Color.TRANSPARENT);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                case 14:

                    fragment = new EuropeLongTermWeatherForecasts();
                    btnNavigation.setImageResource(R.drawable.icon_nav);
                    btnNavigation.setBackgroundColor(Color.WHITE);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                case 15:

                    fragment = new EuropeSummaryWeatherForecasts();
                    btnNavigation.setImageResource(R.drawable.icon_nav_white);
                    btnNavigation.setBackgroundColor(Color.TRANSPARENT);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                case 16:

                    fragment = new InfraredSatellite();
                    btnNavigation.setImageResource(R.drawable.icon_nav);
                    btnNavigation.setBackgroundColor(Color.WHITE);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;
                case 17:

                    fragment = new OverviewSummary();
                    btnNavigation.setImageResource(R.drawable.icon_nav);
                    btnNavigation.setBackgroundColor(Color.WHITE);
                    btnLanguage.setVisibility(View.INVISIBLE);
                    break;

            }
        }
        return false;
    }

    /**
     * Left empty because onInterceptTouchEvent never returns true, so the list never routes the
     * rest of a gesture here.
     */
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {

    }

    /**
     * Empty, since this listener keeps no intercept state to reset.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Reads from the activity's resources at call time, so callbacks that arrive after a language
     * switch get strings in the new locale.
     */
    private String getResourceString(int stringId) {
        return getResources().getString(stringId);
    }

    /**
     * Opens the private preferences file named by this class's simple name. It is static and needs
     * only a Context, so no activity instance is required.
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(MainActivity.class.getSimpleName() + "", Context.MODE_PRIVATE);
    }

    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise it shows the library's
     * resolution dialog if the user can fix the problem, or logs that the device is unsupported,
     * and returns false in both cases.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(LOG_TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Unlike checkGPS it shows nothing, and any exception from the location manager counts as GPS
     * off, giving false.
     */
    private Boolean checkOpenGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isOpenGPS = false;
        try {
            isOpenGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        Log.d("CHECK GPS : ", isOpenGPS + "");
        return isOpenGPS;
    }


    /**
     * Runs at creation and whenever the registration-complete broadcast arrives. It reads the
     * sent-token flag from getGCMPreferences only when that key is present.
     */
    private void updateUI(Context context) {
        SharedPreferences sharedPreferences = getGCMPreferences(context);
        if (sharedPreferences.contains(Constant.SENT_TOKEN_TO_SERVER)) {
            boolean sentToken = sharedPreferences.getBoolean(Constant.SENT_TOKEN_TO_SERVER, false);
            // sentToken = true ; has been sent to server
            // sentToken = false ; error sent to server
        }
    }
}
