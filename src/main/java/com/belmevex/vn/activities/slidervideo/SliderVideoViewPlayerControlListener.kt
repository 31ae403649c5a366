package com.belmevex.vn.activities.slidervideo

/**
 * Told when the play button switches the slider's timer on or off.
 */
interface SliderVideoViewPlayerControlListener {
    fun onPlayerControlPlay()
    fun onPlayerControlPause()
}
