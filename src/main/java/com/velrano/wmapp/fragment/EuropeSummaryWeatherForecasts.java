/*
 * Shows a table of forecast rows for a European country and province on one day, loaded as JSON
 * through Volley POST requests. onCreateView builds the list and the three picker buttons, then
 * fetches a default table with no parameters; the DAY of its last row becomes the current date
 * shown on the date button and in the description. Once a date is known, picking a date through
 * PickerDialog or picking a province posts the current country key, province key and date through
 * loadJsonData. loadJsonData replaces the rows in the datas list that the adapter shares. Picking
 * a country only swaps the province arrays and resets the province to their first entry. Every
 * request is queued under the class-name tag, so onDestroyView can cancel whatever is still
 * pending.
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
 * Acts as its own click listener for the three buttons and as the PickerDialog callback, so a
 * confirmed date comes back through onPositivePress.
 */
public class EuropeSummaryWeatherForecasts extends Fragment implements View.OnClickListener, PickerDialog.PickerDialogCallback {

    private final String TAG = "WMApp";
    /**
     * Used both as the log tag and as the Volley request tag that cancelPendingRequest matches in
     * onDestroyView, so both requests must keep being queued under it.
     */
    private final String LOG_TAG = EuropeSummaryWeatherForecasts.class.getSimpleName();

    private Button btnCountry, btnProvince, btnDate;
    /**
     * resProvince and resProvinceKey are read with the same index in showProvinceDialog and
     * showCountryDialog. They must have equal length and matching order, or a label is paired with
     * another province's key.
     */
    private String[] resCountry, resProvince, resProvinceKey;
    /**
     * These keys are what loadJsonData posts as country and province. They start as fixed values
     * and are then taken from the resource arrays when a country or province is picked.
     */
    private String valCountry = "austria", valProvince = "0";
    /**
     * Stay null until the first load parses a DAY value. onClick and the province dialog test for
     * null before using them.
     */
    private String valYear, valMonth, valDay;
    private String descProvince;
    /**
     * The adapter is given this same list object, so every load must change it in place (clear and
     * add) and then call notifyDataSetChanged rather than assign a new list.
     */
    private ArrayList<Data> datas;
    private DataAdapter adapter;
    /**
     * Static, so it is shared by all instances and overwritten each time a view is created. Every
     * date-formatting branch reads it.
     */
    private static String lang;

