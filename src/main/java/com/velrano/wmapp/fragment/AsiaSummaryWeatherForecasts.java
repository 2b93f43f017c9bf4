/*
 * Shows a table of forecast rows for one place and day, and lets the user change the country,
 * province and date. onCreateView builds the list, the buttons and a blocking progress dialog,
 * then posts a default request. Its rows fill the shared datas list, and its last DAY value sets
 * valYear, valMonth and valDay. A province choice, or a date confirmed through onPositivePress,
 * rebuilds the description and calls loadJsonData, which replaces the rows with the answer from
 * the select-all endpoint. A country choice only swaps the province arrays and resets the
 * province, and every request is tagged with LOG_TAG so it can be cancelled in onDestroyView.
 */
package com.velrano.wmapp.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velrano.wmapp.R;
import com.velrano.wmapp.adapter.DataAdapter;
import com.velrano.wmapp.dto.Data;
import com.velrano.wmapp.service.VolleySingleton;
import com.velrano.wmapp.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the three buttons and as the PickerDialog callback, so a
 * confirmed date arrives in onPositivePress.
 */
public class AsiaSummaryWeatherForecasts extends Fragment implements View.OnClickListener,
        PickerDialog.PickerDialogCallback {
    /**
     * Used as the log tag, as the Volley tag that onDestroyView cancels, and as the fragment tag
     * of the date picker.
     */
    private final String LOG_TAG = AsiaSummaryWeatherForecasts.class.getSimpleName();

    /**
     * The code updates this one list in place, clearing and refilling it, and then notifies the
     * adapter it was given to.
     */
    private ArrayList<Data> datas;

    private DataAdapter adapter;

    private TextView txtDescription;

    private Button btnCountry;
    private Button btnProvince;
    private Button btnDate;

    /**
     * valCountry starts with the same value that case 0 and the default case of the country dialog
     * set alongside the Thai arrays. valProvince starts at "0" and later takes entries of
     * resProvinceKey, and loadJsonData sends both.
     */
    private String valCountry = "";
    private String valProvince = "0";
    /**
     * Date parts as strings, two characters each when cut from DAY, or as the picker returned
     * them. They are null until the first response parses, and the date button and the province
     * dialog test for that.
     */
    private String valYear;
    private String valMonth;
    private String valDay;
    /**
     * Static, so every instance shares it, and each onCreateView overwrites it with the current
     * locale's language code; only "en" and "th" get a formatted date.
     */
    private static String lang;

    /**
     * The order of resCountry must match cases 0 to 10 in showCountryDialog. resProvince and
     * resProvinceKey are parallel: one index gives a province's label and the key sent to the
     * server, so each pair of resource arrays must have the same length and order.
     */
    private String[] resCountry;
    private String[] resProvince;
    private String[] resProvinceKey;

    /**
     * Label of the selected province, shown on btnProvince and as the first line of
     * txtDescription.
     */
    private String descProvince;

    /**
     * Only the first request uses this dialog; loadJsonData shows no progress.
     */
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_summary, container, false);

        lang = getResources().getConfiguration().locale.getLanguage();

        // Starts with the Thai province arrays, the same ones the country dialog loads for case 0.
        resCountry = getContext().getResources().getStringArray(R.array.country_list);
        resProvince = getContext().getResources().getStringArray(R.array.thai_province_list);
        resProvinceKey = getContext().getResources().getStringArray(R.array.thai_province_key);

        ImageView imgVal = view.findViewById(R.id.img_val);
        if ("th".equals(lang)) {
            imgVal.setImageResource(R.drawable.img_val_desc);
        }

        RecyclerView listSummary = view.findViewById(R.id.list_summary);
        datas = new ArrayList<>();
        adapter = new DataAdapter(getContext(), datas);
        listSummary.setAdapter(adapter);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        listSummary.setLayoutManager(llm);
        listSummary.setHasFixedSize(true);

        txtDescription = view.findViewById(R.id.txt_description);

        btnCountry = view.findViewById(R.id.btnCountry);
        btnCountry.setText(resCountry[0]);
        btnCountry.setOnClickListener(this);

        btnProvince = view.findViewById(R.id.btnProvince);
        // Starting label only; valProvince stays "0" until a province is chosen.
        descProvince = "th".equals(lang) ? "กรุงเทพมหานคร" : "BANGKOK";
        btnProvince.setText(descProvince);
        btnProvince.setOnClickListener(this);

        btnDate = view.findViewById(R.id.btnDate);
        btnDate.setOnClickListener(this);

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Loading....");
        // Not cancelable, so the screen stays blocked until a listener below dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Volley delivers both listeners on the main thread, so they can update views directly.
        StringRequest request = new StringRequest(Request.Method.POST,
                "http://www.forecast-service.example/WMApp/ServiceTable/getValueTableDefault.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.d(LOG_TAG, response);
                        try {
                            JSONArray rows = new JSONArray(response);
                            Log.d(LOG_TAG, "" + rows.length());

                            // Clearing first makes the response replace the rows instead of
                            // appending to them.
                            if (!datas.isEmpty()) {
                                datas.clear();
                            }

                            String valDate = "0";
                            // valDate is overwritten on each row, so the date used comes from the
                            // last row. With an empty array it stays "0", and the substring below
                            // throws StringIndexOutOfBoundsException. The catch swallows it, which
                            // leaves the date fields null and skips the label and adapter updates.
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject obj = rows.getJSONObject(i);

                                valDate = obj.getString("DAY");
                                String day = obj.getString("DAY");
                                String time = obj.getString("TIME");
                                String tempC = obj.getString("TEMP");
                                String humidity = obj.getString("HUMIDTTY");
                                String windSpeed = obj.getString("WINDSPEED");
                                String avgRain = obj.getString("AVGRAIN");
                                String rainarea = obj.getString("RAINAREA");

                                // Data gets the time and the five measurements; DAY is not passed
                                // in.
                                datas.add(new Data(time, tempC, humidity, windSpeed, avgRain, rainarea));
                            }

                            // DAY is formatted as yyyyMMdd
                            valYear = valDate.substring(0, 4);
                            valMonth = valDate.substring(4, 6);
                            valDay = valDate.substring(6, 8);

                            String sDate = null;
                            // Example: DAY "20180305" gives "2018", "03" and "05", and parseInt
                            // turns these into day 5 and month 3 for the month-name lookup. In
                            // English the button shows the month name, 5 and 2018, and the
                            // description adds a comma before the year. The "th" checks in this
                            // branch are always false, so the year stays Gregorian.
                            if ("en".equals(lang)) {
                                String sFirstDate = Integer.parseInt(valDay) + "";
                                String sFirstMonth = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)));
                                String sFirstYear = "th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear;

                                sDate = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)))
                                        + " " + Integer.parseInt(valDay) + " "
                                        + ("th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear);

                                txtDescription.setText(descProvince + "\n" +
                                        sFirstMonth + " " + sFirstDate + ", " + sFirstYear);
                            } else if ("th".equals(lang)) {
                                // In Thai the order is day, month name, year, and the year always
                                // goes through Utilities.toBuddhistYear because lang is "th" here.
                                String sFirstDate = Integer.parseInt(valDay) + "";
                                String sFirstMonth = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)));
                                String sFirstYear = "th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear;

                                sDate = Integer.parseInt(valDay) + " "
                                        + getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)))
                                        + " " + ("th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear);

                                txtDescription.setText(descProvince + "\n" +
                                        "วันที่ " + sFirstDate + " " + sFirstMonth + " " + sFirstYear);
                            }

                            // For a language other than "en" or "th", sDate is still null at this
                            // point and txtDescription keeps its old text.
                            btnDate.setText(sDate);

                            // Called only after the whole list is rebuilt, so the RecyclerView
                            // redraws once.
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the dialog is closed. The list stays empty and the date fields
                // stay null, so the date button does nothing and a province choice only changes
                // the labels.
                error.printStackTrace();
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<>();
                // This request sends only this fixed province field; the country and province
                // selections are not part of it.
                param.put("province", "3");
                return param;
            }
        };

        // Tagged with LOG_TAG so onDestroyView can cancel it.
        VolleySingleton.getInstance().addToRequestQueue(request, LOG_TAG);

        return view;
    }

    @Override
    public void onDestroyView() {
        // A request still loading is dropped with its dialog, so no answer reaches a page that is
        // gone.
        progressDialog.dismiss();
        VolleySingleton.getInstance().cancelPendingRequest(LOG_TAG);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCountry:
                // Both dialogs get the current arrays, so showProvinceDialog lists the provinces
                // of the last chosen country.
                showCountryDialog(resCountry);
                break;
            case R.id.btnProvince:
                showProvinceDialog(resProvince);
                break;
            case R.id.btnDate:
                // valYear, valMonth and valDay come from the first response. Until it has parsed
                // (or when it failed or had no rows) they are null, and there is no date to start
                // from.
                if (valYear == null) {
                    break;
                }
                FragmentManager fm = getFragmentManager();
                // The picker opens on the current date. Because this fragment is passed as the
                // callback, a confirmed choice comes back through onPositivePress.
                PickerDialog pickerDialog = PickerDialog.newInstance(getResourceString(R.string.picker_dialog_title2),
                        valYear, valMonth, valDay, "00", 0, this);
                pickerDialog.show(fm, LOG_TAG);
                break;
        }
    }

    @Override
    public void onPositivePress(String year, String month, String day, String hour, String min) {
        valYear = year;
        valMonth = month;
        valDay = day;

        String sDate = null;
        if ("en".equals(lang)) {
            String sFirstDate = Integer.parseInt(valDay) + "";
            String sFirstMonth = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)));
            String sFirstYear = "th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear;

            sDate = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)))
                    + " " + Integer.parseInt(valDay) + " "
                    + ("th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear);

            txtDescription.setText(descProvince + "\n" +
                    sFirstMonth + " " + sFirstDate + ", " + sFirstYear);
        } else if ("th".equals(lang)) {
            String sFirstDate = Integer.parseInt(valDay) + "";
            String sFirstMonth = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)));
            String sFirstYear = "th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear;

            sDate = Integer.parseInt(valDay) + " "
                    + getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)))
                    + " " + ("th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear);

            txtDescription.setText(descProvince + "\n" +
                    "วันที่ " + sFirstDate + " " + sFirstMonth + " " + sFirstYear);
        }

        btnDate.setText(sDate);

        // The date fields are already updated at this point, so a later province choice reuses
        // this date.
        loadJsonData(valCountry, valProvince, valYear, valMonth, valDay);
    }

    /**
     * Posts the chosen date and place and, when the answer has rows, swaps them into datas. The
     * final parameters are captured when the request is built, so later changes to the fields do
     * not alter a request already queued.
     */
    private void loadJsonData(final String country, final String province, final String year,
                              final String month, final String day) {
        StringRequest request = new StringRequest(Request.Method.POST,
                "http://forecast-service.example/WMApp/ServiceTable/getValueTableSelectAll.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray rows = new JSONArray(response);
                            // An empty array leaves the previous rows on screen and shows a
                            // no-data notice, while the labels already show the new choice.
                            if (rows.length() != 0) {
                                datas.clear();
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONObject obj = rows.getJSONObject(i);

                                    String day = obj.getString("DAY");
                                    String time = obj.getString("TIME");
                                    String tempC = obj.getString("TEMP");
                                    String humidity = obj.getString("HUMIDTTY");
                                    String windSpeed = obj.getString("WINDSPEED");
                                    String avgRain = obj.getString("AVGRAIN");
                                    String rainArea = obj.getString("RAINAREA");

                                    datas.add(new Data(time, tempC, humidity, windSpeed, avgRain, rainArea));
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                MessageDialog messageDialog = MessageDialog.newInstance(getResourceString(R.string.announce),
                                        getResourceString(R.string.no_data));
                                messageDialog.show(getFragmentManager(), MessageDialog.ANNOUNCEMENT_DIALOG_TAG);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are only logged, and the table keeps its old rows.
                        Log.d("Request Error", "What error");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The province goes out under the key "provice", and the country is sent as
                // valCountry's value, which case 0 and the default case set to "".
                Map<String, String> params = new HashMap<>();
                params.put("year", year);
                params.put("month", month);
                params.put("day", day);
                params.put("provice", province);
                params.put("country", country);
                return params;
            }
        };

        VolleySingleton.getInstance().addToRequestQueue(request, LOG_TAG);
    }

    /**
     * Lets the user pick a country, then loads that country's province arrays and resets the
     * province to its first entry. Cancel closes the dialog and changes nothing.
     */
    private void showCountryDialog(final String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResourceString(R.string.country_title));

        ArrayAdapter<String> strAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1, items);

        builder.setNegativeButton(getResourceString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(strAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index in resCountry. Any index above 10 falls back to the same Thai
                // arrays and country value as case 0.
                switch (which) {
                    case 0:
                        valCountry = "";
                        resProvince = getContext().getResources().getStringArray(R.array.thai_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.thai_province_key);
                        break;
                    case 1:
                        valCountry = "laos";
                        resProvince = getContext().getResources().getStringArray(R.array.laos_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.laos_province_key);
                        break;
                    case 2:
                        valCountry = "malaysia";
                        resProvince = getContext().getResources().getStringArray(R.array.malaysia_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.malaysia_province_key);
                        break;
                    case 3:
                        valCountry = "vietnam";
                        resProvince = getContext().getResources().getStringArray(R.array.vietnam_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.vietnam_province_key);
                        break;
                    case 4:
                        valCountry = "myanmar";
                        resProvince = getContext().getResources().getStringArray(R.array.myanmar_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.myanmar_province_key);
                        break;
                    case 5:
                        valCountry = "philippines";
                        resProvince = getContext().getResources().getStringArray(R.array.philippines_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.philippines_province_key);
                        break;
                    case 6:
                        valCountry = "hongkong";
                        resProvince = getContext().getResources().getStringArray(R.array.hongkong_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.hongkong_province_key);
                        break;
                    case 7:
                        valCountry = "singapore";
                        resProvince = getContext().getResources().getStringArray(R.array.singapore_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.singapore_province_key);
                        break;
                    case 8:
                        valCountry = "macau";
                        resProvince = getContext().getResources().getStringArray(R.array.macau_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.macau_province_key);
                        break;
                    case 9:
                        valCountry = "cambodia";
                        resProvince = getContext().getResources().getStringArray(R.array.cambodia_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.cambodia_province_key);
                        break;
                    case 10:
                        valCountry = "taiwan";
                        resProvince = getContext().getResources().getStringArray(R.array.taiwan_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.taiwan_province_key);
                        break;
                    default:
                        valCountry = "";
                        resProvince = getContext().getResources().getStringArray(R.array.thai_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.thai_province_key);
                        break;
                }
                // items is resCountry, so which indexes the same array for the button label.
                btnCountry.setText(resCountry[which]);
                // The label and valProvince move to the new country's first province.
                descProvince = resProvince[0];
                valProvince = resProvinceKey[0];
                // No request is sent and txtDescription is not rewritten here. The table and
                // description keep the previous place until a province or date is chosen.
                btnProvince.setText(descProvince);
            }
        });

        builder.show();
    }

    /**
     * items is the resProvince array as it was when the button was clicked, so after a country
     * change it lists that country's provinces.
     */
    private void showProvinceDialog(final String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResourceString(R.string.province_title));

        ArrayAdapter<String> strAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1, items);

        builder.setNegativeButton(getResourceString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(strAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes both parallel arrays: the key for the request and the label for
                // display.
                valProvince = resProvinceKey[which];

                descProvince = resProvince[which];
                btnProvince.setText(descProvince);

                // With no date yet (the first load failed or had no rows) there is nothing to load.
                if (valDay == null) {
                    return;
                }

                // The description is rebuilt with the new province name and the stored date, in
                // the same formats as onCreateView.
                if ("en".equals(lang)) {
                    // This reads the date from the first response or the picker.
                    String sFirstDate = Integer.parseInt(valDay) + "";
                    String sFirstMonth = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)));
                    String sFirstYear = "th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear;

                    txtDescription.setText(descProvince + "\n" +
                            sFirstMonth + " " + sFirstDate + ", " + sFirstYear);
                } else if ("th".equals(lang)) {
                    String sFirstDate = Integer.parseInt(valDay) + "";
                    String sFirstMonth = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)));
                    String sFirstYear = "th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear;

                    txtDescription.setText(descProvince + "\n" +
                            "วันที่ " + sFirstDate + " " + sFirstMonth + " " + sFirstYear);
                }

                // Reloads with the new province, the country from the last country choice and the
                // stored date.
                loadJsonData(valCountry, valProvince, valYear, valMonth, valDay);
            }
        });

        builder.show();
    }

    /**
     * getContext() returns null while the fragment is detached, so this must only run while it is
     * attached.
     */
    private String getResourceString(int resId) {
        return getContext().getResources().getString(resId);
    }
}
