/*
 * Hides the soft keyboard on every touch and returns false, so the view still handles the event.
 */
package com.alvofen.classes

import android.app.Activity
import android.view.MotionEvent
import android.view.View

class SetupUiTouchListener(private val  iactivity: Activity): View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        Api.hideSoftKeyboard(this.iactivity)
        return false
    }
}