    private ProgressDialog progressDialog;
    private TextView txtDescription;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_summary,container,false);

        // Only "en" and "th" get date text. For any other language neither branch below runs, so
        // sDate stays null and the description is not set.
        lang = getResources().getConfiguration().locale.getLanguage();  //th en

        // The province arrays start with the Austria set, matching the default valCountry and case
        // 0 of the country dialog.
        resCountry = getContext().getResources().getStringArray(R.array.europe_country_list);
        resProvince = getContext().getResources().getStringArray(R.array.austraria_province_list);
        resProvinceKey = getContext().getResources().getStringArray(R.array.austraria_province_key);

        ImageView imgValue = view.findViewById(R.id.img_val);
        // Only the Thai locale swaps in a different image; other languages keep the one set by the
        // layout.
        if("th".equals(lang)) {
            imgValue.setImageResource(R.drawable.img_val_desc);
        }

        TextView txtDescriptionBottom = view.findViewById(R.id.txt_description_bottom);
        txtDescriptionBottom.setText(getResourceString(R.string.europe_summary_title));

        RecyclerView listSummary = view.findViewById(R.id.list_summary);
        // Starts empty, so the list shows no rows until the default request answers.
        datas = new ArrayList<>();
        adapter = new DataAdapter(getContext(),datas);
        listSummary.setAdapter(adapter);
        listSummary.setLayoutManager(new LinearLayoutManager(getContext()));
        listSummary.setHasFixedSize(true);

        txtDescription = view.findViewById(R.id.txt_description);

        btnCountry = view.findViewById(R.id.btnCountry);
        // The country label comes from the first array entry, while the province label below is a
        // fixed string until a country is picked.
        btnCountry.setText(resCountry[0]);
        btnCountry.setOnClickListener(this);

        btnProvince = view.findViewById(R.id.btnProvince);
        descProvince = "Burgenland";
        btnProvince.setText(descProvince);
        btnProvince.setOnClickListener(this);

        btnDate = view.findViewById(R.id.btnDate);
        btnDate.setOnClickListener(this);

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Loading....");
        progressDialog.setCancelable(false);
        // The dialog is not cancelable; the listeners below dismiss it.
        progressDialog.show();

        // This request overrides no getParams, so it posts no form fields; the server decides
        // which table is the default. Its listener is the one path that fills valYear, valMonth
        // and valDay.
        StringRequest request = new StringRequest(StringRequest.Method.POST
                , "http://forecast-host.example/WMApp/ServiceTable/getValueTableDefaultEurope.php"
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The dialog is dismissed before parsing, so it closes even when the JSON below
                // fails and the catch swallows the error.
                progressDialog.dismiss();

                Log.d(LOG_TAG,response);
                try {
                    JSONArray array = new JSONArray(response);
                    Log.d(LOG_TAG,""+array.length());
                    if(!datas.isEmpty()) {
                        datas.clear();
                    }
                    // Each row overwrites lastDay, so after the loop it holds the DAY of the final
                    // row. With zero rows it stays "0", substring(0,4) throws, and the catch skips
                    // the rest, leaving valYear null.
                    String lastDay = "0";
                    for(int i=0 ; i<array.length() ; i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        lastDay = jsonObject.getString("DAY");
                        String valDate = jsonObject.getString("DAY");
                        String valTime = jsonObject.getString("TIME");
                        String valTemp = jsonObject.getString("TEMP");
                        String valHumidity = jsonObject.getString("HUMIDTTY");
                        String valWind = jsonObject.getString("WINDSPEED");
                        String valAvgRain = jsonObject.getString("AVGRAIN");
                        String valRainArea = jsonObject.getString("RAINAREA");

                        // Data is built without the DAY value, so each row carries time and
                        // measurements only; the date lives in the fields below.
                        datas.add(new Data(valTime,valTemp,valHumidity,valWind,valAvgRain,valRainArea));

                    }

                    // DAY is formatted as yyyyMMdd
                    valYear = lastDay.substring(0,4);
                    // Fixed character ranges: chars 0-3 are the year, 4-5 the month, 6-7 the day.
                    // A DAY shorter than 8 characters throws here and lands in the catch.
                    valMonth = lastDay.substring(4,6);
                    valDay = lastDay.substring(6,8);

                    String sDate = null;
                    if("en".equals(lang)) {

                        // Integer.parseInt drops leading zeros, so a day of "07" shows as 7 and a
                        // month of "03" picks the month-name resource for 3.
                        String englishDay = (Integer.parseInt(valDay)) + "";
                        String englishMonth = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)));
                        // Inside the "en" branch the "th" test is false, so the year stays as
                        // parsed. The button reads "month day year", while the description adds a
                        // comma before the year.
                        String englishYear = "th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear;
                        sDate = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)))
                                + " " + Integer.parseInt(valDay)
                                + " " + ("th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear);

                        txtDescription.setText(descProvince + "\n" + englishMonth + " " + englishDay + ", " + englishYear);

                    }
                    else if("th".equals(lang)) {
                        // The Thai order puts the day first, and the year goes through
                        // Utilities.toBuddhistYear because lang is "th" here.
                        String thaiDay = (Integer.parseInt(valDay)) + "";
                        String thaiMonth = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)));
                        String thaiYear = "th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear;
                        sDate = (Integer.parseInt(valDay))
                                + " " + getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)))
                                + " " + ("th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear);

                        // The description gets a fixed Thai word before the day, after the
                        // province name and a line break.
                        txtDescription.setText(descProvince + "\n" + "วันที่ " + thaiDay + " " + thaiMonth + " " + thaiYear);
                    }

                    btnDate.setText(sDate);

                    // Notified only after the whole array parsed and the date was split. If any
                    // row or the DAY split throws, the cleared or refilled list is not announced
                    // here.
                    adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On a network or server error the list stays empty and the date stays null, which
                // blocks the date picker.
                progressDialog.dismiss();
            }
        });
        // Queued under LOG_TAG so onDestroyView can cancel it together with any later loadJsonData
        // request.
        VolleySingleton.getInstance().addToRequestQueue(request, LOG_TAG);

        return view;
    }

    @Override
    public void onDestroyView() {
        // A request still loading is dropped with its dialog, so no answer reaches a page that is
        // gone.
        progressDialog.dismiss();
        // Cancelling before super.onDestroyView stops listeners that touch the views and call
        // getContext from running afterwards.
        VolleySingleton.getInstance().cancelPendingRequest(LOG_TAG);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Each case opens a dialog, and any reload happens
        // only in that dialog's callback.
        switch (view.getId()) {
            case R.id.btnCountry :
                showCountryDialog(resCountry);
                break;
            case R.id.btnProvince :
                showProvinceDialog(resProvince);
                break;
            case R.id.btnDate :
                // The first load set no date (it failed or had no rows), so there is none to
                // start from.
                if (valYear == null) {
                    break;
                }
                FragmentManager fragmentManager = getFragmentManager();
                // The picker opens on the current date. The hour and minute arguments are fixed
                // because only year, month and day are used on return.
                PickerDialog.newInstance(getResourceString(R.string.picker_dialog_title2),valYear,valMonth,valDay,"00",0,this).show(fragmentManager,"WMApp");
                break;
        }
    }

    @Override
    public void onPositivePress(String strYear, String strMonth, String strDay, String strHour, String strMinute) {
        // The picked strings replace the current date before formatting. They must parse as
        // integers, because each branch below calls Integer.parseInt on them.
        valYear = strYear;
        valMonth = strMonth;
        valDay = strDay;

        // Stays null for a language other than "en" or "th", so the date button is then cleared.
        String sDate = null;
        if("en".equals(lang)) {

            String englishDay = (Integer.parseInt(valDay)) + "";
            String englishMonth = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)));
            String englishYear = "th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear;
            sDate = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)))
                    + " " + Integer.parseInt(valDay)
                    + " " + ("th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear);
            txtDescription.setText(descProvince + "\n" + englishMonth + " " + englishDay + ", " + englishYear);

        }
        else if("th".equals(lang)) {
            String thaiDay = (Integer.parseInt(valDay)) + "";
            String thaiMonth = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)));
            String thaiYear = "th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear;
            sDate = (Integer.parseInt(valDay))
                    + " " + getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)))
                    + " " + ("th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear);
            txtDescription.setText(descProvince + "\n" + "วันที่ " + thaiDay + " " + thaiMonth + " " + thaiYear);
        }

        btnDate.setText(sDate);

        // Reloads with the country and province currently selected, so a country change without a
        // province pick posts the first province key set in showCountryDialog.
        loadJsonData(valCountry,valProvince,valYear,valMonth,valDay);

    }

    /**
     * The parameters are final so the anonymous getParams can read them. Values are captured per
     * call, so a later pick does not change a request already queued.
     */
    private void loadJsonData(final String strCountry, final String strProvince, final String strYear, final String strMonth, final String strDay) {

        StringRequest request = new StringRequest(StringRequest.Method.POST
                , "http://forecast-host.example/WMApp/ServiceTable/getValueTableSelectAll.php"
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    // An empty answer shows a notice and keeps the previous rows on screen; the
                    // date labels were already changed by the caller.
                    if(array.length() == 0) {
                        MessageDialog messageDialog = MessageDialog.newInstance(
                                getResourceString(R.string.announce)
                                , getResourceString(R.string.no_data)
                        );
                        messageDialog.show(getFragmentManager(),MessageDialog.ANNOUNCEMENT_DIALOG_TAG);
                    } else {

                        // Cleared only when rows came back, so a failed or empty load never blanks
                        // the table.
                        datas.clear();

                        for(int i =0 ; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            String valDate = jsonObject.getString("DAY");
                            String valTime = jsonObject.getString("TIME");
                            String valTemp = jsonObject.getString("TEMP");
                            String valHumidity = jsonObject.getString("HUMIDTTY");
                            String valWind = jsonObject.getString("WINDSPEED");
                            String valAvgRain = jsonObject.getString("AVGRAIN");
                            String valRainArea = jsonObject.getString("RAINAREA");

                            datas.add(new Data(valTime,valTemp,valHumidity,valWind,valAvgRain,valRainArea));
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged: no dialog is shown and the rows and labels stay as they
                // were.
                Log.d(LOG_TAG,""+error.getLocalizedMessage());
            }
        })  {
            // Volley calls this when it builds the POST body, sending each entry as a form field.
            // The key names must match what the endpoint reads, so they stay exactly as written.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("year",strYear);
                params.put("month",strMonth);
                params.put("day",strDay);
                params.put("provice",strProvince);
                params.put("country",strCountry);
                return params;
            }
        };
        // Shares the LOG_TAG tag with the first request, so onDestroyView cancels both kinds.
        VolleySingleton.getInstance().addToRequestQueue(request, LOG_TAG);
    }

    /**
     * The list shows the given array, and the picked index is then used both in the switch and for
     * resCountry[which]. The label and the posted key agree only while the array order matches
     * these cases.
     */
    private void showCountryDialog(String[] country) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResourceString(R.string.country_title));
        ArrayAdapter<String> strAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,country);
        builder.setNegativeButton(getResourceString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setAdapter(strAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Each case sets the key sent to the server and loads that country's parallel name
                // and key arrays; an index past 10 falls back to Austria's data.
                switch (which) {
                    case 0 :
                        valCountry = "austria";
                        resProvince = getContext().getResources().getStringArray(R.array.austraria_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.austraria_province_key);
                        break;
                    case 1 :
                        valCountry = "belgium";
                        resProvince = getContext().getResources().getStringArray(R.array.belgium_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.belgium_province_key);
                        break;
                    case 2 :
                        valCountry = "czech";
                        resProvince = getContext().getResources().getStringArray(R.array.czech_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.czech_province_key);
                        break;
                    case 3 :
                        valCountry = "france";
                        resProvince = getContext().getResources().getStringArray(R.array.france_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.france_province_key);
                        break;
                    case 4 :
                        valCountry = "germany";
                        resProvince = getContext().getResources().getStringArray(R.array.germany_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.germany_province_key);
                        break;
                    case 5 :
                        valCountry = "italy";
                        resProvince = getContext().getResources().getStringArray(R.array.italy_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.italy_province_key);
                        break;
                    case 6 :
                        valCountry = "netherlands";
                        resProvince = getContext().getResources().getStringArray(R.array.netherlands_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.netherlands_province_key);
                        break;
                    case 7 :
                        valCountry = "portugal";
                        resProvince = getContext().getResources().getStringArray(R.array.portugal_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.portugal_province_key);
                        break;
                    case 8 :
                        valCountry = "spain";
                        resProvince = getContext().getResources().getStringArray(R.array.spain_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.spain_province_key);
                        break;
                    case 9 :
                        valCountry = "switzerland";
                        resProvince = getContext().getResources().getStringArray(R.array.switzerland_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.switzerland_province_key);
                        break;
                    case 10 :
                        valCountry = "england";
                        resProvince = getContext().getResources().getStringArray(R.array.england_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.england_province_key);
                        break;
                    default :
                        valCountry = "austria";
                        resProvince = getContext().getResources().getStringArray(R.array.austraria_province_list);
                        resProvinceKey = getContext().getResources().getStringArray(R.array.austraria_province_key);
                        break;
                }

                // Uses resCountry directly, so for an index past 10 the label shows that entry
                // while the data is Austria's.
                btnCountry.setText(resCountry[which]);
                // Changing country resets the province label and key to the first entry and does not
                // reload. Data reloads only after a province or date is picked.
                descProvince = resProvince[0];
                valProvince = resProvinceKey[0];
                btnProvince.setText(descProvince);
            }
        });
        builder.show();
    }

    /**
     * The list shows the current province names. The click handler reads the fields resProvince
     * and resProvinceKey by index, so both must still belong to the country last picked.
     */
    private void showProvinceDialog(String[] province) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResourceString(R.string.province_title));
        ArrayAdapter<String> strAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,province);
        builder.setNegativeButton(getResourceString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setAdapter(strAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The key goes to the server and the name to the labels, both taken at the same
                // index of the parallel arrays.
                valProvince = resProvinceKey[which];
                descProvince = resProvince[which];

                btnProvince.setText(descProvince);

                // With no date yet (the first load failed or had no rows) there is nothing to load.
                if (valDay == null) {
                    return;
                }

                // Rebuilds only the description with the new province name. The date button keeps
                // its text because the date did not change.
                if("en".equals(lang)) {
                    String englishDay = (Integer.parseInt(valDay)) + "";
                    String englishMonth = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)));
                    String englishYear = "th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear;
                    txtDescription.setText(descProvince + "\n" + englishMonth + " " + englishDay + ", " + englishYear);
                }
                else if("th".equals(lang)) {
                    String thaiDay = (Integer.parseInt(valDay)) + "";
                    String thaiMonth = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)));
                    String thaiYear = ("th".equals(lang) ? Utilities.toBuddhistYear(valYear) : valYear);
                    txtDescription.setText(descProvince + "\n" + "วันที่ " + thaiDay + " " + thaiMonth + " " + thaiYear);
                }

                Log.d(LOG_TAG,valCountry + " " + valProvince + " " + valYear + " " + valMonth + " " + valDay + " >>>>>>>>");
                // Reloads with the new province and the date already stored, which the null check
                // above guarantees.
                loadJsonData(valCountry,valProvince,valYear,valMonth,valDay);
            }
        });
        builder.show();
    }


    /**
     * Goes through getContext, so it works only while the fragment is attached; pending requests
     * are cancelled in onDestroyView.
     */
    private String getResourceString(int res) {
        return getContext().getResources().getString(res);
    }
}
