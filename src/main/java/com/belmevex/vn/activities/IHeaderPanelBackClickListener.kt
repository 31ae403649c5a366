package com.belmevex.vn.activities

/**
 * Told when the back button of a HeaderPanel is clicked.
 */
interface IHeaderPanelBackClickListener {
    fun onBackClickListener()
}
