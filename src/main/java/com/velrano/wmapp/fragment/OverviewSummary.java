/*
 * Shows a map with weather image tiles laid over a fixed region, plus a horizontal strip of
 * summary values for the user's location. On creation it asks the server for the latest tile time.
 * onRequestSuccess stores that time in urlDateTime and calls requestImage, which lays a 6 by 6
 * grid of overlays; the next and previous buttons step that time. A location fix comes from either
 * onConnected or handleNewLocation; both place a marker and call requestCityName and
 * requestTableData. The first table row sets bDateTime, which forecast mode needs before
 * requestForecastsImage can draw its 3 by 5 grid, and onItemClick loads the forecast for a tapped
 * row.
 */
package com.velrano.wmapp.fragment;

import android.Manifest;
import android.animation.Animator;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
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
import com.velrano.wmapp.adapter.SummaryDataAdapter;
import com.velrano.wmapp.dto.Summary;
import com.velrano.wmapp.service.LocationProvider;
import com.velrano.wmapp.service.StandardRequestQueue;
import com.velrano.wmapp.service.VolleySingleton;
import com.velrano.wmapp.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, map readiness, location updates, the last-file request,
 * list item taps and Play services connection, so every callback reads and writes the same fields
 * below.
 */
public class OverviewSummary extends Fragment implements View.OnClickListener ,
        OnMapReadyCallback , LocationProvider.LocationCallback , StandardRequestQueue.RequestCallback, SummaryDataAdapter.OnItemClickListener, GoogleApiClient.ConnectionCallbacks {
    private final String LOG_TAG = OverviewSummary.class.getSimpleName();
    private GoogleMap googleMap;
    /**
     * A per-view Volley queue that carries only the tile image requests; it is created in
     * onCreateView and stopped in onDestroyView.
     */
    private RequestQueue queue;
    private SummaryDataAdapter adapter;
    /**
     * Connected in onResume and disconnected in onPause; onConnected reads the cached last fix
     * through it.
     */
    private GoogleApiClient googleApiClient;
    private LocationProvider locationProvider;
    private FloatingActionMenu floatingActionMenu;
    private FloatingActionButton fabMapType;
    private Button btnCurrent,btnForecasts;
    private ImageButton btnPrev, btnNext;
    private TextView txtDescription, txtCityname;
    private ImageView imgColorbar,imgColorbar2,imgSumText,imgTime,imgRain,imgDrop,imgTemp;
    private ImageButton imageArrow;
    private LinearLayout hidingLayout;
    /**
     * Kept so that requestImage and requestForecastsImage can re-add the user's marker after
     * googleMap.clear() removes it.
     */
    private MarkerOptions markerOptions;
    /**
     * lang is the device language code; urlDateTime is the 12-character yyyyMMddHHmm time of the
     * current-mode tiles and stays null until the last-file answer arrives.
     */
    private String lang,urlDateTime;
    /**
     * datas and days are filled together in requestTableData, so days.get(i) is the DAY value of
     * the adapter item at position i.
     */
    private ArrayList<Summary> datas;
    private ArrayList<String> days;
    /**
     * These fields are static, so every instance of this fragment shares them and they outlive
     * view recreation; the sX fields serve current mode and the sX2 fields serve forecast mode.
     */
    private static String sYear,sMonth,sDay,sHour,sMinute,imageType,imageType2,NEAR_TIME,bDateTime,langTXT,sYear2,sMonth2,sDay2,sHour2;
    /**
     * The request bodies in requestCityName and requestTableData read these when Volley builds
     * them, not when the request is queued.
     */
    private static double latitude, longitude;
    /**
     * True while the satellite map type is shown.
     */
    private static boolean mapFlag;
    /**
     * True while the bottom panel sits at translationY 0; it starts true to match the reset in
     * onCreateView.
     */
    private boolean isViewShown = true;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_summary_current_weather2, container, false);
        lang = getResources().getConfiguration().locale.getLanguage();
        // Any language other than English is treated as Thai, both for the langTXT sent to the
        // city-name service and for every drawable chosen below.
        if ("en".equals(lang))
            langTXT = "ENG";
        else langTXT = "TH";
        // Only connection callbacks are registered; onConnected then supplies the first location
        // fix.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
        btnCurrent = rootView.findViewById(R.id.btn_current);
        btnCurrent.setOnClickListener(this);
        btnForecasts = rootView.findViewById(R.id.btn_forecasts);
        btnForecasts.setOnClickListener(this);
        btnPrev = rootView.findViewById(R.id.btn_previous);
        btnPrev.setOnClickListener(this);
        btnNext = rootView.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        floatingActionMenu = rootView.findViewById(R.id.fab_menu);
        FloatingActionButton fabSurface = rootView.findViewById(R.id.fab_surface);
        fabSurface.setOnClickListener(this);
        FloatingActionButton fabBrightness = rootView.findViewById(R.id.fab_brightness);
        fabBrightness.setOnClickListener(this);
        FloatingActionButton fabVisible = rootView.findViewById(R.id.fab_visible);
        fabVisible.setOnClickListener(this);
        fabMapType = rootView.findViewById(R.id.fab_map_type);
        fabMapType.setOnClickListener(this);
        txtDescription = rootView.findViewById(R.id.txt_description);
        txtCityname = rootView.findViewById(R.id.txt_cityname);
        imgColorbar = rootView.findViewById(R.id.img_colorbar);
        if ("en".equals(lang))
            imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_surface);
        else imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_surface);
        imgColorbar2 = rootView.findViewById(R.id.img_colorbar2);
        if ("en".equals(lang))
            imgColorbar2.setImageResource(R.drawable.colorbar_en_forecasts_surface);
        else imgColorbar2.setImageResource(R.drawable.colorbar_th_forecasts_surface);
        // The second colour bar is shown only while the panel is collapsed; see the arrow_view
        // branch of onClick.
        imgColorbar2.setVisibility(View.INVISIBLE);
        hidingLayout = rootView.findViewById(R.id.hiding_layout);
        imageArrow = rootView.findViewById(R.id.arrow_view);
        imageArrow.setOnClickListener(this);
        imgTime = rootView.findViewById(R.id.img_time);
        if ("en".equals(lang))
            imgTime.setImageResource(R.drawable.icon_time_text_en);
        else imgTime.setImageResource(R.drawable.icon_time_text_th);
        imgRain = rootView.findViewById(R.id.img_rain);
        if ("en".equals(lang))
            imgRain.setImageResource(R.drawable.icon_rain_text_en);
        else imgRain.setImageResource(R.drawable.icon_rain_text_th);
        imgTemp = rootView.findViewById(R.id.img_temp);
        if ("en".equals(lang))
            imgTemp.setImageResource(R.drawable.icon_temp_text_en);
        else imgTemp.setImageResource(R.drawable.icon_temp_text_th);
        imgDrop = rootView.findViewById(R.id.img_drop);
        if ("en".equals(lang))
            imgDrop.setImageResource(R.drawable.icon_drop_text_en);
        else imgDrop.setImageResource(R.drawable.icon_drop_text_th);
        imgSumText = rootView.findViewById(R.id.img_sum_title);
        if ("en".equals(lang))
            imgSumText.setImageResource(R.drawable.sum_text_en);
        else imgSumText.setImageResource(R.drawable.sum_text_th);
        RecyclerView recyclerView = rootView.findViewById(R.id.list_summary);
        datas = new ArrayList<>();
        days = new ArrayList<>();
        // The adapter gets the same list that requestTableData clears and refills, so a
        // notifyDataSetChanged call is enough to show new rows.
        adapter = new SummaryDataAdapter(getContext(), datas);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        // The panel starts expanded, at translation 0, but invisible until initForecasts shows it.
        hidingLayout.setTranslationY(0);
        hidingLayout.setVisibility(View.INVISIBLE); // hide on first load
        // Must exist before any requestImage call, since requestImage cancels and adds requests on
        // it.
        queue = Volley.newRequestQueue(getContext());
        // Fetches the latest tile time; onRequestSuccess parses the text and starts the first tile
        // load.
        new StandardRequestQueue(getContext(), this)
                .request("http://www.skyportal.example/wmo_data/google_map/mtsat_retrievals/new_mtsat/checkLastFile.php");
        // Reports fixes through handleNewLocation once connected in onResume.
        locationProvider = new LocationProvider(getContext(), this);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location work while paused; onResume connects both again.
        locationProvider.disconnect();
        googleApiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // googleMap stays null until onMapReady runs, so location callbacks that arrive first skip
        // the marker and camera move.
        setUpMapIfNeeded(); // For setting up the MapFragment
        locationProvider.connect();
        googleApiClient.connect();
    }

    @Override
    public void onDestroyView() {
        // Cancels only the tile requests tagged "WMApp" in this queue; the city and table requests
        // go through VolleySingleton and are not touched.
        queue.cancelAll("WMApp");
        // The next view makes its own queue, so this one's threads are ended.
        queue.stop();
        Log.d(LOG_TAG, "Request Cancelled");
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (fragment != null) {
            // Any removal error is only printed, so teardown still reaches super.onDestroyView.
            try {
                getFragmentManager().beginTransaction().remove(fragment).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_surface:
                // Each layer button reuses the current urlDateTime; requestImage returns at once
                // while it is still null.
                requestImage("rr", urlDateTime);
                break;
            case R.id.fab_brightness:
                requestImage("tb", urlDateTime);
                break;
            case R.id.fab_visible:
                requestImage("vis", urlDateTime);
                break;
            case R.id.fab_map_type:
                // The label names the type that the next tap switches to: it reads Satellite while
                // the normal map is shown and Normal while the satellite map is shown.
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
            case R.id.btn_current:
                initCurrent();
                break;
            case R.id.btn_forecasts:
                initForecasts();
                break;
            case R.id.btn_next:
                if (urlDateTime == null)
                    break;
                // Steps the time through Utilities.nextPhase with the arguments 12 and 30, then
                // splits the 12-character result as yyyy MM dd HH mm into the static parts that
                // requestImage uses for its caption, keeping the layer stored in imageType.
                urlDateTime = Utilities.nextPhase(urlDateTime, 12, 30);
                sYear = urlDateTime.substring(0, 4);
                sMonth = urlDateTime.substring(4, 6);
                sDay = urlDateTime.substring(6, 8);
                sHour = urlDateTime.substring(8, 10);
                sMinute = urlDateTime.substring(10, 12);
                requestImage(imageType,urlDateTime);
                Log.d(LOG_TAG, urlDateTime);
                break;
            case R.id.btn_previous:
                if (urlDateTime == null)
                    break;
                // The mirror of the next button: it steps back through Utilities.previousPhase and
                // reloads the same layer at the new time.
                urlDateTime = Utilities.previousPhase(urlDateTime, 12, 30);
                sYear = urlDateTime.substring(0, 4);
                sMonth = urlDateTime.substring(4, 6);
                sDay = urlDateTime.substring(6, 8);
                sHour = urlDateTime.substring(8, 10);
                sMinute = urlDateTime.substring(10, 12);
                requestImage(imageType,urlDateTime);
                Log.d(LOG_TAG, urlDateTime);
                break;
            case R.id.arrow_view:
                if (isViewShown) {
                    isViewShown = false;
                    hidingLayout.setAlpha(0.7f);
                    // Slides the panel down until only the colour bar height plus 50 pixels stays
                    // in view; for example, a 600-pixel panel with a 40-pixel bar moves by 600 -
                    // (40 + 50) = 510.
                    hidingLayout.animate()
                            .translationY(hidingLayout.getHeight()-(imgColorbar.getHeight()+50))
                            .alpha(1.0f)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // The second colour bar appears only once the collapse has
                                    // finished, so it does not show over the moving panel.
                                    imageArrow.setImageResource(R.drawable.arrow_up);
                                    imgColorbar2.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });

                } else {
                    isViewShown = true;
                    hidingLayout.setAlpha(0.7f);
                    hidingLayout.animate()
                            .translationY(0)
                            .alpha(1.0f)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    // Hidden at the start of the expand so it does not overlap the
                                    // panel as it slides back up.
                                    imgColorbar2.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    imageArrow.setImageResource(R.drawable.arrow_down);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns to current mode: the active button is filled red, the step buttons and layer menu
     * come back, the forecast panel is hidden, and the last layer is reloaded at urlDateTime.
     */
    private void initCurrent() {
        btnCurrent.setBackgroundColor(Color.RED);
        btnCurrent.setTextColor(Color.WHITE);
        btnForecasts.setBackgroundColor(Color.WHITE);
        btnForecasts.setTextColor(Color.RED);
        btnPrev.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.VISIBLE);
        floatingActionMenu.setVisibility(View.VISIBLE);
        imgColorbar.setVisibility(View.VISIBLE);
        hidingLayout.setVisibility(View.INVISIBLE);
        requestImage(imageType,urlDateTime);
    }

    /**
     * Forecast mode hides time stepping and layer choice, shows the panel and always starts on the
     * rr layer at bDateTime; nothing loads until requestTableData has answered.
     */
    private void initForecasts() {
        btnCurrent.setBackgroundColor(Color.WHITE);
        btnCurrent.setTextColor(Color.RED);
        btnForecasts.setBackgroundColor(Color.RED);
        btnForecasts.setTextColor(Color.WHITE);
        btnPrev.setVisibility(View.INVISIBLE);
        btnNext.setVisibility(View.INVISIBLE);
        floatingActionMenu.setVisibility(View.INVISIBLE);
        imgColorbar.setVisibility(View.INVISIBLE);
        hidingLayout.setVisibility(View.VISIBLE);
        requestForecastsImage("rr", bDateTime);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only stores the map; setUpMap is not called from here.
        this.googleMap = googleMap;
    }

    @Override
    public void handleNewLocation(Location location) {
        Log.d(LOG_TAG, location.toString());
        // Stored in the static fields that the city and table request bodies read when Volley
        // sends them.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        LatLng latlng = new LatLng(latitude, longitude);
        markerOptions = new MarkerOptions()
                .position(latlng)
                .title(getResourceString(R.string.current_location));
        // Both requests go out before the map check, so the city name and table refresh even when
        // the map is not ready yet.
        requestCityName();
        requestTableData();
        // Zoom level 9, centred on the fix.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latlng, 9);
        if (this.googleMap == null)
            return;
        this.googleMap.addMarker(markerOptions);
        this.googleMap.animateCamera(cameraUpdate);
    }

    @Override
    public void onRequestSuccess(String result) {
        // The answer can arrive after the fragment has been detached, when getResources would
        // throw, so it is dropped.
        if (!isAdded())
            return;
        String[] aResult = result.split("\n");
        // Takes the last 20 characters of the first response line and keeps their first 12 as
        // yyyyMMddHHmm, so the first line must be at least 20 characters long.
        urlDateTime = aResult[0].substring(aResult[0].length() - 20);
        Log.d(LOG_TAG, urlDateTime);
        if (!urlDateTime.isEmpty()) {
            urlDateTime = urlDateTime.substring(0, 12);
            sYear = urlDateTime.substring(0, 4);
            sMonth = urlDateTime.substring(4, 6);
            sDay = urlDateTime.substring(6, 8);
            sHour = urlDateTime.substring(8, 10);
            sMinute = urlDateTime.substring(10, 12);
            Log.d(LOG_TAG, sYear + ":" + sMonth + ":" + sDay + ":" + sHour + ":" + sMinute);
            // The first load always shows the rr layer.
            requestImage("rr", urlDateTime);
        }
    }

    private void requestImage(String type, String dateTime) {
        if (dateTime == null) // no time before checkLastFile answers
            return;
        // Drops tile downloads still pending for the previous layer or time, so their bitmaps are
        // not laid over the new grid after the clear.
        queue.cancelAll("WMApp");
        if (googleMap != null)
            googleMap.clear();
        // Remembered so that the step buttons and initCurrent reload the same layer.
        imageType = type;
        String sType = getResourceString(Utilities.getTypeResource(imageType));
        // sDay and sMonth come from the latest split of urlDateTime; the month number selects a
        // localized month name.
        int day = Integer.parseInt(sDay);
        String sMonthName = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(sMonth)));
        switch (imageType) {
            case "rr":
                if ("en".equals(lang))
                    imgColorbar.setImageResource(R.drawable.colorbar_en_forecasts_surface);
                else imgColorbar.setImageResource(R.drawable.colorbar_th_forecasts_surface);
                break;
            case "tb":
                if ("en".equals(lang))
                    imgColorbar.setImageResource(R.drawable.colorbar_en_infrared_brightness);
                else imgColorbar.setImageResource(R.drawable.colorbar_th_infrared_brightness);
                break;
            case "vis":
                if ("en".equals(lang))
                    imgColorbar.setImageResource(R.drawable.colorbar_en_infrared_vis);
                else imgColorbar.setImageResource(R.drawable.colorbar_en_infrared_vis);
                break;

        }
        // The localized format string takes its arguments in a language-specific order: type,
        // month name, day, year, hour and minute for English, and type, day, month name,
        // Buddhist-era year, hour and minute otherwise.
        if ("en".equals(lang)) {
            txtDescription.setText(String.format(getString(R.string.short_term_description), sType, sMonthName, day, sYear, sHour, sMinute));
        } else {
            String buddhistYear = Utilities.toBuddhistYear(sYear);
            txtDescription.setText(String.format(getString(R.string.short_term_description), sType, day, sMonthName, buddhistYear, sHour, sMinute));
        }
        if (this.markerOptions != null && this.googleMap != null) {
            this.googleMap.addMarker(markerOptions);
        }
        // The folder is always new_<type>, but only rr and tb files carry the new_ prefix, so a
        // vis tile path ends in new_vis/vis_<dateTime>_i_j.png.
        String filePrefix = type;
        switch (type) {
            case "rr":
                filePrefix = "new_" + type;
                break;
            case "tb":
                filePrefix = "new_" + type;
                break;
            default:
                break;
        }

        // Rows run from -60..-40 up to 40..60 latitude and columns from 80..100 up to 180..200
        // longitude; for example, rr at i=2, j=3 covers south -40, north -20, west 120, east 140
        // and loads new_rr_<dateTime>_2_3.png.
        double north = -40;
        double south = -60;
        double west, east;
        // 6 x 6 grid of 20-degree tiles
        for (int i = 1; i <= 6; i++) {
            // The longitude range resets at the start of each row, so column j always starts at 80
            // + 20*(j-1).
            west = 80;
            east = 100;
            for (int j = 1; j <= 6; j++) {
                String url = "http://www.skyportal.example/wmo_data/google_map/mtsat_retrievals/new_mtsat/";
                url += "new_" + type + "/";
                url += filePrefix + "_" + dateTime + "_" + i + "_" + j + ".png";
                LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
                Log.d(LOG_TAG, url);
                overlayImage(url, bounds);
                west += 20;
                east += 20;
            }
            south += 20;
            north += 20;
        }

    }

    /**
     * Downloads one tile and lays it over its bounds at 0.5 transparency when the bitmap arrives;
     * the tile is skipped if googleMap is null by then.
     */
    private void overlayImage(String GivenUrl, final LatLngBounds bounds) {
        // A max width and height of 0 leave the decoded bitmap at its full size, and FIT_XY sets
        // the scale type.
        ImageRequest request = new ImageRequest(GivenUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions()
                        .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .positionFromBounds(bounds)
                        .transparency(0.5f);
                if (googleMap != null)
                    googleMap.addGroundOverlay(groundOverlayOptions);
            }
        }, 0, 0, ImageView.ScaleType.FIT_XY, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "Error loading image ");
            }
        }) {
            @Override
            public Priority getPriority() {
                // Low priority lets Volley dispatch any higher-priority requests in this queue
                // first.
                return Priority.LOW;
            }
        };
        // The tag ties this request to the cancelAll("WMApp") calls in the image loaders and
        // onDestroyView.
        request.setTag("WMApp");
        queue.add(request);
    }

    /**
     * Posts the stored coordinates and langTXT, then shows the first two colon-separated parts of
     * the answer as "first, second"; the answer must contain at least one colon.
     */
    private void requestCityName() {
        String url = "http://skyportal.example/WMApp/ServiceTable/getCP.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(LOG_TAG, response);
                String[] aCityName = response.split(":");
                String sResult = aCityName[0] + ", " + aCityName[1];
                txtCityname.setText(sResult);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e(LOG_TAG, error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Built when Volley writes the body, so it carries the coordinates as they are at
                // send time.
                Map<String, String> params = new HashMap<>();
                params.put("latitude", String.valueOf(latitude));
                params.put("longitude", String.valueOf(longitude));
                params.put("lang", langTXT);
                return params;
            }
        };
        VolleySingleton.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Posts the coordinates and expects a JSON array of rows with DAY, TIME, TEMP, HUMIDTTY and
     * RAINAREA strings, which become the Summary items of the strip.
     */
    private void requestTableData() {
        String url = "http://skyportal.example/WMApp/ServiceTable/getValueSumPage.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both lists are cleared together so that datas and days stay index-aligned for
                // onItemClick.
                if (!datas.isEmpty())
                    datas.clear();
                if (!days.isEmpty())
                    days.clear();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String txtDay = jsonObject.getString("DAY");
                        String txtTime = jsonObject.getString("TIME");
                        String txtTemp = jsonObject.getString("TEMP");
                        String txtHumid = jsonObject.getString("HUMIDTTY");
                        String txtRainArea = jsonObject.getString("RAINAREA");
                        days.add(txtDay);
                        // The first row is labelled with R.string.now and also sets NEAR_TIME and
                        // the forecast base time.
                        if (i == 0) {
                            NEAR_TIME = txtTime;
                            // An 8-character DAY plus the hour before the colon of TIME forms a
                            // 10-character yyyyMMddHH key; a TIME of "14:00" adds "14".
                            bDateTime = txtDay + txtTime.split(":")[0];
                            sYear2 = bDateTime.substring(0, 4);
                            sMonth2 = bDateTime.substring(4, 6);
                            sDay2 = bDateTime.substring(6, 8);
                            sHour2 = bDateTime.substring(8, 10);
                            datas.add(new Summary(getResourceString(R.string.now), txtRainArea, txtTemp, txtHumid)); // Add Now with current Time
                        } else
                            datas.add(new Summary(txtTime, txtRainArea, txtTemp, txtHumid));
                    }
                } catch (Exception e) {
                    // On a parse error, rows read before the bad one stay in the lists and the
                    // adapter is still notified.
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, error.getMessage() + "");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("latitude", String.valueOf(latitude));
                params.put("longitude", String.valueOf(longitude));
                return params;
            }
        };
        VolleySingleton.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Works like requestImage but for forecast layers: dateTime is a yyyyMMddHH key, and the grid
     * is 3 by 5 tiles of 10 degrees.
     */
    private void requestForecastsImage(String type, String dateTime) {
        if (dateTime == null) // no time before the table answers
            return;
        queue.cancelAll("WMApp");
        googleMap.clear();
        imageType2 = type;
        String sType = getResourceString(Utilities.getTypeResource(imageType2));
        // sDay2 and sMonth2 are set by requestTableData for the first row or by onItemClick for a
        // tapped one.
        int day = Integer.parseInt(sDay2);
        String sMonthName = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(sMonth2)));
        switch (imageType2) {
            case "rr":
                if ("en".equals(lang))
                    imgColorbar2.setImageResource(R.drawable.colorbar_en_forecasts_surface);
                else imgColorbar2.setImageResource(R.drawable.colorbar_th_forecasts_surface);
                break;
            case "temp":
                if ("en".equals(lang))
                    imgColorbar2.setImageResource(R.drawable.colorbar_en_forecasts_temperature);
                else imgColorbar2.setImageResource(R.drawable.colorbar_th_forecasts_temperature);
                break;
            case "rh":
                if ("en".equals(lang))
                    imgColorbar2.setImageResource(R.drawable.colorbar_en_forecasts_humidity);
                else imgColorbar2.setImageResource(R.drawable.colorbar_th_forecasts_humidity);
                break;
        }
        double north, west, south, east;
        if ("en".equals(lang)) {
            // The minute is shown as "00" because forecast keys carry only the hour.
            txtDescription.setText(String.format(getString(R.string.short_term_description), sType, sMonthName, day, sYear2, sHour2, "00"));
        } else {
            String buddhistYear = Utilities.toBuddhistYear(sYear2);
            txtDescription.setText(String.format(getString(R.string.short_term_description), sType, day, sMonthName, buddhistYear, sHour2, "00"));
        }
        if (markerOptions != null) {
            googleMap.addMarker(markerOptions);
        }
        // Rows run from 0..10 up to 20..30 latitude and columns from 90..100 up to 130..140
        // longitude; for example, i=3, j=5 covers 20..30 by 130..140 and loads
        // rr/rr_<dateTime>00_3_5.png for rr.
        west = 90;
        east = 100;
        south = 0;
        north = 10;
        for (int i = 1; i <= 3; i++) {
            west = 90;
            east = 100;
            for (int j = 1; j <= 5; j++) {
                String url = "http://www.skyportal.example/wmo_data/google_map/weather_forecasting/";
                // Appending "00" to the 10-character key gives a 12-character time in the file
                // name.
                url += type + "/" + type + "_" + dateTime + "00_" + i + "_" + j + ".png";
                Log.d(LOG_TAG, url);
                LatLngBounds bounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
                overlayImage(url, bounds);
                west += 10;
                east += 10;
            }
            south += 10;
            north += 10;
        }
    }

    /**
     * getResources needs the fragment to be attached, which is why onRequestSuccess checks isAdded
     * first.
     */
    private String getResourceString(int id) {
        return getResources().getString(id);
    }

    private void setUpMapIfNeeded() {
        if (googleMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            // The map arrives later through onMapReady, which fills googleMap.
            mapFragment.getMapAsync(this);
            // Check if we were successful in obtaining the map.
            if (googleMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Turns off the built-in location button, zoom controls, map toolbar and indoor level picker,
     * and resets the map to the normal type.
     */
    private void setUpMap() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Maps the tapped position to its DAY, turns the "now" label back into NEAR_TIME, updates the
     * sX2 caption parts and loads the chosen layer.
     */
    @Override
    public void onItemClick(View view, int position, String time, String typeImage) {
        String day = days.get(position);
        // A "now" item has no clock time of its own; the first row's TIME was saved in NEAR_TIME,
        // so a value such as "09:00" gives hour "09".
        if (time.equals(getResourceString(R.string.now)))
            time = NEAR_TIME;
        String[] aDatetime = time.split(":");
        String theDateTime = day + aDatetime[0];
        sYear2 = day.substring(0, 4);
        sMonth2 = day.substring(4, 6);
        sDay2 = day.substring(6, 8);
        sHour2 = aDatetime[0];
        // A "time" tap only updates the date parts; the next forecast load uses them for its
        // caption.
        if (!typeImage.equals("time"))
            requestForecastsImage(typeImage, theDateTime);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The last fix is read only with fine location granted; otherwise permission is requested
        // with request code 0 and no fix is read in this call.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (mLastLocation == null) // handleNewLocation places the user once a fix comes
                return;
            // Follows the same steps as handleNewLocation, but starts from the cached fix instead
            // of a live update.
            latitude = mLastLocation.getLatitude();
            longitude = mLastLocation.getLongitude();
            LatLng latlng = new LatLng(latitude, longitude);
            markerOptions = new MarkerOptions()
                    .position(latlng)
                    .title(getResourceString(R.string.current_location));
            requestCityName();
            requestTableData();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latlng, 9);
            if (this.googleMap == null)
                return;
            this.googleMap.addMarker(markerOptions);
            this.googleMap.animateCamera(cameraUpdate);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }
}
