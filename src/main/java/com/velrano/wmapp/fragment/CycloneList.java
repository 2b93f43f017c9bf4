/*
 * Lists storms from one of two JSON feeds, ongoing or historic, and opens a video screen.
 * requestJson shows a blocking progress dialog and queues a Volley request that uses this fragment
 * as both its success and its error listener; either callback dismisses the dialog and refreshes
 * the list. The items list is cleared and refilled in place, so the adapter, which holds that same
 * list, sees each change. statusFlag records which feed was requested last and is stored in each
 * Cyclone built from the reply.
 */
package com.velrano.wmapp.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.velrano.wmapp.R;
import com.velrano.wmapp.activity.CycloneVideo;
import com.velrano.wmapp.adapter.CycloneAdapter;
import com.velrano.wmapp.dto.Cyclone;
import com.velrano.wmapp.service.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CycloneList extends Fragment implements Response.Listener<JSONArray>, Response.ErrorListener, View.OnClickListener{

    /**
     * Passed to cancelPendingRequest when the view is destroyed.
     */
    private final String TAG = "WMApp";
    private Context context;
    private CycloneAdapter cycloneAdapter;
    private ProgressDialog progress;
    private TextView txtTitle;
    private Button btnOngoing, btnHistoric;
    private ArrayList<Cyclone> items;
    /**
     * true means the ongoing feed and false the historic one; the button handlers set it before
     * each request.
     */
    private Boolean statusFlag = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cyclone_list, container, false);

        context = getContext();

        txtTitle = rootView.findViewById(R.id.txt_title);
        txtTitle.setText(getResourceString(R.string.dec_on_going));

        btnOngoing = rootView.findViewById(R.id.btn_ongoing);
        btnOngoing.setOnClickListener(this);

        btnHistoric = rootView.findViewById(R.id.btn_historic);
        btnHistoric.setOnClickListener(this);

        rootView.findViewById(R.id.btn_video).setOnClickListener(this);

        RecyclerView recyclerView = rootView.findViewById(R.id.list_storm);
        items = new ArrayList<>();
        cycloneAdapter = new CycloneAdapter(context, items);
        recyclerView.setAdapter(cycloneAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);

        requestJson("http://www.weather-portal.example/WMApp/StromService/getValueStromJson.php");

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Asks the shared queue to drop pending requests under TAG once this view is gone.
        VolleySingleton.getInstance().cancelPendingRequest(TAG);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        // On failure the dialog closes and the list is emptied, so the storms from the previously
        // shown feed do not stay on screen.
        progress.dismiss();

        if(!items.isEmpty()){
            items.clear();
        }
        cycloneAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(JSONArray response) {
        progress.dismiss();

        if(!items.isEmpty()){
            items.clear();
        }

        try {
            // Every element must carry all nine keys; getString throws JSONException on a missing
            // one, which ends the loop early.
            for (int i = 0; i < response.length(); i++){
                JSONObject jStorm = response.getJSONObject(i);
                String stormType = jStorm.getString("stormType");
                String stormName = jStorm.getString("stormName");
                String stormSpeedE = jStorm.getString("stormSpeedE");
                String latitude = jStorm.getString("latitude");
                String longitude = jStorm.getString("longitude");
                String windE = jStorm.getString("windE");
                String gustsE = jStorm.getString("gustsE");
                String dateE = jStorm.getString("dateE");
                String timeE = jStorm.getString("timeE");

                // statusFlag is read when the reply arrives, so every entry is tagged with the
                // feed chosen last.
                items.add(new Cyclone(statusFlag, stormType, stormName, stormSpeedE, latitude, longitude, windE, gustsE,
                        dateE, timeE));
            }
            cycloneAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_historic:
                // The flag and title change before the request, and the button colours swap so the
                // pressed button shows white on red.
                statusFlag = false;
                txtTitle.setText(getResourceString(R.string.dec_historic));

                btnOngoing.setTextColor(Color.RED);
                btnOngoing.setBackgroundColor(Color.WHITE);
                btnHistoric.setTextColor(Color.WHITE);
                btnHistoric.setBackgroundColor(Color.RED);

                requestJson("http://www.weather-portal.example/WMApp/StromService/getValueStromJson_History.php");
                break;
            case R.id.btn_ongoing:
                statusFlag = true;
                txtTitle.setText(getResourceString(R.string.dec_on_going));

                btnOngoing.setTextColor(Color.WHITE);
                btnOngoing.setBackgroundColor(Color.RED);
                btnHistoric.setTextColor(Color.RED);
                btnHistoric.setBackgroundColor(Color.WHITE);

                requestJson("http://www.weather-portal.example/WMApp/StromService/getValueStromJson.php");
                break;
            case R.id.btn_video:
                startActivity(new Intent(context, CycloneVideo.class));
                break;
        }
    }

    public void requestJson (String url) {
        // Each request replaces the progress field with a new indeterminate dialog, which either
        // callback then dismisses.
        progress = ProgressDialog.show(context, null, getResourceString(R.string.download_message), true);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, this, this);
        VolleySingleton.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Uses getResources, so it works only while the fragment is attached to a context.
     */
    private String getResourceString(int id){
        return getResources().getString(id);
    }
}
