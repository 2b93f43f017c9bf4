// Stand-in for Google Play services' GeoDataApi (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Answers from the platform Geocoder; each Address is kept under its place id. */
public final class GeoDataApi {
    private static final int SUCCESS = 0;
    private static final int NETWORK_ERROR = 7;
    private static final int ERROR = 13;
    private static final int TIMEOUT = 15;
    private static final int MAX_PREDICTIONS = 5;

    private static final Map<String, Address> ADDRESSES = new ConcurrentHashMap<>();

    GeoDataApi() {
    }

    /** Addresses that match the query, within the bounds if any are given; the filter is not used. */
    @SuppressWarnings("deprecation")
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client,
            final String query, LatLngBounds bounds, AutocompleteFilter filter) {
        final PlacesResult<AutocompletePredictionBuffer> pending = new PlacesResult<>(
                failed(TIMEOUT, "Timed out waiting for the geocoder"));
        Geocoder geocoder = new Geocoder(client.getContext());
        if (bounds == null && Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query, MAX_PREDICTIONS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    pending.set(predictions(query, addresses));
                }

                @Override
                public void onError(String errorMessage) {
                    pending.set(failed(NETWORK_ERROR, errorMessage));
                }
            });
            return pending;
        }
        // Unlike the real API, whose call returns at once, this path blocks the calling thread on
        // the geocoder and then returns a result that is already complete.
        try {
            pending.set(predictions(query, bounds == null ? geocoder.getFromLocationName(query, MAX_PREDICTIONS)
                    : geocoder.getFromLocationName(query, MAX_PREDICTIONS,
                            bounds.southwest.latitude, bounds.southwest.longitude,
                            bounds.northeast.latitude, bounds.northeast.longitude)));
        } catch (IOException e) {
            pending.set(failed(NETWORK_ERROR, e.getMessage()));
        }
        return pending;
    }

    /** The places kept under the ids; an id that no prediction gave fails the whole call. */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        PlacesResult<PlaceBuffer> pending = new PlacesResult<>(null);
        List<Place> places = new ArrayList<>();
        for (String placeId : placeIds) {
            Address address = placeId == null ? null : ADDRESSES.get(placeId);
            if (address == null) {
                pending.set(new PlaceBuffer(new Status(ERROR, "Unknown place id " + placeId), new ArrayList<Place>()));
                return pending;
            }
            places.add(new Place(new LatLng(address.getLatitude(), address.getLongitude())));
        }
        pending.set(new PlaceBuffer(new Status(SUCCESS, null), places));
        return pending;
    }

    private static AutocompletePredictionBuffer failed(int statusCode, String message) {
        return new AutocompletePredictionBuffer(new Status(statusCode, message), new ArrayList<AutocompletePrediction>());
    }

    private static AutocompletePredictionBuffer predictions(String query, List<Address> addresses) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Address address : addresses == null ? new ArrayList<Address>() : addresses) {
            if (!address.hasLatitude() || !address.hasLongitude()) {
                continue;
            }
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
            }
            String fullText = lines.length() > 0 ? lines.toString() : query;
            String name = address.getFeatureName();
            String primaryText = name == null || name.isEmpty() ? fullText : name;
            // Real place ids are opaque strings issued by the Places service; here an id is built
            // from the coordinates to six decimals plus the address text, such as
            // "48.858400,2.294500/Champ de Mars, Paris". Such an id is only known within this
            // process.
            String placeId = String.format(Locale.ROOT, "%.6f,%.6f/%s",
                    address.getLatitude(), address.getLongitude(), fullText);
            ADDRESSES.put(placeId, address);
            predictions.add(new AutocompletePrediction(placeId, primaryText, fullText, query));
        }
        return new AutocompletePredictionBuffer(new Status(SUCCESS, null), predictions);
    }
}
