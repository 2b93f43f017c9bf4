/*
 * Fragment built on the framework android.app class, not the support library one, that only
 * inflates the current-weather summary layout without attaching it to the container; it keeps no
 * state.
 */
package com.velrano.wmapp.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrano.wmapp.R;

public class SummaryCurrentWeather extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_summary_current_weather, container, false);

        return v;
    }


}
