package com.velrano.wmapp;

import android.app.Application;

import com.velrano.wmapp.service.VolleySingleton;

/**
 * Hands the application context to the shared request queue when the app starts.
 */
public class WMApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VolleySingleton.init(this);
    }
}
