/*
 * Sends GET requests through the shared Volley queue and hands each response body to the callback
 * given at construction. Requests carry the class's LOG_TAG as their tag. Failures are only
 * logged, so the callback hears about successes alone, and a caller waiting on it gets no signal
 * when a request fails.
 */
package com.velrano.wmapp.service;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class StandardRequestQueue {

    public static final String LOG_TAG = StandardRequestQueue.class.getSimpleName();

    private Context context;
    private RequestCallback requestCallback;

    public StandardRequestQueue(Context context, RequestCallback callback){
        this.context = context;
        this.requestCallback = callback;
    }

    public void request(String url){
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestCallback.onRequestSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Appending an empty string turns a null error message into the text null before
                // it reaches Log.d.
                Log.d(LOG_TAG, error.getMessage() + "");
            }
        });

        VolleySingleton.getInstance().addToRequestQueue(request, LOG_TAG);
    }

    public interface RequestCallback{
        void onRequestSuccess(String response);
    }
}
