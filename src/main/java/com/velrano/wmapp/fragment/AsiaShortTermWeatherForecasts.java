/*
 * Draws forecast images on a Google Map as fifteen half-transparent tiles covering latitudes 0 to
 * 30 and longitudes 90 to 140, for one product type and one hour held as a yyyyMMddHH string. A
 * stored preference decides where the first hour comes from: the device clock, or the first line
 * of a list fetched from Constant.WMO_POINTER. After that, the step buttons, the picker and the
 * type buttons all lead to requestImage, which clears the map, sets the colour bar and caption,
 * and queues the tiles on one Volley queue. A GoogleApiClient, connected in onStart and
 * disconnected in onStop, feeds the location marker and the place search. The date parts, current
 * type and flags are static, so every instance shares them.
 */
package com.velrano.wmapp.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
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
import com.velrano.wmapp.dialog.PopupDateSelectFragment;
import com.velrano.wmapp.service.LocationProvider;
import com.velrano.wmapp.service.StandardRequestQueue;
import com.velrano.wmapp.utils.Constant;
import com.velrano.wmapp.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AsiaShortTermWeatherForecasts extends Fragment implements
        OnMapReadyCallback, View.OnClickListener, AdapterView.OnItemClickListener, LocationProvider.LocationCallback,
        StandardRequestQueue.RequestCallback, PickerDialog.PickerDialogCallback,
        ResultCallback<PlaceBuffer>, GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    /**
     * Put on every tile request so that requestImage and onDestroyView can drop all pending tiles
     * with one cancelAll call.
     */
    private final String TAG = "WMApp";
    private final String LOG_TAG = AsiaShortTermWeatherForecasts.class.getSimpleName();

    private RequestQueue queue;
    private GoogleMap googleMap;
    private LatLng myCoordinate;
    private MarkerOptions markerOptions;
    private String lang;
    private TextView txtDescription;
    private ImageView imgColorbar;
    private AutoCompleteAdapter adapter;
    private GoogleApiClient googleApiClient;
    /**
     * Slices of urlDateTime, four, two, two and two digits long; they seed the picker and fill the
     * caption, and being static they outlive the view.
     */
    private static String sYear, sMonth, sDay, sHour;
    private String urlDateTime;
    private FloatingActionButton fabMapType;
    /**
     * True while the satellite map type is shown; the map-type button flips it and swaps its
     * label.
     */
    private static boolean mapFlag;
    /**
     * Set once the first failed tile of a batch has shown the no-data dialog, so fifteen failures
     * give one dialog; requestImage clears it for each new batch.
     */
    private static boolean dialogFlag;
    private LocationProvider locationProvider;
    /**
     * Last product code drawn; the step buttons and the picker reuse it when only the time
     * changes.
     */
    private static String imageType;
    private MessageDialog messageDialog;

    /**
     * Inflates the layout, builds the API client and search box, routes every button to onClick,
     * and starts finding the first hour, which in both branches ends in requestImage.
     */
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_short_term_weather_forecasts, container, false);
        Context context = getContext();
        lang = getResources().getConfiguration().locale.getLanguage();

        // The client is only built here; onStart connects it, and onConnected then reads the last
        // known location.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
        AutoCompleteTextView searchBox = view.findViewById(R.id.search_box);
        searchBox.setOnItemClickListener(this);
        // Suggestions are drawn through googleApiClient, and onItemClick reads the place id from
        // the chosen suggestion.
        adapter = new AutoCompleteAdapter(getContext(), googleApiClient, null, null);
        searchBox.setAdapter(adapter);

        // mapFlag starts false to match the normal map type that setUpMap sets.
        dialogFlag = false;
        mapFlag = false;
        fabMapType = view.findViewById(R.id.fab_map_type);
        fabMapType.setOnClickListener(this);
        txtDescription = view.findViewById(R.id.txt_description);
        imgColorbar = view.findViewById(R.id.img_colorbar);
        // Colour bar for the default "rr" type; requestImage sets it again for whatever type it
        // draws.
        if("en".equals(lang)) {
            imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_surface);
        } else {
            imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_surface);
        }
        view.findViewById(R.id.fab_surface).setOnClickListener(this);
        view.findViewById(R.id.fab_wind).setOnClickListener(this);
        view.findViewById(R.id.fab_temp).setOnClickListener(this);
        view.findViewById(R.id.fab_hydrometer).setOnClickListener(this);
        view.findViewById(R.id.fab_humidity).setOnClickListener(this);
        view.findViewById(R.id.fab_solar).setOnClickListener(this);
        view.findViewById(R.id.btn_calendar).setOnClickListener(this);
        view.findViewById(R.id.btn_location).setOnClickListener(this);
        view.findViewById(R.id.btn_previous).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);

        // Date selection preferences: ask once, then use either the current time or the latest data set
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("wmapp", Context.MODE_PRIVATE);
        boolean isSave = sharedPreferences.getBoolean("short_save", false);
        if (!isSave) {
            new PopupDateSelectFragment().show(getActivity().getSupportFragmentManager(), "dialog");
        }
        // The popup does not block, so this reads whatever value was stored before it is answered.
        boolean isSelectNow = sharedPreferences.getBoolean("short_select_now", false);
        if(isSelectNow) {
            // The hour is the device's local hour, for example a clock at 14:35 gives "14".
            // Slicing at 0-4, 4-6, 6-8 and 8-10 gives the year, month, day and hour.
            queue = Volley.newRequestQueue(context);
            urlDateTime = getCurrentDate();
            if(!urlDateTime.isEmpty()) {
                sYear = urlDateTime.substring(0, 4);
                sMonth = urlDateTime.substring(4, 6);
                sDay = urlDateTime.substring(6, 8);
                sHour = urlDateTime.substring(8, 10);
                Log.d(LOG_TAG,urlDateTime);
                requestImage("rr", urlDateTime);
            }
        } else {
            // Here the hour arrives later in onRequestSuccess. Both branches make the queue before
            // any request, because requestImage and overlayImage need it.
            queue = Volley.newRequestQueue(context);
            new StandardRequestQueue(context, this).request(Constant.WMO_POINTER);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelled Volley requests deliver nothing, so no tile or error listener runs against the
        // view being torn down.
        queue.cancelAll(TAG);
        // The next view makes its own queue, so this one's threads are ended.
        queue.stop();
        Log.d(LOG_TAG, "Request Cancelled");
        // The map fragment is found through the child manager. An exception from the removal is
        // printed and does not stop super.onDestroyView.
        SupportMapFragment f = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (f != null)
            try {
                getFragmentManager().beginTransaction().remove(f).commit();
            } catch(Exception e) {
                e.printStackTrace();
            }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client is built in onCreateView, which runs before onStart.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Only a connected client is disconnected; the next onStart connects it again, and
        // onConnected runs once more.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Receives the map requested in setUpMapIfNeeded. The centre (15, 115) is the middle of the
     * tile grid, (0+30)/2 and (90+140)/2, shown at zoom 3.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        setUpMap();
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(15.0, 115.0), 3.0f));
    }

    /**
     * Dispatches every button. Except for map type and location, each button needs urlDateTime,
     * which is set either in onCreateView or in onRequestSuccess.
     */
    @Override
    public void onClick(View view) {
        FragmentManager fragmentManager;
        CameraUpdate cameraUpdate;
        // Until the date list has set a time there is nothing to draw, step from or pick around.
        if (urlDateTime == null && view.getId() != R.id.fab_map_type && view.getId() != R.id.btn_location) {
            return;
        }
        switch (view.getId()) {
            case R.id.fab_map_type:
                if (!mapFlag) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    fabMapType.setLabelText(getResourceString(R.string.normal));
                    mapFlag = true;
                }
                else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    fabMapType.setLabelText(getResourceString(R.string.satellite));
                    mapFlag = false;
                }
                break;
            // Zooms to level 8 on the last known position; any exception from building or
            // animating the update is only logged.
            case R.id.btn_location:
                try {
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(myCoordinate, 8);
                    googleMap.animateCamera(cameraUpdate);
                } catch (Exception e) {
                    Log.d("Error", "Zoom Error");
                }
                break;
            // The picker opens at the current date parts with the choices in R.array.time_array
            // and reports back through onPositivePress.
            case R.id.btn_calendar:
                fragmentManager = getFragmentManager();
                PickerDialog.newInstance(getResourceString(R.string.picker_dialog_title), sYear, sMonth,
                        sDay, sHour, R.array.time_array,
                        this).show(fragmentManager, LOG_TAG);
                break;
            case R.id.btn_previous:

                // The result is sliced like the original, so it must keep the ten-character
                // yyyyMMddHH form; the product type stays imageType.
                urlDateTime = Utilities.previousPhase(urlDateTime, 10, 1);
                sYear = urlDateTime.substring(0, 4);
                sMonth = urlDateTime.substring(4, 6);
                sDay = urlDateTime.substring(6, 8);
                sHour = urlDateTime.substring(8, 10);
                requestImage(imageType, urlDateTime);
                Log.d(LOG_TAG, urlDateTime);
                break;
            case R.id.btn_next:

                urlDateTime = Utilities.nextPhase(urlDateTime, 10, 1);
                sYear = urlDateTime.substring(0, 4);
                sMonth = urlDateTime.substring(4, 6);
                sDay = urlDateTime.substring(6, 8);
                sHour = urlDateTime.substring(8, 10);
                requestImage(imageType, urlDateTime);
                Log.d(LOG_TAG, urlDateTime);
                break;
            // Each type button redraws the same hour with its own product code. requestImage uses
            // that code as the URL folder and file prefix and to pick the colour bar.
            case R.id.fab_surface:
                requestImage("rr", urlDateTime);
                break;
            case R.id.fab_wind:
                requestImage("wind", urlDateTime);
                break;
            case R.id.fab_temp:
                requestImage("temp", urlDateTime);
                break;
            case R.id.fab_hydrometer:
                requestImage("int_precip", urlDateTime);
                break;
            case R.id.fab_humidity:
                requestImage("rh", urlDateTime);
                break;
            case R.id.fab_solar:
                requestImage("swdown", urlDateTime);
                break;
        }
    }

    /**
     * Sets the same marker as onConnected. The camera goes to the grid centre, not to the
     * location. The marker is kept in markerOptions so requestImage can add it again after
     * clearing the map.
     */
    @Override
    public void handleNewLocation(Location location) {
        Log.d(LOG_TAG, location.toString());
        myCoordinate = new LatLng(location.getLatitude(), location.getLongitude());
        markerOptions = new MarkerOptions().position(
                myCoordinate).title(getResources().getString(R.string.current_location));
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(15.0, 115.0), 3.0f);
        googleMap.addMarker(markerOptions);
        googleMap.animateCamera(cameraUpdate);
    }

    @Override
    public void onRequestSuccess(String response) {
        // The list can arrive after the user has left the page.
        if (!isAdded()) {
            return;
        }
        // Only the first line is used, and its last ten characters are taken as yyyyMMddHH, so
        // that line must be at least ten characters long.
        String times [] = response.split("\n");
        urlDateTime = times[0].substring(times[0].length() - 10);
        if(!urlDateTime.isEmpty()) {
            sYear = urlDateTime.substring(0, 4);
            sMonth = urlDateTime.substring(4, 6);
            sDay = urlDateTime.substring(6, 8);
            sHour = urlDateTime.substring(8, 10);
            Log.d(LOG_TAG,urlDateTime);
            requestImage("rr", urlDateTime);
        }
    }

    /**
     * Formats the device's current time in the default zone as ten characters, four for the year
     * and two each for month, day and hour.
     */
    public String getCurrentDate(){
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
        return sdf.format(now.getTime());
    }

    /**
     * sMinute is ignored. The parts are joined as they arrive, so they must already be four, two,
     * two and two digits wide for the URL and later slicing. Writing through this still sets the
     * static fields.
     */
    @Override
    public void onPositivePress(final String sYear, final String sMonth, final String sDay,
                                final String sHour, final String sMinute) {
        Log.d(LOG_TAG, sYear + sMonth + sDay + sHour);
        this.sYear = sYear;
        this.sMonth = sMonth;
        this.sDay = sDay;
        this.sHour = sHour;
        urlDateTime = this.sYear + this.sMonth + this.sDay + this.sHour;

        requestImage(imageType, urlDateTime);
    }

    /**
     * Looks up the suggestion at position i by its place id; the answer arrives asynchronously in
     * onResult.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final String placeId = adapter.getItem(i).getPlaceId();
        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(googleApiClient, placeId);
        placeResult.setResultCallback(this);
    }

    /**
     * The buffer is released on both paths. A failed lookup leaves the camera where it is; a
     * successful one zooms to level 8 on the first place.
     */
    @Override
    public void onResult(@NonNull PlaceBuffer places) {
        if (!places.getStatus().isSuccess()) {
            places.release();
            return;
        }
        // Selecting the first object buffer.
        final Place place = places.get(0);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(place.getLatLng().latitude,
                place.getLatLng().longitude), 8);
        googleMap.animateCamera(cameraUpdate);
        places.release();
    }

    /**
     * Only logged; the search and the location marker simply get no data.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(LOG_TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    /**
     * Starts a full redraw for one type and hour. It uses sDay, sMonth, sYear and sHour rather
     * than parsing dateTime, so callers set those fields first.
     */
    private void requestImage(final String type, final String dateTime) {
        try {
            // Cancelling first stops tiles from an earlier batch from landing over the new ones.
            // If googleMap is still null, clear throws after the cancel has run, and the empty
            // catch ignores it.
            queue.cancelAll(TAG);
            googleMap.clear();
        } catch (Exception e) {
        }
        dialogFlag = false;
        imageType = type;
        final String typeName = getResourceString(Utilities.getTypeResource(imageType));
        // Parsed to an int so the caption shows no leading zero, for example "05" becomes 5.
        final int imageDay = Integer.parseInt(sDay);
        final String monthName = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(sMonth)));

        // A code not listed here leaves the colour bar as it was.
        switch (imageType) {
            case "rr":
                if("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_surface);
                } else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_surface);
                }
                break;
            case "wind":
                if("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_wind);
                } else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_wind);
                }
                break;
            case "temp":
                if("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_temperature);
                } else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_temperature);
                }
                break;
            case "int_precip":
                if("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_hydrometer);
                } else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_hydrometer);
                }
                break;
            case "rh":
                if("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_humidity);
                } else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_humidity);
                }
                break;
            case "swdown":
                if("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_solar);
                } else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_solar);
                }
                break;
        }
        // Both languages use the same format resource, but the arguments come in a different
        // order. English gets month before day and the Gregorian year; the other gets day before
        // month and the year from Utilities.toBuddhistYear. Minutes are always "00".
        if("en".equals(lang)) {
            txtDescription.setText(String.format(getString(R.string.short_term_description),
                    typeName, monthName, imageDay, this.sYear, this.sHour, "00"));
        } else {
            String buddhistYear = Utilities.toBuddhistYear(this.sYear);
            txtDescription.setText(String.format(getString(R.string.short_term_description),
                    typeName, imageDay, monthName, buddhistYear, this.sHour, "00"));
        }

        // clear removed the marker, so it is added again once a location has been found.
        if(markerOptions != null && googleMap != null) {
            googleMap.addMarker(markerOptions);
        }
        // Tile each region
        double s = 0;
        double n = 10;
        double tmpS = s;
        double tmpN = n;
        // Row i spans latitudes 10(i−1) to 10i, and column j spans longitudes 80+10j to 90+10j.
        // For example i=2, j=3 gives bounds (10, 110) to (20, 120) and the file name
        // type_dateTime00_2_3.png under the type's folder. tmpW and tmpE restart at 90 and 100 in
        // each row.
        for (int i = 1; i <= 3; i++) {
            double w = 90;
            double e = 100;
            double tmpW = w;
            double tmpE = e;
            for (int j = 1; j <= 5; j++) {
                String url = Constant.WMO_URL + imageType + "/" + imageType +
                        "_" + dateTime + "00_" + i + "_" + j + ".png";
                Log.d(LOG_TAG, url);
                LatLngBounds latLngBounds = new LatLngBounds(new LatLng(tmpS, tmpW),
                        new LatLng(tmpN, tmpE));
                tmpW += 10;
                tmpE += 10;
                overlayImage(url, latLngBounds);
            }
            tmpS += 10;
            tmpN += 10;
        }
    }

    /**
     * A maximum width and height of 0 make Volley decode the bitmap at full size. The bitmap is
     * stretched over the bounds at half transparency. The request is given low priority and tagged
     * so it can be cancelled.
     */
    private void overlayImage(String url, final LatLngBounds latLngBounds) {
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {

            @Override
            public void onResponse(Bitmap bitmap) {
                GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                        .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .positionFromBounds(latLngBounds)
                        .transparency(0.5f);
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
                        // Shows the no-data dialog only for the first failed tile since
                        // requestImage last ran.
                        if (!dialogFlag) {
                            messageDialog = MessageDialog.newInstance(getResourceString(R.string.announce),
                                    getResourceString(R.string.no_data));
                            messageDialog.show(getFragmentManager(), MessageDialog.ANNOUNCEMENT_DIALOG_TAG);
                            dialogFlag = true;
                        }
                    }
                }) {
            @Override
            public Priority getPriority() {
                return Priority.LOW;
            }
        };
        request.setTag(TAG);
        queue.add(request);
    }

    private String getResourceString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Runs on every resume but requests the map only while none is held. getMapAsync hands the map
     * back later through onMapReady, which calls setUpMap.
     */
    private void setUpMapIfNeeded(){
        if (googleMap == null) {
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
            if (googleMap != null){
                setUpMap();
            }
        }
    }

    /**
     * Turns off the map's own location, zoom, toolbar and indoor controls, because the fragment's
     * buttons handle location and map type, and starts in normal type to match mapFlag false.
     */
    private void setUpMap() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Called once the client connects. With permission granted, it marks the last known location
     * and centres on the grid; without it, it asks for fine location with request code 0.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                // With no last known location there is nothing to mark.
                if (lastLocation == null) {
                    return;
                }
                // These zero defaults remain only if reading the coordinates throws.
                double lat = 0.0;
                double lng = 0.0;
                try {
                    lat = lastLocation.getLatitude();
                    lng = lastLocation.getLongitude();
                }catch (Exception e) {}
                myCoordinate = new LatLng(lat,lng);
                markerOptions = new MarkerOptions().position(
                        myCoordinate).title(getResources().getString(R.string.current_location));
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(15.0,
                        115.0), 3.0f);
                googleMap.addMarker(markerOptions);
                googleMap.animateCamera(cameraUpdate);
            } else {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        }
        catch(Exception e)
        {
            Log.d("Error", "On connect Error");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Cannot get current location.");
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                }
            });
            builder.show();
        }
    }

    /**
     * Left empty; a suspended connection changes nothing here.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }
}
