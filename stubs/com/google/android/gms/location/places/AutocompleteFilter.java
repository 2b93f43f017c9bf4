// Stand-in for Google Play services' AutocompleteFilter (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.location.places;

/** Only a type here: no caller makes one, so no filtering is done. */
public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }
}
