/*
 * Dialog for the earthquake settings that edits either a distance range or a magnitude span,
 * chosen by the type stored in its arguments. newInstance puts the type in the argument bundle,
 * onCreateView inflates the matching layout, and onClick writes accepted values straight into
 * static fields and text views of EarthquakeSetting. The magnitude pickers report through
 * onValueChange into minMag and maxMag, which the OK handler then checks.
 */
package com.velrano.wmapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.velrano.wmapp.R;
import com.velrano.wmapp.activity.EarthquakeSetting;
import com.velrano.wmapp.utils.Constant;

public class InputDialog extends DialogFragment implements View.OnClickListener,NumberPicker.OnValueChangeListener {
    private static final String DIALOG_KEY = "dialog_type";
    private EditText etRange;
    /**
     * Last values reported by the min and max pickers; both start at 0.
     */
    private int minMag;
    private int maxMag;
    private Context context;

    /**
     * The type should be Constant.EDIT_DIALOG or Constant.PICKER_DIALOG; for any other value
     * onCreateView returns null.
     */
    public static InputDialog newInstance(int type){
        InputDialog dialog = new InputDialog();
        Bundle args = new Bundle(1);
        args.putInt(DIALOG_KEY,type);
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        context   = getContext();
        // Range mode: a text field with OK and Cancel buttons.
        if (Constant.EDIT_DIALOG == getArguments().getInt(DIALOG_KEY)){
            view       = inflater.inflate(R.layout.input_range,container);
            getDialog().setTitle("Input range");

            etRange    = view.findViewById(R.id.et_range);
            etRange.requestFocus();
            Button btnOk      = view.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(this);
            Button btnCancel  = view.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(this);

        }else if (getArguments().getInt(DIALOG_KEY) == Constant.PICKER_DIALOG){
            view = inflater.inflate(R.layout.input_magnitude,container);
            getDialog().setTitle("Input magnitude");
            NumberPicker numberPickerMin = view.findViewById(R.id.min_picker);
            numberPickerMin.setMinValue(0);
            numberPickerMin.setMaxValue(10);
            numberPickerMin.setOnValueChangedListener(this);

            NumberPicker numberPickerMax = view.findViewById(R.id.max_picker);
            numberPickerMax.setMinValue(0);
            numberPickerMax.setMaxValue(10);
            numberPickerMax.setOnValueChangedListener(this);

            Button btnOkMag     = view.findViewById(R.id.btn_ok_mag);
            btnOkMag.setOnClickListener(this);
            Button btnCancel    = view.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_ok:
                // An empty field closes the dialog and leaves the range unchanged.
                if (!etRange.getText().toString().isEmpty()){
                    /** Fixing Mistake range input **/
                    if (etRange.getText().toString().length() > 5){
                        EarthquakeSetting.range = 18000;
                        EarthquakeSetting.txtRange.setText(String.valueOf(EarthquakeSetting.range));
                    }else {
                        if (Integer.parseInt(etRange.getText().toString()) > 18000){
                            EarthquakeSetting.range = 18000;
                            EarthquakeSetting.txtRange.setText(String.valueOf(EarthquakeSetting.range));
                        }else {
                            EarthquakeSetting.range = Integer.parseInt(etRange.getText().toString());
                            EarthquakeSetting.txtRange.setText(etRange.getText().toString());
                        }
                    }
                }
                dismiss();
                break;

            case R.id.btn_cancel:
                dismiss();
                break;

            case R.id.btn_ok_mag:
                // minMag and maxMag start at 0 and change only when a picker moves. Equal values
                // are rejected, and the dialog stays open. EarthquakeSetting takes them only here.
                if (minMag < maxMag){
                    EarthquakeSetting.min = minMag;
                    EarthquakeSetting.max = maxMag;
                    EarthquakeSetting.txtMagnitude.setText(String.format(getString(R.string.magnitude_detail),minMag,maxMag));
                    dismiss();
                }else {
                    Toast.makeText(context, "Wrong Input", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        // The picker id decides which bound changes.
        switch (numberPicker.getId()){
            case R.id.min_picker:
                minMag = newVal;
                break;

            case R.id.max_picker:
                maxMag = newVal;
                break;
        }
    }
}
