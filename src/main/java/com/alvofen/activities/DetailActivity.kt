/*
 * Shows the detail page for one speaker, delegate, partner, exhibitor or agenda item. onCreate
 * checks the intent extras, stores the page type in `type`, stores this activity on the shared Api
 * object and asks Api.getDetails for the record. get_detail_callback then reads the shared
 * Api.RESPONSE JSON, picks a branch by `type` and fills the matching card. Descriptions go through
 * showDetail, and social links go through networkConnection, which wires taps to showLink. `type`
 * must be set before get_detail_callback runs, or no branch matches.
 */
package com.alvofen.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.classes.Api

import kotlinx.android.synthetic.main.activity_detail.*

class DetailActivity : AppCompatActivity() {
    // Page type from the launching intent, such as "speaker" or "agenda". It stays "" only when
    // onCreate finishes early, and get_detail_callback matches no branch for "" or any other
    // unknown value.
    var type: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        // Stored on the shared Api object before the detail request below is made.
        Api.activity = this

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        if (supportActionBar != null) {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        supportActionBar!!.setTitle(R.string.detail)

        // Only the id and the page type are compared against the empty string. The event id is
        // passed to Api.getDetails without a check.
        if (intent.extras != null && intent.extras.getString(Constant.KEY_ID) != "" && intent.extras.getString(Constant.KEY_PAGE_TYPE) != "") {
            type = intent.extras.getString(Constant.KEY_PAGE_TYPE)
            Api.getDetails(this, intent.extras.getString(Constant.KEY_EVENT_ID), intent.extras.getString(Constant.KEY_ID), type)
        } else {
            // Without a usable id and type there is nothing to load, so the user sees a short
            // message and the screen closes.
            Toast.makeText(this, "${Constant.KEY_PAGE_TYPE} id required", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar back arrow closes the screen, and returning true marks the tap as
            // handled.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Reads Api.RESPONSE, which must hold a JSON object with a status field. On success the object
    // key depends on `type`, for example "agenda" reads "agenda_details". Any other status shows
    // the response message in an alert.
    fun get_detail_callback() {
        try {
            if (Api.RESPONSE.getString(Constant.STATUS) == Constant.SUCCESS) {
                when (type) {
                    "speaker", "delegates" -> {
                        card_user_detail.visibility = View.VISIBLE
                        // Delegates and speakers share one layout, but their records arrive under
                        // different keys: "attendies_details" and "speaker_details".
                        val Obj = if (type == "delegates") {
                            Api.RESPONSE.getJSONObject("attendies_details")
                        } else {
                            Api.RESPONSE.getJSONObject("speaker_details")
                        }
                        Api.roundImage(Obj.getString("image"), img_profile)
                        tv_name.text = Obj.getString("name")
                        tv_position.text = Obj.getString("position")
                        tv_address.text = Obj.getString("company_name")
                        // An empty mobile number or email hides its whole row instead of showing a
                        // blank line.
                        if (Obj.getString("mobile") != "") {
                            tv_number.text = Obj.getString("mobile")
                            li_mobile.visibility = View.VISIBLE
                        } else {
                            li_mobile.visibility = View.GONE
                        }
                        if (Obj.getString("email") != "") {
                            tv_email.text = Obj.getString("email")
                            li_email.visibility = View.VISIBLE
                        } else {
                            li_email.visibility = View.GONE
                        }
                        networkConnection(Obj.getString("linkedin"), Obj.getString("website"), Obj.getString("twitter"))
                        // Only speakers have a talk description, so delegates never show the
                        // description card.
                        if (type != "delegates") {
                            tv_take_description.text = Obj.getString("talk_description")
                            showDetail(Obj.getString("talk_description"))
                        }
                    }
                    "partner" -> {
                        val Obj = Api.RESPONSE.getJSONObject("partner")
                        Api.showImage(Obj.getString("image"), img_profile)
                        tv_name.text = Obj.getString("company_name")
                        tv_number.text = Obj.getString("mobile")
                        tv_email.text = Obj.getString("email")
                        tv_position.text = Obj.getString("title")
                        networkConnection(Obj.getString("linkedin"), Obj.getString("website"), Obj.getString("twitter"))
                        tv_address.visibility = View.GONE
                        card_user_detail.visibility = View.VISIBLE
                        tv_description.text = getString(R.string.description)
                        showDetail(Obj.getString("description"))
                    }
                    "exhibitor" -> {
                        val Obj = Api.RESPONSE.getJSONObject("exhibitor_details")
                        Api.showImage(Obj.getString("image"), img_profile)
                        tv_name.text = Obj.getString("company_name")
                        tv_number.text = Obj.getString("mobile")
                        tv_email.text = Obj.getString("email")
                        tv_address.text = Obj.getString("floor_position")
                        tv_position.text = Obj.getString("title")
                        // Exhibitor records supply only a website, so networkConnection sees at
                        // most one link and uses its single-row layout.
                        networkConnection("", Obj.getString("website"), "")
                        card_user_detail.visibility = View.VISIBLE
                        tv_description.text = getString(R.string.description)
                        showDetail(Obj.getString("description"))
                    }
                    "agenda" -> {
                        val Obj = Api.RESPONSE.getJSONObject("agenda_details")
                        tv_agenda_name.text = Obj.getString("name")
                        tv_date.text = Obj.getString("date")
                        tv_duration.text = Obj.getString("duration")
                        tv_location.text = Obj.getString("location")
                        card_agenda.visibility = View.VISIBLE
                        tv_description.text = getString(R.string.description)
                        showDetail(Obj.getString("description"))
                    }
                }
            } else {
                Api.alertBox(this, resources.getString(R.string.error), Api.RESPONSE.getString(Constant.MESSAGE))
            }
        } catch (e: Exception) {
            Api.alertBox(this, resources.getString(R.string.error), e.toString())
            e.printStackTrace()
        }
    }

    // An empty description leaves card_description as it was, so the card appears only when there
    // is text.
    fun showDetail(description: String) {
        if (description != "") {
            card_description.visibility = View.VISIBLE
            tv_take_description.text = description
        }
    }

    // Picks a layout from the three link strings, where "" means absent. If all three are empty,
    // both link areas are hidden. If two or three are set, the icon row stays and the missing icon
    // is hidden. If exactly one is set, a single labelled row is used instead.
    fun networkConnection(linkedin: String, website: String, twitter: String) {
        if (linkedin == "" && website == "" && twitter == "") {
            li_single_click.visibility = View.GONE
            li_networks.visibility = View.GONE
        } else if (linkedin != "" && website != "" && twitter != "") {
            img_linkedin.setOnClickListener { showLink(linkedin) }
            img_twitter.setOnClickListener { showLink(twitter) }
            img_website.setOnClickListener { showLink(website) }
        } else if (linkedin != "" && website != "") {
            img_twitter.visibility = View.GONE
            img_linkedin.setOnClickListener { showLink(linkedin) }
            img_website.setOnClickListener { showLink(website) }
        } else if (linkedin != "" && twitter != "") {
            img_website.visibility = View.GONE
            img_linkedin.setOnClickListener { showLink(linkedin) }
            img_twitter.setOnClickListener { showLink(twitter) }
        } else if (website != "" && twitter != "") {
            img_linkedin.visibility = View.GONE
            img_website.setOnClickListener { showLink(website) }
            img_twitter.setOnClickListener { showLink(twitter) }
        } else {
            // Only one link is set: show it as a single clickable row
            li_single_click.visibility = View.VISIBLE
            li_networks.visibility = View.GONE
            val link: String = if (linkedin != "") {
                img_common.setImageResource(R.drawable.ic_linkedin)
                tv_common.text = linkedin
                linkedin
            } else if (website != "") {
                img_common.setImageResource(R.drawable.ic_worlds)
                tv_common.text = website
                website
            } else {
                img_common.setImageResource(R.drawable.ic_twitter)
                tv_common.text = twitter
                twitter
            }
            li_single_click.setOnClickListener { showLink(link) }
        }
    }

    fun showLink(url: String) {
        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            Toast.makeText(this, getString(R.string.invalid_url), Toast.LENGTH_SHORT).show()
            return
        }
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The view intent is started with FLAG_ACTIVITY_NEW_TASK set.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(browserIntent)
    }
}
