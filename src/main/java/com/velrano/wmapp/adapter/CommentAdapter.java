/*
 * Renders a list of comments, each row showing a profile picture, a name and the comment text. The
 * three lists are parallel: index i in each belongs to the same comment, and the row count comes
 * from nameList alone. Picasso loads each picture from a URL built from the user id at that index.
 */
package com.velrano.wmapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velrano.wmapp.R;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {

    private Context context;
    /**
     * The empty initial lists are replaced in the constructor by the caller's lists, so later
     * changes to those lists show up here.
     */
    private ArrayList<String> nameList = new ArrayList<>();
    private ArrayList<String> idList = new ArrayList<>();
    private ArrayList<String> commentList = new ArrayList<>();


    // Constructor รับค่า ArrayList
    public CommentAdapter(Context context, ArrayList<String> name, ArrayList<String> id, ArrayList<String> comment) {
        this.context = context;
        this.nameList = name;
        this.idList = id;
        this.commentList = comment;

    }

    @Override
    public int getCount() {
        // idList and commentList must hold at least as many entries as nameList, or getView throws
        // IndexOutOfBoundsException.
        return nameList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated only when no recycled row is passed in; a recycled row is reused
        // and its three views are refilled below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.comment_list, null, false);
        }

        viewHolder holder = new viewHolder();
        holder.imageProfile = convertView.findViewById(R.id.imageProfileComment);
        holder.nameProfile = convertView.findViewById(R.id.nameProfileComment);
        holder.comment = convertView.findViewById(R.id.comment);

        // Picasso fetches the image in the background and sets it into imageProfile when it
        // arrives.
        Picasso.with(context).load("https://graph.facebook.com/" + idList.get(position) + "/picture?type=large").into(holder.imageProfile);
        holder.nameProfile.setText(nameList.get(position));
        holder.comment.setText(commentList.get(position));

        return convertView;
    }


    public class viewHolder {
        ImageView imageProfile;
        TextView nameProfile;
        TextView comment;

    }

}
