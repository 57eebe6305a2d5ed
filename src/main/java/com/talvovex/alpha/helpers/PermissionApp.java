package com.talvovex.alpha.helpers;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.talvovex.alpha.R;

/**
 * Guide shown over the system's permission settings: the title from extra titleText above the raw
 * video from extra videoID, played in a loop. A tap closes it.
 */
public class PermissionApp extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_app);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("titleText"));

        VideoView video = findViewById(R.id.video);
        video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + getIntent().getIntExtra("videoID", 0)));
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.setLooping(true);
            }
        });
        video.start();

        findViewById(R.id.permission_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
