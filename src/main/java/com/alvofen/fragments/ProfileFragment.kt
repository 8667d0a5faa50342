/*
 * Edits the ProfileActivity's user profile through a form of five text fields. Once the view
 * exists, the fields are filled from activity.userProfile and the update button is wired up. The
 * button reads the fields back and passes them to Api.updateProfile. updateData can also be called
 * later to refill the form from another UserProfile.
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

class ProfileFragment : Fragment()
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
        return inflater!!.inflate(R.layout.frame_profile, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?)
    {
        if (view != null)
        {
            // Api.setupUI receives the activity's parent view, not this fragment's view, along
            // with the activity.
            Api.setupUI(activity.findViewById<View>(R.id.parent), activity)
            updateData(activity.userProfile)

            getView()!!.findViewById<Button>(R.id.btn_update).setOnClickListener(object : View.OnClickListener
            {
                override fun onClick(view: View)
                {
                    val f_name = getView()!!.findViewById<EditText>(R.id.et_first_name).text.toString()
                    val l_name = getView()!!.findViewById<EditText>(R.id.et_last_name).text.toString()
                    val mobile = getView()!!.findViewById<EditText>(R.id.et_mobile).text.toString()
                    val company_name = getView()!!.findViewById<EditText>(R.id.et_company_name).text.toString()
                    val position = getView()!!.findViewById<EditText>(R.id.et_position).text.toString()

                    // The values are sent exactly as typed; nothing checks or trims them before
                    // the call.
                    Api.updateProfile(f_name, l_name, mobile, company_name, position)
                }
            })
        }
    }

    /**
     * Relies on getView(), so it throws if called before onCreateView or after the view is gone;
     * each field takes the matching UserProfile property.
     */
    fun updateData(userProfile: UserProfile)
    {
        getView()!!.findViewById<EditText>(R.id.et_first_name).setText(userProfile.first_name)
        getView()!!.findViewById<EditText>(R.id.et_last_name).setText(userProfile.last_name)
        getView()!!.findViewById<EditText>(R.id.et_mobile).setText(userProfile.mobile)
        getView()!!.findViewById<EditText>(R.id.et_company_name).setText(userProfile.company_name)
        getView()!!.findViewById<EditText>(R.id.et_position).setText(userProfile.position)
    }
}
