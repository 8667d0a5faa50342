/*
 * Profile screen that shows the user's LinkedIn, Twitter and website links and lets them be edited
 * and sent to the server. On view creation it casts the host to ProfileActivity and fills the
 * three fields from activity.userProfile. The update button then applies the same all-empty check
 * as the registration screen before calling Api.updateSocial.
 */
package com.alvofen.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.alvofen.R
import com.alvofen.activities.ProfileActivity
import com.alvofen.classes.Api
import com.alvofen.modal.UserProfile

class SocialFragment : Fragment() {
    // Getter renamed so it does not clash with Fragment.getActivity()
    @get:JvmName("getActivity_2")
    lateinit var activity: ProfileActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws ClassCastException unless the host is ProfileActivity.
        activity = getActivity() as ProfileActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.frame_social, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        if (view != null) {
            Api.setupUI(activity.findViewById(R.id.parent), activity)
            // This must run after onCreateView has returned, because updateData reaches the fields
            // through view!!.
            updateData(activity.userProfile)

            this.view!!.findViewById<Button>(R.id.btn_update).setOnClickListener {
                val linkedin = this.view!!.findViewById<EditText>(R.id.et_linkedin).text.toString()
                val twitter = this.view!!.findViewById<EditText>(R.id.et_twitter).text.toString()
                val website = this.view!!.findViewById<EditText>(R.id.et_website).text.toString()

                // An alert with an empty title is shown only when all three fields are exactly "";
                // otherwise all three values are sent, empty ones included.
                if (linkedin == "" && twitter == "" && website == "") {
                    val err_msg = getString(R.string.err_social_msg)
                    Api.alertBox(activity, "", err_msg)
                } else {
                    Api.updateSocial(linkedin, twitter, website)
                }
            }
        }
    }

    fun updateData(userProfile: UserProfile) {
        view!!.findViewById<EditText>(R.id.et_linkedin).setText(userProfile.linkedin)
        view!!.findViewById<EditText>(R.id.et_twitter).setText(userProfile.twitter)
        view!!.findViewById<EditText>(R.id.et_website).setText(userProfile.website)
    }
}
