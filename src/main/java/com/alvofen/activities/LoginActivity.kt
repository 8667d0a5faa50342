/*
 * Runs the sign-in flow by swapping login, forgot-password, registration and social-registration
 * fragments in one container, and reacts to server replies made through Api. Api.activity is
 * pointed at this activity on create and on every resume, and each callback reads the shared
 * Api.RESPONSE, so a callback must run only after Api has stored the reply it handles. Login
 * success, or a successful social upload, starts EventActivity and finishes this one, while
 * registration success stores the user data and moves on to the social screen. A profile photo
 * passes through the permission check, camera or gallery, CropActivity, and then crop_done, which
 * uploads it.
 */
package com.alvofen.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast
import com.alvofen.Constant.FORGOT_PASSWORD_SCREEN
import com.alvofen.Constant.IMAGE_PERMISSION
import com.alvofen.Constant.LOGIN_SCREEN
import com.alvofen.Constant.MESSAGE
import com.alvofen.Constant.PREF_EMAIL
import com.alvofen.Constant.PREF_IMAGE
import com.alvofen.Constant.PREF_NAME
import com.alvofen.Constant.PREF_TOKEN
import com.alvofen.Constant.PREF_USER_ID
import com.alvofen.Constant.REGISTER_SCREEN
import com.alvofen.Constant.REGISTER_SOCIAL_SCREEN
import com.alvofen.Constant.REQUEST_CAMERA
import com.alvofen.Constant.REQUEST_CAMERA_PERMISSIONS
import com.alvofen.Constant.REQUEST_GALLERY
import com.alvofen.Constant.STATUS
import com.alvofen.Constant.SUCCESS
import com.alvofen.R
import com.alvofen.classes.Api
import com.alvofen.fragments.ForgotPasswordFragment
import com.alvofen.fragments.LoginFragment
import com.alvofen.fragments.RegisterFragment
import com.alvofen.fragments.RegisterSocialFragment
import java.io.File
import java.io.FileNotFoundException

class LoginActivity : AppCompatActivity() {

