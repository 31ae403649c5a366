/*
 * Runs MainActivity under Robolectric to check three things: the launcher intent opens the slider
 * video screen with four players and the map inside the slider's map area, a "url" extra is loaded
 * into the map, and warning broadcasts change the text only while the activity is resumed.
 */
package com.belmevex.vn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmevex.vn.activities.slidervideo.SliderVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensTheSliderVideoScreen() {
        // Resolving the launch intent through the package manager checks that the manifest makes
        // MainActivity the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs create, start and resume, so the activity ends visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        SliderVideoView slider = activity.findViewById(R.id.slider_video_view);
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertEquals(4, slider.getPlayers().size());
        // The WebView's parent is the slider's map area, which shows that setMapView moved it
        // there.
        assertSame(slider.findViewById(R.id.slidervideo_mapview), activity.findViewById(R.id.map_webview).getParent());
        for (int id : new int[] {R.id.header_panel, R.id.slidervideo_playbtn, R.id.slidervideo_seekbar, R.id.carstatus_line1, R.id.carstatus_line2}) {
            assertNotNull(slider.findViewById(id));
        }
        assertTrue(MainActivity.isActivityVisible());
    }

    @Test
    public void notificationUrlLoadsInTheMap() {
        Intent intent = new Intent(context, MainActivity.class).putExtra("url", "https://maps.example/car/7");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView map = activity.findViewById(R.id.map_webview);
        // The shadow records the last loadUrl call.
        assertEquals("https://maps.example/car/7", shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void distanceWarningShowsOnlyWhileVisible() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView warning = controller.get().findViewById(R.id.distance_warning);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        broadcasts.sendBroadcast(new Intent("Activity_Broadcast").putExtra("title", "Too close").putExtra("content", "Car 12 is 5 m away"));
        // LocalBroadcastManager delivers through a main-looper handler, so the looper is idled
        // before the text is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Too close\nCar 12 is 5 m away", warning.getText().toString());

        // pause runs onPause, which unregisters the receiver.
        controller.pause();
        assertFalse(MainActivity.isActivityVisible());
        broadcasts.sendBroadcast(new Intent("Activity_Broadcast").putExtra("title", "Later").putExtra("content", "Hidden"));
        shadowOf(Looper.getMainLooper()).idle();
        // The unchanged text proves the second broadcast was dropped.
        assertEquals("Too close\nCar 12 is 5 m away", warning.getText().toString());
    }
}
