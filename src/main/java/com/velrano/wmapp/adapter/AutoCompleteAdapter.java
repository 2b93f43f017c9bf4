/*
 * Supplies place suggestions to an auto-complete text field from the Places API. Typing runs the
 * Filter's performFiltering on a worker thread, which calls getAutocomplete to request predictions
 * for the current bounds and filter and blocks for up to 60 seconds. The returned buffer is frozen
 * into an ArrayList, which publishResults stores in resultList on the UI thread. getCount, getItem
 * and getView then read that list, drawing each prediction's primary and secondary text in a
 * two-line row.
 */
package com.velrano.wmapp.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AutoCompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    /**
     * Null until the first filter result arrives; getCount treats null as zero rows, so nothing is
     * drawn before then.
     */
    private ArrayList<AutocompletePrediction> resultList;

    private GoogleApiClient googleApiClient;
    private LatLngBounds latLngBounds;
    private AutocompleteFilter autocompleteFilter;

    /**
     * One shared bold span, passed to getPrimaryText and getSecondaryText so the parts that match
     * the typed text come back bold.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    public AutoCompleteAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter autocompleteFilter) {
        // This layout has both text1 and text2 views, which getView fills with the primary and
        // secondary text.
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        this.googleApiClient = googleApiClient;
        this.latLngBounds = bounds;
        this.autocompleteFilter = autocompleteFilter;
    }

    /**
     * Affects only queries issued after this call; the current suggestions stay as they are.
     */
    public void setBounds(LatLngBounds bounds){
        this.latLngBounds = bounds;
    }

    @Override
    public int getCount() {
        return resultList == null ? 0 : resultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // super.getView inflates or reuses the row, and then its text is replaced with the styled
        // prediction text.
        View row = super.getView(position,convertView, parent);
        AutocompletePrediction item = getItem(position);
        TextView txtPrimary = row.findViewById(android.R.id.text1);
        TextView txtSecondary = row.findViewById(android.R.id.text2);

        txtPrimary.setText(item.getPrimaryText(STYLE_BOLD));
        txtSecondary.setText(item.getSecondaryText(STYLE_BOLD));
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                // A null constraint yields empty results with count 0.
                if (constraint != null) {

                    // Runs on a worker thread; publishResults hands the list to resultList on the UI thread.
                    ArrayList<AutocompletePrediction> predictions = getAutocomplete(constraint);
                    if (predictions != null) {
                        results.values = predictions;
                        results.count = predictions.size();
                    }
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // When no predictions were found, values was never set, so resultList becomes
                // null; getCount then reports 0, and notifyDataSetInvalidated tells the list that
                // the old rows are gone.
                resultList = (ArrayList<AutocompletePrediction>) filterResults.values;
                if (filterResults != null && filterResults.count > 0) {
                    notifyDataSetChanged();
                }else{
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // When a suggestion is picked, its full text without styling is placed into the
                // field.
                if (resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                }else{
                    return super.convertResultToString(resultValue);
                }
            }
        };
    }

    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {

        // If the client is not connected, no request is made and null is returned, which
        // publishResults turns into an empty list.
        if (googleApiClient.isConnected()) {

            PendingResult<AutocompletePredictionBuffer> results = Places.GeoDataApi
                    .getAutocompletePredictions(googleApiClient, constraint.toString(), latLngBounds, autocompleteFilter);

            //Wait for predictions results
            AutocompletePredictionBuffer predictionBuffer = results.await(60, TimeUnit.SECONDS);
            Status status  = predictionBuffer.getStatus();

            if (!status.isSuccess()) {
                Toast.makeText(getContext(), "Error contacting API: " + status.toString(), Toast.LENGTH_SHORT).show();
                // The buffer is released on the failure path too, because it holds resources until
                // it is released or closed.
                predictionBuffer.release();
                return null;
            }

            // Freeze the results immutable representation that can be stored safely
            return DataBufferUtils.freezeAndClose(predictionBuffer);
        }
        return null;
    }
}
