/*
 * Click handler for an add-event dialog: it either sends the typed text through Api and closes the
 * dialog, or shows an error toast.
 */
package com.alvofen.classes

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.alvofen.R

class AddEventAlertBoxClickListener (private val etMessage: EditText, private val alertDialog: AlertDialog, private val context: Context): View.OnClickListener {
    override fun onClick(p0: View?) {

        // Only the exact empty string is rejected, so text made only of spaces is still sent and
        // closes the dialog.
        if(etMessage.text.toString() != ""){
            this.alertDialog.dismiss()
            Api.addEvents(etMessage.text.toString())
        }else{

            Toast.makeText(Api.activity, context.getString(R.string.error_event_code), Toast.LENGTH_LONG).show()
        }

    }
}
