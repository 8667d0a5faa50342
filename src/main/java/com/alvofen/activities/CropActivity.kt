/*
 * Loads the image named by the intent's data URI into a crop view and lets the user save a crop or
 * cancel. ImageCompressor runs first, showing the progress bar and shrinking the image in the
 * background. When it finishes, it reveals the crop layout and hands the crop view the compressed
 * path, or the original one. Save crops the image, writes it with bitmapConvertToFile and records
 * the outcome in Api.CROP_DONE and Api.BITMAP_FILE. Cancel and back clear Api.CROP_DONE instead.
 */
package com.alvofen.activities

import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.LinearLayout
import com.alvofen.R
import com.alvofen.classes.Api
import com.alvofen.customviews.progress.CircleProgressBar
import com.alvofen.imagecompression.Compressor
import kotlinx.android.synthetic.main.activity_crop.*
import java.io.File
import java.io.FileOutputStream

class CropActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)

        val selected_image = intent.data

        val lCompressor = ImageCompressor()
        // The URI goes in as a string, and the crop view gets its image only later, in
        // onPostExecute.
        lCompressor.execute(selected_image!!.toString());

        btn_save.setOnClickListener(View.OnClickListener {
            // While the crop view reports a scale change in progress, the click is ignored and
            // nothing is saved.
            if (!img_crop_view.isChangingScale) {
                try {
                    val bitmap = img_crop_view.croppedImage
                    val f = bitmapConvertToFile(bitmap)
                    // The flag is set and the screen closed only when this check passes. Any
                    // exception while cropping or saving leaves the activity open, with an error.
                    if (f.absolutePath != "") {
                        Api.CROP_DONE = true
                        this@CropActivity.finish()
                    }
                } catch (e: Exception) {
                    Api.alertBox(this@CropActivity, getString(R.string.error), e.toString())
                }

            }
        })

        btn_cancel.setOnClickListener {
            Api.CROP_DONE = false
            this@CropActivity.finish()
        }
    }

    /**
     * An inner class, so its callbacks can reach the activity's views and img_crop_view.
     */
    private inner class ImageCompressor : AsyncTask<String, Void, Boolean>() {
        internal var compress_path: File? = null
        var original_image_path: String = ""

        override fun doInBackground(vararg params: String): Boolean {

            // Kept as the fallback when compression yields no file
            original_image_path = params[0]

            // The image is bounded to 1024 by 768 at JPEG quality 100. A null result from
            // compressToFile means no compressed file, so the task reports false.
            compress_path = Compressor.Builder(this@CropActivity)
                    .setMaxWidth(1024f)
                    .setMaxHeight(768f)
                    .setQuality(100)
                    .build()
                    .compressToFile(File(params[0]))

            return compress_path != null
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val pb = findViewById<CircleProgressBar>(R.id.progress_bar)
            pb.visibility = View.VISIBLE
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)

            val pb = findViewById<CircleProgressBar>(R.id.progress_bar)
            pb.visibility = View.GONE

            val lin_crop = findViewById<LinearLayout>(R.id.lin_crop)
            lin_crop.visibility = View.VISIBLE

            // For example, if the task returned false, img_path becomes the intent's URI string as
            // given.
            var img_path: String = ""

            if (result) {
                img_path = compress_path!!.absolutePath
            } else {
                img_path = original_image_path
            }

            Api.consoleLog("Image Editing path == " + img_path)

            img_crop_view.setImageFilePath(img_path)
            // A 1:1 ratio keeps every crop square.
            img_crop_view.setAspectRatio(1, 1);
        }
    }

    /**
     * Always writes to the same temp.jpg in the external storage root, so each save overwrites the
     * last. A failed write throws to the caller, so no file is returned for it.
     */
    fun bitmapConvertToFile(bitmap: Bitmap): File {

        var out: FileOutputStream? = null

        try {
            // The file is kept in Api.BITMAP_FILE, which is also what the method returns.
            Api.BITMAP_FILE = File(Environment.getExternalStorageDirectory(), "temp" + ".jpg")
            out = FileOutputStream(Api.BITMAP_FILE)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)

            // Registers the new file with the media scanner. Both callbacks do nothing with the
            // result.
            MediaScannerConnection.scanFile(this,
                    arrayOf(Api.BITMAP_FILE.absolutePath), null,
                    object : MediaScannerConnection.MediaScannerConnectionClient {
                        override fun onMediaScannerConnected() {

                        }

                        override fun onScanCompleted(path: String, uri: Uri) {
                            runOnUiThread(Runnable {
                            })
                        }
                    })

        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            // Runs on success and on failure, so the stream is closed either way. Errors while
            // flushing or closing are swallowed, so only an exception from the try block reaches
            // the caller.
            try {
                if (out != null) {
                    out.flush()
                    out.close()
                }
            } catch (e: Exception) {
            }

        }
        return Api.BITMAP_FILE
    }

    /**
     * Back works like cancel: it clears the flag before closing.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Api.CROP_DONE = false
        this@CropActivity.finish()
    }
}
