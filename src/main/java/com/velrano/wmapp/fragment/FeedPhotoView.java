/*
 * Shows a swipeable pager of images taken from a list of URLs, with a circle indicator beneath it.
 * newInstance stores the URLs in the fragment arguments under "urlList". onCreateView reads them
 * back and calls showImages, which builds one Picasso-loaded ImageView per URL and hands the views
 * to ViewPagerAdapter. Because onCreateView reads the arguments without a null check, the fragment
 * must be created through newInstance.
 */
package com.velrano.wmapp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.velrano.wmapp.R;
import com.velrano.wmapp.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeedPhotoView extends Fragment{
    private final String TAG = "WMApp";
    private final String LOG_TAG = FeedPhotoView.class.getSimpleName();
    private PagerAdapter adapter;
    private int currentPage = 0;
    private int pageSize = 0;
    private ViewPager pager;
    private CirclePageIndicator indicator;
    private static String lang;
    private HashMap<String,Integer> imageTH = new HashMap<>();
    private HashMap<String,Integer> imageEN = new HashMap<>();
    private ArrayList<View> imageList = new ArrayList();
    private List<String> stringUrlList = new ArrayList<>();

    /**
     * Android recreates fragments through a public no-argument constructor, so the URL list has to
     * travel in the arguments, not in a constructor.
     */
    public FeedPhotoView() {
    }

    public static FeedPhotoView newInstance(List<String> list){
        FeedPhotoView fpv = new FeedPhotoView();
        Bundle args = new Bundle();
        // The list is copied into an ArrayList because Bundle only stores string lists as
        // ArrayList.
        args.putStringArrayList("urlList", new ArrayList<>(list));
        fpv.setArguments(args);
        return fpv;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_photo_view, container, false);
        lang = getResources().getConfiguration().locale.getLanguage();
        pager = view.findViewById(R.id.pager);
        indicator = view.findViewById(R.id.indicator);
        indicator.setRadius(12 * 1f);
        stringUrlList = getArguments().getStringArrayList("urlList");
        showImages();
        return view;
    }

    private void showImages() {
        // Pages follow the list order, one per URL. An empty list gives an empty pager. Picasso
        // loads asynchronously, and fit() waits until the view has a size, so the images appear
        // after layout.
        for (String st : stringUrlList){
            ImageView iv = new ImageView(getContext());
            Picasso.with(getContext()).load(st).fit().centerInside().into(iv);
            imageList.add(iv);
        }
        adapter = new ViewPagerAdapter(getContext(), imageList);
        pager.setAdapter(adapter);
        // The indicator is attached only after the adapter is set, so it counts the new pages.
        indicator.setViewPager(pager);
    }

}
