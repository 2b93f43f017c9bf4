/*
 * Shows a loading dialog and fetches a text file whose body names the latest GIF, then loads that
 * GIF with Glide into the image view. The Volley callback passes the body to placeVideo, and the
 * dialog is dismissed only in Glide's onResourceReady.
 */
package com.velrano.wmapp.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velrano.wmapp.R;
import com.velrano.wmapp.service.VolleySingleton;

public class CycloneVideo extends FragmentActivity {
    private ProgressDialog dialog;
    private ImageView imgGifVideo;
    private final String LOG_TAG = CycloneVideo.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cyclone_video);
        dialog = new ProgressDialog(this);
        // The title is set after show, and the dialog stays up until the GIF is ready.
        dialog.show();
        dialog.setTitle("Loading....");
        imgGifVideo = findViewById(R.id.gifView);
        getLatestFileName();
    }

    private void getLatestFileName() {
        final String mUrl = "http://www.weatherdata.example/Capturez/createGIF/lastfile.txt";
        StringRequest stringRequest = new StringRequest(mUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The body is used unchanged as the file base name, so a body of abc loads
                        // Image/abc.gif; any surrounding whitespace stays in the URL.
                        placeVideo(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // On failure only a log entry is written, and placeVideo never runs.
                        VolleyLog.e(LOG_TAG, error.getMessage());
                    }
                }
        );
        VolleySingleton.getInstance().addToRequestQueue(stringRequest);
    }

    private void placeVideo(String text) {
        Glide.with(this)
                .load("http://www.weatherdata.example/Capturez/createGIF/Image/" + text + ".gif")
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                        // Returning false leaves failure handling to Glide's default behaviour.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        dialog.dismiss();
                        // Returning false lets Glide put the drawable into imgGifVideo itself.
                        return false;
                    }
                })
                .into(imgGifVideo);
    }
}
