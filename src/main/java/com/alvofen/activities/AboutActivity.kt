/*
 * Shows a screen of "about" text fetched through Api. onCreate sets up the toolbar with a back
 * arrow and starts the request. about_api_event_callback later reads the shared Api.RESPONSE, so
 * it must run only after that response is filled.
 */
package com.alvofen.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.classes.Api

class AboutActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setTitle(R.string.about_api_event)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        if (supportActionBar != null) {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // The text stays empty until about_api_event_callback runs.
        Api.getAboutApiEvent(this)
    }


    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId


        when (id) {
            // The toolbar's up arrow arrives as android.R.id.home, and finishing closes this
            // screen.
            android.R.id.home -> {
                this.finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)

        }

    }

    fun about_api_event_callback() {
        try {
            // A STATUS equal to SUCCESS puts MESSAGE on screen. Any other status shows MESSAGE in
            // an alert instead.
            if (Api.RESPONSE.getString(Constant.STATUS) == Constant.SUCCESS) {
                val tv_about = findViewById<TextView>(R.id.tv_about)
                tv_about.text = Api.RESPONSE.getString(Constant.MESSAGE)
                // ScrollingMovementMethod lets a long message scroll inside the TextView.
                findViewById<TextView>(R.id.tv_about).movementMethod = ScrollingMovementMethod()
            } else {

                val error = resources.getString(R.string.error)
                val message = Api.RESPONSE.getString(Constant.MESSAGE)
                Api.alertBox(this, error, message)
            }
        } catch (e: Exception) {
            val error = resources.getString(R.string.error)
            Api.alertBox(this, error, e.toString())
        }

    }
}
