/*
 * Builds its layout in code: a black FrameLayout that holds a centered VideoView filling the
 * screen. Playback follows the activity lifecycle, starting in onResume and pausing in onPause. A
 * media error finishes the activity, and returning true from the error listener stops VideoView
 * from showing its own error dialog.
 */
package com.torvira.soyvic;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays, full screen and looping, the video named by the "video" extra from the systemvic folder
 * where Encuesta downloads it. A touch closes it and the survey shows again.
 */
public class videoo extends AppCompatActivity {
    private VideoView VV_video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_FULLSCREEN hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout FL_fondo = new FrameLayout(this);
        FL_fondo.setBackgroundColor(Color.BLACK);
        VV_video = new VideoView(this);
        FL_fondo.addView(VV_video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(FL_fondo);
        FL_fondo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN finishes, so one touch closes the screen once, and returning
                // true consumes the rest of the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    finish();
                return true;
            }
        });

        File carpeta = new File(Environment.getExternalStorageDirectory().toString(), "systemvic");
        // If the "video" extra is missing, getStringExtra returns null and File(parent, null)
        // throws NullPointerException.
        VV_video.setVideoPath(new File(carpeta, getIntent().getStringExtra("video")).getPath());
        VV_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set in onPrepared because the MediaPlayer is only handed over once
                // VideoView has prepared it.
                mp.setLooping(true);
            }
        });
        VV_video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finish();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A start() called before preparation ends is remembered by VideoView, and playback begins
        // once the video is prepared.
        VV_video.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        VV_video.pause();
    }
}
