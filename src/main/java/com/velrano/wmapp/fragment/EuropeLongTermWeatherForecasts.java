/*
 * Shows a map of Europe overlaid with forecast image tiles for one time stamp and one of the image
 * types rr, wind, temp or rh. On view creation a date list is fetched; its first line gives the
 * starting stamp, which requestImage turns into 32 tile requests on a Volley queue, each laid as a
 * half-transparent ground overlay when it loads. The type buttons, the previous and next buttons
 * and the date picker all end in requestImage, which clears the map and cancels tiles still
 * pending. Location fixes from LocationProvider and from the Play services client add a marker and
 * move the camera once, and place search results move it too. The stamp parts, the current type
 * and several flags are static, so every instance shares them and they outlive a rebuilt view.
 */
package com.velrano.wmapp.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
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
 * A simple {@link Fragment} subclass.
 */
public class EuropeLongTermWeatherForecasts extends Fragment implements OnMapReadyCallback,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        LocationProvider.LocationCallback,
        StandardRequestQueue.RequestCallback,
        PickerDialog.PickerDialogCallback,
        ResultCallback<PlaceBuffer>,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    /**
     * Tag put on every tile request so cancelAll(TAG) in requestImage and onDestroyView drops them
     * as a group; it also prefixes the connection failure log.
     */
    private final String TAG = "WMApp";
    private final String LOG_TAG = EuropeLongTermWeatherForecasts.class.getSimpleName();

    /**
     * Language code of the current locale; "en" picks the English colour bars and description
     * order, and any other value picks the th drawables and the Buddhist year form.
     */
    private String lang;

    private GoogleMap googleMap;
    private GoogleApiClient googleApiClient;
    private AutoCompleteAdapter adapter;
    private FloatingActionButton fabMapType;
    private MessageDialog messageDialog;
    private TextView txtDescription;
    private ImageView imgColorbar;
    /**
     * Last known device position, set by either location path; it stays null until the first fix,
     * which btn_location checks.
     */
    private LatLng myCoordinate;
    private LocationProvider locationProvider;

    /**
     * Set after the first tile error of a batch so that a batch with missing tiles shows a single
     * dialog; requestImage clears it.
     */
    private static boolean dialogFlag;
    /**
     * True while the satellite map is shown. It is reset on each view creation to match setUpMap,
     * which starts the map on the normal type.
     */
    private static boolean mapFlag;
    private static boolean animateCameraFlag;

    /**
     * Parts of the current stamp as digit strings, cut from urlDateTime at 0-4, 4-6, 6-8 and 8-10;
     * they seed the picker and feed the description text.
     */
    private static String sYear;
    private static String sMonth;
    private static String sDay;
    private static String sHour;
    /**
     * Current image type code, reused when the stamp is stepped or picked.
     */
    private static String imageType;

    /**
     * Ten-character stamp, year then month, day and hour, that names every tile; null until the
     * date list arrives.
     */
    private String urlDateTime;

    private RequestQueue queue;
    /**
     * Kept so the marker can be put back each time requestImage clears the map.
     */
    private MarkerOptions markerOptions;

    public EuropeLongTermWeatherForecasts() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_long_term_weather_forecasts, container, false);

        lang = getResources().getConfiguration().locale.getLanguage();

        Context context = getContext();

        // The client serves the last-location lookup in onConnected and the place lookups behind
        // the search box; onStart connects it and onStop disconnects it.
        googleApiClient = new GoogleApiClient
                .Builder(context)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();

        AutoCompleteTextView edtSearchBox = view.findViewById(R.id.search_box);

        edtSearchBox.setOnItemClickListener(this);

        // The adapter queries places through the same client for the suggestions shown while
        // typing; onItemClick resolves the chosen one.
        adapter = new AutoCompleteAdapter(getContext(), googleApiClient, null, null);

        edtSearchBox.setAdapter(adapter);

        dialogFlag = false;
        mapFlag = false;

        fabMapType = view.findViewById(R.id.fab_map_type);
        fabMapType.setOnClickListener(this);

        txtDescription = view.findViewById(R.id.txt_description);

        imgColorbar = view.findViewById(R.id.img_colorbar);
        if("en".equals(lang)) {
            imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_surface);
        }else {
            imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_surface);
        }

        FloatingActionButton fabSurface = view.findViewById(R.id.fab_surface);
        fabSurface.setOnClickListener(this);

        FloatingActionButton fabWind = view.findViewById(R.id.fab_wind);
        fabWind.setOnClickListener(this);

        FloatingActionButton fabTemp = view.findViewById(R.id.fab_temp);
        fabTemp.setOnClickListener(this);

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

        // One Volley queue per view carries the tile images; onDestroyView stops it.
        queue = Volley.newRequestQueue(context);

        String url = "http://forecast-host.example/wmo_data/google_map/weather_forecasting/dbs/db_list_europe";

        // The date list goes through its own request helper rather than queue, so cancelling the
        // tiles does not cancel it; onRequestSuccess checks isAdded for that reason.
        new StandardRequestQueue(context, this).request(url);

        locationProvider = new LocationProvider(context, this);

        return view;

    }

    @Override
    public void onDestroyView() {

        // Drops tile requests still pending so their listeners are not run against a view being
        // torn down.
        queue.cancelAll(TAG);
        // The next view makes its own queue, so this one's threads are ended.
        queue.stop();
        Log.d(LOG_TAG, "Request Cancelled");

        FragmentManager fm = getChildFragmentManager();
        SupportMapFragment supportMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);

        if(supportMapFragment != null) {

            // Removes the nested map fragment; any exception is printed and swallowed so that
            // super.onDestroyView still runs.
            try {

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.remove(supportMapFragment);
                fragmentTransaction.commit();

            }catch (Exception e) {
                e.printStackTrace();
            }

        }

        super.onDestroyView();

    }

    @Override
    public void onStart() {

        super.onStart();

        if(googleApiClient != null) {
            googleApiClient.connect();
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        setUpMapIfNeeded();

        // Location updates are only taken while the fragment is resumed; onPause disconnects the
        // provider.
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

        CameraUpdate cameraUpdate;

        // Fixes outside the tile grid's 10W-70E and 30N-70N get a wide view centred at 50N, 30E,
        // zoom 3. Example: a fix at 45N, 100E fails the longitude test and gets the wide view; one
        // at 45N, 20E passes both tests and zooms to 5 on the fix.
        if(location.getLongitude() < -10.0 || location.getLongitude() > 70.0) {

            cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(50.00, 30.00), 3f);

        }else {

            if(location.getLatitude() < 30.0 || location.getLatitude() > 70.0) {

                cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(50.00, 30.00), 3f);

            }else {

                cameraUpdate = CameraUpdateFactory.newLatLngZoom(myCoordinate, 5.0f);
            }

        }

        markerOptions = new MarkerOptions().position(myCoordinate).title(getResourceString(R.string.current_location));

        // A fix can come before onMapReady; requestImage adds the marker once it draws.
        if (googleMap == null) {
            return;
        }

        googleMap.addMarker(markerOptions);

        // The flag is static, so only the first fix on a map after the class loads moves the
        // camera. Later fixes only add a marker, and the user's panning is not overridden.
        if (!animateCameraFlag) {

            googleMap.animateCamera(cameraUpdate);

            animateCameraFlag = true;

        }

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Provides a simple way of getting a device's location and is well suited for
        // applications that do not require a fine-grained location and that do not need location
        // updates. Gets the best and most recent location currently available, which may be null
        // in rare cases when a location is not available.

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (location == null) {
                return;
            }

            myCoordinate = new LatLng(location.getLatitude(), location.getLongitude());

            CameraUpdate cameraUpdate;

            // Same choice of camera view as in handleNewLocation.
            if(location.getLongitude() < -10.0 || location.getLongitude() > 70.0) {

                cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(50.00, 30.00), 3f);

            }else {

                if(location.getLatitude() < 30.0 || location.getLatitude() > 70.0) {

                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(50.00, 30.00), 3f);

                }else {

                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(myCoordinate, 5.0f);

                }

            }

            markerOptions = new MarkerOptions().position(myCoordinate).title(getResourceString(R.string.current_location));

            // The client can connect before onMapReady; requestImage adds the marker once it draws.
            if (googleMap == null) {
                return;
            }

            googleMap.addMarker(markerOptions);

            if (!animateCameraFlag) {
                googleMap.animateCamera(cameraUpdate);
                animateCameraFlag = true;
            }

        }else {

            // Without the fine location permission no fix is read; the permission is requested
            // with code 0 and this connection does nothing more.
            this.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onClick(View v) {

        // Until the date list has set a time there is nothing to draw, step from or pick around.
        if (urlDateTime == null && v.getId() != R.id.fab_map_type && v.getId() != R.id.btn_location) {
            return;
        }

        switch (v.getId()) {

            // Each type button redraws the current stamp with a new type, and that type stays in
            // use for later steps and picks.
            case R.id.fab_surface:
                requestImage("rr", urlDateTime);
                break;
            case R.id.fab_wind:
                requestImage("wind", urlDateTime);
                break;
            case R.id.fab_temp:
                requestImage("temp", urlDateTime);
                break;
            case R.id.fab_humidity:
                requestImage("rh", urlDateTime);
                break;
            case R.id.btn_calendar:

                // The picker opens on the current stamp parts and answers through onPositivePress.
                FragmentManager manager = getFragmentManager();

                PickerDialog pickerDialog = PickerDialog.
                        newInstance(getResourceString(R.string.picker_dialog_title),
                                sYear,
                                sMonth,
                                sDay,
                                sHour,
                                R.array.time_array_2,
                                this);

                pickerDialog.show(manager, "TAG");

                break;
            case R.id.btn_location:
                // Before any location fix there is nowhere to go.
                if (myCoordinate == null) {
                    break;
                }
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(myCoordinate, 8.0f);
                googleMap.animateCamera(cameraUpdate);
                break;
            case R.id.btn_previous:

                // Utilities steps the stamp, which is then split again at the same offsets, so the
                // result must keep the ten-digit layout; the map is redrawn with the current type.
                urlDateTime = Utilities.previousPhase(urlDateTime, 10, 3);
                sYear = urlDateTime.substring(0,4);
                sMonth = urlDateTime.substring(4, 6);
                sDay = urlDateTime.substring(6, 8);
                sHour = urlDateTime.substring(8,10);
                requestImage(imageType, urlDateTime);

                Log.d(LOG_TAG, urlDateTime);

                break;
            case R.id.btn_next:

                urlDateTime = Utilities.nextPhase(urlDateTime, 10, 3);
                sYear = urlDateTime.substring(0,4);
                sMonth = urlDateTime.substring(4, 6);
                sDay = urlDateTime.substring(6, 8);
                sHour = urlDateTime.substring(8,10);
                requestImage(imageType, urlDateTime);

                Log.d(LOG_TAG, urlDateTime);

                break;
            // The label names the map type that the next press switches to.
            case R.id.fab_map_type:
                if(mapFlag) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    fabMapType.setLabelText(getResourceString(R.string.satellite));
                    mapFlag = false;
                }else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    fabMapType.setLabelText(getResourceString(R.string.normal));
                    mapFlag = true;
                }

                break;
        }

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        Log.e(TAG, "Connection fail result: " + connectionResult.getErrorMessage());

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Resolves the chosen suggestion by its place id; the lookup is asynchronous and ends in
        // onResult.
        final String placeId = adapter.getItem(i).getPlaceId();

        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(googleApiClient, placeId);

        placeResult.setResultCallback(this);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        setUpMap();

    }

    @Override
    public void onPositivePress(String sYear, String sMonth, String sDay, String sHour, String sMinute) {

        // sMinute is not used; stamps carry the hour only, and minutes are always written as "00".
        Log.d(LOG_TAG, sYear + sMonth + sDay + sHour);

        this.sYear = sYear;
        this.sMonth = sMonth;
        this.sDay = sDay;
        this.sHour = sHour;

        // Joined in the same 4+2+2+2 order that the other paths cut apart.
        this.urlDateTime = this.sYear + this.sMonth + this.sDay + this.sHour;

        requestImage(imageType, urlDateTime);

    }

    @Override
    public void onRequestSuccess(String response) {

        // The list can arrive after the user has left the page.
        if (!isAdded()) {
            return;
        }

        String[] fields = response.split("\n");

        urlDateTime = fields[0].substring(fields[0].length()-10);

        if(!urlDateTime.isEmpty()) {

            sYear = urlDateTime.substring(0,4);
            sMonth = urlDateTime.substring(4, 6);
            sDay = urlDateTime.substring(6, 8);
            sHour = urlDateTime.substring(8,10);

            // The list starts the page on type rr.
            requestImage("rr", urlDateTime);

        }

    }

    @Override
    public void onResult(@NonNull PlaceBuffer places) {

        //Handle the search result of Geo Location.

        View view = getView();

        if (view != null){

            // Hides the keyboard left open by the search box.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }

        // The buffer is released on both the failure and the success path.
        if (!places.getStatus().isSuccess()) {

            places.release();
            return;

        }

        // Only the first place is used; the camera moves to it at zoom 8, the same zoom
        // btn_location uses.
        final Place place = places.get(0);

        final CameraUpdate cameraUpdate = CameraUpdateFactory
                .newLatLngZoom(new LatLng(place.getLatLng().latitude, place.getLatLng().longitude),
                        8.00f);

        googleMap.animateCamera(cameraUpdate);

        places.release();

    }

    private void setUpMapIfNeeded() {

        // While the map is not known, it is requested; onMapReady stores it and calls setUpMap.
        if (googleMap == null) {

            FragmentManager fm = getChildFragmentManager();
            SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            if (googleMap != null) {

                setUpMap();

            }

        }

    }

    private void setUpMap() {

        // Turns off the map's own location button, zoom controls, toolbar and indoor picker, and
        // starts on the normal type, which is what mapFlag false means.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

    }

    private String getResourceString(int resId) {

        return getResources().getString(resId);

    }

    private void requestImage(String imageType, String urlDateTime) {

        // A new drawing replaces the previous one: pending tiles are cancelled so they are not
        // laid on the new map, and the error dialog is re-armed.
        queue.cancelAll(TAG);
        // clear() also removes the location marker, which is why it is re-added below. The date
        // list can come before onMapReady; there is nothing to clear then.
        if (googleMap != null) {
            googleMap.clear();
        }
        dialogFlag = false;

        this.imageType = imageType;

        // getTypeResource maps the type code to the display name shown in the description.
        String typeName = getResourceString(Utilities.getTypeResource(this.imageType));

        // sDay and sMonth must already hold numeric strings, so this must not run before a
        // stamp has been parsed.
        int day = Integer.parseInt(sDay);

        // Example: sMonth "03" parses to 3 for the month name lookup, and sDay "07" becomes 7, so
        // the day is printed without its leading zero.
        String monthName = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(sMonth)));

        // Picks the colour bar for the type and language; a code outside these four cases keeps
        // the bar already shown.
        switch (this.imageType) {
            case "rr":

                if("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_surface);
                }else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_surface);
                }
                break;
            case "wind":

                if("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_long_term_forecasts_wind);
                }else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_long_term_forecasts_wind);
                }
                break;
            case "temp":

                if("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_temperature);
                }else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_temperature);
                }
                break;
            case "rh":

                if("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_humidity);
                }else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_humidity);
                }
                break;

        }

        if("en".equals(lang)) {

            // Both branches use the same resource string, so its English placeholders take type,
            // month name, day, year, hour and minutes in that order.
            txtDescription.setText(String.format(getString(R.string.europe_long_term_description), typeName, monthName, day, this.sYear, this.sHour, "00"));

        }else {

            // Other languages pass the day before the month name and the year converted by
            // toBuddhistYear.
            String buddhistYear = Utilities.toBuddhistYear(this.sYear);

            txtDescription.setText(String.format(getString(R.string.europe_long_term_description), typeName, day, monthName, buddhistYear, this.sHour, "00"));

        }

        // Re-added because clear() removed it; skipped while no fix or no map exists.
        if(markerOptions != null && googleMap != null) {
            googleMap.addMarker(markerOptions);
        }

        String url;

        LatLngBounds latLngBounds;

        // Europe is covered by a 4 x 8 grid of 10-degree tiles starting at 30N, 10W
        double north = 40;
        double south = 30;

        // Rows run south to north and columns west to east, 10 degrees each. Example: r=2, col=3
        // covers 40N-50N and 10E-20E and fetches the file ending in 00_2_3.png. The 32 tiles
        // together span 30N-70N and 10W-70E, the same box the location handlers treat as covered.
        for(int r = 1; r <= 4; r++) {

            double west = -10;
            double east = 0;

            for(int col = 1; col <= 8; col++) {

                // The file name is the type, the stamp with "00" appended as minutes, then the row
                // and column.
                url = "http://www.forecast-host.example/wmo_data/google_map/weather_forecasting/europe/" + this.imageType + "/" + this.imageType + "_" + urlDateTime + "00_" + r + "_" + col + ".png";

                latLngBounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));

                Log.d(LOG_TAG, url);
                overlayImage(url, latLngBounds);

                west += 10;
                east += 10;

            }

            south += 10;
            north += 10;

        }

    }

    private void overlayImage(final String url, final LatLngBounds bounds) {

        // Width and height 0 tell Volley to keep the decoded size; the overlay stretches each tile
        // to its bounds.
        ImageRequest imageRequest = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {

                        // Half transparency keeps the base map readable beneath the tile.
                        GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                                .image(BitmapDescriptorFactory.fromBitmap(response))
                                .positionFromBounds(bounds)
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

                        // One dialog per batch, however many of its 32 tiles fail.
                        if(!dialogFlag) {

                            messageDialog = MessageDialog.newInstance(getResourceString(R.string.announce), getResourceString(R.string.no_data));
                            messageDialog.show(getFragmentManager(), MessageDialog.ANNOUNCEMENT_DIALOG_TAG);
                            dialogFlag = true;

                        }

                    }

                }) {

            // Tiles are queued at low priority in the Volley queue.
            @Override
            public Priority getPriority() {
                return Priority.LOW;
            }

        };

        imageRequest.setTag(TAG);
        queue.add(imageRequest);

    }

}
