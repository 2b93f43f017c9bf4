/*
 * Binds each Feed in a list to a row of item_data_feed, showing a profile picture fetched by the
 * poster's id, an optional post image, the name, the description, and a province label whose
 * wording follows the feed's language. The adapter passes its list to every ViewHolder. When a
 * button is tapped, onClick reads the row's Feed again by adapter position and puts a comment or
 * map fragment into the blockPostFeed container. That fragment is pushed on the back stack. The
 * Context given to the constructor has to be a FragmentActivity, because onClick casts it to one.
 */
package com.velrano.wmapp.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrano.wmapp.R;
import com.velrano.wmapp.dto.Feed;
import com.velrano.wmapp.fragment.BlockComment;
import com.velrano.wmapp.fragment.MapFeed;
import com.velrano.wmapp.utils.Constant;

import java.util.ArrayList;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {

    /**
     * The list is held by reference, not copied, and the same object goes to every ViewHolder, so
     * a tap reads whatever the list holds at that moment.
     */
    private ArrayList<Feed> dataFeed;
    private Context mContext;

    public FeedAdapter(Context context, ArrayList<Feed> dataFeed) {
        this.mContext = context;
        this.dataFeed = dataFeed;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with false takes layout parameters from the RecyclerView but leaves
        // attaching the row to the RecyclerView itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_data_feed, parent, false);
        return new ViewHolder(mContext,view,this.dataFeed);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        //TODO *************** Retrieve Object Data Here ******************//
        Feed feed = dataFeed.get(position);
        String idProfileFeed = feed.idFacebookDb;
        String nameProfileFeed = feed.nameFacebookDb;
        String descriptionFeed = feed.descriptionDb;
        String imageMainPostFeed = feed.imagePathDb;
        String provinceNameFeed = feed.provinceDb;
        // Any value other than "en", including null, gets the Thai labels; Constant.EN.equals needs no
        // null check.
        String language = feed.lang;

        //TODO ############## Load Image Profile Feed Data to View Holder Here ###############
        Glide.with(mContext).load("https://graph.facebook.com/"+idProfileFeed+"/picture?type=large").into(holder.imageProfileFeed);

        // A post without a picture carries the four-letter text "null" in imagePathDb, so the test
        // is on that string and not on a Java null.
        if (!imageMainPostFeed.equals("null")){

            // Rows are recycled, so both branches set fresh layout parameters: a fixed 300-pixel
            // height with 10-pixel margins here, and wrap-content below.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300);
            params.topMargin = 10;
            params.bottomMargin = 10;
            params.leftMargin = 10;
            params.rightMargin = 10;
            holder.imageMainFeed.setLayoutParams(params);
            // The image is loaded by appending the stored file name to the post folder on the
            // app's server.
            Glide.with(mContext).load("http://www.velrano.com/WMApp/RealtimePost/" +imageMainPostFeed).into(holder.imageMainFeed);

        }else {
            // Without an image, the view wraps its content so it keeps no fixed height, and the
            // previous row's picture (or its load still under way) is cleared.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.imageMainFeed.setLayoutParams(params);
            Glide.clear(holder.imageMainFeed);
            holder.imageMainFeed.setImageDrawable(null);
        }


        //TODO ############## Load Text Profile Feed Data to View Holder Here ###############
        holder.nameProfileFeed.setText(nameProfileFeed);
        holder.descriptionFeed.setText(descriptionFeed);

        // The English branch upper-cases the stored province name, so a value "abc" is shown as
        // "ABC".
        if (Constant.EN.equals(language)) {

            // Display as a "Comment" button
            holder.btnCommentFeed.setText("Comment");
            holder.btnLocalFeed.setText("Location");

            // An empty province marks a post from outside the country, and "mahanakhon" gets its
            // own fixed label instead of the upper-cased name.
            if (provinceNameFeed.equals("")){
                holder.provinceFeed.setText("Foreign Countries");
            }else {
                if (!provinceNameFeed.equals("mahanakhon")){
                    holder.provinceFeed.setText(provinceNameFeed.toUpperCase());
                }else {
                    holder.provinceFeed.setText("BANGKOK");
                }
            }

        } else { // Thai language

            // Display as a "แสดงความคิดเห็น" button
            holder.btnCommentFeed.setText("แสดงความคิดเห็น");
            holder.btnLocalFeed.setText("สถานที่");

            if (provinceNameFeed.equals("")){
                holder.provinceFeed.setText("ต่างประเทศ");
            }else {

                String[] thaiProvince ;


                // Starting at 0 means a province that matches no entry falls back to the first
                // entry of the wall-post array.
                int indexSelectedProvinceEn = 0;

                thaiProvince = mContext.getResources().getStringArray(R.array.thai_province_data);
                // The loop has no break, so if several entries match after lower-casing, the last
                // one wins; for example, a match at entry 5 shows provinceNameGroupWallPost[5].
                for (int i=0;i<thaiProvince.length;i++) {

                    if (thaiProvince[i].toLowerCase().equals(provinceNameFeed)) {
                        indexSelectedProvinceEn = i;

                    }
                }


                //TODO *********************** Display Selected Wall Post In Thai Here **********************
                String[] provinceNameGroupWallPost;
                // This array is indexed with positions found in thai_province_data, so both arrays
                // must list provinces in the same order, and this one must be at least as long.
                provinceNameGroupWallPost = mContext.getResources().getStringArray(R.array.thai_province_list_wall_post);
                // For "mahanakhon" the index lookup still runs, but its result is ignored in
                // favour of a fixed Thai label.
                if (!provinceNameFeed.equals("mahanakhon")){
                    holder.provinceFeed.setText(provinceNameGroupWallPost[indexSelectedProvinceEn]);
                }else {
                    holder.provinceFeed.setText("กรุงเทพมหานคร");
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        // RecyclerView calls this often, so this log line is written many times per scroll.
        Log.d("Feed Count : ","XXX " + dataFeed.size());
        return dataFeed.size();
    }

    /**
     * The class is static, so it reaches the adapter's data only through the context and list
     * references handed to its constructor.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
                                   implements View.OnClickListener {

        private ImageView imageProfileFeed;
        private ImageView imageMainFeed;
        private TextView nameProfileFeed;
        private TextView provinceFeed;
        private TextView descriptionFeed;
        private Button btnCommentFeed;
        private Button btnLocalFeed;
        private Context mContext;
        private ArrayList<Feed> dataFeed;


        public ViewHolder(Context context,View itemView,ArrayList<Feed> dataFeed) {
            super(itemView);

            imageProfileFeed = itemView.findViewById(R.id.imageProfileFeed);
            imageMainFeed = itemView.findViewById(R.id.imageMainFeed);
            nameProfileFeed = itemView.findViewById(R.id.nameProfileFeed);
            descriptionFeed = itemView.findViewById(R.id.descriptFeed);
            provinceFeed = itemView.findViewById(R.id.provinceFeed);
            btnCommentFeed = itemView.findViewById(R.id.commentFeed);
            btnLocalFeed = itemView.findViewById(R.id.localFeed);

            // Both buttons share one listener, and onClick tells them apart by view id.
            btnCommentFeed.setOnClickListener(this);
            btnLocalFeed.setOnClickListener(this);
            mContext = context;
            this.dataFeed = dataFeed;
        }

        @Override
        public void onClick(View view) {
            // The transaction is started before the switch, but it is committed only in the two
            // handled cases.
            FragmentTransaction transaction = ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            switch (view.getId()){
                case R.id.commentFeed:
                    // Five Feed fields are joined with ":" in a fixed order: id, name,
                    // description, Firebase id and image path; for example, "12", "A", "hi", "k"
                    // and "null" give "12:A:hi:k:null".
                    String commentTag = dataFeed.get(getAdapterPosition()).idFacebookDb + ":" +
                                                   dataFeed.get(getAdapterPosition()).nameFacebookDb + ":" +
                                                   dataFeed.get(getAdapterPosition()).descriptionDb + ":" +
                                                   dataFeed.get(getAdapterPosition()).idFirebaseDb + ":" +
                                                   dataFeed.get(getAdapterPosition()).imagePathDb;

                    // The "view" key marks the caller as "feed", and "tag" carries the joined
                    // string.
                    bundle.putString("view","feed");
                    bundle.putString("tag",commentTag);

                    BlockComment fmComment = new BlockComment();
                    fmComment.setArguments(bundle);
                    // Replacing the container's fragment and adding the transaction to the back
                    // stack lets Back return to the feed list.
                    transaction.replace(R.id.blockPostFeed,fmComment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    break;

                case R.id.localFeed:

                    // Coordinates, status and description are passed as the strings stored on the
                    // Feed, with no parsing or checking here.
                    bundle.putString("latitude",dataFeed.get(getAdapterPosition()).latitudeDb);
                    bundle.putString("longitude",dataFeed.get(getAdapterPosition()).longitudeDb);
                    bundle.putString("status",dataFeed.get(getAdapterPosition()).statusDb);
                    bundle.putString("description",dataFeed.get(getAdapterPosition()).descriptionDb);

                    MapFeed fmMapFeed = new MapFeed();
                    fmMapFeed.setArguments(bundle);
                    transaction.replace(R.id.blockPostFeed,fmMapFeed);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    break;


            }

        }
    }
}
