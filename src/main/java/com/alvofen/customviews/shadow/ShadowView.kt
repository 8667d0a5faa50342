package com.alvofen.customviews.shadow

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A FrameLayout that draws its children on a white rounded card with a soft shadow around it. The
 * shadow lies in extra padding, added to the padding the layout gives.
 */
class ShadowView : FrameLayout {
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init() }

  constructor(context: Context) : super(context) { init() }

  private val density = resources.displayMetrics.density
  private val shadowSize = SHADOW_DP * density
  private val cornerRadius = CORNER_DP * density
  private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val rect = RectF()

  private fun init() {
    setWillNotDraw(false)
    cardPaint.color = Color.WHITE
    val pad = Math.ceil(shadowSize.toDouble()).toInt()
    setPadding(paddingLeft + pad, paddingTop + pad, paddingRight + pad, paddingBottom + pad)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // The soft edge is a stack of rounded rects, each a step smaller and all faint, so the
    // shadow darkens towards the card. Plain drawing, so it works with hardware acceleration.
    for (i in 0 until STEPS) {
      val inset = shadowSize * i / STEPS
      rect.set(inset, inset + shadowSize / 3, width - inset, height - inset)
      shadowPaint.color = Color.argb(STEP_ALPHA, 0, 0, 0)
      canvas.drawRoundRect(rect, cornerRadius + shadowSize - inset, cornerRadius + shadowSize - inset, shadowPaint)
    }
    rect.set(shadowSize, shadowSize, width - shadowSize, height - shadowSize)
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, cardPaint)
  }

  companion object {
    private const val SHADOW_DP = 4f
    private const val CORNER_DP = 4f
    private const val STEPS = 6
    private const val STEP_ALPHA = 10
  }
}
