package com.velrano.wmapp.service;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.velrano.wmapp.utils.Constant;

/**
 * The app's one Volley request queue, made from the application context that WMApplication hands
 * over at start. Requests are tagged so that a page can cancel its own pending ones.
 */
public class VolleySingleton {

    private static final String TAG = Constant.TAG;
    private static Context appContext;
    private static VolleySingleton instance;
    private RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized VolleySingleton getInstance() {
        if (instance == null) {
            instance = new VolleySingleton(appContext);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        addToRequestQueue(request, TAG);
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        requestQueue.add(request);
    }

    public void cancelPendingRequest(Object tag) {
        requestQueue.cancelAll(tag);
    }
}
