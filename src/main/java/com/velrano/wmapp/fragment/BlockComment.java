/*
 * Shows one post with its comment thread and lets the signed-in user add comments to it. The
 * post's data arrives packed in the "tag" argument, which setValueDefault splits to fill the
 * header views and to pick the database child that holds the comments. A child listener on that
 * node feeds setListView, which appends to three parallel lists that CommentAdapter reads by
 * position. Sending a comment pushes a new child under the same node, so the comment reaches the
 * list through the listener and is never added locally. When opened with view "map", the parent
 * RealWallPost's widgets are hidden on open and shown again on close.
 */
package com.velrano.wmapp.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.velrano.wmapp.R;
import com.velrano.wmapp.adapter.CommentAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BlockComment extends Fragment implements View.OnClickListener {
    private EditText txtComment;
    private Button btSend;
    private DatabaseReference rootFirebase,childPost;
    private String facebookId,facebookName,keyChildFirebase;
    private TextView nameProfilePost,descriptionPost;
    private ListView listViewComment;
    private ImageView imPostMain,imProfilePost;
    private ChildEventListener childListener;
    private String[] valuePostList;
    private View fragmentView;
    private CommentAdapter adapter;
    /**
     * nameList, idList and commentList are parallel: entry n of each belongs to the same comment,
     * which is why setListView always appends to all three together.
     */
    private ArrayList<String> nameList = new ArrayList<>();
    private ArrayList<String> idList = new ArrayList<>();
    private ArrayList<String> commentList = new ArrayList<>();
    private RealWallPost realFrag;
    private Button btClose;

    /**
     * setWidget has to run before setValueDefault, because the latter uses the views and
     * rootFirebase that setWidget assigns.
     */
    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_block_comment, container, false);
        setWidget(fragmentView);
        setValueDefault();
        return fragmentView;
    }

    public void setWidget(View itemView) {
        imPostMain = itemView.findViewById(R.id.imagePostMain);
        imProfilePost = itemView.findViewById(R.id.imageProfilePost);
        nameProfilePost = itemView.findViewById(R.id.nameProfilePost);
        descriptionPost = itemView.findViewById(R.id.descriptPost);
        txtComment = itemView.findViewById(R.id.commentText);
        btSend = itemView.findViewById(R.id.submitComment);
        btSend.setOnClickListener(this);
        btClose = itemView.findViewById(R.id.closeBlock);
        btClose.setOnClickListener(this);
        // The adapter is built on these same list objects, so appending to them and then calling
        // notifyDataSetChanged is enough to update the rows.
        adapter = new CommentAdapter(getActivity(), nameList, idList, commentList);
        listViewComment = itemView.findViewById(R.id.listviewComment);
        listViewComment.setAdapter(adapter);
        // realFrag is set only for the "map" entry point and stays null otherwise; onClick checks
        // the same argument before touching it.
        if (getArguments().getString("view").equals("map")) {
            realFrag = (RealWallPost) getParentFragment();
            realFrag.setInvisibleWidget();
        }
        rootFirebase = FirebaseDatabase.getInstance().getReference().getRoot();
    }

    public void setValueDefault() {
        // tag layout: facebookId:name:description:firebaseKey:imageFile
        valuePostList = getArguments().getString("tag").split(":");
        keyChildFirebase = valuePostList[3];
        Log.d("Image Post : ","http://www.weather-portal.example/WMApp/RealtimePost/"+valuePostList[4]);
        Glide.with(getActivity()).load("http://www.weather-portal.example/WMApp/RealtimePost/"+valuePostList[4]).into(imPostMain);
        Glide.with(getActivity()).load("https://graph.facebook.com/"+valuePostList[0]+"/picture?type=large").into(imProfilePost);
        Log.d("Name Profile : ",valuePostList[1]);
        nameProfilePost.setText(valuePostList[1]);
        descriptionPost.setText(valuePostList[2]);

        SharedPreferences preferences = fragmentView.getContext().getSharedPreferences("WMApp", Context.MODE_PRIVATE);
        // The string "null" is the fallback when no login has been stored, and it is written into
        // comments as it stands.
        facebookId = preferences.getString("facebookId","null");
        facebookName = preferences.getString("facebookName","null");
        Log.d("Value Facebook",facebookId+" "+facebookName);
        childPost = rootFirebase.child(keyChildFirebase);

        // Firebase calls onChildAdded once for each comment already stored and then for each new
        // one, so the list first fills with the history and then follows new posts.
        childListener = childPost.addChildEventListener(new ChildEventListener() {
            @Override public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.d("xxx","xxx");
                setListView(dataSnapshot);
            }

            @Override public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                setListView(dataSnapshot);
            }

            @Override public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submitComment:
                // Blank or whitespace-only input writes nothing, but the field is cleared in both
                // cases.
                if (txtComment.getText().toString().trim().length() != 0) {
                    // push() yields a new unique, time-ordered key, so comments come back in the
                    // order they were sent.
                    String keyCommentFirebase = childPost.push().getKey();
                    DatabaseReference commentRef = childPost.child(keyCommentFirebase);
                    Map<String,Object> commentMap = new HashMap<String,Object>();
                    commentMap.put("name",facebookName);
                    commentMap.put("facebookId",facebookId);
                    commentMap.put("comment",txtComment.getText().toString().trim());
                    // All three fields are written in one update; the new child then reaches the
                    // list through onChildAdded.
                    commentRef.updateChildren(commentMap);
                }
                txtComment.setText("");
                break;
            case R.id.closeBlock:
                if (getArguments().getString("view").equals("map")) {
                    realFrag.setVisibleWidget();
                }
                getFragmentManager().popBackStack();
                break;
        }
    }

    public void setListView(DataSnapshot dataSnapshot) {
        // children arrive in key order: comment, facebookId, name
        Iterator i = dataSnapshot.getChildren().iterator();
        // Each pass takes three children, so every comment snapshot is expected to hold exactly
        // these three fields.
        while (i.hasNext()) {
            String comment = (String) ((DataSnapshot)i.next()).getValue();
            String id = (String) ((DataSnapshot)i.next()).getValue();
            String name = (String) ((DataSnapshot)i.next()).getValue();
            commentList.add(comment);
            idList.add(id);
            nameList.add(name);
        }
        adapter.notifyDataSetChanged();
        // Selects the last row so the newest comment is in view; with 5 comments this selects
        // position 4.
        listViewComment.setSelection(listViewComment.getAdapter().getCount() - 1);
    }

    @Override public void onStart() {
        super.onStart();
        // The database connection is opened while the fragment is started and closed in onStop;
        // writes made while offline are queued by the client until goOnline.
        FirebaseDatabase.getInstance().goOnline();
    }

    @Override public void onStop() {
        super.onStop();
        FirebaseDatabase.getInstance().goOffline();
    }

    // The listener added with the view lives as long as the view, so the list keeps up after the
    // app comes back to the front.
    @Override public void onDestroyView() {
        super.onDestroyView();
        childPost.removeEventListener(childListener);
    }
}