    lateinit var login_fragment: LoginFragment
    lateinit var forgot_fragment: ForgotPasswordFragment
    lateinit var register_fragment: RegisterFragment
    lateinit var register_social_fragment: RegisterSocialFragment
    /**
     * Set to true only when registration succeeds, just before the social screen is shown.
     */
    var moveLeft = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        Api.activity = this
        show_fragment(LOGIN_SCREEN)
    }

    /**
     * Each call builds a new fragment instance, and an unmatched name only hides the keyboard.
     * Login replaces the container without a back-stack entry. Forgot-password and register push
     * an entry named LOGIN_SCREEN, so pressing back returns to login. The social screen pushes an
     * unnamed entry.
     */
    fun show_fragment(view: String) {
        if (view == LOGIN_SCREEN) {
            login_fragment = LoginFragment()
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, login_fragment, LOGIN_SCREEN).commit()
        } else if (view == FORGOT_PASSWORD_SCREEN) {
            forgot_fragment = ForgotPasswordFragment()
            // This fragment gets a null tag, so it can be found only by container id, not by tag.
            supportFragmentManager.beginTransaction().addToBackStack(LOGIN_SCREEN).replace(R.id.fragment_container, forgot_fragment, null).commit()
        } else if (view == REGISTER_SCREEN) {
            register_fragment = RegisterFragment()
            supportFragmentManager.beginTransaction().addToBackStack(LOGIN_SCREEN).replace(R.id.fragment_container, register_fragment, REGISTER_SCREEN).commit()
        } else if (view == REGISTER_SOCIAL_SCREEN) {
            register_social_fragment = RegisterSocialFragment()
            supportFragmentManager.beginTransaction().addToBackStack(null).replace(R.id.fragment_container, register_social_fragment, REGISTER_SOCIAL_SCREEN).commit()
        }
        Api.hideSoftKeyboard(this)
    }


    /**
     * finish() removes this activity from the task, so pressing back in EventActivity does not
     * return to the login screens.
     */
    fun success_login() {
        val intent = Intent(this, EventActivity::class.java)
        startActivity(intent)
        finish()
    }

    fun forgot_callback() {
        try {
            // Any exception here, such as a missing STATUS or MESSAGE key, goes to the catch
            // block, which shows the exception text in an error alert.
            if (Api.RESPONSE.getString(STATUS).equals(SUCCESS)) {
                Api.hideSoftKeyboard(this)
                Api.alertBox(this, "", Api.RESPONSE.getString(MESSAGE))
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry. This
                // leaves the login fragment that show_fragment added without an entry.
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } else {
                val errorString = resources.getString(R.string.error)
                Api.alertBox(this, errorString, Api.RESPONSE.getString(MESSAGE))
            }
        } catch (e: Exception) {
            val errorString = resources.getString(R.string.error)
            Api.alertBox(this, errorString, e.toString())
        }
    }

    fun login_callback() {
        try {
            if (Api.RESPONSE.getString(STATUS).equals(SUCCESS)) {
                // The token and user fields are saved before leaving. The numeric id is stored as
                // text, so an id of 42 is saved as "42".
                Api.saveData(this, PREF_TOKEN, Api.RESPONSE.getString("token"))
                val user_info = Api.RESPONSE.getJSONObject("user_info")
                Api.saveData(this, PREF_USER_ID,  user_info.getInt("id").toString())
                Api.saveData(this, PREF_NAME, user_info.getString("name"))
                Api.saveData(this, PREF_EMAIL, user_info.getString("email"))
                // When the server sends an empty image string, PREF_IMAGE is not written, so any
                // value saved earlier stays as it was.
                if (!user_info.getString("image").equals("")) {
                    Api.saveData(this, PREF_IMAGE, user_info.getString("image"))
                }
                val i = Intent(this, EventActivity::class.java)
                startActivity(i)
                finish()
            } else {
                val errorString = resources.getString(R.string.error)
                Api.alertBox(this, errorString, Api.RESPONSE.getString(MESSAGE))
            }
        } catch (e: Exception) {
            val errorString = resources.getString(R.string.error)
            Api.alertBox(this, errorString, e.toString())
        }

    }

    /**
     * Stores the same user data as login_callback but stays in this activity, because the account
     * still has to pass through the social screen.
     */
    fun register_callback() {
        try {
            if (Api.RESPONSE.getString(STATUS).equals(SUCCESS)) {
                Api.hideSoftKeyboard(this)
                Api.saveData(this, PREF_TOKEN, Api.RESPONSE.getString("token"))
                val user_info = Api.RESPONSE.getJSONObject("user_info")
                Api.saveData(this, PREF_USER_ID,  user_info.getInt("id").toString())
                Api.saveData(this, PREF_NAME, user_info.getString("name"))
                Api.saveData(this, PREF_EMAIL, user_info.getString("email"))
                if (!user_info.getString("image").equals("")) {
                    Api.saveData(this, PREF_IMAGE, user_info.getString("image"))
                }

                moveLeft = true
                show_fragment(REGISTER_SOCIAL_SCREEN)
            } else {
                val errorString = resources.getString(R.string.error)
                Api.alertBox(this, errorString, Api.RESPONSE.getString(MESSAGE))
            }
        } catch (e: Exception) {
            val errorString = resources.getString(R.string.error)
            Api.alertBox(this, errorString, e.toString())
        }

    }

    /**
     * On failure the user stays on the social screen with an alert, and on success the flow ends
     * in EventActivity.
     */
    fun upload_social_callback() {
        try {
            if (Api.RESPONSE.getString(STATUS).equals(SUCCESS)) {
                val i = Intent(this, EventActivity::class.java)
                startActivity(i)
                finish()
            } else {
                val errorString = resources.getString(R.string.error)
                Api.alertBox(this, errorString, Api.RESPONSE.getString(MESSAGE))
            }
        } catch (e: Exception) {
            val errorString = resources.getString(R.string.error)
            Api.alertBox(this, errorString, e.toString())
        }

    }


    fun upload_profile_pic_callback() {
        try {
            if (Api.RESPONSE.getString(STATUS).equals(SUCCESS)) {
                val image = Api.RESPONSE.getString("image")
                Api.saveData(this, PREF_IMAGE, image)

                // Only a social fragment currently in the container is refreshed. On any other
                // screen, the new image is saved only to the preference.
                val f = supportFragmentManager.findFragmentById(R.id.fragment_container)
                if (f is RegisterSocialFragment) {
                    f.updateImage(image)
                }

            } else {
                val errorString = resources.getString(R.string.error)
                Api.alertBox(this, errorString, Api.RESPONSE.getString(MESSAGE))
            }
        } catch (e: Exception) {
            val errorString = resources.getString(R.string.error)
            Api.alertBox(this, errorString, e.toString())
        }

    }


    /**
     * Back is swallowed while the social screen is shown, so a newly created account cannot go
     * back to the registration form. Every other screen keeps the default behaviour.
     */
    override fun onBackPressed() {
        val f = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (f is RegisterSocialFragment) {
            Log.i("BACK PRESSED", "BACK PRESSED")
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        Api.activity = this
        // CROP_DONE is cleared before crop_done runs, so a later resume does not upload the same
        // image again.
        if (Api.CROP_DONE) {
            Api.CROP_DONE = false
            crop_done()
        }
    }

    ///////////////////////////////////////////////////////    camera
    fun canSelectImage() {
        if (mayRequestImage()) {
            Api.selectImage(this)
        }
    }

    /**
     * Below Android M (API 23), permissions are granted at install time. On newer versions, a
     * missing permission starts a request and returns false, and the pick then continues in
     * onRequestPermissionsResult.
     */
    private fun mayRequestImage(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }

        if (Api.checkPermissions(this, IMAGE_PERMISSION)) {
            return true
        } else {
            Api.askForPermissions(this, IMAGE_PERMISSION, REQUEST_CAMERA_PERMISSIONS)
            return false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSIONS) {
            // Any single denial fails the check. An empty grantResults array (an interrupted
            // request) grants nothing.
            var allgranted = grantResults.isNotEmpty()
            // The first denied entry ends the scan, and allgranted stays true only if no entry is
            // PERMISSION_DENIED.
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    allgranted = false
                    break
                }
            }

            if (allgranted) {
                Api.selectImage(this)
            } else {
                // A denial gives only a short toast, and the user must tap again to start a new
                // request.
                Toast.makeText(baseContext, getString(R.string.error_permission_msg), Toast.LENGTH_SHORT).show()
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed picks are ignored entirely.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                try {
                    // The camera result is read from the fixed file captureImage.jpg in the
                    // external storage root, not from the returned intent.
                    val file = File(Environment.getExternalStorageDirectory(),
                            "captureImage.jpg")
                    // Parsing a plain absolute path gives a Uri with no scheme, and CropActivity
                    // receives it in this form.
                    val picUri = Uri.parse(file.absolutePath)

                    startCrop(picUri)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else if (requestCode == REQUEST_GALLERY) {
                val selectedImageUri = data!!.data
                // The gallery Uri is turned into a file path by Api.getFilePath. A null path ends
                // here, so nothing is cropped.
                val image_path = Api.getFilePath(this, selectedImageUri!!)
                if (image_path != null) {
                    val uri = Uri.parse(image_path)

                    startCrop(uri)
                }
            }
        }
    }

    /**
     * Uploads the file at Api.BITMAP_FILE only when its path is non-empty.
     */
    fun crop_done() {
        val bitmap_file_path = Api.BITMAP_FILE.absolutePath
        if (bitmap_file_path.length != 0) {
            try {
                Api.consoleLog("image" + Api.BITMAP_FILE.absolutePath)
                val img_path = Api.BITMAP_FILE.absolutePath
                if (!img_path.equals("")) {
                    // Api.activity is set again right before the upload starts.
                    Api.activity = this
                    Api.uploadProfilePhoto(this, img_path)
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * This is started with startActivity, not for a result, so the crop outcome comes back through
     * the Api.CROP_DONE check in onResume rather than through onActivityResult.
     */
    private fun startCrop(imageUri: Uri) {
        val intent = Intent(this, CropActivity::class.java)
        intent.data = imageUri
        startActivity(intent)
    }

}
