/*
 * Plays the video whose path or URL arrives in the launching Intent's "urlList" extra, starting
 * playback as soon as the activity is created.
 */
package com.velrano.wmapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

import com.velrano.wmapp.R;

public class VideoViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        String videoUrl = getIntent().getExtras().getString("urlList");

        VideoView videoView = findViewById(R.id.video_feed);
        videoView.setVideoPath(videoUrl);
        videoView.start();
    }
}
