/*
 * Shows earthquake reports on a Google map inside a fragment. It posts the chosen hour window and
 * magnitude range to a web service through Volley, then adds one colored marker per returned event
 * and fills a custom info window from that marker's snippet. Two sources set myCoordinate and mark
 * the user's position: the LocationProvider callback, and the fused last-known location read once
 * the GoogleApiClient connects. The same client backs place autocomplete, whose chosen place is
 * looked up by id so the camera can move there. Buttons open dialogs that change inputHour, minMag
 * or maxMag and call requestData again, which clears the map before redrawing. googleMap arrives
 * asynchronously through onMapReady, so several paths check it for null first.
 */
package com.velrano.wmapp.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velrano.wmapp.R;
import com.velrano.wmapp.adapter.AutoCompleteAdapter;
import com.velrano.wmapp.service.LocationProvider;
import com.velrano.wmapp.service.VolleySingleton;
import com.velrano.wmapp.utils.Constant;
import com.velrano.wmapp.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lint warnings about location permission are suppressed for the whole class. The fragment is its
 * own listener for the map, location, autocomplete, place lookup, click and API client callbacks,
 * so every callback below runs on this one instance and shares its fields.
 */
@SuppressWarnings("MissingPermission")
public class EarthQuakeReport2 extends Fragment
        implements
        OnMapReadyCallback,
        LocationProvider.LocationCallback,
        AdapterView.OnItemClickListener,
        ResultCallback<PlaceBuffer>,
        View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    /**
     * Volley tag for every request this fragment queues; onDestroyView cancels by the same value.
     */
    private final String TAG = Constant.TAG;
    private final String LOG_TAG = EarthQuakeReport.class.getSimpleName();
    /**
     * Language code of the current locale, read once in onCreateView and compared with Constant.TH
     * in the info window to choose the date order and the year form.
     */
    private String lang;
    private AutoCompleteAdapter adapter;
    private GoogleApiClient googleApiClient;
    private GoogleMap googleMap;
    private LocationProvider locationProvider;
    /**
     * Rebuilt on every location fix; requestData builds its own location marker instead of reusing
     * this one.
     */
    private MarkerOptions markerOptions;
    /**
     * Stays null until the first fix or a successful onConnected; the location button and
     * requestData both skip the user's marker while it is null.
     */
    private LatLng myCoordinate;
    /**
     * Query values are kept as strings because getParams sends them as form fields as they stand;
     * the defaults ask for the last 24 hours at magnitudes 0 to 10.
     */
    private String inputHour = "24";
    private String minMag = "0";
    private String maxMag = "10";
    /**
     * Optional coordinates taken from the fragment arguments; only when both are set does the
     * first camera move target them instead of the device position.
     */
    private String latEx = null;
    private String lngEx = null;
    private TextView txtDescription;
    /**
     * Set after the first camera animation in handleNewLocation, so later fixes only add markers
     * and never pull the view away from where the user panned.
     */
    private boolean animateCameraFlag;
    /**
     * True while the map shows satellite imagery; the map button flips it together with the map
     * type.
     */
    private boolean mapTypeFlag;

    @Nullable
    @Override
    public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_earthquake_report, container, false);
        Context context = getContext();
        // Taken once when the view is created, so a locale change takes effect only when the view
        // is rebuilt.
        lang = getResources().getConfiguration().locale.getLanguage();
        // getArguments returns null when the fragment was created without a bundle; the
        // NullPointerException is caught, latEx and lngEx stay null, and the camera later centers
        // on the device instead.
        try {
            latEx = getArguments().getString("latitude");
            lngEx = getArguments().getString("longitude");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Fixes reach handleNewLocation only between onResume, which connects the provider, and
        // onPause, which disconnects it.
        locationProvider = new LocationProvider(context, this);
        AutoCompleteTextView autoCompleteTextView;
        autoCompleteTextView = view.findViewById(R.id.search_box);
        autoCompleteTextView.setOnItemClickListener(this);

        // Only connection callbacks are registered here; the client is built now but connected in
        // onStart and disconnected in onStop.
        googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API).build();
        // Shares googleApiClient with the place lookup in onItemClick, so suggestions and the
        // chosen place's details use the same connection.
        adapter = new AutoCompleteAdapter(getContext(), googleApiClient, null, null);
        autoCompleteTextView.setAdapter(adapter);
        txtDescription = view.findViewById(R.id.txt_description);

        // All four image buttons route to onClick, which tells them apart by view id.
        ImageButton imgBtnLoc = view.findViewById(R.id.btn_location);
        imgBtnLoc.setOnClickListener(this);
        ImageButton imgBtnHour = view.findViewById(R.id.btn_hour);
        imgBtnHour.setOnClickListener(this);
        ImageButton imgBtnCal = view.findViewById(R.id.btn_calendar);
        imgBtnCal.setOnClickListener(this);
        ImageButton imgBtnMap = view.findViewById(R.id.btn_map);
        imgBtnMap.setOnClickListener(this);
        // The first request goes out with the default 24-hour, 0 to 10 magnitude query as soon as
        // the view is built.
        requestData();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling by TAG keeps queued Volley responses from being delivered after the view is
        // gone.
        VolleySingleton.getInstance().cancelPendingRequest(TAG);
        Log.d(LOG_TAG, "Request Cancelled");
        // The nested map fragment is removed only when it exists; any exception from the
        // transaction is printed so teardown still reaches super.onDestroyView.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null)
            try {
                getFragmentManager().beginTransaction().remove(mapFragment).commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        super.onDestroyView();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting here leads to onConnected, which reads the last known location.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // setUpMapIfNeeded asks for the map again on every resume until onMapReady has stored it.
        setUpMapIfNeeded();
        // Paired with disconnect in onPause so location updates stop while the fragment is not
        // visible.
        locationProvider.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        locationProvider.disconnect();
    }

    @Override
    public void onStop() {
        // Disconnect only when connected, so onStop is harmless if the connection never completed.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        super.onStop();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // googleMap is assigned only here, so every use elsewhere depends on this callback having
        // already run.
        this.googleMap = googleMap;
    }

    @Override
    public void handleNewLocation(Location location) {
        Log.d(LOG_TAG, location.toString());
        // Each fix replaces the saved coordinate, and the location button uses it to recenter the
        // map.
        myCoordinate = new LatLng(location.getLatitude(), location.getLongitude());
        markerOptions = new MarkerOptions().position(myCoordinate).title(getResources().getString(R.string.current_location));
        CameraUpdate cameraUpdate = null;
        Log.d("CHECK : ", latEx + ' ' + lngEx);
        // Both extras set, for example "13.7" and "100.5", gives zoom 5 at that point; otherwise
        // zoom 5 at the device. Double.parseDouble throws NumberFormatException for text that is
        // not a number.
        if ((latEx != null) && (lngEx != null)) {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
                            Double.parseDouble(latEx),
                            Double.parseDouble(lngEx)
                    )
                    , 5);
        } else {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(myCoordinate, 5);
        }
        // Without a map the coordinate is still saved but no marker is drawn, and
        // animateCameraFlag stays false so a later fix can still move the camera.
        if (googleMap == null)
            return;
        googleMap.addMarker(markerOptions);
        // Only the first fix that reaches a ready map animates the camera; after that, fixes just
        // add markers.
        if (!animateCameraFlag) {
            googleMap.animateCamera(cameraUpdate);
            animateCameraFlag = true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row's place id is all that is kept from the suggestion; full details come back
        // asynchronously in onResult.
        final String placeId = adapter.getItem(position).getPlaceId();
        Places.GeoDataApi.getPlaceById(googleApiClient, placeId).setResultCallback(this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(LOG_TAG, "Connection fail result: " + connectionResult.getErrorMessage());
    }

    @Override
    public void onResult(PlaceBuffer places) {
        // The keyboard is hidden before the status is checked, so it closes even when the lookup
        // fails.
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // The buffer is released on both the failure and the success path, because a PlaceBuffer
        // holds data until release is called.
        if (!places.getStatus().isSuccess()) {
            places.release();
            return;
        }
        // Only the first place in the buffer is used; zoom 8 frames it closer than the zoom 5 of
        // the first location fix.
        final Place place = places.get(0);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
                place.getLatLng().latitude,
                place.getLatLng().longitude), 8);
        googleMap.animateCamera(cameraUpdate);
        places.release();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_location:
                // Recenters at zoom 8 on the saved coordinate, and does nothing before any fix has
                // arrived.
                if (myCoordinate != null) {
                    CameraUpdate moveCamera = CameraUpdateFactory.newLatLngZoom(myCoordinate, 8);
                    googleMap.animateCamera(moveCamera);
                }
                break;
            case R.id.btn_hour:
                // setCancelable(false) means back and outside taps do not close the dialog; only
                // its two buttons do.
                AlertDialog.Builder hourDialogBuilder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View hourInputView = inflater.inflate(R.layout.input_hour, null);
                hourDialogBuilder.setView(hourInputView);
                hourDialogBuilder.setCancelable(false);
                hourDialogBuilder.setTitle(getResourceString(R.string.earth_quake_hour_dialog));
                final AlertDialog hourDialog = hourDialogBuilder.create();
                final EditText input = hourInputView.findViewById(R.id.et_hour);
                Button btnOkHour = hourInputView.findViewById(R.id.btn_ok_hour);
                Button btnCancelHour = hourInputView.findViewById(R.id.btn_cancel_hour);
                btnOkHour.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The typed text replaces inputHour before it is checked; Integer.parseInt
                        // throws NumberFormatException for text that is not a whole number.
                        inputHour = input.getText().toString();
                        // Empty input shows the hour_notify toast and leaves the dialog open with
                        // no request sent.
                        if (!inputHour.isEmpty() && inputHour != "") {
                            // Hours above one week are capped
                            if (Integer.parseInt(inputHour) > 168) {
                                // For example, an entry of 200 becomes "168" before requestData
                                // runs, so both the request and the description show the capped
                                // value.
                                inputHour = "168";
                                requestData();
                                hourDialog.cancel();
                            } else {
                                requestData();
                                hourDialog.cancel();
                            }
                        } else {
                            Toast.makeText(getContext(),
                                    getResourceString(R.string.hour_notify),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                btnCancelHour.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hourDialog.cancel();
                    }
                });

                hourDialog.show();
                break;
            // Despite its id, this button opens the magnitude range dialog, not a date picker.
            case R.id.btn_calendar:
                Context context = getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater magInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View magView = magInflater.inflate(R.layout.input_magnitude, null);
                NumberPicker minNumberPicker, maxNumberPicker;
                builder.setView(magView);
                minNumberPicker = magView.findViewById(R.id.min_picker);
                // Both pickers allow whole numbers 0 to 10, so magnitudes are sent as strings such
                // as "4".
                minNumberPicker.setMinValue(0);
                minNumberPicker.setMaxValue(10);
                minNumberPicker.setOnValueChangedListener(
                        new NumberPicker.OnValueChangeListener() {

                            @Override
                            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                // minMag changes on every scroll, not on OK, so pressing Cancel
                                // after scrolling still leaves the new value for the next request.
                                minMag = "" + newVal;
                            }
                        });

                maxNumberPicker = magView.findViewById(R.id.max_picker);
                maxNumberPicker.setMinValue(0);
                maxNumberPicker.setMaxValue(10);
                maxNumberPicker.setOnValueChangedListener(
                        new NumberPicker.OnValueChangeListener() {

                            @Override
                            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                // maxMag follows the same rule as minMag: it is written on every
                                // change and is not reverted by Cancel.
                                maxMag = "" + newVal;
                            }
                        });

                builder.setCancelable(false);
                builder.setTitle(getResourceString(R.string.earth_quake_mag_dialog));
                final AlertDialog magAlert = builder.create();
                magAlert.show();
                // The buttons belong to the inflated magView, so they can be looked up after the
                // dialog is shown.
                Button btnOkMag = magView.findViewById(R.id.btn_ok_mag);
                Button btnCancelMag = magView.findViewById(R.id.btn_cancel);
                btnOkMag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // OK sends a new request with whatever minMag and maxMag hold at that
                        // moment.
                        requestData();
                        magAlert.cancel();
                    }

                });
                btnCancelMag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        magAlert.cancel();
                    }
                });
                break;
            case R.id.btn_map:
                // Alternates between the normal and satellite map types, and mapTypeFlag records
                // which one is showing.
                if (mapTypeFlag) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapTypeFlag = false;
                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    mapTypeFlag = true;
                }
                break;
        }
    }

    private String getResourceString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * The map is requested only while none is stored; onMapReady fills googleMap later, and
     * setUpMap runs only if googleMap is already set at this check.
     */
    private void setUpMapIfNeeded() {
        if (googleMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            if (googleMap != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {
        // The built-in location, zoom, toolbar and indoor controls are turned off; the fragment's
        // own buttons cover location and map type.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public void requestData() {
        Log.e("TAG", inputHour + ' ' + minMag + ' ' + maxMag);
        final ProgressDialog progressDialog;
        String url = "http://quake-data.example/EarthquakeList/eq_service.php";
        // An indeterminate progress dialog stays up until the success handler, the parse-failure
        // catch or the error listener dismisses it.
        progressDialog = ProgressDialog.show(getContext(), null, getResourceString(R.string.download_message), true);
        // clear removes the previous quake markers and the user's marker, which is why the user's
        // marker is added again right after.
        if (googleMap != null)
            googleMap.clear();
        if (myCoordinate != null) {
            googleMap.addMarker(
                    new MarkerOptions().position(myCoordinate).title(getResourceString(R.string.current_location)));
        }
        // The description is formatted with hour, minimum and maximum, in that order.
        txtDescription.setText(String.format(getString(R.string.earthquake_description),
                inputHour, minMag, maxMag));
        // Sent as a POST; Volley reads getParams when it builds the body, so the fields carry the
        // values current at send time.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, response);
                        try {
                            // The response must be a JSON array of objects with string fields. A
                            // missing key throws JSONException and a bad number throws
                            // NumberFormatException; both end in the catch below, and markers
                            // already added stay on the map.
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jsonObject;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject = jsonArray.getJSONObject(i);
                                String place = jsonObject.getString("place");
                                String deep = jsonObject.getString("deep");
                                double magnitude = Double.parseDouble(jsonObject.getString("magnitude"));
                                double latitude = Double.parseDouble(jsonObject.getString("latitude"));
                                double longitude = Double.parseDouble(jsonObject.getString("longitude"));
                                String time = jsonObject.getString("time");
                                String date = jsonObject.getString("date");
                                float colorMarker;
                                // Color bands: 6.0 is red, 4.2 is violet and 2.9 is green; exactly
                                // 5.25 is red and exactly 3 is violet.
                                if (magnitude >= 5.25) {
                                    colorMarker = BitmapDescriptorFactory.HUE_RED;
                                } else if (magnitude >= 3 && magnitude < 5.25) {
                                    colorMarker = BitmapDescriptorFactory.HUE_VIOLET;
                                } else {
                                    colorMarker = BitmapDescriptorFactory.HUE_GREEN;
                                }
                                // Snippet layout: magnitude,date,time,latitude,longitude,depth
                                MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude))
                                        .icon(BitmapDescriptorFactory.defaultMarker(colorMarker))
                                        .title(place)
                                        .snippet(magnitude + "," +
                                                date + "," +
                                                time + "," +
                                                latitude + "," +
                                                longitude + "," +
                                                deep);
                                // The marker carries its data in the snippet, so the info window
                                // can show it without a separate lookup.
                                googleMap.addMarker(markerOptions);
                                // The adapter is set again on every loop pass and each one
                                // replaces the last; it reads everything from the marker it is
                                // given, so one adapter serves all markers.
                                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                    @Override
                                    public View getInfoWindow(Marker marker) {
                                        // Returning null keeps the default window frame, so the
                                        // map calls getInfoContents for the body.
                                        return null;
                                    }

                                    @Override
                                    public View getInfoContents(Marker marker) {
                                        final View myContentsView = getActivity().getLayoutInflater().inflate(R.layout.marker_info_window, null);
                                        TextView txtLat = myContentsView.findViewById(R.id.tv_lat),
                                                txtLng = myContentsView.findViewById(R.id.tv_lng),
                                                txtPlace = myContentsView.findViewById(R.id.tv_place),
                                                txtDate = myContentsView.findViewById(R.id.tv_date),
                                                txtTime = myContentsView.findViewById(R.id.tv_time),
                                                txtMag = myContentsView.findViewById(R.id.tv_mag),
                                                txtDepth = myContentsView.findViewById(R.id.tv_depth);
                                        txtPlace.setText(marker.getTitle());
                                        // The user's location marker has no snippet, so its window
                                        // shows only the title.
                                        if (marker.getSnippet() != null) {
                                            // Fields are read by position in the snippet order, so
                                            // index 0 is magnitude and index 5 is depth.
                                            String[] split = marker.getSnippet().split(",");
                                            String mag = split[0];
                                            String date = split[1];
                                            String time = split[2];
                                            String lat = split[3];
                                            String lng = split[4];
                                            String deep = split[5];
                                            // The date is split on "-" into year, month and day. A
                                            // month of "03" parses to 3, and that number picks the
                                            // month name resource.
                                            String[] splitDate = date.split("-");
                                            String year;
                                            // When lang equals Constant.TH, the year is converted
                                            // by Utilities.toBuddhistYear; otherwise it is shown
                                            // as received.
                                            if (Constant.TH.equals(lang)) {
                                                year = Utilities.toBuddhistYear(splitDate[0]);
                                            } else {
                                                year = splitDate[0];
                                            }
                                            String month = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(splitDate[1])));
                                            String day = splitDate[2];
                                            // The time is split on ":", and only the hour and
                                            // minute are shown.
                                            String[] splitTime = time.split(":");
                                            String hour = splitTime[0];
                                            String minute = splitTime[1];
                                            txtLat.setText(getResourceString(R.string.latitude) + ' ' + lat + ' ' + getResourceString(R.string.degree));
                                            txtLng.setText(getResourceString(R.string.longitude) + ' ' + lng + ' ' + getResourceString(R.string.degree));
                                            // Constant.TH orders the date as day, month, year;
                                            // other languages use month, day, year with a comma.
                                            if (Constant.TH.equals(lang)) {
                                                txtDate.setText(getResourceString(R.string.date) + ' ' +
                                                        day + ' ' +
                                                        month + ' ' +
                                                        year);
                                                txtDepth.setText("ความลึก: " + deep + getResourceString(R.string.km));
                                            } else {
                                                txtDate.setText(getResourceString(R.string.date) + ' ' +
                                                        month + ' ' +
                                                        day + ", " + year);
                                                txtDepth.setText("Depth: " + deep + getResourceString(R.string.km));
                                            }
                                            // The shown time carries the utc label from resources,
                                            // and no time zone conversion is done.
                                            txtTime.setText(getResourceString(R.string.time) + ": " + hour + ':' + minute + ' ' + getResourceString(R.string.utc));
                                            txtMag.setText(getResourceString(R.string.magnitude) + ' ' + mag);
                                        }

                                        return myContentsView;
                                    }
                                });

                            }
                            // Dismissed only after every event has been added to the map.
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error only closes the progress dialog, so the map keeps just the
                // user's marker.
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The server receives three form fields: hour, magnitudeMin and magnitudeMax.
                Map<String, String> parameters = new HashMap<>();
                parameters.put("hour", inputHour);
                parameters.put("magnitudeMin", minMag);
                parameters.put("magnitudeMax", maxMag);
                return parameters;
            }
        };
        // Tagging with TAG ties this request to the cancel call in onDestroyView.
        VolleySingleton.getInstance().addToRequestQueue(stringRequest,TAG);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            // Without the fine location permission, the fragment requests it with request code 0
            // and leaves the map as it is.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Any exception in this block, including one raised when no last location is
                // available, ends in the "Cannot get current location." dialog.
                Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                myCoordinate = new LatLng(location.getLatitude(), location.getLongitude());
                markerOptions = new MarkerOptions().position(myCoordinate).title(getResources().getString(R.string.current_location));
                // The camera goes to the fixed point (15, 115) at zoom 3, not to the user's
                // position; the marker still goes at myCoordinate.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(15, 115), 3);
                if (googleMap != null) {
                    googleMap.addMarker(markerOptions);
                    googleMap.animateCamera(cameraUpdate);
                }
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        } catch (Exception e) {
            Log.d("Error", e.toString());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Cannot get current location.");
            // Continue only closes the dialog; nothing is retried.
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.show();
        }
    }

    /**
     * Nothing is done on suspension, so the fragment waits for the client to reconnect on its own.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }
}
