/*
 * Registration step where the user can add LinkedIn, Twitter and website links, pick a profile
 * image through the host LoginActivity, or skip straight to EventActivity. onCreate reads the
 * optional "position" argument and casts the host to LoginActivity before any view exists, so the
 * lateinit field is ready when onViewCreated wires the click listeners. The update button runs
 * updateAttempt, which sends the three links to Api.updateSocial only if at least one is
 * non-empty. updateImage shows an image string in the round profile view and needs the fragment's
 * view to exist.
 */
package com.alvofen.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.alvofen.R
import com.alvofen.activities.EventActivity
import com.alvofen.activities.LoginActivity
import com.alvofen.classes.Api
import com.alvofen.viewanimator.MoveAnimation

class RegisterSocialFragment : Fragment() {
    // Getter renamed so it does not clash with Fragment.getActivity()
    @get:JvmName("getActivity_2")
    lateinit var activity: LoginActivity
    /**
     * Stays 0 unless the arguments carry an int under "position".
     */
    var position = 0

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
       // Every transition, entering or leaving, uses the same LEFT move animation lasting 400;
       // transit and nextAnim are ignored.
       return MoveAnimation.create(MoveAnimation.LEFT, enter, 400)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null && arguments != null) {
            position = arguments!!.getInt("position", 0)
        }
        // Throws ClassCastException if the fragment is hosted by anything other than
        // LoginActivity.
        activity = getActivity() as LoginActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.frame_register_social, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        // setupUI gets the activity's frame_parent view, not this fragment's view.
        Api.setupUI(activity.findViewById(R.id.frame_parent), activity)

        if (view != null) {

            this.view!!.findViewById<FrameLayout>(R.id.frame_profile).setOnClickListener {
                activity.canSelectImage()
            }
            this.view!!.findViewById<Button>(R.id.btn_update).setOnClickListener {
                updateAttempt()
            }

            this.view!!.findViewById<TextView>(R.id.tv_skip).setOnClickListener {
                val i = Intent(activity, EventActivity::class.java)
                startActivity(i)
                // Finishing LoginActivity means pressing back from EventActivity does not return
                // to this screen.
                activity.finish()
            }
        }
    }

    private fun updateAttempt() {
        val linkedin = view!!.findViewById<EditText>(R.id.et_linkedin).text.toString()
        val twitter = view!!.findViewById<EditText>(R.id.et_twitter).text.toString()
        val website = view!!.findViewById<EditText>(R.id.et_website).text.toString()

        // Only text exactly equal to "" counts as empty, so a field holding only spaces passes.
        // For example, a website alone is sent with empty strings for LinkedIn and Twitter.
        if (linkedin == "" && twitter == "" && website == "") {
            val err_msg = getString(R.string.err_social_msg)
            Api.alertBox(activity, "", err_msg)
        } else {
            Api.updateSocial(linkedin, twitter, website)
        }
    }

    fun updateImage(image: String) {
        // view!! throws if this is called before onCreateView or after the view is destroyed.
        val img_user_profile = view!!.findViewById<ImageView>(R.id.img_user_profile)
        Api.roundProfileImage(image, img_user_profile)
    }
}
