/*
 * Shows the text from the "message" extra with a button that opens the app's Play Store page, and
 * ignores back so the screen cannot be left that way; the !! makes a launch without extras throw.
 */
package com.alvofen.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.alvofen.R

class VersionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_version)

        val extras = intent.extras

        val tv_msg = findViewById<TextView>(R.id.tv_msg)
        tv_msg.setText(extras!!.getString("message"))

        findViewById<Button>(R.id.btn_update).setOnClickListener(View.OnClickListener {
            val url = "https://play.google.com/store/apps/details?id=com.alvofen"
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(browserIntent)
        })
    }

    /**
     * The empty body skips super, so back neither finishes nor leaves this activity.
     */
    override fun onBackPressed() {

    }
}
