/*
 * Wraps a PlayerView in a layout with a loading spinner, a pause image and an overlay, and
 * switches between a loading look, a playing look and a paused look. Assigning exoPlayer hooks a
 * Player.EventListener onto it, so playback states drive those looks: idle and ended give the
 * paused look, and ready gives the playing look. start() and stop() issue calls to the player.
 * Separately, hide() and show() toggle the whole player root and remember the PlayerView's
 * visibility between the two calls.
 */
package com.belmevex.vn.activities.slidervideo

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout

import com.belmevex.vn.R
import com.belmevex.vn.activities.playerView.Image_ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

class MyVideoPlayer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {
        public var playerview: PlayerView? = null
            private set
        private var progressCircular: ProgressBar? = null
        private var pauseImg: ImageView? = null
        /**
         * Each non-null assignment registers this view's state listener on the new player, while
         * assigning null registers nothing.
         */
        public var exoPlayer: Image_ExoPlayer? = null
            set(value) {
                field = value
                value?.let { setEventListener(it, this) }
            }
        public var url: String? = null
        private var overlayView: View? = null
        public var isHide = false
        /**
         * Null until the first hide(), so show() then falls back to VISIBLE.
         */
        public var oldPlayerStatus: Int? = null
        private var playerRootView: ConstraintLayout? = null

        init{
                LayoutInflater.from(context).inflate(R.layout.video_player_view, this, true)
                progressCircular = findViewById(R.id.progress_circular)
                playerview = findViewById(R.id.playerview)
                pauseImg = findViewById(R.id.slidervideo_playerview_pause)
                overlayView = findViewById(R.id.overlay_player_view)
                playerRootView = findViewById(R.id.playerRootView)
        }

        public val playerNum: Int?
                get() = exoPlayer?.getPlayerNum()

        // Hides the player views, remembering the player's visibility for show()
        public fun hide(){
                // Without this guard, a second hide() would capture the already-INVISIBLE value
                // into oldPlayerStatus, and show() would leave the PlayerView hidden.
                if(isHide) return
                isHide = true
                playerRootView?.visibility = View.INVISIBLE
                oldPlayerStatus = playerview?.visibility
                playerview?.visibility = View.INVISIBLE
        }
        public fun show(){
                if(!isHide) return
                isHide = false
                playerRootView?.visibility = View.VISIBLE
                // Restoring the saved value keeps a PlayerView that was INVISIBLE from loading or
                // pause invisible after show().
                playerview?.visibility = oldPlayerStatus ?: View.VISIBLE
        }

        /**
         * Either a null view or a null visibility leaves everything unchanged.
         */
        public fun changeVisibility(view: View?, visibility: Int?) {
                if (view == null) return
                visibility?.let {
                        view.visibility = it
                }
        }

        public fun loading(){
                println("MyVideoPlayer ~ Player $playerNum is loading")
                changeVisibility(pauseImg, View.INVISIBLE)
                changeVisibility(progressCircular, View.VISIBLE)
                changeVisibility(overlayView, View.VISIBLE)
                changeVisibility(playerview, View.INVISIBLE)
        }

        public fun playing(){
                println("MyVideoPlayer ~ Player $playerNum is playing")
                changeVisibility(pauseImg, View.INVISIBLE)
                changeVisibility(progressCircular, View.INVISIBLE)
                changeVisibility(overlayView, View.INVISIBLE)
                changeVisibility(playerview, View.VISIBLE)

        }

        /**
         * Gives the same visibility as stop(), but pause only changes views and does not call the
         * player.
         */
        public fun pause(){
                println("MyVideoPlayer ~ Player $playerNum is pausing")
                changeVisibility(pauseImg, View.VISIBLE)
                changeVisibility(progressCircular, View.INVISIBLE)
                changeVisibility(overlayView, View.VISIBLE)
                changeVisibility(playerview, View.INVISIBLE)
        }

        public fun stop(){
                println("MyVideoPlayer ~ Player $playerNum is stop")
                changeVisibility(pauseImg, View.VISIBLE)
                changeVisibility(progressCircular, View.INVISIBLE)
                changeVisibility(overlayView, View.VISIBLE)
                changeVisibility(playerview, View.INVISIBLE)
                exoPlayer?.onStart("")
                exoPlayer?.onStop()
        }

        public fun start(){
                // Only a new URL triggers loading. With url "b" while the player reports "a",
                // loading() runs and onStart("b") is called, and with url "a" nothing happens. If
                // exoPlayer is null, getUrl() yields null, so a non-null url still shows the
                // loading look while onStart is skipped.
                if(url != null && url != exoPlayer?.getUrl()){
                        loading()
                        exoPlayer?.onStart(url)
                }
        }

        /**
         * The view is passed in explicitly, so the callbacks act on myVideoPlayer, and the
         * exoPlayer setter passes itself.
         */
        public fun setEventListener(player: Image_ExoPlayer, myVideoPlayer: MyVideoPlayer){
                player.setEventListener(object : Player.EventListener {
                        override fun onLoadingChanged(isLoading: Boolean) {
                                println("Player.EventListener ${player.getPlayerNum()} onLoadingChanged: $isLoading")
                        }
                        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                                // STATE_BUFFERING has no branch, so it keeps the current look.
                                // playWhenReady is not checked, so a player that is ready but
                                // paused still gets the playing look.
                                when(playbackState){
                                        Player.STATE_IDLE ->{
                                                myVideoPlayer.pause()
                                        }
                                        Player.STATE_READY ->{myVideoPlayer.playing()}
                                        Player.STATE_ENDED ->{myVideoPlayer.pause()}
                                }
                                println("Player.EventListener ${player.getPlayerNum()} onPlayerStateChanged: $playbackState")
                        }
                        // These callbacks are left empty, so only state changes affect the view.
                        override fun onSeekProcessed() {

                        }
                        override fun onPositionDiscontinuity(reason: Int) {

                        }
                        override fun onRepeatModeChanged(repeatMode: Int) {

                        }
                        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

                        }
                })
        }
}
