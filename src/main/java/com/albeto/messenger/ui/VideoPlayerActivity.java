/*
 * Plays the video file named by the "filePath" extra with standard media controls and finishes
 * when playback completes. A playback error, or any exception while setting up, shows a "Can't
 * play this file." dialog instead.
 */
package com.albeto.messenger.ui;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.albeto.messenger.R;

import java.io.File;

public class VideoPlayerActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener {
    private VideoView videoView;

    public final void showError() {
        new AlertDialog.Builder(this).setMessage("Can't play this file.").setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        videoView = (VideoView) findViewById(R.id.video_player);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                VideoPlayerActivity.this.showError();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and finish the screen.
                return true;
            }
        });
        videoView.setOnCompletionListener(this);
        videoView.setMediaController(new MediaController(this));
        Bundle extras = getIntent().getExtras();
        // With no extras at all, nothing is played and the screen stays open.
        if (extras != null) {
            try {
                // A missing "filePath" extra makes the File constructor throw
                // NullPointerException, which lands in the catch and shows the error dialog.
                File file = new File(extras.getString("filePath"));
                videoView.setVideoPath(file.getAbsolutePath());
                videoView.start();
            } catch (Exception e) {
                e.printStackTrace();
                showError();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped before destruction so the underlying player is released.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
