/*
 * A two-button dialog that saves the user's choice in the "wmapp" shared preferences and then
 * swaps the activity's content area for a fresh AsiaShortTermWeatherForecasts fragment. Both
 * buttons set "short_save" to true and differ only in "short_select_now": true for select_now,
 * false for select_last. The flags are written before the dialog closes and before the fragment
 * transaction runs.
 */
package com.velrano.wmapp.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velrano.wmapp.R;
import com.velrano.wmapp.fragment.AsiaShortTermWeatherForecasts;

public class PopupDateSelectFragment extends DialogFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popup_date_select, container, false);
        // Outside touches do not cancel the dialog, which leaves the two buttons as the on-screen
        // way to close it.
        getDialog().setCanceledOnTouchOutside(false);
        initWidget(view);
        return view;
    }

    private void initWidget(View view) {
        Button buttonNow = view.findViewById(R.id.select_now);
        Button buttonLast = view.findViewById(R.id.select_last);
        buttonNow.setOnClickListener(this);
        buttonLast.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A click on any view other than the two buttons matches no case, so nothing is written.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("wmapp", Context.MODE_PRIVATE).edit();
        switch (v.getId()) {
            case R.id.select_now:
                editor.putBoolean("short_save", true);
                editor.putBoolean("short_select_now", true);
                // commit() writes synchronously, unlike apply(), so both flags are stored before
                // the new fragment is created below.
                editor.commit();
                dismiss();
                Fragment fragmentSelectNow = new AsiaShortTermWeatherForecasts();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, fragmentSelectNow).commit();
                break;
            case R.id.select_last:
                editor.putBoolean("short_save", true);
                editor.putBoolean("short_select_now", false);
                editor.commit();
                dismiss();
                Fragment fragmentSelectLast = new AsiaShortTermWeatherForecasts();
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, fragmentSelectLast).commit();
                break;
        }
    }
}
