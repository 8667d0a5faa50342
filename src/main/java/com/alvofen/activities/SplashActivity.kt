/*
 * Shows the splash layout with the stored sponsor image and, after a delay of the sponsor's
 * interval in seconds, sends the user to login when no token is saved or otherwise to the home
 * flow. Api.activity is set to this activity before any other Api call. homeScreen opens the
 * announcement detail for launches marked as coming from a notification and falls back to
 * EventActivity when the launch extras are missing. sponsor_callback reads Api.RESPONSE and
 * redraws the sponsor image when its status equals Constant.SUCCESS.
 */
package com.alvofen.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.classes.Api
import com.alvofen.modal.Sponsor

import org.json.JSONException

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Api.activity = this

        Api.consoleLog("splash screen")

        Api.saveDeviceDetail(this)
        val sponsor = Api.getSponsor(this)
        Api.consoleLog("interval  " + sponsor.interval)
        setImage(Api.getSponsor(this))

        // Converts the interval from seconds to milliseconds, e.g. 3 gives 3000.
        val splashTime = sponsor.interval.times(1000)
        Api.sponsor()

        Handler().postDelayed(object : Runnable {
            override fun run() {
                // An empty stored token means no session, so the login screen is shown.
                if (Api.getData(this@SplashActivity,Constant.PREF_TOKEN) != "") {
                    homeScreen()
                } else {
                    loginScreen()
                }
            }
        }, splashTime)
    }

    fun loginScreen() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        // finishAffinity closes this activity and those below it in the task, so back does not
        // return to the splash.
        finishAffinity()
    }

    fun homeScreen() {
        try {
            // The !! on extras and on come_from throw when the activity was started without them,
            // e.g. from the launcher; the catch below turns that into opening EventActivity.
            val extras = intent.extras!!
            val come_from = extras.getString(Constant.KEY_COME_FROM)!!
            Api.consoleLog("come_from " + come_from)
            if (come_from == "notification") {
                // Either id may be null and is forwarded as it is.
                val event_id = extras.getString(Constant.KEY_EVENT_ID)
                val announcement_id = extras.getString(Constant.KEY_ANNOUNCEMENT_ID)
                val announcement_intent = Intent(this, AnnouncementDetailActivity::class.java)
                announcement_intent.putExtra(Constant.KEY_COME_FROM, "notification")
                announcement_intent.putExtra(Constant.KEY_EVENT_ID, event_id)
                announcement_intent.putExtra(Constant.KEY_ANNOUNCEMENT_ID, announcement_id)
                startActivity(announcement_intent)
                finishAffinity()
            }

        } catch (e: Exception) {
            val intent = Intent(this, EventActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    fun setImage(sponsor: Sponsor) {
        // An empty image leaves the view as the layout defines it and adds no click listener.
        if (sponsor.image != "") {
            val image = sponsor.image
            Api.showSponsorImage(image, findViewById(R.id.img_sponsor))
            findViewById<ImageView>(R.id.img_sponsor).setOnClickListener({
                // A tap opens the sponsor URL in a browser only when one is set; NEW_TASK lets it
                // start in its own task.
                if (sponsor.url != "") {
                    var browserIntent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(sponsor.url))
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(browserIntent)
                }
            })
        }
    }

    @Throws(JSONException::class)
    fun sponsor_callback() {
        // getString throws JSONException when the status key is absent, which the @Throws declares
        // to callers.
        if (Api.RESPONSE.getString(Constant.STATUS) == Constant.SUCCESS) {
            var sponsor = Api.getSponsor(this)
            setImage(sponsor)
        }
    }
}
