/*
 * Shows recent earthquakes on a Google map. It posts an hour window and a magnitude range to a web
 * service through Volley, turns each returned JSON row into a coloured marker, and fills a custom
 * info window from that marker's snippet. onCreateView reads optional latitude and longitude
 * arguments, builds a GoogleApiClient, asks for the map asynchronously and sends the first request
 * with the defaults of 24 hours and magnitudes 0 to 10. The calendar and hour buttons open dialogs
 * that change minMag, maxMag and inputHour and then call requestData, which clears the map and
 * draws it again. Device positions come from LocationProvider, which is connected in onResume and
 * disconnected in onPause, and from the client's last known location in onConnected; both store
 * myCoordinate and add a current-location marker.
 */
package com.velrano.wmapp.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velrano.wmapp.R;
import com.velrano.wmapp.service.LocationProvider;
import com.velrano.wmapp.service.VolleySingleton;
import com.velrano.wmapp.utils.Constant;
import com.velrano.wmapp.utils.Utilities;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EarthQuakeReport extends Fragment implements OnMapReadyCallback,
        LocationProvider.LocationCallback,
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks{

    private final String TAG = Constant.TAG;

    private final String LOG_TAG = EarthQuakeReport.class.getSimpleName();

    /**
     * Created in onCreateView with this fragment as its callback, so it exists before onResume
     * first connects it; its fixes arrive in handleNewLocation.
     */
    private LocationProvider locationProvider;

    /**
     * The map of this fragment's view. setUpMapIfNeeded requests a map only while googleMap is
     * null, and it stays null until onMapReady delivers it.
     */
    private GoogleMap googleMap;

    /**
     * Last known device position. It is null until onConnected or handleNewLocation sets it, and
     * requestData and the location button use it only when it is non-null.
     */
    private LatLng myCoordinate;

    private TextView txtDescription;

    /**
     * Language code of the current locale, read once per view. The info window compares it with
     * Constant.TH to choose the date order, the year form and the depth label.
     */
    private String lang;

    /**
     * Dialog of the latest requestData call. Each call replaces this reference, and the response
     * and error listeners dismiss whichever dialog it holds when they run.
     */
    private ProgressDialog progress;

    private GoogleApiClient googleApiClient;

    /**
     * Static, so every instance of this fragment shares it. True means the next press of the map
     * button switches to satellite, and onCreateView resets it to true.
     */
    private static boolean mapFlag;

    /**
     * Nothing here sets this back to false. The automatic camera move in handleNewLocation
     * therefore happens at most once for each opening of the report.
     */
    private boolean animateCameraFlag;

    /**
     * The filters are kept as strings because getParams posts them unchanged: hours back,
     * defaulting to 24, and the magnitude bounds 0 and 10, which match the picker ranges.
     */
    private String inputHour = "24";

    private String minMag = "0";

    private String maxMag = "10";

    /**
     * Optional coordinates from the fragment arguments. When both are present, the first automatic
     * camera move in handleNewLocation centres on them rather than on the device, so they must
     * parse as doubles.
     */
    private String latEx = null;

    private String lngEx = null;


    /**
     * Inflates the layout, wires up the listeners and sends the first request. Order matters:
     * txtDescription must be assigned before requestData, which writes the filter summary into it.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_earthquake_report,
                container, false);

        Context context = getContext();
        final ImageButton btnHour, btnCalendar, btnLocation, btnMap;

        // getArguments() returns null for a fragment created without a Bundle. The catch then
        // leaves latEx and lngEx null, so the camera falls back to the device position.
        try {
            latEx = getArguments().getString("latitude");
            lngEx = getArguments().getString("longitude");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        btnLocation = v.findViewById(R.id.btn_location);
        btnHour = v.findViewById(R.id.btn_hour);
        btnCalendar = v.findViewById(R.id.btn_calendar);
        btnMap = v.findViewById(R.id.btn_map);

        // Only the language code is kept, so regional variants of one language are treated alike.
        Locale locale = getResources().getConfiguration().locale;
        lang = locale.getLanguage();

        // Each new view starts in normal map mode, so the first toggle switches to satellite.
        mapFlag = true;
        // Only connection callbacks are registered on the builder. onStart connects the client,
        // and onConnected runs after that.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();

        AutoCompleteTextView autoCompView = v.findViewById(R.id.search_box);
        autoCompView.setOnItemClickListener(this);

        // The map arrives later through onMapReady. Until it does, googleMap stays null and
        // requestData skips the clear step.
        setUpMapIfNeeded();

        txtDescription = v.findViewById(R.id.txt_description);

        // Passing this fragment as the callback routes every fix to handleNewLocation.
        locationProvider = new LocationProvider(context, this);

        requestData();

        btnLocation.setOnClickListener(this);
        btnHour.setOnClickListener(this);
        btnCalendar.setOnClickListener(this);
        btnMap.setOnClickListener(this);

        return v;
    }

    /**
     * Removes the nested map fragment before the view is torn down. It is found through the child
     * fragment manager but removed through getFragmentManager, and any exception from the commit
     * is only printed, so super.onDestroyView still runs.
     */
    @Override
    public void onDestroyView() {
        Log.d(LOG_TAG, "Request Cancelled");

        SupportMapFragment mapFragment = (SupportMapFragment) this.getChildFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            try {
                this.getFragmentManager().beginTransaction().remove(mapFragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroyView();
    }

    /**
     * Connecting leads to onConnected, which either reads the last known location or asks for the
     * fine-location permission.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (googleApiClient != null)
            googleApiClient.connect();
    }

    /**
     * Location updates stop while the fragment is out of the foreground; onResume starts them
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        locationProvider.disconnect();
    }

    /**
     * setUpMapIfNeeded runs again so that a view recreated without a map asks for one; once
     * googleMap is set it does nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        locationProvider.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stores the map delivered by getMapAsync. Before this runs, handleNewLocation and onConnected
     * keep only the coordinate and skip drawing.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
    }

    /**
     * Called by LocationProvider for each new fix. It updates myCoordinate first, then builds a
     * current-location marker and picks the camera target at zoom 5: the argument coordinates when
     * both are present, otherwise the fix. For example, with arguments 13.7 and 100.5, the first
     * fix shown still moves the camera to 13.7, 100.5 rather than to the device.
     */
    @Override
    public void handleNewLocation(Location location) {
        Log.d(LOG_TAG, location.toString());
        myCoordinate = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions options = new MarkerOptions()
                .position(myCoordinate).title(getResourceString(R.string.current_location));

        CameraUpdate cameraUpdate;

        if( (latEx != null) && (lngEx != null) ){
            LatLng latLngEx = new LatLng(Double.parseDouble(latEx),
                    Double.parseDouble(lngEx));
            cameraUpdate = CameraUpdateFactory
                    .newLatLngZoom(latLngEx, 5);
        }else{
            cameraUpdate = CameraUpdateFactory
                    .newLatLngZoom(myCoordinate, 5);
        }

        // A fix that comes before the map only keeps the position; a later fix shows it.
        if (googleMap == null) return;
        googleMap.addMarker(options);

        // Only the first location fix shown on the map moves the camera. Later fixes just add a
        // marker.
        if (!animateCameraFlag){
            googleMap.animateCamera(cameraUpdate);
            animateCameraFlag = true;
        }
    }

    /**
     * Suggestion clicks from the search box arrive here, and the body is empty, so picking a
     * suggestion leaves the map unchanged.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

    }

    /**
     * Only logs the error message; no resolution or retry follows.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(LOG_TAG, "Connection fail result: "+connectionResult.getErrorMessage());
    }

    /**
     * Dispatches the four buttons by view id. The calendar and hour buttons open non-cancelable
     * dialogs whose OK buttons update the filter fields and call requestData. The location and map
     * buttons act on googleMap directly.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_calendar:
                final Context context = getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater .inflate(R.layout.input_magnitude, null);
                builder.setView(view);

                // Each picker writes its field only when the user turns it, so an untouched picker
                // leaves the earlier value in minMag or maxMag.
                NumberPicker numPickerMin = view.findViewById(R.id.min_picker);
                numPickerMin.setMinValue(0);
                numPickerMin.setMaxValue(10);
                numPickerMin.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                        // newVal is the newly selected value. It is stored as a string because it is
                        // posted as a request parameter.
                        minMag = newVal+"";
                    }
                });

                NumberPicker numPickerMax = view.findViewById(R.id.max_picker);
                numPickerMax.setMinValue(0);
                numPickerMax.setMaxValue(10);
                numPickerMax.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                        maxMag = newVal+"";
                    }
                });
                // Because the dialog is not cancelable, back presses and outside touches do not
                // close it; only the OK and cancel buttons in the custom layout do.
                builder.setCancelable(false);
                builder.setTitle(getResourceString(R.string.earth_quake_mag_dialog));
                final AlertDialog magnitudeDialog = builder.create();
                magnitudeDialog.show();

                // These buttons belong to the inflated layout, not to the dialog's own button bar,
                // so they close the dialog themselves with cancel().
                view.findViewById(R.id.btn_ok_mag)
                        .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Sends a request with whatever minMag and maxMag hold now. Cancel keeps
                        // any picker changes in the fields but sends nothing.
                        requestData();

                        magnitudeDialog.cancel();
                    }
                });

                view.findViewById(R.id.btn_cancel)
                        .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        magnitudeDialog.cancel();
                    }
                });

                break;
            case R.id.btn_hour:

                AlertDialog.Builder builderHour = new AlertDialog.Builder(getContext());
                LayoutInflater inflaterHour = (LayoutInflater)getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View hourView = inflaterHour.inflate(R.layout.input_hour, null);
                builderHour.setView(hourView);
                builderHour.setCancelable(false);
                builderHour.setTitle(getResourceString(R.string.earth_quake_hour_dialog));
                final AlertDialog hourDialog = builderHour.create();

                final EditText input = hourView.findViewById(R.id.et_hour);

                hourView.findViewById(R.id.btn_ok_hour)
                        .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // inputHour takes the typed text before any check, so it holds exactly
                        // what was entered, even an empty string.
                        inputHour = input.getText().toString();

                        // An empty entry only shows a notice and leaves the dialog open for
                        // another try.
                        if(inputHour.isEmpty() || inputHour == ""){
                            Toast.makeText(getContext(), getResourceString(R.string.hour_notify), Toast.LENGTH_SHORT).show();
                        }else if(Integer.parseInt(inputHour) > 168){
                            inputHour = "168";

                            requestData();
                        }else{
                            requestData();

                            hourDialog.cancel();
                        }
                    }
                });
                hourView.findViewById(R.id.btn_cancel_hour)
                        .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hourDialog.cancel();
                    }
                });

                hourDialog.show();

                break;
            case R.id.btn_location:
                // Does nothing until a position is known. Then it zooms to the device at level 8,
                // closer than the level 5 used for automatic moves.
                if (myCoordinate != null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory
                            .newLatLngZoom(myCoordinate, 8);
                    googleMap.animateCamera(cameraUpdate);
                }
                break;
            case R.id.btn_map:
                // Each press flips between satellite and normal, tracked by the static mapFlag.
                if(mapFlag){
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    mapFlag = false;
                }else{
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapFlag = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads a string resource; getResources needs the fragment to be attached to an activity.
     */
    private String getResourceString(int res) {
        return getResources().getString(res);
    }

    /***
     * Function to load map. If map is not created it will request it asynchronously
     * */
    private void setUpMapIfNeeded() {
        // The layout must contain a SupportMapFragment under R.id.map, because the cast and
        // getMapAsync rely on it.
        if (googleMap == null) {
            SupportMapFragment supportMapFragment =

                    (SupportMapFragment) getChildFragmentManager()

                            .findFragmentById(R.id.map);
            // The map comes back through this fragment's onMapReady.
            supportMapFragment.getMapAsync(this);

            if (googleMap != null) {
                setUpMap();
            }

        }
    }

    /***
     * Configures the map UI settings and map type.
     */
    private void setUpMap() {

        googleMap.getUiSettings().setMyLocationButtonEnabled(true);

        // hide zoom controls
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        // hide the toolbar
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // Hides the floor picker that indoor maps can show.
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);

        // show normal google map
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Refreshes the earthquake layer for the current filters. It shows a progress dialog, clears
     * the map, puts back the current-location marker when a position is known, rewrites the
     * description, then queues a POST on the shared Volley queue. The quake markers are drawn
     * later, when the response arrives.
     */
    public void requestData(){
        Log.e("TAG", inputHour+" "+minMag+" "+maxMag);
        progress = ProgressDialog.show(getContext(), null,
                getResourceString(R.string.download_message), true);

        // Clearing removes the old quake markers and also the current-location marker, which is
        // why that marker is added again just below.
        if (googleMap != null) googleMap.clear();

        if(myCoordinate != null){

            MarkerOptions options = new MarkerOptions()
                    .position(myCoordinate)
                    .title(getResourceString(R.string.current_location));
            googleMap.addMarker(options);
        }

        // The format string takes hours, minimum and maximum magnitude in that order; with the
        // defaults it is filled with 24, 0 and 10.
        txtDescription.setText(String.format(getString(R.string.earthquake_description),
                inputHour, minMag, maxMag));

        String url = "http://quakes.example/app/EarthquakeList/eq_service.php";

        // The response must be a JSON array of objects carrying place, deep, magnitude, latitude,
        // longitude, time and date. Any other shape ends in the catch below.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);
                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                String place = jsonObject.getString("place");
                                String deep = jsonObject.getString("deep");
                                // Magnitude and coordinates are read as strings and then parsed,
                                // so a row with a non-numeric value throws and ends the loop;
                                // markers added for earlier rows stay on the map.
                                double magnitude = Double.parseDouble(jsonObject.getString("magnitude"));
                                double latitude = Double.parseDouble(jsonObject.getString("latitude"));
                                double longitude = Double.parseDouble(jsonObject.getString("longitude"));
                                String time = jsonObject.getString("time");
                                String date = jsonObject.getString("date");

                                MarkerOptions markerOptions;
                                float hueValue;

                                // Colour follows magnitude: 5.25 and above is red, 3.0 up to 5.25
                                // is violet, and below 3.0 is green. For example, 4.8 gets violet
                                // and exactly 5.25 gets red.
                                if(magnitude >= 5.25){
                                    hueValue = BitmapDescriptorFactory.HUE_RED;
                                }else if(magnitude >= 3.0){
                                    hueValue = BitmapDescriptorFactory.HUE_VIOLET;
                                }else{
                                    hueValue = BitmapDescriptorFactory.HUE_GREEN;
                                }

                                // Quake details are packed into the snippet as comma-separated values
                                markerOptions = new MarkerOptions()
                                        .position(new LatLng(latitude, longitude))
                                        .icon(BitmapDescriptorFactory.defaultMarker(hueValue))
                                        .title(place)
                                        .snippet(magnitude+","
                                                +date+","
                                                +time+","
                                                +latitude+","
                                                +longitude+","
                                                +deep);
                                googleMap.addMarker(markerOptions);
                                // Each call replaces the previous adapter, so one adapter serves
                                // every marker on the map, the current-location marker included.
                                // It reads lang and the resources when a window opens, not when
                                // the row is parsed.
                                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                    @Override
                                    public View getInfoWindow(Marker marker) {
                                        // Returning null keeps the default window frame and lets
                                        // getInfoContents supply only the inner view.
                                        return null;
                                    }

                                    @Override
                                    public View getInfoContents(Marker marker) {
                                        LayoutInflater inflater = getActivity().getLayoutInflater();
                                        View v = inflater.inflate(R.layout.marker_info_window, null);
                                        TextView tvLat, tvLng, tvPlace, tvDate, tvTime,
                                                tvMag, tvDepth;
                                        tvLat = v.findViewById(R.id.tv_lat);
                                        tvLng = v.findViewById(R.id.tv_lng);
                                        tvPlace = v.findViewById(R.id.tv_place);
                                        tvDate = v.findViewById(R.id.tv_date);
                                        tvTime = v.findViewById(R.id.tv_time);
                                        tvMag = v.findViewById(R.id.tv_mag);
                                        tvDepth = v.findViewById(R.id.tv_depth);

                                        tvPlace.setText(marker.getTitle());
                                        // A marker without a snippet, such as the current-location
                                        // marker, shows only its title.
                                        if(marker.getSnippet() != null){
                                            // The snippet splits back into six parts in the order
                                            // it was built: magnitude, date, time, latitude,
                                            // longitude, depth. No field may contain a comma, or
                                            // the later parts shift.
                                            String info[] = marker.getSnippet().split(",");

                                            String magStr = info[0];
                                            String dateStr = info[1];
                                            String timeStr = info[2];
                                            String latStr = info[3];
                                            String lngStr = info[4];
                                            String depStr = info[5];

                                            // The date must be three dash-separated parts: year
                                            // first, the month as a number, then the day. The time
                                            // must have at least hour and minute separated by
                                            // colons.
                                            String dates[] = dateStr.split("-");
                                            String year;

                                            // When lang equals Constant.TH, the year goes through
                                            // Utilities.toBuddhistYear and the date below reads
                                            // day, month, year. Otherwise the year is used as
                                            // received and the date reads month day, year.
                                            if(Constant.TH.equals(lang)){
                                                year = Utilities.toBuddhistYear(dates[0]);
                                            }else{
                                                year = dates[0];
                                            }

                                            // The numeric month goes to
                                            // Utilities.getNamesMonthResource, and the id it
                                            // returns is resolved as a string resource.
                                            String monthName =
                                                    getResourceString(Utilities.getNamesMonthResource(
                                                            Integer.parseInt(dates[1])));
                                            String day = dates[2];
                                            String timeArray[] = timeStr.split(":");
                                            String hour = timeArray[0];
                                            String min = timeArray[1];

                                            tvLat.setText(getResourceString(R.string.latitude)+" "
                                                    +latStr+" "+getResourceString(R.string.degree));
                                            tvLng.setText(getResourceString(R.string.longitude)+" "
                                                    +lngStr+" "+getResourceString(R.string.degree));

                                            if(Constant.TH.equals(lang)){
                                                tvDate.setText(getResourceString(R.string.date)+" "
                                                        +day+" "+monthName+ " "+year);
                                                // The depth label here is fixed text in the code,
                                                // Thai in this branch and English in the other; only
                                                // the km unit comes from resources.
                                                tvDepth.setText("ความลึก: "+depStr+getResourceString(R.string.km));
                                            }else{
                                                tvDate.setText(getResourceString(R.string.date)+" "
                                                        +monthName+ " "+day+", "+year);
                                                tvDepth.setText("Depth: "+depStr+getResourceString(R.string.km));
                                            }

                                            // Only hour and minute are shown, followed by the utc
                                            // string resource.
                                            tvTime.setText(getResourceString(R.string.time)+": "
                                                    +hour+":"+min+" "+getResourceString(R.string.utc));

                                            tvMag.setText(getResourceString(R.string.magnitude)+" "+magStr);
                                        }
                                        return v;
                                    }
                                });

                            }
                            // The progress dialog is closed after every row has been turned into
                            // a marker, or below when a row cannot be read.
                            progress.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();
                            progress.dismiss();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or server error, the dialog closes and only the message is
                        // logged. The map keeps just the current-location marker, if one was
                        // re-added.
                        progress.dismiss();
                        Log.d(LOG_TAG, String.valueOf(error.getMessage()));
                    }
                }){
            // Volley calls this when it builds the POST body, so the parameters are the field
            // values at that moment, form-encoded as hour, magnitudeMin and magnitudeMax.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("hour", inputHour);
                params.put("magnitudeMin", minMag);
                params.put("magnitudeMax", maxMag);
                return params;
            }
        };

        // The shared queue sends the request off the main thread and delivers both listeners back
        // on it, where they touch views and the map.
        VolleySingleton.getInstance().addToRequestQueue(request);

    }

    /**
     * Runs once the API client connects. With fine-location permission, it seeds myCoordinate from
     * the last known fix and, if the map is ready, adds a marker and moves the camera to the fixed
     * point 15, 115 at zoom 3, not to the device. Without permission, it asks for it with request
     * code 0.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // The last known fix is read once here; later fixes come from LocationProvider.
            Location myLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            // No fix is known yet: handleNewLocation sets the position when one comes.
            if (myLocation == null) return;

            myCoordinate = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

            MarkerOptions myMarkerOptions = new MarkerOptions()
                    .position(myCoordinate)
                    .title(getResources().getString(R.string.current_location));

            CameraUpdate cameraUpdate = CameraUpdateFactory
                    .newLatLngZoom(new LatLng(15, 115), 3);

            if (googleMap != null) {
                googleMap.addMarker(myMarkerOptions);
                googleMap.animateCamera(cameraUpdate);
            }
        }
        else {
            //We do not have the permission..
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},0);
        }
    }

    /**
     * A suspended connection is ignored; no state is reset.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }
}
