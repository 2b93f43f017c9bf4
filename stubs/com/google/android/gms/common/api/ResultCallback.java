// Stand-in for Google Play services' ResultCallback (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
