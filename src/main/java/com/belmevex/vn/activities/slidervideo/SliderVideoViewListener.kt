package com.belmevex.vn.activities.slidervideo

/**
 * Told by SliderVideoView when its back button closes it and when its slider reaches the end of a
 * cycle, after the players have been stopped.
 */
interface SliderVideoViewListener {
    fun onSliderVideoViewClose()
    fun onPlayerControlMaxTimeReached()
}
