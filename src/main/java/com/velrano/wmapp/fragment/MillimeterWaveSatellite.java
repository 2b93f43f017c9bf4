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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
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
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velrano.wmapp.R;
import com.velrano.wmapp.adapter.AutoCompleteAdapter;
import com.velrano.wmapp.service.LocationProvider;
import com.velrano.wmapp.service.StandardRequestQueue;
import com.velrano.wmapp.utils.Constant;
import com.velrano.wmapp.utils.Utilities;

public class MillimeterWaveSatellite extends Fragment implements
        OnMapReadyCallback, View.OnClickListener, AdapterView.OnItemClickListener, LocationProvider.LocationCallback,
        StandardRequestQueue.RequestCallback, PickerDialog.PickerDialogCallback, ResultCallback<PlaceBuffer>,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    /**
     * Used as the Volley request tag, not just for logging.
     */
    private final String TAG = "WMApp";
    private final String LOG_TAG = MillimeterWaveSatellite.class.getSimpleName();

    /**
     * These fields are static, so they outlive this fragment instance. animateCameraFlag is never
     * reset here, so the camera jumps to the current location only once per process.
     */
    private static String imageType, sYear, sMonth, sDay;
    private static boolean mapFlag, dialogFlag, animateCameraFlag;

    private MarkerOptions markerOptions;
    private FloatingActionButton fabMapType;
    private TextView txtDescription;
    private String lang;

    private GoogleMap googleMap;
    private LatLng myCoordinate;

    private AutoCompleteAdapter adapter;
    private GoogleApiClient googleApiClient;

    private LocationProvider locationProvider;

    private MessageDialog messageDialog;

    private RequestQueue queue;

    private String urlDateTime;
    /**
     * sSatellite is the file name prefix and descSatellite is the label shown. The two must be
     * changed together.
     */
    private String sSatellite = Constant.N18;
    private String descSatellite = "NOAA-18";

    private ImageView imgColorbar;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set the fragment view with layout from XML
        View view = inflater.inflate(R.layout.fragment_millimeter_wave, container, false);

        Context context = getContext();

        lang = getResources().getConfiguration().locale.getLanguage();

        // Create an GoogleApiClient with API from Location Service and Google Places
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();

        // Config AutoComplete search box with adapter and more
        AutoCompleteTextView autoCompleteTextView = view.findViewById(R.id.search_box);
        // Register a listener that receives callbacks when a suggestion has been selected
        autoCompleteTextView.setOnItemClickListener(this);
        // Set up the adapter that will retrieve suggestions from the Places Geo Data API
        adapter = new AutoCompleteAdapter(getContext(), googleApiClient, null, null);
        autoCompleteTextView.setAdapter(adapter);

        // Initialize variable
        dialogFlag = mapFlag = false;

        // FAB for map type
        fabMapType = view.findViewById(R.id.fab_map_type);
        fabMapType.setOnClickListener(this);

        // TextView for show type and date
        txtDescription = view.findViewById(R.id.txt_description);

        // FAB for retrievals type
        FloatingActionButton fabSurface = view.findViewById(R.id.fab_surface);
        fabSurface.setOnClickListener(this);
        FloatingActionButton fabRnw = view.findViewById(R.id.fab_water_path);
        fabRnw.setOnClickListener(this);
        FloatingActionButton fabSnow = view.findViewById(R.id.fab_snow_path);
        fabSnow.setOnClickListener(this);
        FloatingActionButton fabGraupel = view.findViewById(R.id.fab_graupel_path);
        fabGraupel.setOnClickListener(this);

        // Button view
        ImageButton btnCalendar = view.findViewById(R.id.btn_calendar);
        btnCalendar.setOnClickListener(this);
        ImageButton btnSatellite = view.findViewById(R.id.btn_satellite);
        btnSatellite.setOnClickListener(this);
        ImageButton btnLocation = view.findViewById(R.id.btn_location);
        btnLocation.setOnClickListener(this);

        // ImageView colorbar
        imgColorbar = view.findViewById(R.id.img_colorbar);
        // This colorbar is shown until requestImage sets the one for the chosen type.
        if ("en".equals(lang)) {
            imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_surface);
        } else {
            imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_surface);
        }

        // Initialize the image request queue
        queue = Volley.newRequestQueue(context);

        // Request for latest image
        new StandardRequestQueue(context, this).request("http://weather-maps.example/wmo_data/google_map/amp_retrievals/amp_list");
        // Location provider for getting current location as center of map
        locationProvider = new LocationProvider(context, this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stop pending tile requests so their callbacks do not touch the map or resources after
        // the view is gone.
        queue.cancelAll(TAG);
        // The next view makes its own queue, so this one's threads are ended.
        queue.stop();
        Log.d(LOG_TAG, "Request Canceled");

        // Remove Support Map Fragment to prevent multiple inflate view
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            try {
                getFragmentManager().beginTransaction().remove(mapFragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connect here and disconnect in onStop, so the client is only connected while the
        // fragment is started.
        if (googleApiClient != null)
            googleApiClient.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        // The location provider follows the resume and pause pair instead.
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

        // Get current location and add a marker on map
        myCoordinate = new LatLng(location.getLatitude(), location.getLongitude());
        markerOptions = new MarkerOptions()
                .position(myCoordinate)
                .title(getResources().getString(R.string.current_location));
        // Zoom 1 shows nearly the whole world, which suits the global overlay. The location button
        // uses zoom 8 instead.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(myCoordinate, 1);
        // onMapReady may not have delivered the map yet; requestImage adds the kept marker then.
        if (googleMap == null) {
            return;
        }
        // Runs on every location update, so a new marker is added each time.
        googleMap.addMarker(markerOptions);
        if (!animateCameraFlag) {
            googleMap.animateCamera(cameraUpdate);
            animateCameraFlag = true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_map_type:
                if (mapFlag) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    // The label names the type the next tap will switch to.
                    fabMapType.setLabelText(getResourceString(R.string.satellite));
                    mapFlag = false;
                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    fabMapType.setLabelText(getResourceString(R.string.normal));
                    mapFlag = true;
                }
                break;

            case R.id.fab_surface:
                requestImage("rr", urlDateTime);
                break;

            case R.id.fab_water_path:
                requestImage("int_rnw", urlDateTime);
                break;

            case R.id.fab_snow_path:
                requestImage("int_snow", urlDateTime);
                break;

            case R.id.fab_graupel_path:
                requestImage("int_graupel", urlDateTime);
                break;

            case R.id.btn_calendar:
                if (sYear == null) {
                    break;
                }
                FragmentManager fragmentManager = getFragmentManager();
                PickerDialog pickerDialog = PickerDialog.newInstance(getResourceString(R.string.picker_dialog_title),
                        sYear, sMonth, sDay, this);
                pickerDialog.show(fragmentManager, "TAG");
                break;

            case R.id.btn_satellite:
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
                arrayAdapter.add("NOAA-18");
                arrayAdapter.add("NOAA-19");
                builder.setNegativeButton(getResourceString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        descSatellite = arrayAdapter.getItem(i);
                        // Indexes follow the order of the add() calls above (0 is NOAA-18, 1 is
                        // NOAA-19). Reordering the list means changing this switch too.
                        switch (i) {
                            case 0:
                                sSatellite = Constant.N18;
                                break;
                            case 1:
                                sSatellite = Constant.N19;
                                break;
                        }
                        // Reloads the current type and date with the newly chosen satellite.
                        requestImage(imageType, urlDateTime);
                    }
                });
                builder.show();
                break;

            case R.id.btn_location:
                try {
                    // Any exception here, such as the map not being ready yet, is only logged.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(myCoordinate, 8);
                    googleMap.animateCamera(cameraUpdate);
                } catch (Exception e) {
                    Log.d("Error", "Zoom Error");
                }
                break;
        }
    }

    @Override
    public void onConnectionFailed(@Nullable ConnectionResult connectionResult) {
        try {
            // connectionResult is annotated nullable. The catch covers a null result or a null
            // message.
            Log.e(LOG_TAG, connectionResult.getErrorMessage());
        } catch (NullPointerException npe) {
            Log.e(LOG_TAG, npe.getMessage());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final String placeID = adapter.getItem(i).getPlaceId();

        // Make a request for specific place from Google Place
        Places.GeoDataApi.getPlaceById(googleApiClient, placeID).setResultCallback(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Location, list and tile callbacks that come before this skip the map while it is null;
        // the buttons and the place search need it delivered here first.
        this.googleMap = googleMap;
    }

    @Override
    public void onPositivePress(String year, String month, String day, String hour, String minute) {
        sYear = year;
        sMonth = month;
        sDay = day;
        // The date is built by plain concatenation, so it only matches the yyyyMMdd form if month
        // and day arrive as two digits. Hour and minute are ignored.
        urlDateTime = sYear + sMonth + sDay;
        Log.d(LOG_TAG, urlDateTime);
        requestImage(imageType, urlDateTime);
    }

    @Override
    public void onRequestSuccess(String response) {
        if (!isAdded()) {
            return;
        }
        // The list response is expected to be a yyyyMMdd date followed by newlines. An empty reply
        // leaves the date unset and requests nothing. A non-empty reply shorter than 8 characters
        // makes substring throw.
        urlDateTime = response.replace("\n", "");
        if (!urlDateTime.isEmpty()) {
            sYear = urlDateTime.substring(0, 4);
            sMonth = urlDateTime.substring(4, 6);
            sDay = urlDateTime.substring(6, 8);
            requestImage("rr", urlDateTime);
        }
    }

    @Override
    public void onResult(PlaceBuffer places) {
        // A PlaceBuffer must be released on every path, or its data is held.
        if (!places.getStatus().isSuccess()) {
            // Request did not complete successfully
            places.release();
            return;
        }
        // Get the Place object from the buffer.
        final Place place = places.get(0);
        LatLng position = new LatLng(place.getLatLng().latitude, place.getLatLng().longitude);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 8);
        googleMap.animateCamera(cameraUpdate);
        places.release();
    }

    private String getResourceString(int id) {
        return getResources().getString(id);
    }

    /**
     * Sets up the map if the map has not already been instantiated.
     * This will ensure that we only ever call {@link #setUpMap()} once when {@link #googleMap} is not null.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (googleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(this);
            if (googleMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Disables the map's built-in controls and sets the normal map type.
     * <p/>
     * This should only be called once and when we are sure that {@link #googleMap} is not null.
     */
    private void setUpMap() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Request and show the satellite image in google map
     *
     * @param imageType retrievals type
     * @param dateTime  date in the form yyyyMMdd
     */
    private void requestImage(String imageType, String dateTime) {
        // No date is known before the list response arrives.
        if (dateTime == null) {
            return;
        }
        // Cancel all before requesting new image
        queue.cancelAll(TAG);
        // clear() also removes the location marker, which is why it is added back below.
        if (googleMap != null) {
            googleMap.clear();
        }

        // Initialize variable
        dialogFlag = false;

        // Set parameter for setting up the URL
        MillimeterWaveSatellite.imageType = imageType;
        String type = getResourceString(Utilities.getTypeResource(MillimeterWaveSatellite.imageType));
        // sDay and sMonth are set by onRequestSuccess or onPositivePress along with the date.
        int day = Integer.parseInt(sDay);
        String month = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(sMonth)));

        // An unknown type leaves the previous colorbar. The three path types share the graupel
        // colorbar.
        switch (MillimeterWaveSatellite.imageType) {
            case "rr":
                if ("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_millimeterwave_surface);
                } else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_millimeterwave_surface);
                }
                break;
            case "int_rnw":
                if ("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_millimeterwave_graupel);
                } else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_millimeterwave_graupel);
                }
                break;
            case "int_snow":
                if ("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_millimeterwave_graupel);
                } else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_millimeterwave_graupel);
                }
                break;
            case "int_graupel":
                if ("en".equals(lang)) {
                    imgColorbar.setImageResource(R.drawable.colorbar_en_millimeterwave_graupel);
                } else {
                    imgColorbar.setImageResource(R.drawable.colorbar_th_millimeterwave_graupel);
                }
                break;
        }

        // Set textview and show as description
        if ("en".equals(lang)) {
            txtDescription.setText(String.format(getString(R.string.millimeter_description),
                    type, descSatellite, month, day, sYear));
        } else {
            // Convert to Buddhist year
            String buddhistYear = Utilities.toBuddhistYear(sYear);
            txtDescription.setText(String.format(getString(R.string.millimeter_description),
                    type, descSatellite, day, month, buddhistYear));
        }

        // Retain marker
        if (markerOptions != null && googleMap != null) {
            googleMap.addMarker(markerOptions);
        }

        /*
         * Set up for the image overlay, there are 12 rows of latitude with 24 images each
         * The retrievals type, satellite name, date and the tile position
         * are in the URL also. So, the bound for overlay method are necessary
         */
        double south = -90;
        // Tiles form a 12 by 24 grid of 15 degree cells. The first row is trimmed to -85..-75 and
        // the last to 75..85, so together they cover latitudes -85 to 85. Rows 2 to 11 each span a
        // full 15 degrees, e.g. row 2 is -75..-60 and row 11 is 60..75.
        double north = -75;
        // Get image in latitude order
        for (int row = 1; row <= 12; row++) {
            if (row == 1) {
                south += 5;
            } else if (row == 12) {
                north -= 5;
            }
            // Columns run from -180..-165 up to the 24th tile at 165..180.
            double west = -180;
            double east = -165;
            // Get image in longitude order
            for (int column = 1; column <= 24; column++) {
                /* Create the URL for query each image
                 * For example, the URL may look like
                 * http://weather-maps.example/wmo_data/google_map/amp_retrievals/rr/N18_20160604_1_1.png
                 * rr is the retrievals type
                 * N18 is the satellite name
                 * 20160604 is the year month date
                 * 1_1 is the latitude and longitude
                 */
                String urlImage = "http://weather-maps.example/wmo_data/google_map/amp_retrievals/"
                        + imageType + "/" + sSatellite + "_" + dateTime + "_" + row + "_" + column + ".png";
                // Each bounds object is new, so the listener in overlayImage keeps this tile's own
                // box even though south, north, west and east keep changing.
                LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));

                Log.d(LOG_TAG, urlImage);

                // Request an image from URL and overlay it in the map
                overlayImage(urlImage, bounds);

                // Move to the next 15 degree tile so the images lie adjacent to each other
                west += 15;
                east += 15;
            }
            // Shift up one row. After row 1 the extra 5 is taken back, so row 2 starts at -75,
            // where row 1 ended.
            south += 15;
            north += 15;
            if (row == 1) {
                south -= 5;
            } else if (row == 12) {
                north += 5;
            }
        }
    }

    /**
     * This method is used to requesting an image from URL and
     * overlay it on Google Map
     *
     * @param imageUrl     URL of the image tile
     * @param latLngBounds bounds where the image is placed
     */
    private void overlayImage(String imageUrl, final LatLngBounds latLngBounds) {
        ImageRequest imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                GroundOverlayOptions overlayOptions = new GroundOverlayOptions()
                        .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .positionFromBounds(latLngBounds)
                        .transparency(0.5f);
                if (googleMap != null) {
                    googleMap.addGroundOverlay(overlayOptions);
                }
            }
        }, 0, 0, ImageView.ScaleType.FIT_XY, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(LOG_TAG, "Error loading image");
                // Fires once per tile error. The flag keeps later failures from the same batch
                // from stacking dialogs.
                if (!dialogFlag) {
                    // Make a message dialog to announce user that no data for selected date
                    String title = getResources().getString(R.string.announce);
                    String text = getResources().getString(R.string.no_data);
                    messageDialog = MessageDialog.newInstance(title, text);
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

        // Every tile is tagged with TAG so that cancelAll(TAG) in requestImage and onDestroyView
        // can drop them all.
        imageRequest.setTag(TAG);
        // Add request to queue
        queue.add(imageRequest);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // getLastLocation can return null. The NullPointerException that follows lands in
                // the catch below and shows the dialog.
                Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                // Get current location and add a marker on map
                myCoordinate = new LatLng(location.getLatitude(), location.getLongitude());
                markerOptions = new MarkerOptions()
                        .position(myCoordinate)
                        .title(getResources().getString(R.string.current_location));
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(myCoordinate, 1);
                if (googleMap == null) {
                    return;
                }
                googleMap.addMarker(markerOptions);
                if (!animateCameraFlag) {
                    googleMap.animateCamera(cameraUpdate);
                    animateCameraFlag = true;
                }
            } else {
                // Request code 0 identifies this permission request.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        } catch (Exception e) {
            Log.d("Error", "On connect");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Cannot get current location.");
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.show();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
