/*
 * Shows long-term weather forecast images for Southeast Asia as half-transparent tiles over a
 * Google Map. Creating the view fetches a list of forecast times and draws rainfall tiles for the
 * time at the end of its first line. Buttons then switch the variable, step the time or open a
 * picker, and each of these paths ends in requestImage. requestImage clears the map, updates the
 * colour bar and caption, and queues tile downloads. Map, place search and location all arrive
 * through callbacks, so code paths check whether googleMap has been set yet. The static time
 * parts, imageType and the two flags are shared by every instance and outlive the view.
 */
package com.velrano.wmapp.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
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
import com.velrano.wmapp.adapter.AutoCompleteAdapter;
import com.velrano.wmapp.service.LocationProvider;
import com.velrano.wmapp.service.StandardRequestQueue;
import com.velrano.wmapp.utils.Utilities;

/**
 * One object is the callback for every asynchronous source: the map, clicks, search suggestions,
 * location fixes, the time-list request, the date picker, place lookups and the Play services
 * connection.
 */
public class AsiaLongTermWeatherForecasts extends Fragment implements
        OnMapReadyCallback, View.OnClickListener,
        AdapterView.OnItemClickListener,
        LocationProvider.LocationCallback,
        StandardRequestQueue.RequestCallback,
        PickerDialog.PickerDialogCallback,
        ResultCallback<PlaceBuffer>,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {
    /**
     * Not a log tag: every tile request is tagged with it, so requestImage and onDestroyView can
     * cancel that batch as a group.
     */
    private final String TAG = "WMApp";
    /**
     * Log and picker-dialog tag, taken from AsiaShortTermWeatherForecasts' simple name.
     */
    private final String LOG_TAG = AsiaShortTermWeatherForecasts.class.getSimpleName();

    private GoogleMap googleMap;
    private GoogleApiClient googleApiClient;
    private LocationProvider locationProvider;
    private AutoCompleteAdapter adapter;
    /**
     * Null until the first location arrives from onConnected or handleNewLocation.
     */
    private LatLng myCoordinate;
    private FloatingActionButton fabMapType;
    private RequestQueue queue;
    /**
     * Time key in yyyyMMddHH form for the forecast on screen. It stays null until the time list
     * arrives, and onClick ignores drawing, stepping and picker buttons while it is null.
     */
    private String urlDateTime;
    private TextView txtDescription;
    private ImageView imgColorbar;
    private MessageDialog messageDialog;
    /**
     * Kept so requestImage can put the location marker back after googleMap.clear() removes it.
     */
    private MarkerOptions markerOptions;
    private String lang;

    /**
     * Variable currently drawn ("rr", "temp", "rh" or "wind"), reused by the step and picker
     * paths.
     */
    private static String imageType;
    /**
     * sYear to sHour are the four slices of urlDateTime, used by the caption and to seed the
     * picker.
     */
    private static String sYear;
    private static String sMonth;
    private static String sDay;
    private static String sHour;
    /**
     * True while the satellite map type is showing.
     */
    private static boolean mapFlag;
    /**
     * Limits the "no data" dialog to one per batch of tiles; requestImage clears it before each
     * batch.
     */
    private static boolean dialogFlag;


    public AsiaLongTermWeatherForecasts() {
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_long_term_weather_forecasts, container, false);
        Context context = getContext();
        // Only "en" gets English colour bars and caption order; every other language gets the
        // other set of drawables and the Buddhist-year caption.
        lang = getResources().getConfiguration().locale.getLanguage();

        // Build the Play services client for use by the Fused Location Provider and the Places API.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();

        AutoCompleteTextView autoComplete = view.findViewById(R.id.search_box);
        autoComplete.setOnItemClickListener(this);
        adapter = new AutoCompleteAdapter(getContext(), googleApiClient, null, null);
        autoComplete.setAdapter(adapter);

        // Both flags are static and could hold values from an earlier instance. Resetting mapFlag
        // keeps it matched with the normal map type set by setUpMap.
        dialogFlag = false;
        mapFlag = false;
        fabMapType = view.findViewById(R.id.fab_map_type);
        fabMapType.setOnClickListener(this);
        txtDescription = view.findViewById(R.id.txt_description);
        imgColorbar = view.findViewById(R.id.img_colorbar);
        if ("en".equals(lang)) {
            imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_surface);
        } else {
            imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_surface);
        }

        FloatingActionButton fabPrecipitation = view.findViewById(R.id.fab_surface);
        fabPrecipitation.setOnClickListener(this);
        FloatingActionButton fabWind = view.findViewById(R.id.fab_wind);
        fabWind.setOnClickListener(this);
        FloatingActionButton fabTemperature = view.findViewById(R.id.fab_temp);
        fabTemperature.setOnClickListener(this);
        FloatingActionButton fabHumidity = view.findViewById(R.id.fab_humidity);
        fabHumidity.setOnClickListener(this);
        ImageButton btnCalendar = view.findViewById(R.id.btn_calendar);
        btnCalendar.setOnClickListener(this);
        ImageButton btnLocation = view.findViewById(R.id.btn_location);
        btnLocation.setOnClickListener(this);
        ImageButton btnPrevious = view.findViewById(R.id.btn_previous);
        btnPrevious.setOnClickListener(this);
        ImageButton btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);


        setUpMapIfNeeded();
        // The queue belongs to this view; onDestroyView cancels and stops it.
        queue = Volley.newRequestQueue(context);
        String url = "http://www.forecast-host.example/wmo_data/google_map/weather_forecasting/dbs/db_list_d1_long";
        StandardRequestQueue requestLongTermTime = new StandardRequestQueue(context, this);
        // The time list comes back in onRequestSuccess, which sets urlDateTime and draws the first
        // tiles.
        requestLongTermTime.request(url);
        // Built here but only connected while the fragment is resumed (onResume/onPause).
        locationProvider = new LocationProvider(context, this);
        return view;
    }


    @Override
    public void onDestroyView() {
        // Drops pending tile requests so their callbacks do not touch the map or views after the
        // view is gone. overlayImage tags every request with TAG.
        queue.cancelAll(TAG);
        // The next view makes its own queue, so this one's threads are ended.
        queue.stop();
        Log.d(LOG_TAG, "Request Canceled");

        // Any exception from removing the map fragment is printed and ignored, so the view
        // teardown still runs.
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (fragment != null) {
            try {
                getFragmentManager().beginTransaction().remove(fragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroyView();
    }


    @Override
    public void onStart() {
        super.onStart();
        if (googleApiClient != null) {
            // Connecting leads to onConnected, which reads the last known location.
            googleApiClient.connect();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Repeats the map request only while googleMap is still null.
        setUpMapIfNeeded();
        locationProvider.connect();
    }


    @Override
    public void onPause() {
        super.onPause();
        locationProvider.disconnect();
    }


    @Override
    public void onStop() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        super.onStop();
    }


    @Override
    public void handleNewLocation(Location location) {
        Log.d(LOG_TAG, location.toString());
        myCoordinate = new LatLng(location.getLatitude(), location.getLongitude());
        markerOptions = new MarkerOptions()
                .position(myCoordinate)
                .title(getResourceString(R.string.current_location));

        // The camera goes to a fixed regional view (15N, 115E at zoom 3), not to the fix; the fix
        // only places the marker.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(15, 115), 3);
        // A fix can come before onMapReady; requestImage adds the marker once it draws.
        if (googleMap == null) {
            return;
        }
        googleMap.addMarker(markerOptions);
        googleMap.animateCamera(cameraUpdate);
    }


    @Override
    public void onClick(View v) {
        // Until the time list has set a time there is nothing to draw, step from or pick around.
        if (urlDateTime == null && v.getId() != R.id.fab_map_type && v.getId() != R.id.btn_location) {
            return;
        }
        switch (v.getId()) {
            case R.id.fab_wind:
                requestImage("wind", urlDateTime);
                break;

            case R.id.fab_temp:
                requestImage("temp", urlDateTime);
                break;

            case R.id.fab_humidity:
                requestImage("rh", urlDateTime);
                break;

            case R.id.fab_surface:
                requestImage("rr", urlDateTime);
                break;

            case R.id.fab_map_type:
                // The label names the type the next press switches to, so it reads "satellite"
                // while the normal map shows.
                if (mapFlag) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    fabMapType.setLabelText(getResourceString(R.string.satellite));
                    mapFlag = false;
                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    fabMapType.setLabelText(getResourceString(R.string.normal));
                    mapFlag = true;
                }
                Log.d(LOG_TAG, "" + mapFlag);
                break;

            case R.id.btn_location:
                // A press before the map is ready or before any location is known can throw here;
                // the exception is logged and the press does nothing.
                try {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(myCoordinate, 8);
                    googleMap.animateCamera(cameraUpdate);
                } catch (Exception e) {
                    Log.d("Error", "Zoom Error");
                }
                break;

            case R.id.btn_previous:
                // The stepped key is split back into the static parts so the caption and the
                // picker follow it. The substrings need the key to keep its 10 characters.
                urlDateTime = Utilities.previousPhase(urlDateTime, 10, 3);
                sYear = urlDateTime.substring(0, 4);
                sMonth = urlDateTime.substring(4, 6);
                sDay = urlDateTime.substring(6, 8);
                sHour = urlDateTime.substring(8, 10);
                requestImage(imageType, urlDateTime);
                Log.d(LOG_TAG, urlDateTime);
                break;

            case R.id.btn_next:
                urlDateTime = Utilities.nextPhase(urlDateTime, 10, 3);
                sYear = urlDateTime.substring(0, 4);
                sMonth = urlDateTime.substring(4, 6);
                sDay = urlDateTime.substring(6, 8);
                sHour = urlDateTime.substring(8, 10);
                requestImage(imageType, urlDateTime);
                Log.d(LOG_TAG, urlDateTime);
                break;

            case R.id.btn_calendar:
                FragmentManager fm = getFragmentManager();
                // The picker opens at the current time; a confirmed choice returns through
                // onPositivePress.
                PickerDialog.newInstance(getResourceString(R.string.picker_dialog_title), sYear, sMonth, sDay, sHour, R.array.time_array_3, this).show(fm, LOG_TAG);
                break;

            default:
                break;
        }
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(LOG_TAG, "Connection fail result: " + connectionResult.getErrorMessage());
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The suggestion gives only a place id; the coordinates come later through onResult.
        final String placeId = adapter.getItem(position).getPlaceId();
        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(googleApiClient, placeId);
        placeResult.setResultCallback(this);
    }


    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        setUpMap();
    }


    @Override
    public void onPositivePress(String year, String month, String day, String hour, String minute) {
        Log.d(LOG_TAG, year + month + day + hour);
        sYear = year;
        sMonth = month;
        sDay = day;
        sHour = hour;
        urlDateTime = sYear + sMonth + sDay + sHour;
        // Redraws the variable already on screen at the new time.
        requestImage(imageType, urlDateTime);
    }


    @Override
    public void onRequestSuccess(String response) {
        // The list can arrive after the user has left the page.
        if (!isAdded()) {
            return;
        }
        String[] times = response.split("\n");
        // The first line ends with the latest date and hour (yyyyMMddHH)
        urlDateTime = times[0].substring(times[0].length() - 10);
        if (!urlDateTime.isEmpty()) {
            sYear = urlDateTime.substring(0, 4);
            sMonth = urlDateTime.substring(4, 6);
            sDay = urlDateTime.substring(6, 8);
            sHour = urlDateTime.substring(8, 10);
            // Rainfall ("rr") is the variable shown first, matching the colour bar set in
            // onCreateView.
            requestImage("rr", urlDateTime);
        }
    }


    @Override
    public void onResult(PlaceBuffer places) {
        //Hide the keyboard
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The buffer is released on both the failure and the success path.
        if (!places.getStatus().isSuccess()) {
            places.release();
            return;
        }

        // Only the first returned place is used, and the camera zooms to it at level 8.
        final Place place = places.get(0);
        LatLng center = new LatLng(place.getLatLng().latitude, place.getLatLng().longitude);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(center, 8);
        googleMap.animateCamera(cameraUpdate);

        places.release();
    }


    private void setUpMapIfNeeded() {
        if (googleMap == null) {
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
            if (googleMap != null) {
                setUpMap();
            }
        }
    }


    private void setUpMap() {
        // The built-in location, zoom, toolbar and indoor controls are hidden. The layout supplies
        // its own location button, and these settings are applied each time a map is received.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

    }


    private String getResourceString(int id) {
        return getResources().getString(id);
    }


    private void requestImage(final String type, final String dateTime) {
        // Drops tiles still queued for the previous selection, so they cannot land on the map
        // after it is cleared for this one.
        queue.cancelAll(TAG);
        // The time list can come before onMapReady; there is nothing to clear then.
        if (googleMap != null) {
            googleMap.clear();
        }
        dialogFlag = false;
        imageType = type;

        // Caption pieces: parseInt turns a two-digit part such as "07" into 7, and the month
        // number selects a month-name string.
        String imgType = getResourceString(Utilities.getTypeResource(imageType));
        int day = Integer.parseInt(sDay);
        String month = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(sMonth)));
        switch (type) {
            case "rr":
                if ("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_surface);
                } else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_surface);
                }
                break;
            case "temp":
                if ("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_temperature);
                } else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_temperature);
                }
                break;
            case "rh":
                if ("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_humidity);
                } else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_humidity);
                }
                break;
            case "wind":
                if ("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_long_term_forecasts_wind);
                } else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_long_term_forecasts_wind);
                }
                break;
        }
        // English puts month before day and uses the Gregorian year. The other language puts day
        // first and uses the Buddhist year. The minute is always shown as "00".
        if ("en".equals(lang)) {
            txtDescription.setText(String.format(getString(R.string.short_term_description)
                    , imgType, month, day, sYear, sHour, "00"));
        } else {
            String sBuddhistYear = Utilities.toBuddhistYear(sYear);
            txtDescription.setText(String.format(getString(R.string.short_term_description)
                    , imgType, day, month, sBuddhistYear, sHour, "00"));
        }


        // googleMap.clear() above also removed the location marker, so it is added again if a
        // location is known.
        if (markerOptions != null && googleMap != null) {
            googleMap.addMarker(markerOptions);
        }

        // Tile the overlay as a 3 x 5 grid of 10-degree cells starting at 0N, 90E
        double south = 0;
        double north = 10;
        for (int ir = 1; ir <= 3; ir++) {
            double west = 90;
            double east = 100;
            for (int ic = 1; ic <= 5; ic++) {
                // The file name adds "00" minutes to the key. For "wind" with key K, row 1 and
                // column 2, it is wind/wind_K00_1_2.png.
                String imageUrl = "http://www.forecast-host.example/wmo_data/google_map/weather_forecasting/longterm_se_new/"
                        + imageType + "/"
                        + imageType + "_" + dateTime + "00" + "_" + ir + "_" + ic + ".png";

                LatLngBounds latLngBounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
                Log.d(LOG_TAG, imageUrl);
                overlayImage(imageUrl, latLngBounds);
                west += 10;
                east += 10;
            }
            south += 10;
            north += 10;
        }
    }


    private void overlayImage(String url, final LatLngBounds latLngBounds) {
        // Max width and height of 0 tell Volley not to scale the bitmap down. Each tile is drawn
        // stretched into its bounds at half transparency.
        ImageRequest request = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        // Add overlay image
                        GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                                .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                                .positionFromBounds(latLngBounds)
                                .transparency((float) 0.5);
                        // A tile can arrive before onMapReady; it is not laid then.
                        if (googleMap != null) {
                            googleMap.addGroundOverlay(groundOverlayOptions);
                        }
                    }
                }, 0, 0, ImageView.ScaleType.FIT_XY, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, "Error loading image");
                        // Only the first failed tile in a batch shows a dialog; later failures in
                        // the same batch are only logged.
                        if (!dialogFlag) {
                            messageDialog = MessageDialog.newInstance(getResourceString(R.string.announce), getResourceString(R.string.no_data));
                            messageDialog.show(getFragmentManager(), MessageDialog.ANNOUNCEMENT_DIALOG_TAG);
                            dialogFlag = true;
                        }
                    }
                }
        ) {
            @Override
            public Priority getPriority() {
                return Priority.LOW;
            }
        };
        request.setTag(TAG);
        queue.add(request);
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION);

            // Without permission it only asks for it, with request code 0, and no location is read
            // on this pass.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

                // Any exception in this block shows a "Cannot get current location" alert whose
                // button only dismisses it. That includes a missing last location or a map not
                // ready yet.
                myCoordinate = new LatLng(location.getLatitude(), location.getLongitude());
                markerOptions = new MarkerOptions()
                        .position(myCoordinate)
                        .title(getResources().getString(R.string.current_location));

                // Same fixed regional view as handleNewLocation.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(15, 115), 3);
                googleMap.addMarker(markerOptions);
                googleMap.animateCamera(cameraUpdate);
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        0);
            }

        } catch (Exception e) {
            Log.d("Error", "On connect Error");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Cannot get current location.");
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.show();
        }


    }


    /**
     * Does nothing; a suspended connection is not handled.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }
}
