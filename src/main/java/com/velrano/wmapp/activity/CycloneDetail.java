/*
 * Shows one cyclone's details, passed in through the launching Intent, and draws satellite imagery
 * tiles over a Google map around it. onCreate parses the Intent's date and time strings into the
 * description text and a twelve-digit URL timestamp. requestImage then queues one Volley image
 * request per grid tile, and overlayImage adds each downloaded bitmap as a semi-transparent ground
 * overlay. Location comes from LocationProvider through handleNewLocation and from GoogleApiClient
 * through onConnected, and each draws a current-location marker plus a yellow cyclone marker. Map
 * drawing depends on onMapReady having stored googleMap, so tiles or fixes that arrive earlier are
 * skipped.
 */
package com.velrano.wmapp.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velrano.wmapp.R;
import com.velrano.wmapp.service.LocationProvider;
import com.velrano.wmapp.utils.Utilities;

/**
 * Implements the click, map-ready, location and connection callbacks itself, so all of them run on
 * this one instance.
 */
public class CycloneDetail extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback, LocationProvider.LocationCallback, GoogleApiClient.ConnectionCallbacks {
    private LocationProvider locationProvider;
    /**
     * Used as the Volley request tag so pending tile downloads can be cancelled as a group. LOG_TAG
     * is for logging only.
     */
    private final String TAG = "WMApp";
    private final String LOG_TAG = CycloneDetail.class.getSimpleName();
    private TextView txtDetail;
    private Button btnSurface, btnBrightness;
    private RequestQueue queue;
    /**
     * Language code of the current locale; "en" selects the English date order and "th" the
     * Buddhist year for sYear.
     */
    private String lang;
    private GoogleMap googleMap;
    private GoogleApiClient googleApiClient;
    /**
     * Cyclone coordinates as the Intent's strings, shown as-is in the description and parsed with
     * Double.parseDouble only when markers are drawn.
     */
    private String latitude;
    private String longitude;
    /**
     * Current-location marker; stays null until handleNewLocation or onConnected receives a
     * location.
     */
    private MarkerOptions markerOptions;
    private ImageView imgColorbar;
    /**
     * Twelve digits: year, month, day, hour, then the fixed minute 50, e.g. 201510261550; used in
     * every tile URL.
     */
    private String urlDateTime;
    /**
     * Static, so shared by every instance; onCreate sets all five from urlDateTime, and
     * requestImage reads sDay and sMonth.
     */
    private static String sYear, sMonth, sDay, sHour, sMinute;
    /**
     * Cut-off in the same yyyyMMddHH digits as imageDate; a later image switches requestImage to
     * the new_ prefix and the 6x6 grid.
     */
    long maxDate = 2015102615;
    /**
     * Set from date plus hour in onCreate, then overwritten in requestImage from the first ten
     * digits of urlDateTime.
     */
    long imageDate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cyclone_detail);
        // Starts the asynchronous map lookup early; googleMap stays null until onMapReady runs.
        setUpMapIfNeeded();
        Context mContext = getApplicationContext();
        lang = getResources().getConfiguration().locale.getLanguage();

        TextView txt_title = findViewById(R.id.txt_title);
        TextView txt_description = findViewById(R.id.txt_description);
        btnSurface = findViewById(R.id.btn_surface);
        btnSurface.setOnClickListener(this);
        btnBrightness = findViewById(R.id.btn_brightness);
        btnBrightness.setOnClickListener(this);

        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        String speed = intent.getStringExtra("speed");
        latitude = intent.getStringExtra("latitude");
        longitude = intent.getStringExtra("longitude");
        String wind = intent.getStringExtra("wind");
        String gusts = intent.getStringExtra("gusts");
        String date = intent.getStringExtra("date");
        String time = intent.getStringExtra("time");
        Boolean status = intent.getBooleanExtra("status", false);

        Log.d("LOG SEND NOFI : ", name + " " + latitude + " " + longitude + " " + wind + " " + gusts + " " + date + " " + time + " " + status);
        txt_title.setText(name);
        // date must hold at least eight digits in yyyyMMdd order and time at least two for the
        // hour; a shorter or missing extra throws here and the activity cannot open.
        String year = date.substring(0, 4);
        String month = date.substring(4, 6);
        String day = date.substring(6, 8);
        String hour = time.substring(0, 2);
        // The month number, 1 to 12, is mapped to a localized month-name resource.
        String nameMonth = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(month)));
        // English text puts the month before the day and uses the Gregorian year; any other
        // language puts the day first and shows the Buddhist year. wind and gusts must parse as
        // integers.
        if ("en".equals(lang)) {
            String displayYear = date.substring(0, 4);
            txt_description.setText(String.format(getString(R.string.cyclone_detail_description), nameMonth, day, displayYear, hour, latitude, longitude, Integer.parseInt(wind), Integer.parseInt(gusts)));

        } else {
            String displayYear = Utilities.toBuddhistYear(date.substring(0, 4));
            txt_description.setText(String.format(getString(R.string.cyclone_detail_description), day, nameMonth, displayYear, hour, latitude, longitude, Integer.parseInt(wind), Integer.parseInt(gusts)));
        }
        // For example, date 20151026 and time 1530 give 2015102615.
        imageDate = Long.parseLong(date + hour);
        queue = Volley.newRequestQueue(mContext);
        // The same example gives 201510261550.
        urlDateTime = year + month + day +  hour + "50";
        if (!urlDateTime.isEmpty()) {
            urlDateTime = urlDateTime.substring(0, 12);

            // Only Thai converts sYear, while the description above converts the year for every
            // language other than English.
            if ("th".equals(lang)) {
                sYear = Utilities.toBuddhistYear(urlDateTime.substring(0, 4));
            } else {

                sYear = urlDateTime.substring(0, 4);
            }
            sMonth = urlDateTime.substring(4, 6);
            sDay = urlDateTime.substring(6, 8);
            sHour = urlDateTime.substring(8, 10);
            sMinute = urlDateTime.substring(10, 12);
            // No location has arrived yet at this point, so markerOptions is still null and no
            // marker is added.
            requestImage("rr", urlDateTime);
        }
        googleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
        // Both location sources are started, and whichever reports first sets markerOptions.
        locationProvider = new LocationProvider(mContext, this);
        locationProvider.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retries the map lookup if the activity resumes before onMapReady has run.
        setUpMapIfNeeded();
        locationProvider.connect();
        if (googleApiClient != null) googleApiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates while the activity is hidden; onResume reconnects both sources.
        locationProvider.disconnect();
        googleApiClient.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every tile request tagged with TAG, which overlayImage sets on each request, and
        // ends the queue's threads.
        queue.cancelAll(TAG);
        queue.stop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Drops pending tile downloads so that no tile responses are delivered after the user
        // leaves.
        queue.cancelAll(TAG);
    }

    @Override
    public void onClick(View v) {
        // Both buttons reuse the timestamp from onCreate and differ only in the type code, rr or
        // tb, which selects the image folder and the file prefix.
        switch (v.getId()) {
            case R.id.btn_surface:
                requestImage("rr", urlDateTime);
                break;
            case R.id.btn_brightness:
                requestImage("tb", urlDateTime);
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap mMap) {
        // Stores the map that getMapAsync delivers; tile overlays and markers check this field
        // before drawing.
        googleMap = mMap;
    }

    @Override
    public void handleNewLocation(Location location) {
        Log.d(LOG_TAG, location.toString());
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        markerOptions = new MarkerOptions().position(latLng).title(getResourceString(R.string.current_location));
        // The camera always centres on latitude 0, longitude 140 at zoom 1, not on the fix.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 140), 1f);
        // onMapReady may not have set googleMap yet; the next fix adds the markers then.
        if (googleMap == null) {
            return;
        }
        googleMap.addMarker(markerOptions);
        googleMap.animateCamera(cameraUpdate);
        // The cyclone gets a yellow default marker at the coordinates from the Intent.
        LatLng latLng2 = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
        googleMap.addMarker(new MarkerOptions()
                .position(latLng2)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));
    }

    /**
     * Turns off the map's on-screen controls and shows satellite imagery.
     */
    private void setUpMap() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }

    private void setUpMapIfNeeded() {
        if (googleMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(this);
            if (googleMap != null) {
                setUpMap();
            }
        }
    }

    private String getResourceString(int id) {
        return getResources().getString(id);
    }

    private void requestImage(String type, String urlDateTime) {
        // Cancels tiles still pending from an earlier call, so switching between rr and tb does
        // not mix downloads of both types.
        queue.cancelAll(TAG);
        String typeName = getResourceString(Utilities.getTypeResource(type));
        int day = Integer.parseInt(sDay);
        String month = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(sMonth)));

        // Re-adds the current-location marker when a location has already been received.
        if (markerOptions != null) {
            googleMap.addMarker(markerOptions);
        }
        double south = 0;
        double north = 0;
        double west = 0;
        double east = 0;
        imageDate = Long.parseLong(urlDateTime.substring(0, 10));

        // typeCode names the folder and fileType the file prefix; both gain new_ once imageDate
        // passes maxDate, while a type other than rr or tb gets the prefix only on the folder.
        String typeCode = type;
        if (maxDate < imageDate) {
            typeCode = "new_" + type;
        }

        String fileType = type;
        switch (type) {
            case "rr":
                if (maxDate < imageDate) {
                    fileType = "new_" + type;
                }
                break;
            case "tb":
                if (maxDate < imageDate) {
                    fileType = "new_" + type;
                }
                break;
        }
        // Newer imagery is split into 6x6 tiles of 20 degrees, older imagery into 12x12 tiles of 10 degrees.
        if (maxDate < imageDate) {
            // Both grids cover latitudes -60 to 60 and longitudes 80 to 200; i counts rows from
            // the south, j counts columns from the west, and both appear in the URL.
            south = -60;
            north = -40;
            west = 80;
            east = 100;
            for (int i = 1; i <= 6; i++) {
                LatLngBounds latLngBounds2 = new LatLngBounds(
                        new LatLng(south, west),
                        new LatLng(north, east));
                // For example, i=2 and j=3 give south -40, north -20, west 120 and east 140, with
                // a URL ending new_rr_201510261650_2_3.png.
                for (int j = 1; j <= 6; j++) {
                    String url = "http://www.weatherdata.example/wmo_data/google_map/mtsat_retrievals/new_mtsat/" + typeCode + "/" + fileType + "_" + urlDateTime + "_" +
                            i + "_" + j + ".png";
                    Log.e(LOG_TAG, url);
                    overlayImage(url, latLngBounds2);
                    // Bounds are rebuilt after each step, so each overlayImage call receives the
                    // bounds of its own column j.
                    west += 20;
                    east += 20;
                    latLngBounds2 = new LatLngBounds(
                            new LatLng(south, west),
                            new LatLng(north, east));
                }
                // Moves to the next row one tile further north and resets longitude to the first
                // column.
                south += 20;
                north += 20;
                west = 80;
                east = 100;
            }
        } else {
            south = -60;
            north = -50;
            west = 80;
            east = 90;
            // Older imagery uses 12 rows by 12 columns of 10-degree tiles; for example, i=12 and
            // j=12 span latitude 50 to 60 and longitude 190 to 200.
            for (int i = 1; i <= 12; i++) {
                LatLngBounds latLngBounds2 = new LatLngBounds(
                        new LatLng(south, west),
                        new LatLng(north, east));
                for (int j = 1; j <= 12; j++) {
                    String url = "http://www.weatherdata.example/wmo_data/google_map/mtsat_retrievals/new_mtsat/" + typeCode + "/" + fileType + "_" + urlDateTime + "_" +
                            i + "_" + j + ".png";
                    Log.e(LOG_TAG, url);
                    overlayImage(url, latLngBounds2);
                    west += 10;
                    east += 10;
                    latLngBounds2 = new LatLngBounds(
                            new LatLng(south, west),
                            new LatLng(north, east));
                }
                south += 10;
                north += 10;
                west = 80;
                east = 90;
            }
        }
    }

    private void overlayImage(String url, final LatLngBounds latLngBounds) {
        // Width and height limits of 0 let Volley decode the bitmap at full size; responses and
        // errors arrive on the main thread, where the map may be changed.
        ImageRequest imageRequest = new ImageRequest(url,
                new com.android.volley.Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // Transparency 0.6 leaves the map partly visible beneath the tile.
                        GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                                .image(BitmapDescriptorFactory.fromBitmap(response))
                                .positionFromBounds(latLngBounds)
                                .transparency(0.6f);
                        // A tile that comes before onMapReady has set googleMap is not shown.
                        if (googleMap != null) {
                            googleMap.addGroundOverlay(groundOverlayOptions);
                        }
                    }
                }, 0,
                0, ImageView.ScaleType.FIT_XY, null,
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed tile is only logged, leaving a gap in the grid.
                        error.printStackTrace();
                        Log.e(LOG_TAG, "Cannot Load image may be URL invalid");
                    }
                }
        ) {
            @Override
            public Priority getPriority() {
                // Low priority lets other requests in this queue go first.
                return Priority.LOW;
            }
        };
        // This tag is what cancelAll(TAG) matches in requestImage, onBackPressed and onDestroy.
        imageRequest.setTag(TAG);
        queue.add(imageRequest);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            // With fine location granted, the last known fix draws the same markers and camera
            // move as handleNewLocation; otherwise permission is requested with request code 0.
            int res = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (res == PackageManager.PERMISSION_GRANTED) {
                Location location = LocationServices.FusedLocationApi.getLastLocation(
                        googleApiClient);
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                markerOptions = new MarkerOptions().position(latLng).title(getResourceString(R.string.current_location));
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 140), 1f);
                googleMap.addMarker(markerOptions);
                googleMap.animateCamera(cameraUpdate);

                LatLng latLng2 = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                googleMap.addMarker(new MarkerOptions()
                        .position(latLng2)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));

            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
