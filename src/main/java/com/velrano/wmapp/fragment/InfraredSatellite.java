/*
 * Shows satellite image tiles for a chosen timestamp and product over a Google map, with place
 * search, a location button and date controls. On creation it asks a server for the latest file
 * name, and onRequestSuccess cuts a 12-character timestamp (year, month, day, hour, minute) from
 * the reply, splits it into the static date fields and calls requestImage. requestImage clears the
 * map, updates the colour bar and description, and queues 36 Volley tile requests that
 * overlayImage turns into ground overlays. The step, calendar and product buttons change the
 * timestamp or type and call requestImage again. The Places client and LocationProvider move the
 * camera and set the current-location marker that requestImage re-adds.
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

import com.android.volley.Request;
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
 * One object acts as the map-ready, click, search-item, location, request, picker, place-result
 * and API-connection callback, so every reply lands in this fragment's own fields.
 */
public class InfraredSatellite extends Fragment implements OnMapReadyCallback,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        LocationProvider.LocationCallback,
        StandardRequestQueue.RequestCallback,
        PickerDialog.PickerDialogCallback,
        ResultCallback<PlaceBuffer>,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {


    /**
     * Volley tag put on each tile request so requestImage and onDestroyView can cancel them as a
     * group; LOG_TAG is used only for log lines.
     */
    private final String TAG = "WMApp";
    private final String LOG_TAG         = InfraredSatellite.class.getSimpleName();
    /**
     * Current 12-character timestamp used in the tile URLs; it is null until the first server
     * reply, and requestImage returns at once while it is null.
     */
    private String       urlDateTime;
    private GoogleMap       googleMap;
    private RequestQueue    queue;
    /**
     * Set from the last known location or from a new fix; requestImage adds markerOptions again
     * after it clears the map.
     */
    private LatLng          myCoordinate;
    private MarkerOptions   markerOptions;
    private AutoCompleteAdapter adapter;

    private FloatingActionButton fabMapType;
    private ImageView imgColorbar;
    private TextView  txtDescription;

    private LocationProvider locationProvider;
    private GoogleApiClient  googleApiClient;
    /**
     * Static, so the date parts and product type outlive this fragment and are shared by every
     * instance; the handlers keep them equal to the slices of urlDateTime.
     */
    private static String sYear,sMonth,sDay,sHour,sMinute;
    /**
     * Product code passed in by this class: rr, tb or vis. The step and picker handlers reuse it,
     * so they keep the product while changing the time.
     */
    private static String imageType;
    /**
     * True while the satellite map type is showing; onCreateView sets it back to false.
     */
    private static boolean mapFlag;
    /**
     * Limits a tile batch to one no-data dialog: requestImage clears it and the first tile error
     * sets it.
     */
    private static boolean dialogFlag;
    private String lang;
    private MessageDialog messageDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view    = inflater.inflate(R.layout.fragment_infrared,container,false);
        Context context = this.getContext();

        // The language code chooses between the English and the other colour bars and description
        // layout.
        lang   = getResources().getConfiguration().locale.getLanguage();

        /** Google API Client Preparation **/
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();

        // The Places adapter below needs the client built above, and choosing a suggestion leads
        // to onItemClick.
        AutoCompleteTextView search_box = view.findViewById(R.id.search_box);
        search_box.setOnItemClickListener(this);


        /** Auto Complete Adapter Preparation **/
        adapter = new AutoCompleteAdapter(this.getContext(),googleApiClient,null,null);
        search_box.setAdapter(adapter);


        /** Initialize Dialog Flag **/
        dialogFlag = false;

        /** Initialize Map Flag **/
        mapFlag    = false;

        /** Fab Map Type listener preparation **/
        fabMapType = view.findViewById(R.id.fab_map_type);
        fabMapType.setOnClickListener(this);

        /** Text Description **/
        txtDescription = view.findViewById(R.id.txt_description);

        /** Image Colorbar **/
        imgColorbar = view.findViewById(R.id.img_colorbar);
        // Starts with the rr colour bar, matching the rr product that onRequestSuccess loads
        // first.
        if ("en".equals(lang)){
            imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_surface);
        }else{
            imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_surface);
        }

        /** Fab Button listener preparation **/
        FloatingActionButton fabSurface = view.findViewById(R.id.fab_surface);
        fabSurface.setOnClickListener(this);

        FloatingActionButton fabBright = view.findViewById(R.id.fab_brightness);
        fabBright.setOnClickListener(this);

        FloatingActionButton fabVis = view.findViewById(R.id.fab_visible);
        fabVis.setOnClickListener(this);


        /** Image Button Listener preparation **/
        ImageButton btnCal = view.findViewById(R.id.btn_calendar);
        btnCal.setOnClickListener(this);

        ImageButton btnLoc = view.findViewById(R.id.btn_location);
        btnLoc.setOnClickListener(this);

        ImageButton btnPrevious = view.findViewById(R.id.btn_previous);
        btnPrevious.setOnClickListener(this);

        ImageButton btnNext     = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);


        // Asks for the map asynchronously, so googleMap stays null until onMapReady runs.
        setUpMapIfNeeded();

        /** Creating Volley Request Queue**/
        queue = Volley.newRequestQueue(context);

        /** checking last image **/
        StandardRequestQueue req = new StandardRequestQueue(context,this);
        // The reply arrives later in onRequestSuccess. Until then urlDateTime stays unset, and the
        // time-step and type buttons have no timestamp to use, so they do nothing.
        req.request("http://satdata.example/wmo_data/google_map/mtsat_retrievals/new_mtsat/checkLastFile.php");

        /** Initialize Location Provider**/
        locationProvider = new LocationProvider(context,this);


        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops tile requests still waiting, so their replies do not reach a view that is gone.
        queue.cancelAll(TAG);
        // The next view makes its own queue, so this one's threads are ended.
        queue.stop();
        Log.d(LOG_TAG,"Request Canceled");
        // The map fragment is removed so the next view gets a new one; any exception from the
        // transaction is printed and ignored.
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (fragment != null){
            try {
                getFragmentManager().beginTransaction().remove(fragment).commit();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (googleApiClient != null) {
            // A successful connection leads to onConnected, which reads the last location if
            // fine-location permission is granted.
            googleApiClient.connect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // LocationProvider sends fixes to handleNewLocation only between onResume and onPause.
        locationProvider.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        locationProvider.connect();
    }


    @Override
    public void onStop() {
        // Disconnects only when connected, pairing with connect in onStart.
        if (googleApiClient != null && googleApiClient.isConnected()){
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        /** Check for device permissions **/
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED){
            Location user_location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (user_location != null) {
                myCoordinate = new LatLng(user_location.getLatitude(),user_location.getLongitude());
                markerOptions = new MarkerOptions().position(myCoordinate).title(getResourceString(R.string.current_location));
                // The camera goes to a fixed wide view at latitude 0, longitude 140, zoom 1, not
                // to the user; btn_location is what zooms to the user.
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(0,140),1);
                // onMapReady may not have set googleMap yet; requestImage adds the kept marker then.
                if (googleMap != null) {
                    googleMap.addMarker(markerOptions);
                    googleMap.animateCamera(update);
                }
            }

        }else{
            // Without the permission, a request is made with code 0, and no location is read in
            // this call.
            this.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},0);

            }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void handleNewLocation(Location location) {
        // Same marker and wide camera as onConnected, but for each fix from LocationProvider;
        // markerOptions is replaced, and while the map exists each call adds another marker until
        // requestImage clears the map.
        Log.d(LOG_TAG, location.toString());
        myCoordinate  = new LatLng(location.getLatitude(),location.getLongitude());
        markerOptions = new MarkerOptions().position(myCoordinate).title(getResourceString(R.string.current_location));
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(0,140),1);
        if (googleMap != null) {
            googleMap.addMarker(markerOptions);
            googleMap.animateCamera(update);
        }
    }

    @Override
    public void onClick(View view) {
        FragmentManager fragmentManager;
        switch (view.getId()){

            case R.id.btn_calendar:
                /** Picker Dialog Handler **/
                if (sYear == null) {
                    break;
                }
                fragmentManager = getFragmentManager();
                // The picker starts at the current date parts and reports the choice through
                // onPositivePress.
                PickerDialog pickerDialog = PickerDialog.newInstance(getResourceString(R.string.picker_dialog_title),
                            sYear, sMonth, sDay,
                            sHour, sMinute,
                            R.array.time_array_4,
                            this);
                pickerDialog.show(fragmentManager,"TAG");
                break;

            case R.id.btn_location:
                /** Btn My Location handler **/
                if (myCoordinate != null) {
                    // Zooms to level 8 on the device position; before any location arrives the
                    // button does nothing.
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(myCoordinate, 8);
                    googleMap.animateCamera(update);
                }
                break;

            case R.id.btn_next:
                /** Get Next Phase **/
                if (urlDateTime == null) {
                    break;
                }
                // Utilities.nextPhase returns the following timestamp, and it is split before
                // requestImage so the description matches the URL.
                urlDateTime = Utilities.nextPhase(urlDateTime,12,30);
                // Slices 0–4 year, 4–6 month, 6–8 day, 8–10 hour and 10–12 minute, the same cut as
                // in onRequestSuccess.
                sYear  = urlDateTime.substring(0,4);
                sMonth = urlDateTime.substring(4,6);
                sDay   = urlDateTime.substring(6,8);
                sHour  = urlDateTime.substring(8,10);
                sMinute= urlDateTime.substring(10,12);


                // Keeps the current product type and changes only the time.
                requestImage(imageType,urlDateTime);
                Log.d(LOG_TAG,urlDateTime);
                break;

            case R.id.btn_previous:
                /** Get Previous Phase **/
                if (urlDateTime == null) {
                    break;
                }
                // Same as btn_next, but one step back through Utilities.previousPhase.
                urlDateTime = Utilities.previousPhase(urlDateTime,12,30);
                sYear  = urlDateTime.substring(0,4);
                sMonth = urlDateTime.substring(4,6);
                sDay   = urlDateTime.substring(6,8);
                sHour  = urlDateTime.substring(8,10);
                sMinute= urlDateTime.substring(10,12);

                requestImage(imageType,urlDateTime);
                Log.d(LOG_TAG,urlDateTime);
                break;

            case R.id.fab_surface:
                /** FAB Surface Handler **/
                requestImage("rr",urlDateTime);
                break;

            case R.id.fab_brightness:
                /** FAB Brightness Handler **/
                requestImage("tb",urlDateTime);
                break;

            case R.id.fab_visible:
                /** FAB Visible Handler **/
                requestImage("vis",urlDateTime);
                break;

            case R.id.fab_map_type:
                    /** FAB Map Type Handler **/
                if (mapFlag) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    fabMapType.setLabelText(getResourceString(R.string.satellite));
                    mapFlag = false;
                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    fabMapType.setLabelText(getResourceString(R.string.normal));
                    mapFlag = true;
                }
                break;
        }

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(LOG_TAG,"Connection fail result: "+connectionResult.getErrorMessage());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The suggestion's place id is looked up through the Places API, and the answer arrives in
        // onResult.
        final String placeId  = adapter.getItem(position).getPlaceId();
        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(googleApiClient,placeId);
        placeResult.setResultCallback(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Only the reference is kept; the first server reply may come before or after this, and
        // tiles that arrive while googleMap is null are not drawn.
        googleMap = map;
    }

    @Override
    public void onPositivePress(String year, String month, String day, String hour, String min) {
        Log.d(LOG_TAG,year+month+day+hour);
        sYear   = year;
        sMonth  = month;
        sDay    = day;
        sHour   = hour;
        sMinute = min;

        // The picker strings are joined in the order year, month, day, hour, minute, so they must
        // keep the widths 4, 2, 2, 2, 2 that the slicing elsewhere expects.
        urlDateTime = sYear+sMonth+sDay+sHour+sMinute;

        requestImage(imageType, urlDateTime);
    }

    @Override
    public void onRequestSuccess(String response) {
        // A reply after the fragment is detached is dropped, because getResources and the views
        // need an attached fragment.
        if (!isAdded()) {
            return;
        }
        /** Get Last File **/
        urlDateTime = response.split("\n")[0].substring(response.split("\n")[0].length()-20);
        Log.d(LOG_TAG,urlDateTime);

        if (!urlDateTime.isEmpty()){
            /** Get new File name **/
            urlDateTime = urlDateTime.substring(0,12);

            /** Split date time from new File Name **/
            sYear  = urlDateTime.substring(0,4);
            sMonth = urlDateTime.substring(4,6);
            sDay   = urlDateTime.substring(6,8);
            sHour  = urlDateTime.substring(8,10);
            sMinute= urlDateTime.substring(10,12);

            Log.d(LOG_TAG,sYear+":"+sMonth+":"+sDay+":"+sHour+":"+sMinute);

            // The first load uses the rr product, which matches the colour bar set in
            // onCreateView.
            requestImage("rr",urlDateTime);
        }
    }

    @Override
    public void onResult(@NonNull PlaceBuffer places) {
        View view = getView();
        if (view != null) {
            // The keyboard is hidden before the status check, so it closes even when the lookup
            // fails.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (!places.getStatus().isSuccess()) {
            // The buffer is released on both the failure and the success path.
            places.release();
            return;
        }
        // Only the first place is used, and zoom 5 shows the area around it.
        final Place place = places.get(0);

        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(place.getLatLng().latitude,place.getLatLng().longitude),5);
        googleMap.animateCamera(update);
        places.release();
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (googleMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(this);
            // Check if we were successful in obtaining the map.
            if (googleMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Turns off the built-in location, zoom, toolbar and indoor controls and starts on the normal
     * map.
     */
    private void setUpMap() {
        // Setup map UI Settings
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private String getResourceString(int resId){

        return getResources().getString(resId);
    }

    /**
     * Replaces what the map shows with the tiles of product iType at datetime. Pending tiles are
     * cancelled and the map cleared before new requests go out, so old and new tiles do not mix;
     * clearing also removes the marker, which is added again below.
     */
    private void requestImage(String iType, String datetime){
        if (datetime == null) {
            return;
        }
        queue.cancelAll(TAG);
        if (googleMap != null) {
            googleMap.clear();
        }
        // A new batch may show its own no-data dialog again.
        dialogFlag = false;

        imageType   = iType;
        /** TextView handler **/
        String dataType  = getResourceString(Utilities.getTypeResource(imageType));
        // parseInt drops a leading zero, so day 05 prints as 5; the month number becomes a
        // month-name string through a resource.
        int intSDay   = Integer.parseInt(sDay);
        String month = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(sMonth)));
        // The colour bar follows the product, and each product has an English and an
        // other-language image.
        switch (imageType){
            case "rr":
                if ("en".equals(lang)){
                    imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_surface);
                }else{
                    imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_surface);
                }
                break;
            case "tb":
                if ("en".equals(lang)){
                    imgColorbar.setImageResource(R.drawable.colorbar_en_infrared_brightness);
                }else{
                    imgColorbar.setImageResource(R.drawable.colorbar_th_infrared_brightness);
                }
                break;
            case "vis":
                if ("en".equals(lang)){
                    imgColorbar.setImageResource(R.drawable.colorbar_en_infrared_vis);
                }else{
                    imgColorbar.setImageResource(R.drawable.colorbar_en_infrared_vis);
                }
                break;
        }
        // English puts the month before the day and shows the stored year; other languages put the
        // day first and use the year from Utilities.toBuddhistYear, both through the same format
        // string.
        if ("en".equals(lang)){
            txtDescription.setText(String.format(getString(R.string.short_term_description),
                            dataType, month,intSDay, sYear, sHour, sMinute));
        }else{
            String BE_year = Utilities.toBuddhistYear(sYear);
            txtDescription.setText(String.format(getString(R.string.short_term_description),
                    dataType, intSDay,month, BE_year, sHour, sMinute));
        }

            /** Place current location marker **/
        if (markerOptions != null && googleMap != null){
            googleMap.addMarker(markerOptions);
        }


        // The first row spans latitude -60 to -40, and each row moves 20 degrees north, so six
        // rows cover -60 to 60.
        double south        = -60.0;
        double north        = -40.0;
        String url;

        String urlType;
        String urlPrefix;

        // The folder is new_ plus the type, and the file prefix drops new_ for every type except
        // rr and tb. For vis at row 2, column 3 the path ends new_vis/vis_<datetime>_2_3.png; for
        // tb it ends new_tb/new_tb_<datetime>_2_3.png.
        urlType     = "new_"+imageType;
        /** prefix handler **/
        switch (imageType){
            case "rr":
                urlPrefix   = "new_"+imageType;
                break;
            case "tb":
                urlPrefix   = "new_"+imageType;
                break;
            default:
                urlPrefix   = imageType;
                break;
        }


        /** 6 x 6 grid of 20 degree tiles **/
        for (int a=1; a<=6; a++){
            // Each row restarts at longitude 80 to 100 and moves 20 degrees east per tile, so six
            // columns span 80 to 200; LatLng wraps longitudes past 180, so the last tile's east
            // edge becomes -160.
            double west         = 80.0;
            double east         = 100.0;
            int bound = 6;
            for (int b=1; b<=bound; b++) {
                url = "http://satdata.example/wmo_data/google_map/mtsat_retrievals/new_mtsat/"
                        + urlType
                        + "/"
                        + urlPrefix
                        + "_"
                        + datetime
                        + "_"
                        + a
                        + "_"
                        + b
                        + ".png";


                // Row a counts from the south and column b from the west, so the numbers in the
                // file name match these bounds.
                LatLngBounds latLngBounds = new LatLngBounds(new LatLng(south, west),
                        new LatLng(north, east));

                Log.d(LOG_TAG, url);
                /** Overlay Image**/
                overlayImage(url, latLngBounds);

                west = west + 20.0;
                east = east + 20.0;
            }
            south = south + 20.0;
            north = north + 20.0;
        }

    }


    /**
     * Loads one tile and lays it over latLngBounds at half transparency when it arrives; the tiles
     * load independently, so they can appear in any order.
     */
    private void overlayImage(String imgURL, final LatLngBounds latLngBounds){

        // A maximum width and height of 0 make Volley decode the image at full size.
        ImageRequest imageRequest = new ImageRequest(imgURL,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                                .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                                .positionFromBounds(latLngBounds)
                                .transparency(0.5f);
                        // By the time a tile arrives, the map can be gone or not yet ready.
                        if (googleMap != null) {
                            googleMap.addGroundOverlay(groundOverlayOptions);
                        }
                    }
                }
                ,0, 0, ImageView.ScaleType.FIT_XY, null,new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG,"Error loading image");
                        // Only the first failing tile of a batch opens the dialog; one failure
                        // among the 36 tiles is enough.
                        if (!dialogFlag) {
                            messageDialog = MessageDialog.newInstance(getResourceString(R.string.announce),getResourceString(R.string.no_data));
                            messageDialog.show(getFragmentManager(),MessageDialog.ANNOUNCEMENT_DIALOG_TAG);
                            dialogFlag = true;
                        }

                    }
                }) {
            @Override
            public Request.Priority getPriority() {
                // Low priority lets other requests on this queue go first.
                return Request.Priority.LOW;
            }
        };
        // The tag lets requestImage and onDestroyView cancel these requests.
        imageRequest.setTag(TAG);
        queue.add(imageRequest);

    }

}
