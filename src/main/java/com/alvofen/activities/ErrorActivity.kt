/*
 * Shows a full-screen error picked by the "error_type" extra and lets the user retry. onCreate
 * sets the image, title and message for one of three error constants; any other value leaves the
 * layout unchanged. The refresh button checks the connection through Api. If online, it builds an
 * intent from the class of Api.activity, the screen last registered there, and finishes itself.
 */
package com.alvofen.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.classes.Api

import kotlinx.android.synthetic.main.activity_error.*

class ErrorActivity : AppCompatActivity() {

    // The empty body ignores Back, so the refresh button is the only way out of this screen.
    override fun onBackPressed() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)

        // The !! throws if the activity is started with no extras at all; a missing "error_type"
        // key gives null, which matches no branch.
        val error_type = intent.extras!!.getString("error_type")

        if (error_type == Constant.NO_INTERNET) {
            img_image.setImageResource(R.mipmap.no_wifi)
            tv_title.setText(getString(R.string.no_connection))
            tv_msg.setText(getString(R.string.msg_no_connection))
        } else if (error_type == Constant.CONNECTION_TIMEOUT) {
            img_image.setImageResource(R.mipmap.no_wifi)
            tv_title.setText(getString(R.string.connection_timeout))
            tv_msg.setText(getString(R.string.connection_timeout_msg))
        } else if (error_type == Constant.OOPS) {
            img_image.setImageResource(R.mipmap.no_record)
            tv_title.setText(getString(R.string.oops_msg))
            tv_msg.visibility = View.GONE
        }

        btn_refresh.setOnClickListener {
            // Disabled at once so repeated taps cannot start several activities; it is enabled
            // again after 500 ms only when still offline.
            btn_refresh.isEnabled = false
            if (Api.checkConnection(this)) {
                var intent: Intent

                // Reopen the screen that was active before the error; detail screens fall back to the event list
                try {
                    // Any exception while reading the stored activity sends the user to
                    // SplashActivity instead.
                    val class_name = Api.activity.javaClass.name

                    // Matching is by suffix of the fully qualified class name, so every class
                    // ending in DetailActivity goes to EventActivity.
                    if (class_name.endsWith("ProfileActivity") || class_name.endsWith("AnnouncementDetailActivity") || class_name.endsWith("DetailActivity")) {
                        intent = Intent(this, EventActivity::class.java)
                    } else if (class_name.endsWith("ErrorActivity")) {
                        intent = Intent(this, EventActivity::class.java)
                    } else if (class_name.endsWith("LoginActivity")) {
                        intent = Intent(this, LoginActivity::class.java)
                    } else {
                        // Any other screen is started as a new instance of its class, without the
                        // extras it was first opened with.
                        intent = Intent(this, Api.activity.javaClass)
                    }
                } catch (e: Exception) {
                    intent = Intent(this, SplashActivity::class.java)
                }
                startActivity(intent)
                finish()
            } else {
                Handler().postDelayed({
                    btn_refresh.isEnabled = true
                }, 500)

            }
        }
    }
}
