/*
 * Shows FeedModel posts as rows: a message, a posting time shifted and rewritten in Thai form, a
 * link button, and a media area built in code on every bind. For type "video" the media area is a
 * playing VideoView; otherwise it holds one, two or three images loaded with Picasso. Tapping the
 * media area opens VideoViewActivity with the first file, or PhotoViewActivity with every file
 * URL, and the link button opens an intent from getFacebookIntent. Because rows are recycled,
 * onBindViewHolder empties layoutView and sets every listener again, so nothing from a previous
 * row remains. The listeners capture the bind position and read the list entry at that position
 * when tapped.
 */
package com.velrano.wmapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;
import com.velrano.wmapp.Model.FeedModel;
import com.velrano.wmapp.R;
import com.velrano.wmapp.activity.PhotoViewActivity;
import com.velrano.wmapp.activity.VideoViewActivity;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FeedFacebookAdapter extends RecyclerView.Adapter<FeedFacebookAdapter.ViewHolder> {

    /**
     * The list is shared by reference, and all listeners created in onBindViewHolder index into
     * it.
     */
    private List<FeedModel> dataFeed;
    private Context mContext;

    public FeedFacebookAdapter(Context context, List<FeedModel> dataFeed) {
        this.mContext = context;
        this.dataFeed = dataFeed;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.facebook_data_feed, parent, false);
        return new ViewHolder(mContext, view, this.dataFeed);
    }

    // Shifts the time by 7 hours and formats it as a Thai date (Buddhist era year)
    private String convertDateTime(String dateTime){


        // Input times are parsed and formatted with the device's default time zone, so the fixed
        // 7-hour shift below is applied on top of that zone.
        String inputPattern = "yyyy-MM-dd HH:mm:ss";

        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);

        Date date = null;
        String str = "";

        try {
            // Replacing "T" with a space lets the ISO-style text match the pattern. parse(String)
            // reads only as much as the pattern needs, so text after the seconds, such as a zone
            // suffix, is ignored.
            date = inputFormat.parse(dateTime.replace("T"," "));

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar carries the overflow into the day, month and year, so an hour of 20 becomes
            // 03 on the next day.
            cal.add(Calendar.HOUR, 7);

            Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String s = format.format(cal.getTime());

            // The reformatted string always has the same layout, so fixed offsets pick out the day
            // (8–10), month (5–7), year (0–4) and HH:mm (11–16).
            String day = s.substring(8,10);
            String month = s.substring(5,7);
            String year = s.substring(0,4);
            String time = s.substring(11,16);
            // The Buddhist-era year is the Gregorian year plus 543.
            String yearTH = String.valueOf(Integer.valueOf(year) + 543);

            // Months "01" to "11" are mapped explicitly, and anything else becomes the last
            // abbreviation; the formatter only emits 01–12, so that case is always "12".
            if (month.equals("01")){
                month = "ม.ค.";
            }else if (month.equals("02")){
                month = "ก.พ.";
            }else if (month.equals("03")){
                month = "มี.ค.";
            }else if (month.equals("04")){
                month = "เม.ย.";
            }else if (month.equals("05")){
                month = "พ.ค.";
            }else if (month.equals("06")){
                month = "มิ.ย.";
            }else if (month.equals("07")){
                month = "ก.ค.";
            }else if (month.equals("08")){
                month = "ส.ค.";
            }else if (month.equals("09")){
                month = "ก.ย.";
            }else if (month.equals("10")){
                month = "ต.ค.";
            }else if (month.equals("11")){
                month = "พ.ย.";
            }else {
                month = "ธ.ค.";
            }


            // The result reads: day, Thai month abbreviation, Buddhist-era year, a Thai time
            // label, HH:mm, and a closing Thai suffix.
            str = day+" "+month+" "+yearTH+" "+"เวลา"+" "+time+" น.";

        } catch (ParseException pe) {
            // If parsing fails, str stays empty and the row shows no time.
            pe.printStackTrace();
        }

        return str;

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {


        // Media views are added in code, so without this clear a recycled row would keep its
        // earlier video or images under the new ones.
        holder.layoutView.removeAllViews();
        holder.message.setText(dataFeed.get(position).getMessage());

        holder.time.setText(convertDateTime(dataFeed.get(position).getTime()));

        // The listener is replaced on each bind and captures that bind's position, so it opens the
        // link of the entry currently at that position.
        holder.linkBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String facebookUrl = dataFeed.get(position).getLink();

                mContext.startActivity(getFacebookIntent(facebookUrl,mContext));
            }
        });


        if (dataFeed.get(position).getType().equals("video")) {

            VideoView videoView = new VideoView(mContext);
            videoView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Only the first file is used, and playback starts as soon as the row is bound.
            videoView.setVideoPath(dataFeed.get(position).getFileList().get(0));
            videoView.start();
            holder.layoutView.addView(videoView);

            holder.layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent videoIntent = new Intent(mContext, VideoViewActivity.class);
                    // For video, "urlList" carries a single String, whereas the image branch puts
                    // a String[] under the same key.
                    videoIntent.putExtra("urlList", dataFeed.get(position).getFileList().get(0));
                    mContext.startActivity(videoIntent);

                }
            });

        } else {

            // The branches cover one, two and more than two files. With no files nothing is added,
            // but the click listener below is still set. Beyond three files, only the first three
            // are shown.
            if (dataFeed.get(position).getFileList().size() == 1) {

                ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ImageView imageView = new ImageView(mContext);
                imageView.setLayoutParams(param);
                // FIT_XY stretches each picture to fill its view regardless of its aspect ratio.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                Picasso.with(mContext).load(dataFeed.get(position).getFileList().get(0)).into(imageView);
                holder.layoutView.addView(imageView);

            } else if (dataFeed.get(position).getFileList().size() == 2) {

                // With two files, a horizontal row holds two images, each with weight 1.0, so they
                // share the width equally.
                LinearLayout linearLayout = new LinearLayout(mContext);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 2;
                linearLayout.setLayoutParams(layoutParams);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                ImageView imageView = new ImageView(mContext);
                imageView.setLayoutParams(param);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                param.setMargins(5, 5, 5, 5);
                Picasso.with(mContext).load(dataFeed.get(position).getFileList().get(0)).into(imageView);

                linearLayout.addView(imageView);


                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                ImageView imageView2 = new ImageView(mContext);
                imageView2.setLayoutParams(param);
                imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
                param2.setMargins(5, 5, 5, 5);

                Picasso.with(mContext).load(dataFeed.get(position).getFileList().get(1)).into(imageView2);
                linearLayout.addView(imageView2);
                holder.layoutView.addView(linearLayout);

            } else if (dataFeed.get(position).getFileList().size() > 2) {

                // With three or more files, the left column (weight 1 of a sum of 2) holds the
                // first image, and the right column stacks the second and third images with equal
                // weights.
                LinearLayout linearLayout = new LinearLayout(mContext);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setWeightSum(2);
                linearLayout.setLayoutParams(layoutParams);

                LinearLayout ln1 = new LinearLayout(mContext);
                ln1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                ln1.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                param1.setMargins(5, 5, 5, 5);

                ImageView imageView1 = new ImageView(mContext);
                imageView1.setLayoutParams(param1);
                imageView1.setScaleType(ImageView.ScaleType.FIT_XY);

                Picasso.with(mContext).load(dataFeed.get(position).getFileList().get(0)).into(imageView1);
                ln1.addView(imageView1);
                linearLayout.addView(ln1);


                LinearLayout ln2 = new LinearLayout(mContext);
                ln2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                ln2.setWeightSum(2);
                ln2.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

                ImageView imageView2 = new ImageView(mContext);
                imageView2.setLayoutParams(param2);
                imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
                Picasso.with(mContext).load(dataFeed.get(position).getFileList().get(1)).into(imageView2);

                ln2.addView(imageView2);

                LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                ImageView imageView3 = new ImageView(mContext);
                imageView3.setLayoutParams(param3);
                imageView3.setScaleType(ImageView.ScaleType.FIT_XY);
                Picasso.with(mContext).load(dataFeed.get(position).getFileList().get(2)).into(imageView3);
                ln2.addView(imageView3);
                linearLayout.addView(ln2);
                holder.layoutView.addView(linearLayout);

            }

            holder.layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The file list is copied into a String[] for the extra, and every file is
                    // included, even those beyond the three shown.
                    String[] imageList = new String[dataFeed.get(position).getFileList().size()];

                    for (int i = 0; i < dataFeed.get(position).getFileList().size(); i++) {
                        imageList[i] = dataFeed.get(position).getFileList().get(i);
                    }

                    Intent imageListIntent = new Intent(mContext, PhotoViewActivity.class);
                    imageListIntent.putExtra("urlList", imageList);
                    mContext.startActivity(imageListIntent);

                }
            });


        }

    }

    // Opens the link in the Facebook app when it is installed and enabled
    public Intent getFacebookIntent(String url,Context context) {
        // The intent starts from the plain web URI. If the Facebook app package is found and
        // enabled, the URI is rebuilt with the app's own scheme and the original URL as its href
        // parameter.
        PackageManager pm = context.getPackageManager();
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    private String setTimeCall(String setTime) {

        setTime.replace("T", " ");
        return "";

    }

    private String getCurrentDateString() {

        // This formats the current device time in the same pattern that convertDateTime parses.
        Calendar cal = Calendar.getInstance();
        Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(cal.getTime());

    }

    @Override
    public int getItemCount() {
        return dataFeed.size();
    }

    /**
     * The holder keeps only the four looked-up views, and all click handling for a row is attached
     * by the adapter during bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private LinearLayout layoutView;
        private TextView message;
        private TextView time;
        private ImageButton linkBt;

        private Context mContext;


        public ViewHolder(Context context, View itemView, List<FeedModel> dataFeed) {
            super(itemView);
            layoutView = itemView.findViewById(R.id.layoutView);

            message = itemView.findViewById(R.id.message);
            time = itemView.findViewById(R.id.time_call);
            linkBt = itemView.findViewById(R.id.link_feed);


            mContext = context;
        }

        @Override
        public void onClick(View view) {

        }


    }
}
