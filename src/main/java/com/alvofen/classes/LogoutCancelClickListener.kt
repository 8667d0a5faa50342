/*
 * Cancel handler for a logout dialog, which dismisses the dialog and nothing else.
 */
package com.alvofen.classes

import android.app.AlertDialog
import android.view.View

class LogoutCancelClickListener(private val alertDialog: AlertDialog): View.OnClickListener {
    override fun onClick(p0: View?) {
        alertDialog.dismiss()
    }
}
