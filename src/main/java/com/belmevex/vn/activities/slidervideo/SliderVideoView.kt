/*
 * Builds a screen that pairs a map area and a car status readout with up to four video players,
 * driven by a one-second slider timer. The init block inflates the layout, wires the click
 * handlers and gives each player that has a playerview an Image_ExoPlayer, collecting them into
 * players. Callers then hand over a WebView with setMapView, push status with updateCarStatus and
 * push stream URLs with updateSliderVideoRealTime. startPlayerControl starts the timer through the
 * isPlayerControlPlaying setter. The timer wraps the slider at 100 and reports back through
 * SliderVideoViewListener. Fullscreen toggles for the map and for a single player save the
 * original layout params so they can be put back later.
 */
package com.belmevex.vn.activities.slidervideo

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.belmevex.vn.MainActivity
import com.belmevex.vn.R
import com.belmevex.vn.activities.HeaderPanel
import com.belmevex.vn.activities.IHeaderPanelBackClickListener
import com.belmevex.vn.activities.playerView.Image_ExoPlayer
import com.belmevex.vn.data.LanguageManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Timer
import java.util.TimerTask
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as its own header back-click listener and its own player-control listener, so play and
 * pause reach onPlayerControlPlay and onPlayerControlPause through the isPlayerControlPlaying
 * setter.
 */
class SliderVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs), IHeaderPanelBackClickListener, SliderVideoViewPlayerControlListener {
    private var headerPanel: HeaderPanel? = null
    private var playerControl: SeekBar? = null
    private var playerBtn: ImageView? = null
    private var carStatusLine1: TextView? = null
    private var carStatusLine2: TextView? = null
    private var mapView: ConstraintLayout? = null
    private var player1: MyVideoPlayer? = null
    private var player2: MyVideoPlayer? = null
    private var player3: MyVideoPlayer? = null
    private var player4: MyVideoPlayer? = null
    private var playersView: ViewGroup? = null
    /**
     * Holds only the players that had a playerview at init, so its size can be less than four;
     * playerNum, not list position, identifies a player elsewhere.
     */
    val players = ArrayList<MyVideoPlayer>()
    private var sliderMaxTime: TextView? = null
    /**
     * Pairs each playerNum with that player's layout params as they were before the first
     * single-player fullscreen; filled once and reused on every later restore.
     */
    var playerLayoutParam = ArrayList<Pair<Int?, ViewGroup.LayoutParams>>()
    private var listener: SliderVideoViewListener? = null

    private var toggleFullscreen: ImageView? = null

    /**
     * The map's layout params from before the first fullscreen switch, kept so
     * setMapViewNormalscreen can restore them; stays null until the map has gone fullscreen once.
     */
    private var mapViewLayoutParams: ViewGroup.LayoutParams? = null

    private var isMapViewFullscreen: Boolean = false
        set(value) {
            // Setting the same value again does nothing, so the layout and icon are only touched
            // on a real change.
            if (field == value) return

            field = value

            if (field) {
                setMapViewFullscreen()
                toggleFullscreen?.setImageResource(R.drawable.normal_screen_filled_50px)
            } else {
                setMapViewNormalscreen()
                toggleFullscreen?.setImageResource(R.drawable.full_screen_filled_50px)
            }
        }

    private var isPlayerFullscreen: Boolean = false

