/*
 * Lets a user on LoginActivity ask for a password reset by email. Pressing send checks the email
 * field through Api.validateEmail and calls Api.forgotPassword only when the check passes. A text
 * watcher clears the field's error as the user types and runs the same check after each change.
 * The back image pops the activity's back stack.
 */
package com.alvofen.fragments

import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import com.alvofen.R
import com.alvofen.activities.LoginActivity
import com.alvofen.classes.Api
import com.alvofen.viewanimator.MoveAnimation

class ForgotPasswordFragment : Fragment() {

    internal var position = 0
    internal lateinit var activity: LoginActivity

    /**
     * Slides in from the left and out to the right, both over 400 ms.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return if (enter) {
            MoveAnimation.create(MoveAnimation.LEFT, enter, 400)
        } else {
            MoveAnimation.create(MoveAnimation.RIGHT, enter, 400)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            if (arguments != null) {
                position = arguments!!.getInt("position", 0)
            }
        }
        // The cast throws ClassCastException if any other activity hosts this fragment.
        activity = getActivity() as LoginActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.frame_forgot, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // setupUI is given the activity's frame_parent view, not this fragment's own view, and
        // runs before the null check.
        val frameParent = activity.findViewById<View>(R.id.frame_parent)
        Api.setupUI(frameParent, activity)
        if (view != null) {
            getView()!!.findViewById<Button>(R.id.btn_send).setOnClickListener { send() }

            // With POP_BACK_STACK_INCLUSIVE and a null name every back-stack entry is popped, not
            // only the top.
            getView()!!.findViewById<ImageView>(R.id.img_back).setOnClickListener { activity.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE) }

            getView()!!.findViewById<EditText>(R.id.et_email).addTextChangedListener(ForgotTextWatcher(getView()!!.findViewById<EditText>(R.id.et_email)))
        }
    }

    private fun send() {

        // An email that fails validation sends nothing.
        if (Api.validateEmail(activity, getView()!!.findViewById<EditText>(R.id.et_email), getView()!!.findViewById(R.id.input_email))) {
            val email = getView()!!.findViewById<EditText>(R.id.et_email).text.toString()
            Api.forgotPassword(email)
        }
    }

    /**
     * The watcher keeps the view it watches so afterTextChanged can branch on its id; only
     * et_email is handled, and any other id is ignored.
     */
    private inner class ForgotTextWatcher(private val view: View) : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            // The error is switched off on every change, and afterTextChanged then runs the same
            // check that send uses.
            if (getView()!!.findViewById<TextInputLayout>(R.id.input_email).isErrorEnabled) {
                getView()!!.findViewById<TextInputLayout>(R.id.input_email).isErrorEnabled = false
            }
        }

        override fun afterTextChanged(editable: Editable) {
            when (view.id) {
                R.id.et_email -> Api.validateEmail(activity, getView()!!.findViewById<EditText>(R.id.et_email), getView()!!.findViewById(R.id.input_email))
            }
        }
    }

}
