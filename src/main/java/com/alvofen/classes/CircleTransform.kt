package com.alvofen.classes

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that crops a picture to the circle inscribed in its centred square: the
 * result is a square of the shorter side, transparent outside the circle.
 */
class CircleTransform : Transformation {

  override fun transform(source: Bitmap): Bitmap {
    val size = Math.min(source.width, source.height)

    // The shader is shifted so the centre square of the source lands on the new bitmap.
    val shift = Matrix()
    shift.setTranslate(-(source.width - size) / 2f, -(source.height - size) / 2f)
    val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    shader.setLocalMatrix(shift)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    paint.shader = shader

    // ARGB_8888 whatever the source's config, since the corners must be transparent.
    val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val radius = size / 2f
    Canvas(result).drawCircle(radius, radius, radius, paint)

    // Picasso's contract: a transformation that returns a new bitmap recycles the source.
    source.recycle()
    return result
  }

  override fun key(): String = "circle"
}
