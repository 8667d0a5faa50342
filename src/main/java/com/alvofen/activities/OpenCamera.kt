/*
 * Starts the camera app as soon as this activity is created, telling it to write the photo to a
 * fixed JPEG on external storage, then passes the camera's result code and data back to whoever
 * started this activity and closes. captureFile is set in onCreate before the capture intent is
 * built from it. The URI handed to the camera comes from a FileProvider on Android N and later and
 * is a plain file URI on older versions.
 */
package com.alvofen.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity

import com.alvofen.Constant
import com.alvofen.R

import java.io.File

class OpenCamera : AppCompatActivity() {
    lateinit var captureFile: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_camera)

        captureFile = File(Environment.getExternalStorageDirectory(), "captureImage.jpg")
        val fileProviderUri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileProviderUri = FileProvider.getUriForFile(this, "com.alvofen.provider", captureFile)
        } else {
            fileProviderUri = Uri.fromFile(captureFile)
        }
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileProviderUri)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            captureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LOCKED)
        } else {
            // Both calls use the same key, so the second replaces the first and the extra ends up
            // as portrait.
            captureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_NOSENSOR)
            captureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        // The requestCode is not checked on return. A recreated activity (saved state) already has
        // this capture's result on its way, so it asks for none again.
        if (savedInstanceState == null)
            startActivityForResult(captureIntent, Constant.REQUEST_CAMERA)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Every result, including a cancel, is forwarded unchanged and this activity closes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        setResult(resultCode, data)
        finish()
    }
}
