/*
 * Shows a map of weather posts loaded from a server for one hour of one day and one province,
 * along with the device's current position. When the view is created, the date fields are set to
 * the current hour and a background load starts with an empty date and province "all". Each load
 * returns a JSON array: the first entry's date replaces the shown date, and every entry becomes a
 * marker whose pin depends on its status. The date picker and the province dialog rerun the load
 * with the chosen values, and a picked date later than the hour stored at creation is refused with
 * a notice. Location arrives from the API client's last known fix and from LocationProvider
 * updates, and both need the map from onMapReady before they draw. Tapping a post's info window
 * opens BlockComment, and the checkpoint button opens BlockPost with the device position, both in
 * the blockPost container.
 */
package com.velrano.wmapp.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.FirebaseDatabase;
import com.velrano.wmapp.R;
import com.velrano.wmapp.adapter.AutoCompleteAdapter;
import com.velrano.wmapp.service.LocationProvider;
import com.velrano.wmapp.service.VolleySingleton;
import com.velrano.wmapp.utils.Constant;
import com.velrano.wmapp.utils.Utilities;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * Acts as its own callback for map readiness, LocationProvider fixes, the API client connection,
 * place lookups, search items, button clicks and the picker dialog, so all of these results land
 * on the fields below.
 */
public class RealWallPost extends Fragment implements OnMapReadyCallback,
        LocationProvider.LocationCallback, AdapterView.OnItemClickListener,
        View.OnClickListener, ResultCallback<PlaceBuffer> , GoogleApiClient.OnConnectionFailedListener,
        PickerDialog.PickerDialogCallback, GoogleApiClient.ConnectionCallbacks{

    /**
     * Tag under which VolleySingleton requests are cancelled in onDestroyView.
     */
    private final String TAG = "WMApp";
    /**
     * Log tag for most messages here; it takes the simple name of EarthQuakeReport, not of this
     * class.
     */
    private final String LOG_TAG = EarthQuakeReport.class.getSimpleName();

    /**
     * Language code of the current locale, compared with Constant.EN to choose the description
     * layout.
     */
    private String lang;

    /**
     * Shared by every getDataDefault run: shown in onPreExecute and dismissed in onPostExecute. It
     * is not cancelable, so the user waits for each load.
     */
    private ProgressDialog progressDialog ;

    /*location*/
    private MarkerOptions markerOptions ;

    /**
     * These flags are static, so one value is shared by every instance and survives the fragment
     * being recreated. The camera animates to its start position only once per process; the map
     * type flag is reset when a new map is set up as normal.
     */
    private static boolean mapTypeFlag ;
    private static boolean animateCameraFlag ;

    //Auto complete
    private AutoCompleteTextView autoCompleteTextView;
    /**
     * Suggests places for the search box through googleApiClient; a picked suggestion is resolved
     * in onItemClick.
     */
    private AutoCompleteAdapter adapter;
    private GoogleApiClient googleApiClient;

    private View rootView;
    private GoogleMap googleMap;
    private LocationProvider locationProvider;
    /**
     * Device position from the latest fix, set by onConnected or handleNewLocation. It stays null
     * until the first fix, which the location and checkpoint buttons and clearMarker check.
     */
    private LatLng mycoordinate;

    //Information
    private TextView txtDescription, txtDescriptionProvince;

    private ImageButton btnLocation;
    private ImageButton btnMap;
    private ImageButton btnCheckpoint ;
    private ImageButton btnDate ;
    private ImageButton btnProvince ;


    /**
     * Province names shown in the dialog; resProvinceData holds the request value at the same
     * index. The two arrays must line up entry for entry, because one dialog index reads both.
     */
    private String[] resProvince ;
    private String[] resProvinceData ;

    //String Latitude and Longitude

    private String latEx = null, lngEx = null;

    /*Value Date*/
    private String valDay , valMonth , valYear , valHour , dateDefault;

    /**
     * Province sent with each later request: "all" until a pick, then the lowercased
     * resProvinceData entry chosen in the dialog.
     */
    private String provinceSelect = "all";
    private int selectedProvinceIndex = 0 ;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_real_wall_post, container, false);

        Context context = getContext();

        lang = getResources().getConfiguration().locale.getLanguage();
        // Arguments are optional. With no bundle, getArguments returns null, the exception is
        // caught, and latEx and lngEx stay null, so the first camera move centres on the device
        // instead.
        try {
            latEx = getArguments().getString("latitude");
            lngEx = getArguments().getString("longitude");

        } catch (NullPointerException e ){
            e.printStackTrace();
        }

        locationProvider = new LocationProvider(context, this);
        autoCompleteTextView = rootView.findViewById(R.id.search_box);
        autoCompleteTextView.setOnItemClickListener(this);

        // Client for the fused last location and Places lookups. It is connected in onStart and
        // disconnected in onStop, and onConnected receives its result; the adapter below uses the
        // same client.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addApi(Places.GEO_DATA_API)
                .build();
        adapter = new AutoCompleteAdapter(getContext(), googleApiClient ,null, null );
        autoCompleteTextView.setAdapter(adapter);

        txtDescription = rootView.findViewById(R.id.txt_description);
        txtDescriptionProvince = rootView.findViewById(R.id.txt_descriptionProvince);
        btnLocation = rootView.findViewById(R.id.btn_location);
        btnLocation.setOnClickListener(this);
        btnCheckpoint = rootView.findViewById(R.id.btn_checkpoint);
        btnCheckpoint.setOnClickListener(this);
        btnMap = rootView.findViewById(R.id.btn_map);
        btnMap.setOnClickListener(this);
        btnDate = rootView.findViewById(R.id.btnDatePost);
        btnDate.setOnClickListener(this);
        btnProvince = rootView.findViewById(R.id.btn_province);
        btnProvince.setOnClickListener(this);
        //progressDialog
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Loading....");
        progressDialog.setCancelable(false);

        //load res array
        resProvince = getContext().getResources().getStringArray(R.array.thai_province_list_wall_post);
        resProvinceData = getContext().getResources().getStringArray(R.array.thai_province_data);

        // The date fields are instance fields, so when the view is rebuilt for the same fragment
        // they keep the last chosen date; only a first creation falls back to the current hour.
        // setDateDefault also writes the description, so it must run after the text views and
        // resProvince are loaded above.
        if (valDay == null || valMonth == null || valYear == null || valHour == null){
            setDateDefault();
        }

        callRequestData();


        return rootView;
    }

    /**
     * Hides the search box and all five map buttons together; setVisibleWidget restores exactly
     * the same set.
     */
    public void setInvisibleWidget(){
        autoCompleteTextView.setVisibility(View.INVISIBLE);
        btnLocation.setVisibility(View.INVISIBLE);
        btnCheckpoint.setVisibility(View.INVISIBLE);
        btnDate.setVisibility(View.INVISIBLE);
        btnMap.setVisibility(View.INVISIBLE);
        btnProvince.setVisibility(View.INVISIBLE);
    }

    public void setVisibleWidget(){
        autoCompleteTextView.setVisibility(View.VISIBLE);
        btnLocation.setVisibility(View.VISIBLE);
        btnCheckpoint.setVisibility(View.VISIBLE);
        btnDate.setVisibility(View.VISIBLE);
        btnMap.setVisibility(View.VISIBLE);
        btnProvince.setVisibility(View.VISIBLE);
    }

    public void callRequestData(){
        // The empty date and province "all" form the first request. Whatever date the server puts
        // in the first returned post then replaces the defaults taken from the clock.
        new getDataDefault().execute("","all");
    }

    @Override
    public void onDestroyView() {

        // Drops queued Volley requests tagged TAG before the view goes away.
        VolleySingleton.getInstance().cancelPendingRequest(TAG);
        Log.d(LOG_TAG, "Request Cancelled");

        super.onDestroyView();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Firebase is put online here and taken offline again in onStop.
        FirebaseDatabase.getInstance().goOnline() ;
        if (googleApiClient != null){
            googleApiClient.connect();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // setUpMapIfNeeded asks for the map again on every resume until onMapReady has stored it.
        // Location updates run only between resume and pause.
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
        FirebaseDatabase.getInstance().goOffline();
        if (googleApiClient != null && googleApiClient.isConnected()){
            googleApiClient.disconnect();
        }

        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Until this runs, the location handlers, the post loader and the map button skip their
        // map work.
        this.googleMap = googleMap;
    }

    @Override
    public void handleNewLocation(Location location) {

        Log.d(LOG_TAG, location.toString());
        mycoordinate = new LatLng(location.getLatitude(), location.getLongitude());
        //Option MarkerMy location
        markerOptions = new MarkerOptions()
                .position(mycoordinate)
                .title(getResources().getString(R.string.current_location));

        // The camera target is the coordinate from the arguments when both parts are present,
        // otherwise the device position, at zoom 5. For example, arguments "13.75" and "100.5"
        // centre the camera on (13.75, 100.5) whatever the fix is.
        CameraUpdate cameraUpdate = null;
        if (latEx != null && lngEx != null){
            cameraUpdate = CameraUpdateFactory
                    .newLatLngZoom(new LatLng(Double.parseDouble(latEx), Double.parseDouble(lngEx)), 5f);
        }
        else {
            cameraUpdate = CameraUpdateFactory
                    .newLatLngZoom(mycoordinate, 5f);
        }

        // A fix can come before onMapReady; the next one adds the marker then.
        if (googleMap == null) {
            return;
        }
        // The "location" tag stops this marker from opening comments in the info-window listener.
        // A marker is added on each fix that reaches this point.
        googleMap.addMarker(markerOptions).setTag("location");

        // animateCameraFlag is static, so only the first camera move in the process happens here;
        // later fixes leave the camera where the user put it.
        if (!animateCameraFlag) {
            googleMap.animateCamera(cameraUpdate);
            animateCameraFlag = true ;
        }



    }

    //Search
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The suggestion only carries a place id. The coordinates come from a second lookup, whose
        // PlaceBuffer is delivered to onResult on this fragment.
        final String placeId = adapter.getItem(position).getPlaceId() ;
        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                .getPlaceById(googleApiClient,placeId);

        placeResult.setResultCallback(this);

    }

    //ConnectionFail
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logs the error message; nothing is retried and the user sees no notice.
        Log.d(LOG_TAG,"Connection fail result: "+connectionResult.getErrorMessage());
    }

    @Override
    public void onResult(@NonNull PlaceBuffer places) {
        View view = getView();

        // The keyboard is hidden before the status check, so it also closes when the lookup fails.
        if (view != null){
            InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The buffer is released on both the failure and success paths, since it holds the result
        // until release.
        if (!places.getStatus().isSuccess()){
            places.release();
            return;
        }
        // Only the first place in the buffer is used. Zoom 8 is closer than the zoom 5 start view.
        final Place place = places.get(0);
        final LatLng queriedLocation = new LatLng(place.getLatLng().latitude, place.getLatLng().longitude);

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(queriedLocation, 8f);
        googleMap.animateCamera(cameraUpdate);

        places.release();

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            // Toggles between normal and satellite views. mapTypeFlag is true while satellite is
            // shown and, being static, carries across instances.
            case R.id.btn_map :
                // googleMap is set only in onMapReady; a click before the map is ready does nothing.
                if (googleMap == null) {
                    break;
                }
                if (mapTypeFlag){
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapTypeFlag = false ;
                }else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    mapTypeFlag = true ;
                }

                break;

            case R.id.btn_location:

                // Nothing to show before the first fix.
                if (mycoordinate == null) {
                    break;
                }
                //setLocation and zoom
                CameraUpdate cameraUpdate = CameraUpdateFactory
                        .newLatLngZoom(mycoordinate, 8f);
                // Uses the same zoom 8 as a search result.
                googleMap.animateCamera(cameraUpdate);

                break;

            case R.id.btn_checkpoint :
                // A post needs the device position, so nothing opens before the first fix.
                if (mycoordinate == null) {
                    break;
                }
                //Create Bundle
                Bundle bundle = new Bundle();
                // Coordinates travel as strings under the latitude and longitude keys, the same
                // keys this fragment reads from its own arguments.
                bundle.putString("latitude",String.valueOf(mycoordinate.latitude));
                bundle.putString("longitude",String.valueOf(mycoordinate.longitude));
                //Transaction
                BlockPost blockPost = new BlockPost();
                blockPost.setArguments(bundle);
                // The child fragment manager places BlockPost inside this fragment's blockPost
                // container. The back stack entry lets Back remove it and show the map again.
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.blockPost, blockPost);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                break;

            case R.id.btnDatePost :

                FragmentManager fragmentManager = getFragmentManager();
                // The picker starts at the date currently shown and reports back through
                // onPositivePress on this fragment; its hour choices come from R.array.time_array.
                PickerDialog pickerDialog = PickerDialog.newInstance(getResourceString(R.string.picker_dialog_title2),
                        valYear,valMonth,valDay,valHour,R.array.time_array,this);
                pickerDialog.show(fragmentManager, LOG_TAG);

                break;

            case R.id.btn_province :
                // The dialog lists resProvince, and the chosen index drives the next load.
                showProvinceDialog(resProvince);
                break;
        }
    }

    private String getResourceString(int id){
        return getResources().getString(id);
    }

    /**
     * Builds the default date from the device clock: 5 March 2024 at 14:00 formats as
     * "05-03-2024-14" and dateDefault becomes "2024030514".
     */
    private void setDateDefault(){
        // Logs the fields before they are overwritten; on a first creation they are all null.
        Log.d("Date",valDay+valMonth+valYear+valHour);

        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        // Day, month and hour come out as two digits and the year as four, so each split part has
        // a fixed width. dateDefault reorders them year first, so later hours compare as larger
        // numbers.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy-HH");
        String formattedDate = df.format(c.getTime());
        System.out.println("Current time => " + formattedDate);

        String[] timeAndDate = formattedDate.split("-");
        valDay = timeAndDate[0];
        valMonth = timeAndDate[1];
        valYear = timeAndDate[2];
        valHour = timeAndDate[3];

        dateDefault = valYear+valMonth+valDay+valHour;
        setTextDescription();
    }



    //Method Google
    private void setUpMapIfNeeded() {
        // getMapAsync delivers the map later to onMapReady, so googleMap is usually still null
        // right after the call. While it stays null, each resume asks again.
        if (googleMap == null) {
            SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            supportMapFragment.getMapAsync(this);
            if (googleMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Removes the built-in location button, zoom controls, toolbar and indoor level picker. It
     * then resets to the normal map with mapTypeFlag false, so the next map button press switches
     * to satellite.
     */
    private void setUpMap() {

        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mapTypeFlag = false;

    }

    @Override
    public void onPositivePress(String year, String month, String day, String hour, String minute) {

        // Both sides are yyyyMMddHH numbers, so numeric order is time order. Example: dateDefault
        // "2024030514" against a pick of 2024, 03, 05, 15 gives 2024030515, which is later, so the
        // notice shows and the fields keep their values.
        Log.d("date int ", Integer.valueOf(dateDefault) +" : "+ Integer.valueOf(year+month+day+hour));

        if (Integer.valueOf(dateDefault) < Integer.valueOf(year+month+day+hour)){
            Log.d("date","date More than");
            alertDialog();

        }else {

            valYear = year;
            valMonth = month;
            valDay = day;
            valHour = hour;


            // The request date is laid out day, month, year, hour, for example "0503202414" for 5
            // March 2024 at 14:00. onPostExecute cuts the server's date by the same layout.
            new getDataDefault().execute(valDay+valMonth+valYear+valHour,provinceSelect);
            Log.d("Date",valDay+valMonth+valYear+valHour);
        }

        // Rewrites the description from the fields on both paths; after a refused pick, they still
        // hold the previous date.
        setTextDescription();
    }

    /**
     * Loads one set of posts. args[0] is the date as ddMMyyyyHH or empty, and args[1] is the
     * province value. Each load uses a new instance, because an AsyncTask can be executed only
     * once.
     */
    public class getDataDefault extends AsyncTask<String, Void, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... s) {
            String strURL = "https://weather-posts.example/app/RealtimePost/getTest.php";
            // A new client with 30-second connect, read and write limits is built for each
            // request.
            OkHttpClient httpClient = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
            // The two arguments are posted as the form fields date and province.
            RequestBody formBody = new FormBody.Builder()
                    .add("date",s[0])
                    .add("province",s[1])
                    .build();

            Request request = new Request.Builder()
                    .post(formBody)
                    .url(strURL)
                    .build();
            // Any IOException yields null, which onPostExecute treats as a failed load. A
            // non-success HTTP status still returns its body text.
            try {
                Response response = httpClient.newCall(request).execute();
                return response.body().string();
            }catch (IOException e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            // request failed, or the page was left meanwhile
            if (s == null || !isAdded()) {
                return;
            }
            Log.d("LogPost", s);

            try {
                JSONArray jsonArray = new JSONArray(s);
                // An empty array means no posts for that hour and province. The notice is shown,
                // and the map is still cleared below, so the old posts disappear.
                if (jsonArray.length() != 0){
                    JSONObject jsonObjectFirst = jsonArray.getJSONObject(0);
                    String date = jsonObjectFirst.getString("date");
                    // The server's date uses the request layout ddMMyyyyHH: "0503202414" gives day
                    // 05, month 03, year 2024 and hour 14. A shorter string leaves the current
                    // fields alone.
                    if (date.length() >= 10) {
                        valDay = date.substring(0, 2);
                        valMonth = date.substring(2, 4);
                        valYear = date.substring(4, 8);
                        valHour = date.substring(8, 10);
                        setTextDescription();
                    }
                } else {
                    alertDialog();
                }

                Log.d("fffff",valDay+valMonth+valYear+valHour);

                // The map may come after this load (onMapReady); its posts are then not shown.
                if (googleMap == null) {
                    return;
                }
                // Removes the previous load's posts and puts back only the current-location
                // marker.
                clearMarker();

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonPost = jsonArray.getJSONObject(i);
                    String id_facebook = jsonPost.getString("id_facebook");
                    String name_facebook = jsonPost.getString("name_facebook");
                    String description = jsonPost.getString("description");
                    String id_firebase = jsonPost.getString("id_firebase");
                    String latitude = jsonPost.getString("latitude");
                    String longitude = jsonPost.getString("longitude");
                    String status = jsonPost.getString("status");
                    String image_path = jsonPost.getString("image_path");

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.title(description);
                    markerOptions.position(new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)));
                    // Status picks the pin: "1" gives sunpin, "2" gives littlepin, and any other
                    // value, including empty, gives rainpin.
                    if(status.equals("1")){
                        markerOptions.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.sunpin));
                    }else if(status.equals("2")){
                        markerOptions.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.littlepin));
                    }else {
                        markerOptions.icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.rainpin));
                    }
                    // BlockComment receives this colon-joined string as its tag argument. For
                    // example, fields "1", "A", "Rain", "k" and "p.jpg" give "1:A:Rain:k:p.jpg".
                    String markerTag = id_facebook+":"+name_facebook+":"+description+":"+id_firebase+":"+image_path;
                    googleMap.addMarker(markerOptions).setTag(markerTag);


                }

                // The listener is set again after each successful parse. A JSONException anywhere
                // above jumps to the catch, so this line is skipped and the markers added so far
                // stay on the map.
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {

                        Log.d("Marker Number : ", marker.getTag()+"");
                        // The current-location markers are tagged "location" and do not open
                        // comments. Every marker from the loop above opens BlockComment.
                        if (!marker.getTag().equals("location")){
                            //Create Bundle
                            Bundle bundle = new Bundle();
                            bundle.putString("view","map");
                            bundle.putString("tag", (String)marker.getTag());

                            //Transaction
                            BlockComment blockComment = new BlockComment();
                            blockComment.setArguments(bundle);
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                            // Uses the same blockPost container as the checkpoint button, so one
                            // replaces the other, and Back returns to the previous one.
                            transaction.replace(R.id.blockPost, blockComment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }

                    }
                });




            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shown when a load returns no posts or when a picked date is after dateDefault.
     */
    private void alertDialog(){

        MessageDialog.newInstance(getResourceString(R.string.announce),getResourceString(R.string.feed_alert_no_data))
                .show(getFragmentManager(), MessageDialog.ANNOUNCEMENT_DIALOG_TAG);
    }

    private void setTextDescription(){
        // valMonth is parsed as an int, so "03" picks the name resource for month 3.
        String nameOfMonth = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)));
        // English puts the month name first, for example "March 05, 2024 Time 14:00 (UTC+07:00)".
        // The other layout puts the day first and converts the year with Utilities.toBuddhistYear.
        if (Constant.EN.equals(lang)){
            txtDescription.setText(nameOfMonth + " " + valDay + ", " + valYear + " Time " + valHour + ":00 (UTC+07:00)");
            // selectedProvinceIndex indexes resProvince. It starts at 0, the entry shown before any
            // choice is made.
            txtDescriptionProvince.setText(resProvince[selectedProvinceIndex]);
        }
        else {
            String year = Utilities.toBuddhistYear(valYear);
            txtDescription.setText(valDay + " " + nameOfMonth + " " + year + " เวลา " + valHour + ":00 น. (UTC+07:00)");
            txtDescriptionProvince.setText(resProvince[selectedProvinceIndex]);
        }
    }

    /**
     * Removes every marker, including fetched posts, and re-adds only the current-location marker
     * tagged "location", once a fix is stored in mycoordinate.
     */
    public void clearMarker(){
        googleMap.clear();
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        if (mycoordinate == null) {
            return;
        }
        markerOptions = new MarkerOptions()
                .position(mycoordinate)
                .title(getResources().getString(R.string.current_location));
        googleMap.addMarker(markerOptions).setTag("location");
    }

    private void showProvinceDialog(final String[] items){

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setTitle(getResourceString(R.string.province_title));
        // The adapter shows the given array, so the index the dialog reports is an index into
        // items, which is resProvince here.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, items);

        builder.setNegativeButton(getResourceString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });


        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Stored before setTextDescription runs, so the province line matches the pick.
                selectedProvinceIndex = which;
                String sTitle = resProvince[which];
                String sData = resProvinceData[which];
                Log.d("Privince : ",sTitle+" : "+sData);

                // Lowercased before sending; an entry such as "Bangkok" is sent as "bangkok".
                provinceSelect = sData.toLowerCase();
                Log.d("Lowcase : ",provinceSelect);

                // The new load keeps the current date fields and changes only the province.
                new getDataDefault().execute(valDay+valMonth+valYear+valHour, provinceSelect);
                setTextDescription();

            }
        });
        builder.show();


    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // Runs after googleApiClient connects in onStart. Without fine location permission, it
        // requests it with request code 0 and draws nothing now.
        if (ContextCompat.checkSelfPermission(getActivity(),ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            // No fix is cached yet (fresh boot, location just turned on): the first one comes
            // through handleNewLocation.
            if (location == null) {
                return;
            }

            mycoordinate = new LatLng(location.getLatitude(), location.getLongitude());
            //Option MarkerMy location
            markerOptions = new MarkerOptions()
                    .position(mycoordinate)
                    .title(getResources().getString(R.string.current_location));

            // Same camera choice as handleNewLocation: the arguments if both are given, otherwise
            // the device position, at zoom 5.
            CameraUpdate cameraUpdate = null;
            if (latEx != null && lngEx != null){
                cameraUpdate = CameraUpdateFactory
                        .newLatLngZoom(new LatLng(Double.parseDouble(latEx), Double.parseDouble(lngEx)), 5f);
            }
            else {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(mycoordinate, 5f);
            }

            // The client can connect before onMapReady; the next fix adds the marker then.
            if (googleMap == null) {
                return;
            }
            googleMap.addMarker(markerOptions).setTag("location");

            // Shares the static flag with handleNewLocation, so whichever of the two reaches the
            // map first moves the camera.
            if (!animateCameraFlag) {
                googleMap.animateCamera(cameraUpdate);
                animateCameraFlag = true ;
            }
        }else {
            requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 0);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
