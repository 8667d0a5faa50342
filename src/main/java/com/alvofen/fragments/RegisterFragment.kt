/*
 * Shows the registration form inside LoginActivity, checks its fields as the user types and again
 * on submit, and passes the collected values to Api.register once every check passes. onCreate
 * must run first, because it caches the host LoginActivity that the animation, click handlers and
 * validators all read. onViewCreated wires the register and back buttons and attaches one
 * RegisterTextWatcher to each input field except confirm password. Each watcher turns off the
 * error state on seven layouts at every change, then re-runs the validator for its own field only.
 * Transitions slide through MoveAnimation, and the activity's moveLeft flag picks the exit
 * direction.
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

class RegisterFragment : Fragment() {

    /**
     * Set in onCreate. Reading it before then throws UninitializedPropertyAccessException, and a
     * host that is not a LoginActivity makes onCreate throw ClassCastException.
     */
    lateinit var activity: LoginActivity
    var position = 0

    /**
     * Entering always moves LEFT. Exiting moves LEFT only when the activity's moveLeft flag is
     * set, and RIGHT otherwise. Every transition lasts 400 ms.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        var animType = MoveAnimation.LEFT
        if (!enter)
            // The else belongs to this moveLeft check, not to the enter check. The flag is used up
            // here: it is cleared on the first exit that reads it, so the next exit moves RIGHT
            // unless the activity sets it again.
            if (activity.moveLeft) {
                activity.moveLeft = false
            } else
                animType = MoveAnimation.RIGHT
        return MoveAnimation.create(animType, enter, 400)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The argument is read only on a fresh creation. When restoring from saved state, or when
        // there are no arguments, position keeps 0, and a missing key also gives 0 through the
        // default.
        if (savedInstanceState == null && arguments != null)
            position = arguments!!.getInt("position", 0)
        // Cached here so that onCreateAnimation, onViewCreated and the watchers, which all run
        // after onCreate, can use the LoginActivity members.
        activity = getActivity() as LoginActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The !! throws if the framework passes a null inflater. attachToRoot is false because the
        // fragment manager adds the returned view to the container itself.
        return inflater!!.inflate(R.layout.frame_register, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        // This runs even when view is null, and it looks up frame_parent in the activity's
        // hierarchy rather than in this fragment's layout.
        Api.setupUI(activity.findViewById(R.id.frame_parent), activity)
        if (view != null) {

            requireView().findViewById<Button>(R.id.btn_register).setOnClickListener {
                register_attempt()
            }

            requireView().findViewById<ImageView>(R.id.img_back).setOnClickListener {
                // A null name together with POP_BACK_STACK_INCLUSIVE pops every entry on the back
                // stack, not only the one that added this fragment.
                activity.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            //register watcher
            requireView().findViewById<EditText>(R.id.et_fname).addTextChangedListener(
                RegisterTextWatcher( requireView().findViewById(R.id.et_fname))
            )

            requireView().findViewById<EditText>(R.id.et_lname).addTextChangedListener(
                RegisterTextWatcher(  requireView().findViewById(R.id.et_lname))
            )

            requireView().findViewById<EditText>(R.id.et_email).addTextChangedListener(
                RegisterTextWatcher(  requireView().findViewById(R.id.et_email))
            )

            requireView().findViewById<EditText>(R.id.et_mobile).addTextChangedListener(
                RegisterTextWatcher(  requireView().findViewById(R.id.et_mobile))
            )
            // The password watcher re-validates only the password. Confirm password has no
            // watcher, so it is checked only when the register button is pressed.
            requireView().findViewById<EditText>(R.id.et_password).addTextChangedListener(
                RegisterTextWatcher( requireView().findViewById(R.id.et_password))
            )
            requireView().findViewById<EditText>(R.id.et_company_name).addTextChangedListener(
                RegisterTextWatcher( requireView().findViewById(R.id.et_company_name))
            )
            requireView().findViewById<EditText>(R.id.et_position).addTextChangedListener(
                RegisterTextWatcher( requireView().findViewById(R.id.et_position))
            )
        }

    }

    /**
     * Runs the validators in a fixed order: fname, lname, email, mobile, company, position,
     * password, confirm. Each runs only after the one before it returns true, so the first false
     * result ends the chain and later fields are not checked. Example: an invalid email with an
     * empty password runs validateName twice and validateEmail once, and never reaches
     * validatePassword.
     */
    private fun register_attempt() {
        if (Api.validateName(
                activity,
                requireView().findViewById(R.id.et_fname),
                requireView().findViewById(R.id.input_fname),
                "fname"
            )
        ) {
            if (Api.validateName(
                    activity,
                    requireView().findViewById(R.id.et_lname),
                    requireView().findViewById(R.id.input_lname),
                    "lname"
                )
            ) {
                if (
                    Api.validateEmail(
                        activity,
                        requireView().findViewById(R.id.et_email),
                        requireView().findViewById(R.id.input_email)
                    )
                ) {
                    if (
                        Api.validateMobile(
                            activity,
                            requireView().findViewById(R.id.et_mobile),
                            requireView().findViewById(R.id.input_mobile)
                        )
                    ) {
                        if (
                            Api.validateCompany(
                                activity,
                                requireView().findViewById(R.id.et_company_name),
                                requireView().findViewById(R.id.input_company_name)
                            )
                        ) {
                            // The position field is checked with the same validateCompany rule as
                            // the company name.
                            if (
                                Api.validateCompany(
                                    activity,
                                    requireView().findViewById(R.id.et_position),
                                    requireView().findViewById(R.id.input_position)
                                )
                            ) {
                                if (Api.validatePassword(
                                        activity,
                                        requireView().findViewById(R.id.et_password),
                                        requireView().findViewById(R.id.input_password)
                                    )
                                ) {
                                    // This call receives both password fields plus the confirm
                                    // layout, and it is the only check that involves the confirm
                                    // password field.
                                    if (Api.validateConfirmPassword(
                                            activity,
                                            requireView().findViewById(R.id.et_password),
                                            requireView().findViewById(R.id.et_confirm_password),
                                            requireView().findViewById(R.id.input_confirm_password)
                                        )
                                    ) {

                                        val fname =
                                            requireView().findViewById<EditText>(R.id.et_fname).text.toString()

                                        val lname =
                                            requireView().findViewById<EditText>(R.id.et_lname).text.toString()
                                        val email =
                                            requireView().findViewById<EditText>(R.id.et_email).text.toString().trim { it <= ' ' }

                                        val mobile =
                                            requireView().findViewById<EditText>(R.id.et_mobile).text.toString()
                                        val company =
                                            requireView().findViewById<EditText>(R.id.et_company_name).text.toString()
                                        // This local shadows the position property, so
                                        // Api.register receives the text typed into et_position
                                        // and not the argument value read in onCreate.
                                        val position =
                                            requireView().findViewById<EditText>(R.id.et_position).text.toString()
                                        val password =
                                            requireView().findViewById<EditText>(R.id.et_password).text.toString()
                                        val confirm_password =
                                            requireView().findViewById<EditText>(R.id.et_confirm_password).text.toString()

                                        // The argument order is email first, then first and last
                                        // name, mobile, both passwords, company and position.
                                        // Nothing here uses a return value from the call.
                                        Api.register(
                                            email,
                                            fname,
                                            lname,
                                            mobile,
                                            password,
                                            confirm_password,
                                            company,
                                            position
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Each instance keeps the EditText it was attached to, so afterTextChanged can choose that
     * field's validator by its id.
     */
    private inner class RegisterTextWatcher(private val view: View) : TextWatcher {

        /**
         * Required by TextWatcher; nothing needs to happen before a change.
         */
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
        }

        /**
         * TextWatcher calls this before afterTextChanged for the same edit. Every listed layout's
         * error is switched off first, and then only the edited field is validated again. Example:
         * with errors showing on email and mobile, typing one letter in lname hides both errors
         * and then checks lname alone. input_confirm_password is not in this list, so its error
         * stays.
         */
        override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {

            if (requireView().findViewById<TextInputLayout>(R.id.input_fname).isErrorEnabled)
                requireView().findViewById<TextInputLayout>(R.id.input_fname).isErrorEnabled =
                    false
            if (requireView().findViewById<TextInputLayout>(R.id.input_lname).isErrorEnabled)
                requireView().findViewById<TextInputLayout>(R.id.input_lname).isErrorEnabled =
                    false
            if (requireView().findViewById<TextInputLayout>(R.id.input_mobile).isErrorEnabled)
                requireView().findViewById<TextInputLayout>(R.id.input_mobile).isErrorEnabled =
                    false
            if (requireView().findViewById<TextInputLayout>(R.id.input_email).isErrorEnabled)
                requireView().findViewById<TextInputLayout>(R.id.input_email).isErrorEnabled =
                    false
            if (requireView().findViewById<TextInputLayout>(R.id.input_position).isErrorEnabled)
                requireView().findViewById<TextInputLayout>(R.id.input_position).isErrorEnabled =
                    false
            if (requireView().findViewById<TextInputLayout>(R.id.input_company_name).isErrorEnabled)
                requireView().findViewById<TextInputLayout>(R.id.input_company_name).isErrorEnabled =
                    false
            if (requireView().findViewById<TextInputLayout>(R.id.input_password).isErrorEnabled)
                requireView().findViewById<TextInputLayout>(R.id.input_password).isErrorEnabled =
                    false
        }

        override fun afterTextChanged(editable: Editable) {
            // Validator return values are discarded here. An id with no branch matches nothing and
            // does nothing.
            when (view.id) {
                R.id.et_fname -> {
                    Api.validateName(
                        activity,
                        requireView().findViewById(R.id.et_fname),
                        requireView().findViewById(R.id.input_fname),
                        "fname"
                    )
                }
                R.id.et_lname -> {
                    Api.validateName(
                        activity,
                        requireView().findViewById(R.id.et_lname),
                        requireView().findViewById(R.id.input_lname),
                        "lname"
                    )
                }
                R.id.et_email -> {
                    Api.validateEmail(
                        activity,
                        requireView().findViewById(R.id.et_email),
                        requireView().findViewById(R.id.input_email)
                    )

                }
                R.id.et_mobile -> {
                    Api.validateMobile(
                        activity,
                        requireView().findViewById(R.id.et_mobile),
                        requireView().findViewById(R.id.input_mobile)
                    )
                }
                R.id.et_company_name -> {
                    Api.validateCompany(
                        activity,
                        requireView().findViewById(R.id.et_company_name),
                        requireView().findViewById(R.id.input_company_name)
                    )
                }
                R.id.et_position -> {
                    // Like register_attempt, this checks the position field with the company rule.
                    Api.validateCompany(
                        activity,
                        requireView().findViewById(R.id.et_position),
                        requireView().findViewById(R.id.input_position)
                    )
                }
                // Editing the password does not re-check the confirm password field.
                R.id.et_password -> {
                    Api.validatePassword(
                        activity,
                        requireView().findViewById(R.id.et_password),
                        requireView().findViewById(R.id.input_password)
                    )
                }
            }
        }
    }

}

// Support 28's Fragment has no requireView: the fragment's view, or IllegalStateException when
// there is none.
private fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
