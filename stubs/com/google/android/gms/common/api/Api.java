// Stand-in for Google Play services' Api (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.common.api;

/** Names an API for GoogleApiClient.Builder.addApi; the stand-in client serves them all. */
public final class Api {
}
