/*
 * Shows a list of feed posts fetched from a web endpoint for a chosen date, hour and province,
 * with buttons to pick each and pull-to-refresh to reload. onCreateView builds the list and fills
 * the date fields with the current time when they are empty. It then starts a first request with
 * an empty date and "all" provinces. Each request is a getDataDefault task that posts the date and
 * the province code. Its result replaces the list, and the first row's date overwrites the val
 * fields and the labels. PickerDialog's callback and the province list dialog write the selection
 * fields and start a new request with them.
 */
package com.velrano.wmapp.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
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
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.velrano.wmapp.R;
import com.velrano.wmapp.adapter.FeedAdapter;
import com.velrano.wmapp.dto.Feed;
import com.velrano.wmapp.utils.Constant;
import com.velrano.wmapp.utils.Utilities;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;

public class RealPostFeed extends Fragment implements
        View.OnClickListener,
        PickerDialog.PickerDialogCallback{


    private final String LOG_TAG = RealPostFeed.class.getSimpleName();

    /**
     * One list instance is handed to the adapter, so tasks clear and refill it in place and then
     * notify the adapter.
     */
    private ArrayList<Feed> dataFeed;
    private FeedAdapter adapter;
    /**
     * Static, so every instance shares it; it is reset from the locale on each onCreateView and
     * passed to every Feed.
     */
    private static String lang;

    private PullRefreshLayout refreshLayout;

    private TextView txtDescription;

    private ProgressDialog progressDialog;
    /**
     * Sent as the province form field: "all" at start, later the lowercased entry of
     * resProvinceData.
     */
    private String provinceSelect = "all";

    private Button btnProvince;
    /**
     * resProvince and resProvinceData are read at the same index: the first gives the shown name,
     * the second the value sent.
     */
    private String[] resProvince;
    private String[] resProvinceData;
    private int selectedProvinceIndex = 0;
    /**
     * Year, month, day and hour of setDateDefault's run joined into ten digits; onPositivePress
     * rejects any later selection.
     */
    private String dateDefault;

    //Get Default Day Now
    private String valYear;
    /**
     * Two-digit strings, four for the year. They live on the fragment instance, so they outlive a
     * recreated view.
     */
    private String valMonth;
    private String valDay;
    private String valHour;

    private Button btnDate;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_real_post_feed, container, false);

        lang = getResources().getConfiguration().locale.getLanguage();

        resProvince = getContext().getResources().getStringArray(R.array.thai_province_list_wall_post);
        resProvinceData = getContext().getResources().getStringArray(R.array.thai_province_data);

        RecyclerView listFeed = view.findViewById(R.id.list_feed);

        //show feed item
        dataFeed = new ArrayList<>();
        adapter = new FeedAdapter(getActivity(), dataFeed);
        listFeed.setAdapter(adapter);
        listFeed.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Adapter changes do not alter the RecyclerView's own size, so it need not be remeasured.
        listFeed.setHasFixedSize(true);

        txtDescription = view.findViewById(R.id.txt_description);

        btnProvince = view.findViewById(R.id.btnProvince);
        btnProvince.setText(resProvince[selectedProvinceIndex]);
        btnProvince.setOnClickListener(this);

        btnDate = view.findViewById(R.id.btnDate);
        btnDate.setOnClickListener(this);
        // Left empty until setTextDescription fills it.
        btnDate.setText("");

        //Pull to refresh reload
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads with the current selection. The spinner is stopped at once, and the
                // task's progress dialog covers the wait.
                new getDataDefault().execute(valDay+valMonth+valYear+valHour,provinceSelect);
                refreshLayout.setRefreshing(false);
            }
        });

        //progress
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Loading....");
        progressDialog.setCancelable(false);
        // onPreExecute shows the dialog again, and only onPostExecute dismisses it.
        progressDialog.show();

        // The fields are null only on this instance's first view, so a rebuilt view keeps the
        // earlier selection.
        if(valDay==null||valMonth==null||valYear==null||valHour==null){
            setDateDefault();

        }
        // The first request always sends an empty date and "all", whatever the fields hold; the
        // first returned row then sets the date shown.
        callRequestData();


        return view;
    }

    public void callRequestData(){

        new getDataDefault().execute("","all");
    }
    private void setDateDefault(){
        Log.d("Date",valDay+valMonth+valYear+valHour);
        // The pattern yields four zero-padded, dash-separated parts: day, month, year and 24-hour
        // hour.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy-HH");
        Calendar cal = Calendar.getInstance();
        System.out.println("Current time => " + cal.getTime());
        String formattedDate = dateFormat.format(cal.getTime());
        System.out.println("Current time => " + formattedDate);


        String[] dateParts = formattedDate.split("-");
        valDay = dateParts[0];
        valMonth = dateParts[1];
        valYear = dateParts[2];
        valHour = dateParts[3];
        // Year first, so a larger number is a later hour when two such strings are compared as
        // numbers.
        dateDefault = valYear+valMonth+valDay+valHour;

        setTextDescription();
    }

    private void setTextDescription(){

        // parseInt drops the leading zero ("03" gives 3) for the month-name lookup.
        String month = getResourceString(Utilities.getNamesMonthResource(Integer.parseInt(valMonth)));

        // English gets "Month day, year"; any other language gets day, month and the year from
        // Utilities.toBuddhistYear.
        if(Constant.EN.equals(lang)){
            btnDate.setText(month+" "+valDay+", "+valYear);
            btnProvince.setText(resProvince[selectedProvinceIndex]);
            txtDescription.setText(resProvince[selectedProvinceIndex]+
                    "\n"+month+" "+valDay+", "+valYear+" Time "+valHour+":00");

        }else{
            String thaiYear = Utilities.toBuddhistYear(valYear);

            btnDate.setText(valDay+" "+month+" "+thaiYear);
            btnProvince.setText(resProvince[selectedProvinceIndex]);
            Log.d("hour ",valHour);

            txtDescription.setText(resProvince[selectedProvinceIndex]+"\n"
            +"วันที่ "+valDay+" "+month+" "+thaiYear+" เวลา "+valHour+":00 น.");
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnDate:
                FragmentManager fragmentManager = getFragmentManager();
                // valHour is passed as the list position, so position n of time_array is
                // preselected for hour n; the picker returns the text before the colon as the
                // hour.
                PickerDialog.newInstance(getResourceString(R.string.picker_dialog_title2),
                        valYear,
                        valMonth,
                        valDay,
                        valHour,
                        R.array.time_array,
                        this).show(fragmentManager, LOG_TAG);
                break;
            case R.id.btnProvince:
                showProvinceDialog(resProvince);
                break;
        }

    }

    @Override
    public void onPositivePress(String year, String month, String day,String hour, String minute) {

        Log.d("date int ",Integer.valueOf(dateDefault)+" : "+
                Integer.valueOf(year+month+day+hour));

        // year+month+day+hour has the same layout as dateDefault, so a larger value is a later
        // time. A later choice shows the alert and keeps the old selection.
        if(Integer.valueOf(dateDefault)<Integer.valueOf(year+month+day+hour)){
            Log.d("date","date More than");
            alertDialog();

        }else{
            valYear = year;
            valMonth = month;
            valDay = day;
            valHour = hour;

            // The request date is ordered day, month, year, hour, unlike dateDefault's year-first
            // order.
            new getDataDefault().execute(valDay + valMonth + valYear + valHour, provinceSelect);
            Log.d("Date", valDay + valMonth + valYear + valHour);
            setTextDescription();
        }
    }

    /**
     * Shown both for a future selection and for an empty server response.
     */
    private void alertDialog(){
        MessageDialog.newInstance(getResourceString(R.string.announce), getResourceString(R.string.feed_alert_no_data))
                .show(getFragmentManager(), MessageDialog.ANNOUNCEMENT_DIALOG_TAG);
    }
    private void showProvinceDialog(String[] items){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResourceString(R.string.province_title));


        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_list_item_1, items);

        builder.setNegativeButton(getResourceString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which indexes both parallel arrays. The label updates at once, before the
                // request returns.
                selectedProvinceIndex = which;
                String key = resProvince[which];
                String value = resProvinceData[which];
                Log.d("Privince : ", key + " : " + value);

                provinceSelect = value.toLowerCase();
                Log.d("Lowcase : ", provinceSelect);

                new getDataDefault().execute(valDay + valMonth + valYear + valHour, provinceSelect);
                setTextDescription();
            }
        });

        builder.show();
    }
    /**
     * Needs an attached context; getContext() is null once the fragment is detached.
     */
    private String getResourceString(int id) {
        return getContext().getResources().getString(id);
    }

    /**
     * An inner class, so it reads and writes the fragment's fields. params[0] is the date and
     * params[1] the province.
     */
    public class getDataDefault extends AsyncTask<String,Void,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // A new client is built per request, with 30-second connect, read and write timeouts.
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

            FormBody requestBody = new FormBody.Builder()
                    .add("date",params[0])
                    .add("province",params[1])
                    .build();

            Request request = new Request.Builder()
                    .post(requestBody)
                    .url("https://feed.example/app/RealtimePost/getTest.php")
                    .build();

            try {
                // Runs blocking on the background thread. An HTTP error status does not throw, so
                // its body is returned too. An IOException yields null.
                return okHttpClient.newCall(request).execute().body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismissed before the checks, so the dialog closes on failure as well.
            progressDialog.dismiss();

            // request failed, or the page was left meanwhile: keep the current feed
            if(s == null || !isAdded()){
                return;
            }

            if(!dataFeed.isEmpty()){
                dataFeed.clear();
            }
            Log.d("LogPost",s);

            try{
                JSONArray jsonArray = new JSONArray(s);

                if(jsonArray.length()!=0){
                    // The date is read by position: characters 0-2 day, 2-4 month, 4-8 year and
                    // 8-10 hour, the same layout the request sends.
                    String date = jsonArray.getJSONObject(0).getString("date");

                    valDay = date.substring(0,2);
                    valMonth = date.substring(2,4);
                    valYear = date.substring(4,8);
                    valHour = date.substring(8,10);
                    setTextDescription();

                }else{
                    // An empty array shows the alert, and the list stays cleared.
                    alertDialog();

                }

                Log.d("fffff",valDay+valMonth+valYear+valHour);

                // Walks from the last row to the first, so the list shows rows in reverse server
                // order.
                for(int i=jsonArray.length()-1;i>=0;i--){
                    String id_facebook = jsonArray.getJSONObject(i).getString("id_facebook");
                    String name_facebook = jsonArray.getJSONObject(i).getString("name_facebook");
                    String description = jsonArray.getJSONObject(i).getString("description");
                    String id_firebase = jsonArray.getJSONObject(i).getString("id_firebase");
                    String latitude = jsonArray.getJSONObject(i).getString("latitude");
                    String longitude = jsonArray.getJSONObject(i).getString("longitude");
                    String status = jsonArray.getJSONObject(i).getString("status");
                    String image_path = jsonArray.getJSONObject(i).getString("image_path");
                    String province = jsonArray.getJSONObject(i).getString("province");

                    // A missing key makes getString throw JSONException, which ends the loop;
                    // the rows read until then are shown.
                    dataFeed.add(new Feed(id_facebook,name_facebook,description,id_firebase,latitude,longitude,status,image_path,province, lang));
                }

                adapter.notifyDataSetChanged();


            }catch (JSONException ex){
                ex.printStackTrace();
                // The list was cleared or half filled before the bad item.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
