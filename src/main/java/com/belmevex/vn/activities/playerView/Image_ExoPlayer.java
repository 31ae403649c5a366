package com.belmevex.vn.activities.playerView;

import android.content.Context;

import com.belmevex.vn.MainActivity;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * The ExoPlayer behind one player tile of the slider video screen, shown in the tile's PlayerView.
 */
public class Image_ExoPlayer {
    private final SimpleExoPlayer player;
    // The player slot, from 1 to 4.
    private final int playerNum;
    private String url;

    public Image_ExoPlayer(Context context, MainActivity activity, PlayerView playerView, int playerNum) {
        this.playerNum = playerNum;
        player = new SimpleExoPlayer.Builder(context).build();
        playerView.setPlayer(player);
    }

    public int getPlayerNum() {
        return playerNum;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Keeps the url and plays it unless it is empty. The media source (DASH, HLS, RTSP or
     * progressive) is chosen from the uri.
     */
    public void onStart(String url) {
        this.url = url;
        if (url == null || url.isEmpty()) return;
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
    }

    public void onStop() {
        player.stop();
    }

    public void setEventListener(Player.EventListener listener) {
        player.addListener(listener);
    }
}
