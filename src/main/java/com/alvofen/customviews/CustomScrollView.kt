package com.alvofen.customviews

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class CustomScrollView : ScrollView {
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

  constructor(context: Context) : super(context) {}

  internal var parentPager: ViewPager? = null
  internal var touchX: Float = 0f
  internal var touchY: Float = 0f

  fun setParentPager(parentPager: ViewPager) {
    this.parentPager = parentPager
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {

        // get ready to detect movement
        touchX = event.x
        touchY = event.y

        return super.onTouchEvent(event)
      }

      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        // clear x and y to be safe
        touchX = 0f
        touchY = 0f
        return super.onTouchEvent(event)
      }

      // Only horizontal distance from the ACTION_DOWN point is measured. If no ACTION_DOWN was
      // seen, touchX is 0, so this is just event.x.
      MotionEvent.ACTION_MOVE -> {
        val distanceX = Math.abs(touchX - event.x)
        // determine if we are in a vertical scroll
        if (distanceX < 40) {
          return super.onTouchEvent(event)
        } else {
          // horizontal movement is handed to the viewPager (to scroll left/right)
          return if (parentPager != null) parentPager!!.onTouchEvent(event) else false
        }
      }
    }

    return super.onTouchEvent(event)
  }
}
