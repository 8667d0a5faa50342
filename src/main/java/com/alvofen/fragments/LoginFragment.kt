/*
 * Hosts the login form inside LoginActivity: it slides in and out, wires the login,
 * forgot-password and register controls, and validates the email and password fields as the user
 * types. Clicking login validates the email first, then the password, and sends the trimmed
 * credentials to Api.login only when both pass. A shared text watcher on the two fields clears the
 * error state of both input layouts on every keystroke, then re-validates only the field that
 * changed.
 */
package com.alvofen.fragments

import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.activities.LoginActivity
import com.alvofen.classes.Api
import com.alvofen.viewanimator.MoveAnimation

class LoginFragment : Fragment() {
    lateinit var activity: LoginActivity
    var position = 0

    /**
     * Entering slides with MoveAnimation.RIGHT and leaving with MoveAnimation.LEFT, both with 400
     * as the third argument; transit and nextAnim are ignored.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return if (enter) {
            MoveAnimation.create(MoveAnimation.RIGHT, enter, 400)
        } else {
            MoveAnimation.create(MoveAnimation.LEFT, enter, 400)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // position is read from the arguments only on a first creation; after a restore it keeps
        // its default of 0.
        if (savedInstanceState == null && arguments != null) {
            position = arguments!!.getInt("position", 0)
        }
        // The cast throws ClassCastException if this fragment is attached to any activity other
        // than LoginActivity.
        activity = getActivity() as LoginActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.frame_login, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        if (view != null) {

            // frame_parent is looked up on the activity, not on this fragment's view.
            Api.setupUI(activity.findViewById(R.id.frame_parent), activity)
            getView()!!.findViewById<Button>(R.id.btn_login).setOnClickListener { loginAttempt() }
            getView()!!.findViewById<TextView>(R.id.tv_forgot_pass).setOnClickListener { activity.show_fragment(Constant.FORGOT_PASSWORD_SCREEN) }
            getView()!!.findViewById<TextView>(R.id.tv_register).setOnClickListener { activity.show_fragment(Constant.REGISTER_SCREEN) }

            getView()!!.findViewById<EditText>(R.id.et_email).addTextChangedListener(LoginTextWatcher(getView()!!.findViewById<EditText>(R.id.et_email)))
            getView()!!.findViewById<EditText>(R.id.et_password).addTextChangedListener(LoginTextWatcher(getView()!!.findViewById<EditText>(R.id.et_password)))
        }
    }

    private fun loginAttempt() {
        // The password is checked only after the email passes, so a bad email shows only the email
        // error.
        if (Api.validateEmail(activity, getView()!!.findViewById(R.id.et_email), getView()!!.findViewById(R.id.input_email))) {
            if (Api.validatePassword(activity, getView()!!.findViewById(R.id.et_password), getView()!!.findViewById(R.id.input_password))) {
                // The trim predicate strips leading and trailing spaces and control characters
                // (every char up to ' '), not only whitespace in general.
                val email: String = getView()!!.findViewById<EditText>(R.id.et_email).text.toString().trim { it <= ' ' }
                val password: String = getView()!!.findViewById<EditText>(R.id.et_password).text.toString().trim { it <= ' ' }

                Api.login(email, password)
            }
        }
    }

    /**
     * view is the EditText this watcher is attached to; afterTextChanged uses its id to choose
     * which field to validate.
     */
    private inner class LoginTextWatcher(private val view: View) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        /**
         * Typing in either field clears the error on both layouts, so an email error vanishes when
         * the user edits the password.
         */
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            if (getView()!!.findViewById<TextInputLayout>(R.id.input_email).isErrorEnabled) {
                getView()!!.findViewById<TextInputLayout>(R.id.input_email).isErrorEnabled = false
            }
            if (getView()!!.findViewById<TextInputLayout>(R.id.input_password).isErrorEnabled) {
                getView()!!.findViewById<TextInputLayout>(R.id.input_password).isErrorEnabled = false
            }
        }

        override fun afterTextChanged(editable: Editable) {
            // This runs after onTextChanged has cleared the errors, so only the edited field can
            // show an error again; any other view id is ignored.
            when (view.id) {
                R.id.et_email -> Api.validateEmail(activity, getView()!!.findViewById(R.id.et_email), getView()!!.findViewById(R.id.input_email))
                R.id.et_password -> Api.validatePassword(activity, getView()!!.findViewById(R.id.et_password), getView()!!.findViewById(R.id.input_password))
            }
        }
    }

}
