package com.alvofen.customviews.progress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/**
 * A circular busy indicator: a three-quarter arc in the theme's accent colour that turns once a
 * second. Each frame asks for the next one, so it only runs while the view is drawn (visible and
 * attached) and needs no stopping.
 */
class CircleProgressBar : View {
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  constructor(context: Context) : super(context)

  private val density = resources.displayMetrics.density
  private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    color = accentColor(context)
  }
  private val oval = RectF()

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // wrap_content gets a 48dp indicator instead of all the room the parent offers.
    val size = (DEFAULT_SIZE_DP * density).toInt()
    setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val w = width - paddingLeft - paddingRight
    val h = height - paddingTop - paddingBottom
    val diameter = Math.min(w, h).toFloat()
    if (diameter <= 0f) return

    // The stroke lies inside the square, centred in the content box.
    val stroke = diameter / 10f
    arcPaint.strokeWidth = stroke
    val left = paddingLeft + (w - diameter) / 2f + stroke / 2f
    val top = paddingTop + (h - diameter) / 2f + stroke / 2f
    oval.set(left, top, left + diameter - stroke, top + diameter - stroke)

    val angle = (SystemClock.uptimeMillis() % TURN_MS) * 360f / TURN_MS
    canvas.drawArc(oval, angle, SWEEP, false, arcPaint)
    postInvalidateOnAnimation()
  }

  private fun accentColor(context: Context): Int {
    // AppCompat themes set android:colorAccent from their colorAccent (API 21+).
    val value = TypedValue()
    return if (context.theme.resolveAttribute(android.R.attr.colorAccent, value, true) &&
        value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
      value.data
    } else {
      Color.DKGRAY
    }
  }

  companion object {
    private const val DEFAULT_SIZE_DP = 48
    private const val TURN_MS = 1000L
    private const val SWEEP = 270f
  }
}
