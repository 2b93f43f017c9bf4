/*
 * Shows one location on an embedded map, taken from the fragment's arguments, and lets a button
 * switch the map between normal and satellite. onCreateView inflates the layout, asks the child
 * map fragment for its map asynchronously and wires the button. When the map arrives, onMapReady
 * stores it, turns off the built-in controls, places a single marker and zooms to it. onClick then
 * reads and writes the shared mapTypeFlag to alternate the map type, and does nothing until
 * onMapReady has stored the map.
 */
package com.velrano.wmapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velrano.wmapp.R;

public class MapFeed extends Fragment implements OnMapReadyCallback, View.OnClickListener {

    /**
     * Static, so every MapFeed shares it and it outlives any one instance; onMapReady starts the
     * map as normal and resets it to match.
     */
    private static boolean mapTypeFlag = false;
    /**
     * Null until onMapReady runs, which is why onClick checks it before use.
     */
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater pLayoutInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {

        // The map fragment is declared inside this layout, so it is found through the child
        // fragment manager, and getMapAsync later calls onMapReady with the ready map.
        View view = pLayoutInflater.inflate(R.layout.fragment_map_feed, pContainer, false);

        ((SupportMapFragment) getChildFragmentManager().findFragmentById(
                R.id.map)).getMapAsync(this);

        ImageButton btnMap = view.findViewById(R.id.btn_map);
        btnMap.setOnClickListener(this);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Hides the map's own controls, so the button from this layout is the only on-screen way
        // to change the view.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        // Each new map starts as normal and the shared flag is reset to match, so the first click
        // always switches to satellite.
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mapTypeFlag = false;

        // Coordinates arrive as strings and are parsed with Double.valueOf below, while status
        // only chooses the pin icon.
        String latitude = getArguments().getString("latitude");
        String longitude = getArguments().getString("longitude");
        String status = getArguments().getString("status");
        String description = getArguments().getString("description");

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.title(description);
        markerOptions.position(new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)));

       // Status "1" and "2" each pick their own pin, and any other value gets the third pin.
       if(status.equals("1")){
           markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.sunpin));
       }else if(status.equals("2")){
           markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.littlepin));
       }else{
           markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.rainpin));
       }
        mMap.addMarker(markerOptions);
        // Zoom level 13 centres on the same position as the marker, and animateCamera moves there
        // gradually instead of jumping.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new
                LatLng(Double.valueOf(latitude), Double.valueOf(longitude)),13);
        mMap.animateCamera(cameraUpdate);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_map:
                // mMap is set only in onMapReady; a click before the map is ready does nothing.
                if (mMap == null) {
                    break;
                }
                // The flag mirrors the current map type, so each click sets the other one: normal
                // becomes satellite, and the next click returns to normal.
                if(mapTypeFlag == true) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapTypeFlag = false;
                }else{
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    mapTypeFlag = true;
                }
                break;
        }
    }
}
