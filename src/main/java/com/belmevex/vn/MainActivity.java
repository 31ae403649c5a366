/*
 * Hosts the slider video screen. onCreate hands the map WebView to the SliderVideoView, starts its
 * timer and loads any "url" extra into the map. From onResume to onPause, a local receiver for
 * "Activity_Broadcast" writes each warning into the warning text. The slider calls back twice:
 * when it closes, the map moves back to the root layout, and when a cycle ends, the players are
 * restarted on the UI thread.
 */
package com.belmevex.vn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmevex.vn.activities.slidervideo.MyVideoPlayer;
import com.belmevex.vn.activities.slidervideo.SliderVideoView;
import com.belmevex.vn.activities.slidervideo.SliderVideoViewListener;

/**
 * The launcher activity: the map WebView shown in the slider video screen, and the distance
 * warnings that MyFirebaseMessagingService broadcasts while this activity is visible.
 */
public class MainActivity extends Activity implements SliderVideoViewListener {
    /**
     * Static, so it can be read without an instance; with two instances, whichever ran onResume or
     * onPause last decides its value.
     */
    private static boolean activityVisible = false;
    private ConstraintLayout root;
    private WebView mapWebView;
    private TextView warningText;
    private SliderVideoView sliderVideoView;

    private final BroadcastReceiver warningReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Title and content go on two lines, e.g. "Too close" and "Car 12 is 5 m away" give
            // "Too close\nCar 12 is 5 m away"; a missing extra shows as the text "null".
            warningText.setText(intent.getStringExtra("title") + "\n" + intent.getStringExtra("content"));
        }
    };

    /**
     * True between onResume and onPause.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        root = findViewById(R.id.main_root);
        mapWebView = findViewById(R.id.map_webview);
        warningText = findViewById(R.id.distance_warning);
        sliderVideoView = findViewById(R.id.slider_video_view);

        sliderVideoView.setOnEventListener(this);
        sliderVideoView.setMapView(mapWebView);
        sliderVideoView.startPlayerControl();

        // Set by the "notification" push when its notification is tapped
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            mapWebView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        // Registered only while resumed, so broadcasts sent while paused reach no receiver and are
        // dropped, not queued.
        LocalBroadcastManager.getInstance(this).registerReceiver(warningReceiver, new IntentFilter("Activity_Broadcast"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(warningReceiver);
    }

    @Override
    public void onSliderVideoViewClose() {
        sliderVideoView.removeViewMapView();
        // The map must be detached from the slider first, because a view that still has a parent
        // cannot be added to another one.
        root.addView(mapWebView);
        sliderVideoView.setVisibility(View.GONE);
    }

    @Override
    public void onPlayerControlMaxTimeReached() {
        // Called on the slider's timer thread, after the players were told to stop.
        runOnUiThread(() -> {
            for (MyVideoPlayer player : sliderVideoView.getPlayers()) {
                player.start();
            }
        });
    }
}
