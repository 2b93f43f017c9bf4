/*
 * Runs an auto-advancing slideshow of bundled images chosen by a remote text file. onCreateView
 * fills two maps that link the same eight names to Thai and English drawables, then requests the
 * file through Volley. Each line that names a key in the map for the device language becomes a
 * page, and other lines are skipped. After the pager is set up, a Timer posts a page step to the
 * main thread every four seconds. onDestroyView cancels both the request and the timer.
 */
package com.velrano.wmapp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.velrano.wmapp.R;
import com.velrano.wmapp.adapter.ViewPagerAdapter;
import com.velrano.wmapp.service.VolleySingleton;
import com.velrano.wmapp.utils.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Home2 extends Fragment {

    private final String TAG = Constant.TAG;
    private final String LOG_TAG = Home2.class.getSimpleName();
    private PagerAdapter adapter;
    private int currentPage = 0;
    private int pageSize = 0;
    private ViewPager pager;
    private CirclePageIndicator indicator;
    /**
     * The language is read in onCreateView before the request is sent, so the response handler
     * sees it already set.
     */
    private static String lang;
    private HashMap<String,Integer> imageTH = new HashMap<>();
    private HashMap<String,Integer> imageEN = new HashMap<>();
    private ArrayList<View> imageList = new ArrayList();
    private StringRequest request;
    private Timer swipeTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home2, container, false);
        lang = getResources().getConfiguration().locale.getLanguage();
        pager = view.findViewById(R.id.pager);
        indicator = view.findViewById(R.id.indicator);
        indicator.setRadius(12 * 1f);
        initHashTable();
        requestFileName();
        return view;
    }

    /**
     * Both maps share the same keys, so a name in the remote file picks the same picture in either
     * language. Keys must match the file's lines exactly, including case.
     */
    private void initHashTable() {
        imageTH.put("verygoodinvention2",R.drawable.verygoodinvention2_th);
        imageTH.put("geneva",R.drawable.geneva_th);
        imageTH.put("kunshan",R.drawable.kunshan_th);
        imageTH.put("outstanding_research",R.drawable.outstanding_research_th);
        imageTH.put("new_generation_professor",R.drawable.new_generation_professor_th);
        imageTH.put("new_generation_technology",R.drawable.new_generation_technology_th);
        imageTH.put("outstanding_staff",R.drawable.outstanding_staff_th);
        imageTH.put("tnn24",R.drawable.tnn24_th);

        imageEN.put("verygoodinvention2",R.drawable.verygoodinvention2_eng);
        imageEN.put("geneva",R.drawable.geneva_eng);
        imageEN.put("kunshan",R.drawable.kunshan_eng);
        imageEN.put("outstanding_research",R.drawable.outstanding_research_eng);
        imageEN.put("new_generation_professor",R.drawable.new_generation_professor_eng);
        imageEN.put("new_generation_technology",R.drawable.new_generation_technology_eng);
        imageEN.put("outstanding_staff",R.drawable.outstanding_staff_eng);
        imageEN.put("tnn24",R.drawable.tnn24_eng);
    }

    private void requestFileName() {

        request = new StringRequest("http://www.appserver.example/app/News_Picture/PictureList.txt",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Lines are split on LF or CRLF, so a file saved either way gives the same
                        // names.
                        String[] resp = response.split("\r?\n");
                        // Any language other than Constant.TH uses the English set. For a response
                        // of "geneva", "unknown" and "kunshan", an English device gets two pages,
                        // geneva_eng and kunshan_eng.
                        if (!Constant.TH.equals(lang)){
                            // The list is cleared first so a second response replaces the pages
                            // instead of adding to them.
                            if (!imageList.isEmpty()){
                                imageList.clear();
                            }
                            for (String st : resp){
                                if (!imageEN.containsKey(st)) continue;
                                ImageView iv = new ImageView(getContext());
                                Picasso.with(getContext()).load(imageEN.get(st)).fit().centerInside().into(iv);
                                imageList.add(iv);
                            }
                        } else if (Constant.TH.equals(lang)){
                            if (!imageList.isEmpty()){
                                imageList.clear();
                            }
                            for (String st : resp){
                                if (!imageTH.containsKey(st)) continue;
                                ImageView iv = new ImageView(getContext());
                                Picasso.with(getContext()).load(imageTH.get(st)).fit().centerInside().into(iv);
                                imageList.add(iv);
                            }
                        }
                        // pageSize is the wrap point the slideshow runnable compares against.
                        pageSize = imageList.size();

                        adapter = new ViewPagerAdapter(getContext(), imageList);
                        pager.setAdapter(adapter);
                        indicator.setViewPager(pager);

                        // Volley delivers responses on the main thread, so this Handler posts to
                        // the main looper. The Timer runs on its own thread, so posting is what
                        // keeps pager changes on the UI thread.
                        final Handler handler = new Handler();

                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // currentPage is used and then incremented. With three pages, the
                                // ticks show pages 0, 1 and 2. The counter then reaches 3, which
                                // equals pageSize, so it resets and page 0 shows again.
                                if (currentPage == pageSize) {
                                    currentPage = 0;
                                }
                                pager.setCurrentItem(currentPage++, true);
                            }
                        };
                        // Auto Slide Show.
                        swipeTimer = new Timer();
                        swipeTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(runnable);
                            }
                        }, 1000, 4000);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "" + error.getLocalizedMessage());
            }
        });
        // The request is queued with the shared Volley queue under the app's tag.
        VolleySingleton.getInstance().addToRequestQueue(request, TAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // No answer reaches a page that is gone, and its slideshow stops with it.
        request.cancel();
        // The timer exists only after a response has arrived. A request cancelled before that
        // never delivers, so no timer is ever created.
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
    }
}