    private var timer: Timer? = null
    private var isPlayerControlPlaying: Boolean = false
        set(value) {
            // The early return keeps repeated true or false assignments from creating extra timers
            // or redrawing the button.
            if (field == value) return
            field = value

            (context as Activity).runOnUiThread {
                if (value) {
                    playerBtn?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pause_button_50))
                    onPlayerControlPlay()
                }
                else {
                    playerBtn?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circled_play_50))
                    onPlayerControlPause()
                }
            }
        }

    fun setOnEventListener(listener: SliderVideoViewListener) {
        this.listener = listener
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.slider_video_layout, this, true)

        headerPanel = findViewById(R.id.header_panel)
        playerControl = findViewById(R.id.slidervideo_seekbar)
        playerBtn = findViewById(R.id.slidervideo_playbtn)
        carStatusLine1 = findViewById(R.id.carstatus_line1)
        carStatusLine2 = findViewById(R.id.carstatus_line2)
        mapView = findViewById(R.id.slidervideo_mapview)
        toggleFullscreen = findViewById(R.id.toggle_fullscreen)
        player1 = findViewById(R.id.slidervideo_playerview_1)
        player2 = findViewById(R.id.slidervideo_playerview_2)
        player3 = findViewById(R.id.slidervideo_playerview_3)
        player4 = findViewById(R.id.slidervideo_playerview_4)
        sliderMaxTime = findViewById(R.id.slidervideo_maxtimer)
        playersView = findViewById(R.id.slidervideo_players)

        toggleFullscreen?.setOnClickListener {
            isMapViewFullscreen = !isMapViewFullscreen
        }

        playerBtn?.setOnClickListener {
            isPlayerControlPlaying = !isPlayerControlPlaying
        }

        headerPanel?.title = LanguageManager.get("SliderVideos")
        headerPanel?.setOnEventListener(this)

        player1?.let { p ->
            p.playerview?.let {
                // The cast requires the hosting context to be MainActivity; the last argument
                // matches the player's position among the four layout slots.
                p.exoPlayer = Image_ExoPlayer(context, context as MainActivity, it, 1)
                players.add(p)
            }
        }

        player2?.let { p ->
            p.playerview?.let {
                p.exoPlayer = Image_ExoPlayer(context, context as MainActivity, it, 2)
                players.add(p)
            }
        }

        player3?.let { p ->
            p.playerview?.let {
                p.exoPlayer = Image_ExoPlayer(context, context as MainActivity, it, 3)
                players.add(p)
            }
        }

        player4?.let { p ->
            p.playerview?.let {
                p.exoPlayer = Image_ExoPlayer(context, context as MainActivity, it, 4)
                players.add(p)
            }
        }

        // Tapping a player toggles between it alone and the normal grid
        for (p in players) {
            p.setOnClickListener {
                if (isPlayerFullscreen) {
                    setupPlayerViewNormal()
                }
                else {
                    setupPlayerViewFullscreen(p.playerNum)
                }
            }
        }
    }

    private fun setupPlayerViewFullscreen(playerNum: Int?) {
        // A player with no number cannot be matched below, so the view stays unchanged.
        if (playerNum == null) return

        isPlayerFullscreen = true

        // Remember the original layout of every player once, to restore it later
        if (playerLayoutParam.isEmpty()) {
            for (p in players) {
                playerLayoutParam.add(Pair(p.playerNum, p.layoutParams))
            }
        }

        players.filter { it.playerNum != playerNum }.forEach { p ->
            println("Hide ${p.playerNum}")
            p.hide()
        }

        // first throws if no player carries playerNum. LayoutParams(0,0) with all four parent
        // constraints means match-constraint, so the chosen player stretches to fill this layout.
        players.first { it.playerNum == playerNum }.let { p ->
            p.layoutParams = LayoutParams(0,0).apply {
                startToStart = LayoutParams.PARENT_ID
                endToEnd = LayoutParams.PARENT_ID
                topToTop = LayoutParams.PARENT_ID
                bottomToBottom = LayoutParams.PARENT_ID
            }
            println("Show ${p.playerNum}")
            p.show()
        }
    }

    private fun setupPlayerViewNormal() {
        isPlayerFullscreen = false

        for (p in players) {
            // If no params were saved for this player, the lookup gives null, which is assigned as
            // is.
            val param = playerLayoutParam.firstOrNull { it.first == p.playerNum }?.second
            p.layoutParams = param
            p.show()
        }
    }

    private fun setMapViewNormalscreen() {
        mapViewLayoutParams?.let {
            mapView?.layoutParams = it
        }
    }

    private fun setMapViewFullscreen() {
        // Only the first switch records the original params, so a later fullscreen never
        // overwrites them with fullscreen params.
        if (mapViewLayoutParams == null) {
            mapViewLayoutParams = mapView?.layoutParams
        }

        mapView?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
            topToTop = LayoutParams.PARENT_ID
            bottomToBottom = LayoutParams.PARENT_ID
            matchConstraintPercentHeight = 1f
        }
    }

    fun updateCarStatus(status: JSONObject?) {
        if (status != null) {
            // getString throws JSONException when a key is missing, so all four fields must be
            // present. For example, Address "Main St" and CarSpeed "40" give line one as "Main St
            // 40".
            val address = status.getString("Address")
            val carSpeed = status.getString("CarSpeed")
            val returnTime = status.getString("ReturnTime")
            val carStatus = status.getString("CarStatus")

            carStatusLine1?.text = "$address $carSpeed"
            carStatusLine2?.text = "$returnTime $carStatus"
            carStatusLine1?.visibility = View.VISIBLE
        }
        else {
            carStatusLine1?.text = "No data"
            carStatusLine2?.text = "No data"
            // Only the first line is hidden or shown; the second line stays visible and shows "No
            // data".
            carStatusLine1?.visibility = View.GONE
        }
    }

    fun setMapView(webview: WebView?) {
        if (webview == null) return
        // The cast requires the WebView to already sit in a ConstraintLayout; it is detached first
        // because a view can have only one parent.
        val parent = webview.parent as ConstraintLayout
        parent.removeView(webview)
        mapView?.addView(webview)
    }

    override fun onBackClickListener() {
        listener?.onSliderVideoViewClose()
    }

    override fun onPlayerControlPlay() {
        // A timer is created only when none exists, so a second play call while running doesn't
        // stack schedules.
        if (timer == null) {
            timer = Timer()
            // Advance the slider once a second; at 100 stop all players and restart from 0
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    playerControl?.let {
                        val progress = it.progress
                        if (progress >= 100) {
                            playerControl?.progress = 0
                            (context as Activity).runOnUiThread {
                                players.forEach { v -> v.stop() }
                            }
                            listener?.onPlayerControlMaxTimeReached()
                        }
                        else {
                            playerControl?.progress = progress + 1
                        }
                    }
                }
            }, 0, 1000)
        }
    }

    override fun onPlayerControlPause() {
        // A cancelled java.util.Timer can't be scheduled again, so the field is cleared and the
        // next play creates a new one.
        timer?.cancel()
        timer = null
    }

    fun startPlayerControl() {
        isPlayerControlPlaying = true
    }

    companion object {
        @JvmField
        var isFirstTime = true
    }

    /**
     * Gson fills these properties from JSON keys spelled exactly like the property names; any key
     * that is absent leaves its property null.
     */
    data class Channel(val rtsp_uri: String?, val rtmp_uri: String?, val mpeg_dash: String?, val HLS: String?)

    fun updateSliderVideoRealTime(channels: JSONArray) {
        try {
            val type = object : TypeToken<List<Channel>>() {}.type
            val channelList = Gson().fromJson<List<Channel>>(channels.toString(), type)

            // Players are numbered from 1, while channelList is indexed from 0. Player i takes
            // channel i-1. If the list is shorter than players, the index error is caught below
            // and the remaining players are left as they are.
            for (i in 1..players.size) {
                channelList[i-1].run {
                    // Prefer RTSP, then RTMP, MPEG-DASH and finally HLS
                    val uri = rtsp_uri ?: rtmp_uri ?: mpeg_dash ?: HLS
                    uri?.let { u ->
                        // Only restart a player whose stream URL has changed
                        players.firstOrNull { it.playerNum == i && it.url != u }?.let { p ->
                            (context as Activity).runOnUiThread {
                                p.url = u
                                p.start()
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // Any parse or index failure is only logged, so the players keep their current
            // streams.
            ex.printStackTrace()
        }
    }

    fun removeViewMapView() {
        mapView?.removeAllViews()
    }
}
