/*
 * Drives the SliderVideoView inside a started MainActivity under Robolectric: header text, back
 * button, play button and timer, tapping a player, the fullscreen toggle, the car status lines,
 * moving the map, and starting players from channel arrays. Helpers build channel arrays, record
 * each ExoPlayer state together with the overlay visible at that moment, and poll a condition
 * while advancing the main looper, because the timer and playback threads run apart from it.
 */
package com.belmevex.vn.activities.slidervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belmevex.vn.MainActivity;
import com.belmevex.vn.R;
import com.belmevex.vn.data.LanguageManager;
import com.google.android.exoplayer2.Player;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SliderVideoViewTest {
    // A short tone that the players can really play, so that they reach READY
    private static final String PLAYABLE = new File("src/main/res/raw/alarm.wav").toURI().toString();
    private MainActivity activity;
    private SliderVideoView slider;

    @Before
    public void startMainActivity() {
        // Each test gets a fresh activity, whose onCreate has already started the slider's timer.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        slider = activity.findViewById(R.id.slider_video_view);
    }

    @Test
    public void headerTitleComesFromLanguageManager() {
        TextView title = slider.findViewById(R.id.header_panel).findViewById(R.id.title);
        // English is the default language.
        assertEquals("Camera video cycling", title.getText().toString());
        assertNull(LanguageManager.get("NoSuchKey"));
        // Set back to ENU at the end because LanguageManager's current language is static and
        // would carry into later tests.
        LanguageManager.setCurrentLanguage(LanguageManager.LanguageType.VN);
        assertEquals("Bỏ qua", LanguageManager.get("Dismiss"));
        LanguageManager.setCurrentLanguage(LanguageManager.LanguageType.ENU);
    }

    @Test
    public void backButtonClosesTheSlider() {
        WebView map = activity.findViewById(R.id.map_webview);
        // The back button reaches MainActivity.onSliderVideoViewClose, which hides the slider and
        // moves the map to main_root.
        slider.findViewById(R.id.back_btn).performClick();
        assertEquals(View.GONE, slider.getVisibility());
        assertSame(activity.findViewById(R.id.main_root), map.getParent());
    }

    @Test
    public void playButtonTogglesTheTimerAndTheLimitRestartsThePlayers() throws Exception {
        ImageView playButton = slider.findViewById(R.id.slidervideo_playbtn);
        SeekBar seekBar = slider.findViewById(R.id.slidervideo_seekbar);
        // MainActivity starts the timer
        assertIcon(R.drawable.pause_button_50, playButton);
        int started = seekBar.getProgress();
        // Rising progress shows that the timer is running.
        waitFor(() -> seekBar.getProgress() > started);

        playButton.performClick();
        assertIcon(R.drawable.circled_play_50, playButton);
        int paused = seekBar.getProgress();
        // Real time passes here because the timer runs on its own thread; unchanged progress shows
        // that the pause held.
        Thread.sleep(1500);
        assertEquals(paused, seekBar.getProgress());

        MyVideoPlayer player = slider.getPlayers().get(0);
        List<String> states = record(player);
        slider.updateSliderVideoRealTime(channels(PLAYABLE, PLAYABLE, PLAYABLE, PLAYABLE));
        // With the timer paused, a player that reaches the end of its tone shows the pause
        // overlay.
        waitFor(() -> states.contains(Player.STATE_ENDED + " paused"));

        // At 100 the players stop and the slider restarts from 0; MainActivity then starts them again
        states.clear();
        // Starting at 100 makes the next tick hit the limit: the players are stopped, the slider
        // goes back to 0, and MainActivity starts the players again.
        seekBar.setProgress(100);
        playButton.performClick();
        assertIcon(R.drawable.pause_button_50, playButton);
        waitFor(() -> seekBar.getProgress() != 100);
        assertEquals(0, seekBar.getProgress());
        waitFor(() -> states.contains(Player.STATE_READY + " playing"));
        // The first state recorded after the limit is IDLE from the stop, shown paused, before the
        // restart brings READY.
        assertEquals(Player.STATE_IDLE + " paused", states.get(0));
    }

    @Test
    public void tappingAPlayerShowsItAloneUntilTappedAgain() {
        MyVideoPlayer first = slider.getPlayers().get(0);
        ViewGroup.LayoutParams grid = first.getLayoutParams();
        first.performClick();
        assertFalse(first.isHide());
        // While shown alone, the player gets a width of 0 in its layout params; the other three
        // are hidden and their root views made INVISIBLE.
        assertEquals(0, first.getLayoutParams().width);
        for (MyVideoPlayer other : slider.getPlayers().subList(1, 4)) {
            assertTrue(other.isHide());
            assertEquals(View.INVISIBLE, other.findViewById(R.id.playerRootView).getVisibility());
        }

        first.performClick();
        // The second tap puts back the very same layout params object, not a copy.
        assertSame(grid, first.getLayoutParams());
        for (MyVideoPlayer player : slider.getPlayers()) {
            assertFalse(player.isHide());
            assertEquals(View.VISIBLE, player.findViewById(R.id.playerRootView).getVisibility());
        }
    }

    @Test
    public void fullscreenButtonTogglesTheMapArea() {
        View mapArea = slider.findViewById(R.id.slidervideo_mapview);
        ImageView toggle = slider.findViewById(R.id.toggle_fullscreen);
        ViewGroup.LayoutParams normal = mapArea.getLayoutParams();
        toggle.performClick();
        // Fullscreen makes the map area match its parent's height and swaps the icon.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, mapArea.getLayoutParams().height);
        assertIcon(R.drawable.normal_screen_filled_50px, toggle);
        toggle.performClick();
        assertSame(normal, mapArea.getLayoutParams());
        assertIcon(R.drawable.full_screen_filled_50px, toggle);
    }

    @Test
    public void carStatusShowsTwoLinesOrNoData() throws Exception {
        TextView line1 = slider.findViewById(R.id.carstatus_line1);
        TextView line2 = slider.findViewById(R.id.carstatus_line2);
        slider.updateCarStatus(new JSONObject().put("Address", "12 Main St").put("CarSpeed", "40 km/h")
                .put("ReturnTime", "10:00").put("CarStatus", "Moving"));
        assertEquals("12 Main St 40 km/h", line1.getText().toString());
        assertEquals("10:00 Moving", line2.getText().toString());
        assertEquals(View.VISIBLE, line1.getVisibility());

        // With null, the second text shows "No data" and the first is hidden with GONE.
        slider.updateCarStatus(null);
        assertEquals("No data", line2.getText().toString());
        assertEquals(View.GONE, line1.getVisibility());
    }

    @Test
    public void mapViewMovesInAndOut() {
        ViewGroup mapArea = slider.findViewById(R.id.slidervideo_mapview);
        ViewGroup root = activity.findViewById(R.id.main_root);
        WebView map = activity.findViewById(R.id.map_webview);
        slider.removeViewMapView();
        assertNull(map.getParent());

        // The map is put back in the root first, where MainActivity's close handler leaves it, and
        // setMapView then moves it into the map area.
        root.addView(map);
        slider.setMapView(map);
        assertSame(mapArea, map.getParent());
    }

    @Test
    public void realTimeChannelsStartEachPlayerOnItsPreferredUri() throws Exception {
        // The expected urls show the order of choice: rtsp, then rtmp, then mpeg_dash, then HLS.
        // Channel 2 has rtmp and mpeg_dash and plays rtmp; channel 3 has mpeg_dash and HLS and
        // plays mpeg_dash.
        JSONArray channels = new JSONArray()
                .put(new JSONObject().put("rtsp_uri", "rtsp://localhost:1/cam1").put("rtmp_uri", "rtmp://localhost:1/cam1"))
                .put(new JSONObject().put("rtmp_uri", "rtmp://localhost:1/cam2").put("mpeg_dash", "http://localhost:1/cam2.mpd"))
                .put(new JSONObject().put("mpeg_dash", "http://localhost:1/cam3.mpd").put("HLS", "http://localhost:1/cam3.m3u8"))
                .put(new JSONObject().put("HLS", PLAYABLE));
        slider.updateSliderVideoRealTime(channels);
        String[] expected = {"rtsp://localhost:1/cam1", "rtmp://localhost:1/cam2", "http://localhost:1/cam3.mpd", PLAYABLE};
        for (MyVideoPlayer player : slider.getPlayers()) {
            // getPlayerNum is 1-based, so it is shifted by one to index the expected array.
            assertEquals(expected[player.getPlayerNum() - 1], player.getExoPlayer().getUrl());
            // Right after starting, each player shows the loading circle.
            assertEquals("loading", shown(player));
        }

        List<String> refused = record(slider.getPlayers().get(0));
        List<String> playable = record(slider.getPlayers().get(3));
        // Port 1 refuses the connection, so the first player falls back to IDLE with the pause
        // overlay, while the fourth plays its tone to the end.
        waitFor(() -> refused.contains(Player.STATE_IDLE + " paused"));
        waitFor(() -> playable.contains(Player.STATE_ENDED + " paused"));
        assertTrue(playable.contains(Player.STATE_READY + " playing"));

        // The same urls again: nothing restarts
        playable.clear();
        // The same urls again record no state change and leave the fourth player paused, so a
        // player whose url is unchanged is not restarted.
        slider.updateSliderVideoRealTime(channels);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(), playable);
        assertEquals("paused", shown(slider.getPlayers().get(3)));
    }

    @Test
    public void aShortChannelArrayUpdatesOnlyThePlayersItCovers() throws Exception {
        // With only two channels, players 3 and 4 keep a null url in both MyVideoPlayer and its
        // ExoPlayer.
        slider.updateSliderVideoRealTime(channels(PLAYABLE, PLAYABLE));
        assertEquals(PLAYABLE, slider.getPlayers().get(1).getUrl());
        assertNull(slider.getPlayers().get(2).getUrl());
        assertNull(slider.getPlayers().get(3).getExoPlayer().getUrl());
    }

    /**
     * Each uri becomes one channel object holding only an HLS key, e.g. channels(a, b) gives
     * [{"HLS":a},{"HLS":b}].
     */
    private static JSONArray channels(String... hls) throws Exception {
        JSONArray channels = new JSONArray();
        for (String uri : hls) {
            channels.put(new JSONObject().put("HLS", uri));
        }
        return channels;
    }

    /**
     * Records each playback state the player reports, with the visuals shown at that moment.
     */
    private static List<String> record(MyVideoPlayer player) {
        List<String> states = new ArrayList<>();
        player.getPlayerview().getPlayer().addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Each entry is the state constant followed by the overlay, e.g.
                // Player.STATE_ENDED + " paused".
                states.add(playbackState + " " + shown(player));
            }
        });
        return states;
    }

    private static String shown(MyVideoPlayer player) {
        // Checked in order, so loading wins over paused, and paused wins over a visible player
        // view.
        if (player.findViewById(R.id.progress_circular).getVisibility() == View.VISIBLE) return "loading";
        if (player.findViewById(R.id.slidervideo_playerview_pause).getVisibility() == View.VISIBLE) return "paused";
        return player.getPlayerview().getVisibility() == View.VISIBLE ? "playing" : "none";
    }

    private static void assertIcon(int drawable, ImageView view) {
        // Compares the resource id the drawable was created from, not its pixels.
        assertEquals(drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s in all; after that the final assert fails if the
        // condition is still false.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // Advances the clock too, which the players' playback threads go by
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(condition.getAsBoolean());
    }
}
