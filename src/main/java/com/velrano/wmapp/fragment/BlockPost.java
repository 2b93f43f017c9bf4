/*
 * Collects a new realtime post made up of a description, one of three status levels and an
 * optional photo, and sends it with the user's coordinates as a form to a web endpoint. When the
 * view is created, the coordinates come from the fragment arguments and the user's id and name
 * from shared preferences. On submit, a key is first reserved at the database root, and then
 * postPosition sends the form off the main thread. If the send succeeds, postPosition may open a
 * share dialog, shows the parent RealWallPost's widgets again, asks the parent to reload and
 * closes this form.
 */
package com.velrano.wmapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.velrano.wmapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BlockPost extends Fragment implements View.OnClickListener {
    private ImageButton btShareFacebook;
    private Button submitBt, cancelBt;
    private TextView txtDescription;
    private Button btStatusOne, btStatusTwo, btStatusThree;
    /**
     * 0 means no status button has been pressed yet; in that case "0" is sent as the status.
     */
    private int statusPost = 0;
    private String facebookId, facebookName, latitude, longitude;
    private View fragmentView;
    private RealWallPost realFrag;
    private Button takePhoto, selectPhoto;
    private ImageView imageUpload;
    /**
     * Stays null until a photo is picked or taken; the submit step then sends the string "null" in
     * place of an image.
     */
    private Bitmap imageUploadBitmap;
    /**
     * Starts true, and each press of the share button flips it; postPosition reads it after a
     * successful send.
     */
    private Boolean shareOnFacebook = true;

    /**
     * getCoordinate reads arguments and getFacebookDetail reads preferences; both only fill fields
     * that submit uses later.
     */
    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_block_post, container, false);
        setWidget(fragmentView);
        getCoordinate();
        getFacebookDetail(fragmentView);
        // ให้ปุ่มของ Home Real Time Invisible
        realFrag = (RealWallPost) getParentFragment();
        realFrag.setInvisibleWidget();
        return fragmentView;
    }

    public void getCoordinate() {
        latitude = getArguments().getString("latitude");
        longitude = getArguments().getString("longitude");
        Log.d("Coordinate : ",latitude+" : "+longitude);
    }

    public void setWidget(View component) {
        txtDescription = component.findViewById(R.id.inputDescription);
        btStatusOne = component.findViewById(R.id.stOne);
        btStatusTwo = component.findViewById(R.id.stTwo);
        btStatusThree = component.findViewById(R.id.stThree);
        cancelBt = component.findViewById(R.id.cancelPost);
        submitBt = component.findViewById(R.id.submitPost);
        takePhoto = component.findViewById(R.id.takePhoto);
        selectPhoto = component.findViewById(R.id.selectGallery);
        imageUpload = component.findViewById(R.id.imageUpload);
        btShareFacebook = component.findViewById(R.id.btShareFacebook);
        btShareFacebook.setOnClickListener(this);
        btStatusOne.setOnClickListener(this);
        btStatusTwo.setOnClickListener(this);
        btStatusThree.setOnClickListener(this);
        cancelBt.setOnClickListener(this);
        submitBt.setOnClickListener(this);
        takePhoto.setOnClickListener(this);
        selectPhoto.setOnClickListener(this);
    }

    public void getFacebookDetail(View itemView) {
        SharedPreferences preferences = itemView.getContext().getSharedPreferences("WMApp", Context.MODE_PRIVATE);
        facebookId = preferences.getString("facebookId","null");
        facebookName = preferences.getString("facebookName","null");
        Log.d("Value Facebook",facebookId+" "+facebookName);
    }

    /**
     * The bitmap is compressed to JPEG at quality 100 and Base64-encoded; with Base64.DEFAULT the
     * output contains line breaks, which FormBody URL-encodes.
     */
    public String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArrayImage = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btShareFacebook:
                if (shareOnFacebook) {
                    // shareface2 marks sharing as off and shareface1 marks it as on.
                    btShareFacebook.setBackgroundResource(R.drawable.shareface2);
                    shareOnFacebook = false;
                } else {
                    btShareFacebook.setBackgroundResource(R.drawable.shareface1);
                    shareOnFacebook = true;
                }
                break;
            case R.id.cancelPost:
                // ให้ปุ่มของ Home Real Time Visible
                realFrag.setVisibleWidget();
                getFragmentManager().popBackStack();
                break;
            case R.id.selectGallery:
                Intent selectIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1 marks a gallery pick and 2 a camera shot; onActivityResult tells
                // the two apart by this code.
                startActivityForResult(selectIntent, 1);
                break;
            case R.id.stOne:
                // Each status button stores its level and recolours all three buttons, so exactly
                // one button is highlighted.
                statusPost = 1;
                setStateSelect(statusPost);
                break;
            case R.id.stTwo:
                statusPost = 2;
                setStateSelect(statusPost);
                break;
            case R.id.stThree:
                statusPost = 3;
                setStateSelect(statusPost);
                break;
            case R.id.submitPost:
                // The description is sent as typed, even when it is empty.
                String description = txtDescription.getText().toString();
                String status = String.valueOf(statusPost);
                String imageUploadString   = "null";
                if (imageUploadBitmap != null) {
                    imageUploadString = convertBitmapToBase64(imageUploadBitmap);
                }
                // The key is reserved before sending and is sent as idFirebase, so the server and
                // the comment node refer to the same key.
                String keyPostFirebase = this.generateKeyPost();
                // The argument order must match the params indexes read in doInBackground: 0 is
                // the id, 3 the key and 7 the image.
                new postPosition().execute(facebookId,facebookName,description,keyPostFirebase,latitude,longitude,status,imageUploadString);
                break;
            case R.id.takePhoto:
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(takePhotoIntent, 2);
                break;
        }
    }

    /**
     * Sends the post form on a background thread and handles the reply on the main thread.
     */
    public class postPosition extends AsyncTask<String, Void, String> {
        @Override protected String doInBackground(String... params) {
            // A new client is built for each send, with 30-second connect, read and write
            // timeouts.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
            RequestBody formBody = new FormBody.Builder()
                    .add("idFacebook",params[0])
                    .add("nameFacebook",params[1])
                    .add("description",params[2])
                    .add("idFirebase",params[3])
                    .add("latitude",params[4])
                    .add("longitude",params[5])
                    .add("status",params[6])
                    .add("imageString",params[7])
                    .build();
            Request request = new Request.Builder()
                    .post(formBody)
                    .url("http://www.weather-portal.example/WMApp/RealtimePost/post.php")
                    .build();
            try {
                Response response = client.newCall(request).execute();
                // The body text is returned whatever the HTTP status; only an IOException leads to
                // the null result below.
                return response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override protected void onPostExecute(String string) {
            super.onPostExecute(string);
            Log.d("LogPost",String.valueOf(string));
            // The form was closed meanwhile: nothing left to share or close.
            if (!isAdded()) {
                return;
            }
            // Sending failed: the form stays, so the post can be sent again.
            if (string == null) {
                Toast.makeText(getContext(), "Can not send the post", Toast.LENGTH_SHORT).show();
                return;
            }
            if (shareOnFacebook) {
                // The dialog shares a fixed link and fixed text, none of it taken from the post.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentTitle("TEST A")
                        .setQuote("sssssssss")
                        .setContentDescription("TTTTTTLafldskflds;f;ksdlfsdfksdlfsf;k")
                        .setContentUrl(Uri.parse("https://developers.facebook.com"))
                        .build();
                ShareDialog shareDialog = new ShareDialog(getActivity());
                shareDialog.show(content);
            }
            // ให้ปุ่มของ Home Real Time Visible
            realFrag.setVisibleWidget();
            // Asks the parent to reload its data so the new post appears once this form closes.
            realFrag.callRequestData();
            getFragmentManager().popBackStack();
        }
    }

    /**
     * The chosen level turns red and the others turn gray; any other value leaves all colours as
     * they are.
     */
    public void setStateSelect(int stateIn) {
        if (stateIn == 1) {
            btStatusOne.setBackgroundColor(Color.RED);
            btStatusTwo.setBackgroundColor(Color.GRAY);
            btStatusThree.setBackgroundColor(Color.GRAY);
        } else if (stateIn == 2) {
            btStatusOne.setBackgroundColor(Color.GRAY);
            btStatusTwo.setBackgroundColor(Color.RED);
            btStatusThree.setBackgroundColor(Color.GRAY);
        } else if (stateIn == 3) {
            btStatusOne.setBackgroundColor(Color.GRAY);
            btStatusTwo.setBackgroundColor(Color.GRAY);
            btStatusThree.setBackgroundColor(Color.RED);
        }
    }

    /**
     * Pushes a new unique key at the database root and writes an entry under it right away, so the
     * node exists before the form is sent.
     */
    public String generateKeyPost() {
        DatabaseReference rootFirebase = FirebaseDatabase.getInstance().getReference().getRoot();
        String keyPostFirebase = rootFirebase.push().getKey();
        Log.d("test",keyPostFirebase);
        Map<String,Object> postMap = new HashMap<String,Object>();
        postMap.put(keyPostFirebase,"");
        rootFirebase.updateChildren(postMap);
        return keyPostFirebase;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("TAG : ",requestCode+" --- "+Activity.RESULT_OK);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // A gallery pick returns a content Uri, which is loaded as a full-size bitmap through
            // the content resolver.
            Uri imageUri = data.getData();
            try {
                imageUploadBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                imageUpload.setImageBitmap(imageUploadBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Because no output Uri is given, the camera returns only a small thumbnail bitmap in
            // the "data" extra.
            Bundle extras = data.getExtras();
            imageUploadBitmap = (Bitmap) extras.get("data");
            imageUpload.setImageBitmap(imageUploadBitmap);
        }
    }

    @Override public void onStart() {
        super.onStart();
        FirebaseDatabase.getInstance().goOnline();
    }

    /**
     * Goes offline once the form is stopped; the key write queued by generateKeyPost is sent when
     * goOnline runs again.
     */
    @Override public void onStop() {
        super.onStop();
        FirebaseDatabase.getInstance().goOffline();
    }
}
