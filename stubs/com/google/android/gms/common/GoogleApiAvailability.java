// Stand-in for Google Play services' GoogleApiAvailability (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The stand-ins below are always there. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error here has a resolution for the user. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** Null, as for an error that has no resolution. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
