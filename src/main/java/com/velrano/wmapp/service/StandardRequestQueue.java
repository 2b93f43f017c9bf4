package com.velrano.wmapp.service;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class StandardRequestQueue {

    public static final String AppTAG = StandardRequestQueue.class.getSimpleName();

    private Context context;
    private RequestCallback requestCallback;

    public StandardRequestQueue(Context context, RequestCallback callback){
        this.context = context;
        this.requestCallback = callback;
    }

    public void request(String url){
        RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestCallback.onRequestSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(AppTAG, error.getMessage() + "");
            }
        });

        queue.add(request);
    }

    public interface RequestCallback{
        void onRequestSuccess(String response);
    }
}
