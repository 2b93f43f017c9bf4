/*
 * Settings screen that loads two saved flags when created, shows them on a cyclone switch and a
 * now/last segmented choice, and writes changes back. Flipping the switch saves the cyclone flag,
 * posts the new status with the device's Android ID to a server, and shows an announcement dialog
 * when turned on. Picking a segment saves that choice, plus a short_save marker, to a second
 * preference file named wmapp. The switch and segment listeners are attached only after those
 * views take their saved state, so building the screen triggers no writes or requests.
 */
package com.velrano.wmapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velrano.wmapp.R;
import com.velrano.wmapp.activity.EarthquakeSetting;
import com.velrano.wmapp.service.VolleySingleton;
import com.velrano.wmapp.utils.Constant;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.HashMap;
import java.util.Map;

public class Setting extends Fragment implements View.OnClickListener
        , CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    private final String LOG_TAG = Setting.class.getSimpleName();

    /**
     * Saved cyclone notification state, read in onCreate so onCreateView can set the switch before
     * its listener exists.
     */
    private boolean cycloneFlag;
    /**
     * True when the now segment was last chosen; false, the default, selects the last segment.
     */
    private boolean dateSelectFlag;
    /**
     * Status sent as 0 or 1; it is a field so getParams, which Volley calls later when building
     * the body, can read it.
     */
    private String status;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The two flags come from different preference files, PREF_NAME and wmapp, and each reads
        // false when never saved.
        cycloneFlag = getContext().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean(Constant.CYCLONE_STATUS_KEY, false);
        dateSelectFlag = getContext().getSharedPreferences("wmapp", Context.MODE_PRIVATE)
                .getBoolean("short_select_now", false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_setting, container, false);
        layout.setBackgroundResource(R.drawable.main_background2);

        RelativeLayout rl = layout.findViewById(R.id.earthquake_view);
        rl.setOnClickListener(this);

        Switch cycloneSwitch = layout.findViewById(R.id.cyclone_switch);
        // Setting the state before attaching the listener keeps this initial value from being
        // saved again or posted.
        cycloneSwitch.setChecked(cycloneFlag);
        cycloneSwitch.setOnCheckedChangeListener(this);

        SegmentedGroup sg = layout.findViewById(R.id.segmented2);

        RadioButton now = layout.findViewById(R.id.radioNow);
        RadioButton last = layout.findViewById(R.id.radioLast);
        if(dateSelectFlag){
            now.toggle();
        } else {
            last.toggle();
        }
        // Attached after the toggle above, so restoring the saved segment does not rewrite the
        // preference.
        sg.setOnCheckedChangeListener(this);

        return layout;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.earthquake_view) {
            startActivity(new Intent(getContext(), EarthquakeSetting.class));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.cyclone_switch) {
            SharedPreferences.Editor editor = getContext().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE).edit();
            editor.putBoolean(Constant.CYCLONE_STATUS_KEY, isChecked);
            editor.apply();

            if (isChecked) {
                status = "1";

                MessageDialog cycloneDialog = MessageDialog.newInstance(
                        getResourceString(R.string.announce), getResourceString(R.string.tropical_setting_message));
                cycloneDialog.show(getFragmentManager(), MessageDialog.ANNOUNCEMENT_DIALOG_TAG);
            } else {
                status = "0";
            }

            // Captured for the response callbacks and getParams, which run after this method
            // returns.
            final Context appContext = getContext().getApplicationContext();
            StringRequest request = new StringRequest(Request.Method.POST, "http://forecast.example/WMApp/Notification/android/setting.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(LOG_TAG, response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Concatenating with an empty string turns a null error message into the text
                    // null before logging.
                    Log.e(LOG_TAG, "" + error.getMessage());
                    Toast.makeText(appContext, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // The Android ID identifies this device to the server along with the status
                    // and the fixed tropical setting name.
                    String androidId = Settings.Secure.getString(appContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    Map<String, String> params = new HashMap<>();
                    params.put("deviceId", androidId);
                    params.put("status", status);
                    params.put("checkSetting", "tropical");

                    return params;
                }
            };

            // The request runs on the shared Volley queue; a success only logs the reply, while a
            // failure also shows a toast.
            VolleySingleton.getInstance().addToRequestQueue(request);
        } else {
            // Any other compound button wired here writes the same pair as the radio group,
            // treating checked as the now choice.
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("wmapp",
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean("short_save", true);
            editor.putBoolean("short_select_now", isChecked);
            editor.commit();
        }
    }

    private String getResourceString(int resId) {

        return getResources().getString(resId);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("wmapp",
                Context.MODE_PRIVATE).edit();
        // An id matching neither segment leaves the editor uncommitted, so nothing is saved.
        switch (checkedId) {
            case R.id.radioNow:
                editor.putBoolean("short_save", true);
                editor.putBoolean("short_select_now", true);
                editor.commit();
                break;
            case R.id.radioLast:
                editor.putBoolean("short_save", true);
                editor.putBoolean("short_select_now", false);
                editor.commit();
        }
    }
}
