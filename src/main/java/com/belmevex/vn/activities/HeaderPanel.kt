/*
 * Inflates the header_panel layout into this ConstraintLayout, keeps references to its back button
 * and title view, and relays back-button taps to an optional listener.
 */
package com.belmevex.vn.activities

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.belmevex.vn.R

class HeaderPanel @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {
    var title: String? = null
        set(value) {
            field = value
            textView?.text = value
        }
    private var back_btn: ImageView? = null
    private var textView: TextView? = null
    private var listener: IHeaderPanelBackClickListener? = null

    init{
        LayoutInflater.from(context).inflate(R.layout.header_panel, this, true)
        back_btn = findViewById(R.id.back_btn)
        textView = findViewById(R.id.title)
        // The lambda reads listener at tap time, so a listener set later through
        // setOnEventListener still receives taps, and a null listener makes taps do nothing.
        back_btn?.setOnClickListener {
            listener?.onBackClickListener()
        }
    }

    fun setOnEventListener(listener: IHeaderPanelBackClickListener?){
        this.listener = listener
    }
}
