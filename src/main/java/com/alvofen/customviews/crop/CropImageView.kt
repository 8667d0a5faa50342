package com.alvofen.customviews.crop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import com.alvofen.imagecompression.Compressor
import java.io.File

/**
 * Shows a picture, fitted and centred, under a crop frame. One finger drags the frame, a pinch
 * resizes it; it always stays inside the picture and keeps the aspect of [setAspectRatio].
 * [croppedImage] is the part of the picture inside the frame.
 *
 * The frame is kept in bitmap pixels, so it does not depend on the view's size: it is mapped to
 * the screen only to draw it and to turn finger moves into bitmap pixels.
 */
class CropImageView : ImageView {
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init() }

  constructor(context: Context) : super(context) { init() }

  /** True while a pinch resizes the frame; the frame is not final then. */
  var isChangingScale = false
    private set

  /** The part of the shown picture inside the frame. Throws when no picture is shown. */
  val croppedImage: Bitmap
    get() {
      val picture = bitmap ?: throw IllegalStateException("No picture to crop")
      val r = cropRect(picture.width, picture.height)
      return Bitmap.createBitmap(picture, r.left, r.top, r.width(), r.height())
    }

  private var bitmap: Bitmap? = null
  // Crop frame in bitmap pixels; empty while no picture is shown.
  private val frame = RectF()
  // 0 while no aspect is set: the frame is then free and starts as the whole picture.
  private var aspectX = 0
  private var aspectY = 0

  private val density = resources.displayMetrics.density
  private val dimPaint = Paint().apply { color = DIM_COLOR }
  private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    color = BORDER_COLOR
    strokeWidth = BORDER_DP * density
  }
  private val shown = RectF()
  private val frameOnView = RectF()
  private lateinit var scaleDetector: ScaleGestureDetector
  private var lastX = 0f
  private var lastY = 0f

  private fun init() {
    // pictureRect() repeats FIT_CENTER's placement, so the scale type must be this one.
    scaleType = ScaleType.FIT_CENTER
    scaleDetector = ScaleGestureDetector(context, ScaleListener())
    // Quick scale (double tap then drag) would turn a plain drag into a resize.
    scaleDetector.isQuickScaleEnabled = false
  }

  /** Shows the picture in this file (a plain path or a file: URI), downsampled to at most 2048 px a side. */
  fun setImageFilePath(path: String) {
    val file = if (path.startsWith("file:")) Uri.parse(path).path ?: path else path
    val decoded = decode(file)
    bitmap = decoded
    if (decoded != null) setImageBitmap(decoded) else setImageDrawable(null)
    resetFrame()
  }

  /** Gives the frame this aspect (width : height), as large as fits the picture and centred. */
  fun setAspectRatio(aspectX: Int, aspectY: Int) {
    require(aspectX > 0 && aspectY > 0) { "Aspect must be positive: $aspectX:$aspectY" }
    this.aspectX = aspectX
    this.aspectY = aspectY
    resetFrame()
  }

  private fun decode(path: String): Bitmap? {
    val bounds = BitmapFactory.Options()
    bounds.inJustDecodeBounds = true
    Compressor.decode(File(path), bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val options = BitmapFactory.Options()
    options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight)
    return Compressor.decode(File(path), options)
  }

  /** The smallest power of two that brings the longer side to MAX_SIDE or less. */
  private fun sampleSize(width: Int, height: Int): Int {
    val longer = Math.max(width, height)
    var sample = 1
    // Rounded up, in case the decoder rounds a sampled side up.
    while ((longer + sample - 1) / sample > MAX_SIDE) sample *= 2
    return sample
  }

  private fun resetFrame() {
    val picture = bitmap
    if (picture == null) {
      frame.setEmpty()
    } else {
      largestFrame(picture.width.toFloat(), picture.height.toFloat(), frame)
    }
    invalidate()
  }

  /** The largest frame of the aspect (the whole picture when none is set) in a w x h picture, centred. */
  private fun largestFrame(w: Float, h: Float, out: RectF) {
    var frameW = w
    var frameH = h
    if (aspectX > 0) {
      // A picture wider than the aspect gives the frame its full height, else its full width.
      if (w * aspectY > h * aspectX) frameW = h * aspectX / aspectY else frameH = w * aspectY / aspectX
    }
    val left = (w - frameW) / 2f
    val top = (h - frameH) / 2f
    out.set(left, top, left + frameW, top + frameH)
  }

  /**
   * The frame in whole bitmap pixels, inside a w x h picture. With an aspect the height is worked
   * out from the rounded width, so 1:1 always gives a square.
   */
  private fun cropRect(w: Int, h: Int): Rect {
    var cropW = Math.round(frame.width()).coerceIn(1, w)
    var cropH: Int
    if (aspectX > 0) {
      cropH = Math.round(cropW.toFloat() * aspectY / aspectX)
      if (cropH > h) {
        cropH = h
        cropW = Math.round(cropH.toFloat() * aspectX / aspectY).coerceIn(1, w)
      }
      cropH = cropH.coerceIn(1, h)
    } else {
      cropH = Math.round(frame.height()).coerceIn(1, h)
    }
    val left = Math.round(frame.left).coerceIn(0, w - cropW)
    val top = Math.round(frame.top).coerceIn(0, h - cropH)
    return Rect(left, top, left + cropW, top + cropH)
  }

  /**
   * Puts where the picture is drawn into [out]: FIT_CENTER in the box inside the padding. False
   * before layout or without a picture.
   */
  private fun pictureRect(out: RectF): Boolean {
    val picture = bitmap ?: return false
    val boxW = (width - paddingLeft - paddingRight).toFloat()
    val boxH = (height - paddingTop - paddingBottom).toFloat()
    if (boxW <= 0f || boxH <= 0f) return false
    val scale = Math.min(boxW / picture.width, boxH / picture.height)
    val left = paddingLeft + (boxW - picture.width * scale) / 2f
    val top = paddingTop + (boxH - picture.height * scale) / 2f
    out.set(left, top, left + picture.width * scale, top + picture.height * scale)
    return true
  }

  /** Moves the frame by dx, dy bitmap pixels, stopping at the picture's edges. */
  private fun moveFrame(dx: Float, dy: Float) {
    frame.offset(dx, dy)
    keepInside()
    invalidate()
  }

  /**
   * Resizes the frame about its centre, keeping its shape: no larger than the picture and no
   * smaller than [minSide] bitmap pixels on its shorter side (unless the picture is smaller).
   */
  private fun scaleFrame(factor: Float, minSide: Float) {
    val picture = bitmap ?: return
    val most = Math.min(picture.width / frame.width(), picture.height / frame.height())
    val least = Math.min(Math.max(minSide / frame.width(), minSide / frame.height()), most)
    val f = factor.coerceIn(least, most)
    val halfW = frame.width() * f / 2f
    val halfH = frame.height() * f / 2f
    val cx = frame.centerX()
    val cy = frame.centerY()
    frame.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH)
    keepInside()
    invalidate()
  }

  /** Shifts the frame back inside the picture; it is never larger, so a shift is enough. */
  private fun keepInside() {
    val picture = bitmap ?: return
    val dx = when {
      frame.left < 0f -> -frame.left
      frame.right > picture.width -> picture.width - frame.right
      else -> 0f
    }
    val dy = when {
      frame.top < 0f -> -frame.top
      frame.bottom > picture.height -> picture.height - frame.bottom
      else -> 0f
    }
    frame.offset(dx, dy)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    val picture = bitmap
    if (picture == null || frame.isEmpty || !pictureRect(shown)) return super.onTouchEvent(event)
    scaleDetector.onTouchEvent(event)
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        parent?.requestDisallowInterceptTouchEvent(true)
        lastX = event.x
        lastY = event.y
      }
      // Follow a finger that stays down, so the frame does not jump when fingers come and go.
      MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
        val keep = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.actionIndex == 0) 1 else 0
        lastX = event.getX(keep)
        lastY = event.getY(keep)
      }
      MotionEvent.ACTION_MOVE -> {
        if (!isChangingScale) {
          // View pixels per bitmap pixel.
          val scale = shown.width() / picture.width
          moveFrame((event.x - lastX) / scale, (event.y - lastY) / scale)
        }
        lastX = event.x
        lastY = event.y
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isChangingScale = false
    }
    return true
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val picture = bitmap ?: return
    if (frame.isEmpty || !pictureRect(shown)) return
    val scale = shown.width() / picture.width
    frameOnView.set(shown.left + frame.left * scale, shown.top + frame.top * scale,
        shown.left + frame.right * scale, shown.top + frame.bottom * scale)

    // Dim the whole view outside the frame, then outline the frame.
    val w = width.toFloat()
    val h = height.toFloat()
    val f = frameOnView
    canvas.drawRect(0f, 0f, w, f.top, dimPaint)
    canvas.drawRect(0f, f.bottom, w, h, dimPaint)
    canvas.drawRect(0f, f.top, f.left, f.bottom, dimPaint)
    canvas.drawRect(f.right, f.top, w, f.bottom, dimPaint)
    canvas.drawRect(f, borderPaint)
  }

  private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
      isChangingScale = true
      return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
      val picture = bitmap
      if (picture != null && pictureRect(shown)) {
        // The smallest frame is MIN_FRAME_DP on screen, in bitmap pixels.
        val minSide = MIN_FRAME_DP * density * picture.width / shown.width()
        scaleFrame(detector.scaleFactor, minSide)
      }
      return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
      isChangingScale = false
    }
  }

  companion object {
    private const val MAX_SIDE = 2048
    private const val MIN_FRAME_DP = 48f
    private const val BORDER_DP = 2f
    private const val DIM_COLOR = 0x99000000.toInt()
    private const val BORDER_COLOR = 0xCCFFFFFF.toInt()
  }
}
