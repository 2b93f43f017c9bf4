/*
 * Shows a swipeable gallery of images whose web addresses arrive as the launch intent's "urlList"
 * string array, one page per address, with a circle indicator tracking the current page.
 */
package com.velrano.wmapp.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.velrano.wmapp.R;
import com.velrano.wmapp.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoViewActivity extends AppCompatActivity {

    private final String TAG = "WMApp";
    private final String LOG_TAG = PhotoViewActivity.class.getSimpleName();
    private ViewPager pager;
    private PagerAdapter adapter;
    private CirclePageIndicator indicator;
    private int currentPage = 0;
    private int pageSize = 0;
    private HashMap<String, Integer> imageTH = new HashMap<String, Integer>();
    private HashMap<String, Integer> imageEN = new HashMap<String, Integer>();
    private static String lang;
    private ArrayList<View> imageList = new ArrayList<>();
    private List<String> stringUrlList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        // The launch intent must carry extras. Without them getExtras() returns null and this line
        // throws.
        String[] urls = getIntent().getExtras().getStringArray("urlList");

        pager = findViewById(R.id.pager);


        indicator = findViewById(R.id.indicator);

        indicator.setRadius(12f);

        showImages(urls);
    }

    /**
     * Builds one ImageView per address, in order, and asks Picasso to load each one
     * asynchronously, scaled to fit inside its view. It then hands the list to the pager adapter
     * and links the indicator. An empty array gives an empty pager.
     */
    private void showImages(String[] urls) {

        for (String url : urls) {
            ImageView img = new ImageView(this);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            Picasso.with(this).load(url)
                    .fit().centerInside()
                    .into(img);
            imageList.add(img);
        }

        adapter = new ViewPagerAdapter(this, imageList);

        pager.setAdapter(adapter);
        // Must follow setAdapter, because the indicator requires the pager to already have an
        // adapter when it is attached.
        indicator.setViewPager(pager);
    }


}
