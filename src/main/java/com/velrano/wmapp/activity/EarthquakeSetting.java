/*
 * Lets the user set earthquake alerts (on or off, a magnitude range and a distance) and registers
 * them with a server along with the device's position. onCreate loads the stored values from
 * shared preferences into fields and widgets, and the switch and the static range, min and max
 * fields hold edits until save. While the screen is resumed it listens for GPS fixes, and the
 * first fix that arrives once the map is ready is drawn and ends the listening. Saving posts the
 * current values, and the preferences are rewritten and a green marker is added only when the
 * server replies SUCCESS.
 */
package com.velrano.wmapp.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velrano.wmapp.R;
import com.velrano.wmapp.fragment.InputDialog;
import com.velrano.wmapp.fragment.MessageDialog;
import com.velrano.wmapp.service.LocationProvider;
import com.velrano.wmapp.service.VolleySingleton;
import com.velrano.wmapp.utils.Constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own listener for the switch, the clicks, the map callback and location updates, so
 * every callback reads and writes the same instance fields.
 */
public class EarthquakeSetting extends FragmentActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        OnMapReadyCallback,
        LocationListener {

    private final String TAG = Constant.TAG;
    private final String LOG_TAG = EarthquakeSetting.class.getSimpleName();


    /**
     * Alert on or off as shown on the switch; it is written to preferences only after a successful
     * save.
     */
    private boolean quakeFlag;
    /**
     * Text form of quakeFlag sent as the status parameter; onCreate and onCheckedChanged keep the
     * two in step.
     */
    private String status;
    /**
     * Position from the last successful save, kept as strings; "0" when nothing was stored.
     */
    private String savedLatitude, savedLongitude;
    /**
     * Position sent on save: it starts as the saved position and is replaced by each GPS fix.
     */
    private double latitude, longitude;
    /**
     * Static, so these values belong to the class rather than to one screen; storeToServer sends
     * whatever they hold when the request body is built.
     */
    public static int range, min, max;
    /**
     * Null until onMapReady delivers the map.
     */
    private GoogleMap googleMap;
    private LocationProvider locationProvider;
    private LocationManager locationManager;

    /**
     * Static views showing the range and magnitude text, assigned in onCreate.
     */
    public static TextView txtRange, txtMagnitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earthquake_setting);

        SharedPreferences sharedPreferences = getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE);
        // With nothing stored, the switch starts off and min, max and range start at 0.
        quakeFlag = sharedPreferences.getBoolean(Constant.EARTHQUAKE_KEY, false);
        min = sharedPreferences.getInt(Constant.EARTHQUAKE_MIN_KEY, 0);
        max = sharedPreferences.getInt(Constant.EARTHQUAKE_MAX_KEY, 0);
        range = sharedPreferences.getInt(Constant.EARTHQUAKE_RANGE_KEY, 0);
        savedLatitude = sharedPreferences.getString(Constant.EARTHQUAKE_LATITUDE_KEY, "0");
        savedLongitude = sharedPreferences.getString(Constant.EARTHQUAKE_LONGITUDE_KEY, "0");
        // Until a fix comes, a save keeps the saved position
        latitude = Double.valueOf(savedLatitude);
        longitude = Double.valueOf(savedLongitude);
        // Same "1"/"0" form as set by the switch
        status = quakeFlag ? "1" : "0";

        Switch quakeSwitch = findViewById(R.id.quake_switch);
        // The checked state is set before the listener is attached, so restoring it does not call
        // onCheckedChanged.
        quakeSwitch.setChecked(quakeFlag);
        quakeSwitch.setOnCheckedChangeListener(this);

        findViewById(R.id.layout_magnitude).setOnClickListener(this);
        txtMagnitude = findViewById(R.id.txt_magnitude);
        // For example, min 3 and max 7 fill the two placeholders of magnitude_detail in that
        // order.
        txtMagnitude.setText(String.format(getString(R.string.magnitude_detail), min, max));

        findViewById(R.id.layout_range).setOnClickListener(this);
        txtRange = findViewById(R.id.txt_range);
        txtRange.setText(String.valueOf(range));

        findViewById(R.id.btn_save).setOnClickListener(this);

        // The map is requested here and again in onResume; setUpMapIfNeeded does nothing once
        // googleMap is set.
        setUpMapIfNeeded();
        // Location updates start in onResume, which runs after onCreate, so locationManager is set
        // before its first use.
        locationManager = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        // Each resume asks for a new fix, because onLocationChanged stops the updates after the
        // first fix it draws.
        startUpdateLocationService();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the GPS listener while the screen is not in front.
        stopUpdateLocationService();
    }

    /**
     * Draws the previously saved position as a green marker; onMapReady calls it only when a
     * latitude key is stored, and this class writes that key only after a SUCCESS reply.
     */
    private void addSavedLocationMarker() {
        MarkerOptions marker = new MarkerOptions()
                .position(new LatLng(Double.valueOf(savedLatitude), Double.valueOf(savedLongitude)))
                .title(getResourceString(R.string.current_location_save))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        googleMap.addMarker(marker);
    }

    private void stopUpdateLocationService() {
        // Returns unless fine or coarse location permission is granted, because LocationManager
        // calls throw SecurityException without one; the same guard appears in
        // startUpdateLocationService and onLocationChanged.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(this);
    }

    private void startUpdateLocationService() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Asks for GPS fixes with this activity as the listener; they arrive through
        // onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1000, this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
        // Only the fields change here; nothing is sent or stored until save.
        this.quakeFlag = isOn;
        if (isOn) {
            this.status = "1";
        } else {
            this.status = "0";
        }
    }

    @Override
    public void onClick(View view) {
        // Both layouts open an InputDialog, each with a different mode constant; the save button
        // first checks that there is a position.
        switch (view.getId()) {
            case R.id.layout_magnitude:
                DialogFragment magnitudeDialog = InputDialog.newInstance(Constant.PICKER_DIALOG);
                magnitudeDialog.show(getSupportFragmentManager(), "WMApp");
                break;
            case R.id.layout_range:
                DialogFragment rangeDialog = InputDialog.newInstance(Constant.EDIT_DIALOG);
                rangeDialog.show(getSupportFragmentManager(), "WMApp");
                break;
            case R.id.btn_save:
                // No fix yet and no position saved before: there is no position to send
                if (latitude == 0 && longitude == 0) {
                    Toast.makeText(this, getResourceString(R.string.setting_location_message), Toast.LENGTH_SHORT).show();
                    break;
                }
                storeToServer();
                break;
        }
    }

    private void setUpMapIfNeeded() {
        // Asks the fragment for the map asynchronously; onMapReady then stores it and applies
        // setUpMap.
        if (googleMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(this);
            if (googleMap != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {
        // Hides the map's own buttons and pickers, leaving a plain normal map.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private String getResourceString(int resId) {
        return getResources().getString(resId);
    }

    private void storeToServer() {
        // POST whose form body comes from getParams below; success is judged by the reply text.
        StringRequest settingRequest = new StringRequest(Request.Method.POST, "http://notify-host.example/WMApp/Notification/android/setting.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Surrounding whitespace is ignored, so "SUCCESS\n" counts; any other text
                        // takes the failure branch.
                        if (response.trim().equals("SUCCESS")) {
                            SharedPreferences sharedPreferences = getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE);
                            // Stores the values held now, so the next onCreate shows what the
                            // server accepted.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean(Constant.EARTHQUAKE_KEY, quakeFlag);
                            editor.putInt(Constant.EARTHQUAKE_MIN_KEY, min);
                            editor.putInt(Constant.EARTHQUAKE_MAX_KEY, max);
                            editor.putInt(Constant.EARTHQUAKE_RANGE_KEY, range);
                            // Coordinates are stored as strings to match the string reads in
                            // onCreate; for example, 35.5 is stored as "35.5".
                            editor.putString(Constant.EARTHQUAKE_LATITUDE_KEY, String.valueOf(latitude));
                            editor.putString(Constant.EARTHQUAKE_LONGITUDE_KEY, String.valueOf(longitude));
                            editor.apply();

                            // Marks the newly saved position in green; any earlier saved marker
                            // stays on the map.
                            MarkerOptions marker = new MarkerOptions()
                                    .position(new LatLng(latitude, longitude))
                                    .title(getResourceString(R.string.current_location_save))
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                            googleMap.addMarker(marker);
                        } else {
                            Toast.makeText(EarthquakeSetting.this, getResourceString(R.string.setting_fail_message), Toast.LENGTH_SHORT).show();
                            // Returning here skips the confirmation dialog after a failure.
                            return;
                        }
                        // Reached only after a SUCCESS reply.
                        DialogFragment dialogFragment = MessageDialog.newInstance(getResourceString(R.string.announce), getResourceString(R.string.setting_message));
                        // The screen may have been left before the answer came.
                        if (!getSupportFragmentManager().isStateSaved()) {
                            dialogFragment.show(getSupportFragmentManager(), MessageDialog.ANNOUNCEMENT_DIALOG_TAG);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(EarthquakeSetting.this, getResourceString(R.string.setting_fail_message), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The device's Settings.Secure identifier is sent as deviceId.
                String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                Map<String, String> params = new HashMap<>();
                params.put("deviceId", androidId);
                params.put("status", status);
                params.put("distance", Integer.toString(range));
                params.put("latitude", Double.toString(latitude));
                params.put("longitude", Double.toString(longitude));
                params.put("magnitudeMin", Integer.toString(min));
                params.put("magnitudeMax", Integer.toString(max));
                // Tells the server which kind of setting this form carries.
                params.put("checkSetting", "earthquake");
                Log.e(LOG_TAG + "XXXX", androidId + "\n" + status + "\n" + Integer.toString(range) +
                        "\n" + Double.toString(latitude) + "\n" + Double.toString(longitude) +
                        "\n" + Integer.toString(min) + "\n" + Integer.toString(max));
                return params;
            }
        };
        // Queued on the shared request queue; this method returns before any reply arrives.
        VolleySingleton.getInstance().addToRequestQueue(settingRequest);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // From here on googleMap is set, so setUpMapIfNeeded stops asking and fixes can be drawn.
        googleMap = map;
        setUpMap();
        // contains is checked rather than comparing with the "0" default, so a stored position is
        // told apart from no save at all.
        if (getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE).contains(Constant.EARTHQUAKE_LATITUDE_KEY)) {
            addSavedLocationMarker();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updated even before the map exists, so a save sends the newest fix.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        Log.d("xxxx", latitude + " " + longitude);
        LatLng position = new LatLng(latitude, longitude);
        MarkerOptions marker = new MarkerOptions()
                .position(position)
                .title(getResourceString(R.string.current_location));
        // Zoom 3 keeps a wide view around the fix.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 3);
        // Before the map has come, keep listening so that a later fix is shown
        if (googleMap == null) {
            return;
        }
        // The live fix gets a default-coloured marker, while saved positions are green.
        googleMap.addMarker(marker);
        googleMap.animateCamera(cameraUpdate);

        // A single fix is enough, stop listening afterwards
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }
}
