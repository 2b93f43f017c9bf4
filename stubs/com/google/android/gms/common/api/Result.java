// Stand-in for Google Play services' Result (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
