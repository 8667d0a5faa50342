/*
 * Confirm handler for a logout dialog, which dismisses the dialog and then calls Api.logout with
 * Api's current activity.
 */
package com.alvofen.classes

import android.app.AlertDialog
import android.view.View

class LogoutConfirmClickListener(private val alertDialog: AlertDialog): View.OnClickListener {
    override fun onClick(p0: View?) {
        this.alertDialog.dismiss()
        Api.logout(Api.activity)
    }
}
