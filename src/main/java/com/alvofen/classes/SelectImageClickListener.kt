/*
 * Item handler for an image-source dialog that matches the tapped entry's label. It opens the
 * OpenCamera activity, starts a gallery chooser, or dismisses the dialog. Results come back to the
 * given activity under REQUEST_CAMERA or REQUEST_GALLERY.
 */
package com.alvofen.classes

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.MediaStore
import com.alvofen.Constant
import com.alvofen.activities.OpenCamera

class SelectImageClickListener(private val items: Array<CharSequence>, private val activity: Activity): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, item: Int) {
        // Items are matched by exact label text, so the array must hold these strings verbatim;
        // any other label matches no branch and does nothing here.
        when {
            items[item] == "Take Photo" -> {
                val intent = Intent(activity, OpenCamera::class.java)
                // OpenCamera receives the TAKE_ACTION extra set to "image".
                intent.putExtra("TAKE_ACTION", "image")
                this.activity.startActivityForResult(intent, Constant.REQUEST_CAMERA)
            }
            items[item] == "Choose from Library" -> {

                val intent = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                intent.type = "image/*"
                this.activity.startActivityForResult(
                    Intent.createChooser(intent, "Select File"),
                    Constant.REQUEST_GALLERY
                )
            }
            items[item] == "Cancel" -> {
                dialog?.dismiss()
            }
        }
    }
}
