/*
 * Shows two switches for the ProfileActivity's user, one for email and one for mobile. Whenever
 * either is toggled, both current values are sent to Api.privacy.
 */
package com.alvofen.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.alvofen.R
import com.alvofen.activities.ProfileActivity
import com.alvofen.classes.Api

class PrivacyFragment : Fragment()
{
    // Getter renamed so it does not clash with Fragment.getActivity()
    @get:JvmName("getActivity_2")
    lateinit var activity: ProfileActivity
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        activity = getActivity() as ProfileActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater!!.inflate(R.layout.frame_privacy, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?)
    {
        if (view != null)
        {
            // A switch starts checked only when its profile value is 0; any other value shows it
            // unchecked.
            getView()!!.findViewById<SwitchCompat>(R.id.sw_email).isChecked = activity.userProfile.activeEmail == 0
            getView()!!.findViewById<SwitchCompat>(R.id.sw_mobile).isChecked = activity.userProfile.activeNumber == 0

            // Listeners are attached after the starting states are set, so setting those states
            // does not call Api.privacy.
            getView()!!.findViewById<SwitchCompat>(R.id.sw_mobile).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener
            {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean)
                {
                    // Sends email first and mobile second, reading the other switch so both
                    // settings always go together.
                    Api.privacy(getView()!!.findViewById<SwitchCompat>(R.id.sw_email).isChecked, isChecked)
                }
            })

            getView()!!.findViewById<SwitchCompat>(R.id.sw_email).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener
            {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean)
                {
                    // Mirror of the mobile listener: the toggled email value plus the current
                    // mobile switch state.
                    Api.privacy(isChecked, getView()!!.findViewById<SwitchCompat>(R.id.sw_mobile).isChecked)
                }
            })
        }
    }
}
