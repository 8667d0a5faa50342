package com.alvofen.imagecompression

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes a smaller JPEG copy of a picture into the app's cache ("compressed" folder): scaled down,
 * keeping its aspect, to fit within maxWidth x maxHeight (never scaled up), at the given JPEG
 * quality.
 * Build it with [Builder].
 */
class Compressor private constructor(
    private val context: Context,
    private val maxWidth: Float,
    private val maxHeight: Float,
    private val quality: Int) {

  class Builder(private val context: Context) {
    private var maxWidth = 612f
    private var maxHeight = 816f
    private var quality = 80

    fun setMaxWidth(maxWidth: Float): Builder { this.maxWidth = maxWidth; return this }

    fun setMaxHeight(maxHeight: Float): Builder { this.maxHeight = maxHeight; return this }

    /** JPEG quality, 0 to 100. */
    fun setQuality(quality: Int): Builder { this.quality = quality; return this }

    fun build(): Compressor = Compressor(context, maxWidth, maxHeight, quality.coerceIn(0, 100))
  }

  /**
   * Returns the new file, or null when the picture can't be decoded or the copy can't be written.
   * It returns null rather than throwing because CropActivity calls it on an AsyncTask, where a
   * throw would crash the app, and it falls back to the original path on null.
   */
  fun compressToFile(imageFile: File): File? {
    val bounds = BitmapFactory.Options()
    bounds.inJustDecodeBounds = true
    decode(imageFile, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

    val target = fitSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight)

    val options = BitmapFactory.Options()
    options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, target[0], target[1])
    val decoded = decode(imageFile, options) ?: return null

    var bitmap = decoded
    if (bitmap.width != target[0] || bitmap.height != target[1]) {
      bitmap = Bitmap.createScaledBitmap(decoded, target[0], target[1], true)
      if (bitmap !== decoded) decoded.recycle()
    }

    val folder = File(context.cacheDir, "compressed")
    folder.mkdirs()
    val out = File(folder, imageFile.nameWithoutExtension + ".jpg")
    return try {
      val written = FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
      if (written) out else null
    } catch (e: IOException) {
      null
    } finally {
      bitmap.recycle()
    }
  }

  companion object {
    /** Decodes through our own stream; a missing or unreadable file gives null. */
    internal fun decode(file: File, options: BitmapFactory.Options): Bitmap? {
      return try {
        FileInputStream(file).use { BitmapFactory.decodeStream(it, null, options) }
      } catch (e: IOException) {
        null
      }
    }

    /**
     * The size of a width x height picture scaled down to fit maxWidth x maxHeight, keeping its
     * aspect; a picture that already fits keeps its size. Each side is at least 1.
     */
    internal fun fitSize(width: Int, height: Int, maxWidth: Float, maxHeight: Float): IntArray {
      val scale = minOf(1f, maxWidth / width, maxHeight / height)
      return intArrayOf(
          Math.max(1, Math.round(width * scale)),
          Math.max(1, Math.round(height * scale)))
    }

    /**
     * The largest power of two to decode with that still gives at least the target size, so a
     * big picture is decoded cheaply and then scaled down without losing detail.
     */
    internal fun sampleSize(width: Int, height: Int, targetWidth: Int, targetHeight: Int): Int {
      var sample = 1
      while (width / (sample * 2) >= targetWidth && height / (sample * 2) >= targetHeight) {
        sample *= 2
      }
      return sample
    }
  }
}
