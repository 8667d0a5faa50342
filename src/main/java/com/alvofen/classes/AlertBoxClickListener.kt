/*
 * Click handler that only dismisses the alert dialog it was built with.
 */
package com.alvofen.classes

import android.app.AlertDialog
import android.view.View

class AlertBoxClickListener(private val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(p0: View?) {
        this.alertDialog.dismiss()
    }
}
