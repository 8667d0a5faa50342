/*
 * Shows the user's profile and lets them replace the profile photo. onCreate sets up the toolbar
 * and requests the profile; get_profile_callback reads the shared Api.RESPONSE, fills the name,
 * email and avatar, and builds three tabs kept in step with a three-page ViewPager. The other
 * callbacks read the same Api.RESPONSE, rebuild userProfile and refresh parts of the screen. A
 * photo change runs from an avatar tap through a permission check, Api.selectImage,
 * onActivityResult and CropActivity, then to onResume and crop_done, which uploads
 * Api.BITMAP_FILE. Api.activity is set to this screen in onCreate, onResume and crop_done.
 */
package com.alvofen.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TabHost
import android.widget.TextView
import android.widget.Toast

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.adapter.TabsPagerAdapter
import com.alvofen.classes.Api
import com.alvofen.fragments.PrivacyFragment
import com.alvofen.fragments.ProfileFragment
import com.alvofen.fragments.SocialFragment
import com.alvofen.modal.UserProfile

import java.io.File
import java.io.FileNotFoundException
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : AppCompatActivity(), TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    // Assigned only by the callbacks on a successful response. Reading it before
    // get_profile_callback succeeds throws UninitializedPropertyAccessException.
    lateinit var userProfile: UserProfile
    // Assigned only in setupTabs, so it exists only after a successful profile load. Before that,
    // the callbacks that call getItem on it throw, and their catch shows the exception in an
    // alert.
    lateinit var pageAdapter: TabsPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // Shared through Api and set again in onResume and crop_done, so it points back at this
        // screen after CropActivity closes.
        Api.activity = this
        val view = findViewById<View>(R.id.parent)
        Api.setupUI(view, this)

        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setTitle(R.string.profile)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        if (supportActionBar != null) {
            // With home-as-up enabled, the back arrow arrives in onOptionsItemSelected as
            // android.R.id.home.
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        // The tabs are not built here. setupTabs makes li_profile_info visible and builds the
        // pager, and it runs only from get_profile_callback.
        Api.getProfile(this)

        // Tapping the avatar starts the photo-change flow.
        img_user_profile.setOnClickListener {
            canSelectImage()
        }
    }

    // The tab host is set up before the adapter. Fragment order 0 Profile, 1 Social, 2 Privacy
    // must match the tab order in initialiseTabHost and the getItem(0) and getItem(1) casts in the
    // callbacks. Reordering breaks the tab-to-page mapping and makes those casts throw.
    fun setupTabs() {
        val layout = findViewById<LinearLayout>(R.id.li_profile_info)
        layout.visibility = View.VISIBLE
        initialiseTabHost()
        val fragmentList = ArrayList<Fragment>()
        fragmentList.add(ProfileFragment())
        fragmentList.add(SocialFragment())
        fragmentList.add(PrivacyFragment())
        pageAdapter = TabsPagerAdapter(supportFragmentManager, fragmentList)
        viewpager.setAdapter(pageAdapter)
        viewpager.setOnPageChangeListener(this)
    }
    override fun onResume() {
        super.onResume()
        Api.activity = this
        // CropActivity is started without asking for a result, so a finished crop is noticed here
        // through Api.CROP_DONE. The flag is cleared before crop_done() so each crop is uploaded
        // only once.
        if (Api.CROP_DONE) {
            Api.CROP_DONE = false
            crop_done()
        }
    }
    // Opens the picker at once when permission is already held. Otherwise the flow continues in
    // onRequestPermissionsResult once the user answers.
    private fun canSelectImage() {
        if (mayRequestImage()) {
            Api.selectImage(this)
        }
    }
    // Below API 23, permissions are granted at install, so it returns true. On newer versions it
    // checks Constant.IMAGE_PERMISSION. If any is missing, it starts a request under
    // REQUEST_CAMERA_PERMISSIONS and returns false, so the caller does nothing for now.
    private fun mayRequestImage(): Boolean {
        var status = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            status = true
        } else {
            if (Api.checkPermissions(this, Constant.IMAGE_PERMISSION)) {
                status = true
            } else {
                Api.askForPermissions(this, Constant.IMAGE_PERMISSION, Constant.REQUEST_CAMERA_PERMISSIONS)
                status = false
            }
        }
        return status
    }
    // Only REQUEST_CAMERA_PERMISSIONS is handled; other request codes fall through after super.
    // For example, grantResults [GRANTED, DENIED] stops at index 1 and shows the toast instead of
    // the picker.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            Constant.REQUEST_CAMERA_PERMISSIONS -> {
                // A single denied entry, or none at all (an interrupted request), blocks the picker
                // and shows the permission message instead.
                var allgranted = grantResults.isNotEmpty()
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        allgranted = false
                        break
                    }
                }
                if (allgranted) {
                    Api.selectImage(this)
                } else {
                    var msg = getString(R.string.error_permission_msg)
                    Toast.makeText(baseContext, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    // Cancelled picks (any result other than RESULT_OK) are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constant.REQUEST_CAMERA) {
                try {
                    // The camera branch ignores data and reads a fixed captureImage.jpg in the
                    // external storage root, so the capture must have been written there.
                    val file = File(Environment.getExternalStorageDirectory(), "captureImage.jpg")
                    // Parsing a plain file path gives a Uri with no scheme. CropActivity receives
                    // it in that form.
                    val uri = Uri.parse(file.absolutePath)
                    startCrop(uri)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (requestCode == Constant.REQUEST_GALLERY) {
                // The gallery branch needs a returned Intent; a null data throws here. When
                // Api.getFilePath returns null, no crop starts and nothing is shown.
                val selectedImageUri = data!!.data
                val image_path = Api.getFilePath(this, selectedImageUri)
                if (image_path != null) {
                    val uri = Uri.parse(image_path)
                    startCrop(uri)
                }
            }
        }
    }
    // Uploads the cropped file at Api.BITMAP_FILE. An empty path skips the upload. Only
    // FileNotFoundException is caught here; any other exception propagates to onResume.
    fun crop_done() {
        val path = Api.BITMAP_FILE.absolutePath
        if (path.isNotEmpty()) {
            try {
                Api.consoleLog("image" + Api.BITMAP_FILE.absolutePath)
                val img_path = Api.BITMAP_FILE.absolutePath
                if (!img_path.equals("")) {
                    Api.activity = this
                    Api.uploadProfilePhoto(this, img_path)
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
    }
    // The Uri goes in intent.data. No result code comes back.
    private fun startCrop(imageUri: Uri) {
        val intent = Intent(this, CropActivity::class.java)
        intent.data = imageUri
        startActivity(intent)
    }
    // The home arrow closes the screen; every other item goes to the superclass.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var id = item.itemId
        var status = false
        when (id) {
            android.R.id.home -> {
                finish()
                status = true
            }
            else -> status = super.onOptionsItemSelected(item)
        }
        return status
    }

    // On success it fills the header and caches the full name, email and image URL through
    // Api.saveData under the PREF_ keys, then builds the tabs. For example, first_name "Ana" and
    // last_name "Lee" give "Ana Lee".
    fun get_profile_callback() {
        try {
            // Api.RESPONSE holds the latest response. An unset response or any missing key lands in
            // the catch, which shows the exception text.
            if (Api.RESPONSE.getString(Constant.STATUS).equals(Constant.SUCCESS)) {
                val user_info = Api.RESPONSE.getJSONObject("user_info")
                val first_name = user_info.getString("first_name")
                val last_name = user_info.getString("last_name")
                val mobile = user_info.getString("mobile")
                val email = user_info.getString("email")
                val image = user_info.getString("image")
                val company_name = user_info.getString("company_name")
                val position = user_info.getString("position")
                val linkedin = user_info.getString("linkedin")
                val twitter = user_info.getString("twitter")
                val website = user_info.getString("website")
                // org.json getInt accepts a number or a numeric string such as "1". Any other
                // value throws, which lands in the catch.
                val is_email = user_info.getInt("is_email")
                val is_mobile = user_info.getInt("is_mobile")

                userProfile = UserProfile(first_name, last_name, mobile, email, image, company_name,
                        position, linkedin, twitter, website, is_email,is_mobile)

                val name = userProfile.first_name + " " + userProfile.last_name
                tv_name.setText(name)
                tv_email.setText(userProfile.email)
                Api.roundProfileImage(userProfile.image, img_user_profile)
                Api.saveData(this,Constant.PREF_NAME,name)
                Api.saveData(this,Constant.PREF_EMAIL,userProfile.email)
                Api.saveData(this,Constant.PREF_IMAGE,userProfile.image)
                setupTabs()
            } else {
                // A non-success status shows the server's MESSAGE text. If that key is absent, the
                // exception goes to the catch instead.
                var title = resources.getString(R.string.error)
                val msg = Api.RESPONSE.getString(Constant.MESSAGE)
                Api.alertBox(this, title, msg)
            }
        } catch (e: Exception) {
            var title = resources.getString(R.string.error)
            Api.alertBox(this, title, e.toString())
        }
    }

    // Parses the same user_info fields as get_profile_callback and refreshes the header and cached
    // prefs. It then pushes the new profile into the page at index 0, which must be the
    // ProfileFragment, and briefly shows the update dialog.
    fun update_profile_callback() {
        try {
            val status = Api.RESPONSE.getString(Constant.STATUS)
            if (status.equals(Constant.SUCCESS)) {
                val user_info = Api.RESPONSE.getJSONObject("user_info")
                val first_name = user_info.getString("first_name")
                val last_name = user_info.getString("last_name")
                val mobile = user_info.getString("mobile")
                val email = user_info.getString("email")
                val image = user_info.getString("image")
                val company_name = user_info.getString("company_name")
                val position = user_info.getString("position")
                val linkedin = user_info.getString("linkedin")
                val twitter = user_info.getString("twitter")
                val website = user_info.getString("website")
                val is_email = user_info.getInt("is_email")
                val is_mobile = user_info.getInt("is_mobile")

                userProfile = UserProfile(first_name, last_name, mobile, email, image, company_name,
                        position, linkedin, twitter, website, is_email,is_mobile)

                val name = userProfile.first_name + " " + userProfile.last_name
                tv_name.setText(name)
                tv_email.setText(userProfile.email)
                Api.roundProfileImage(userProfile.image, img_user_profile)
                Api.saveData(this,Constant.PREF_NAME,name)
                Api.saveData(this,Constant.PREF_EMAIL,userProfile.email)
                Api.saveData(this,Constant.PREF_IMAGE,userProfile.image)

                // The cast relies on index 0 holding the ProfileFragment added first in setupTabs.
                // A wrong type or an unset pageAdapter throws into the catch.
                val infragment = pageAdapter.getItem(0) as ProfileFragment
                infragment.updateData(userProfile)
                showUpdate()
            } else {
                var title = resources.getString(R.string.error)
                val msg = Api.RESPONSE.getString(Constant.MESSAGE)
                Api.alertBox(this, title, msg)
            }
        } catch (e: Exception) {
            var title = resources.getString(R.string.error)
            Api.alertBox(this, title, e.toString())
        }
    }
    // Unlike update_profile_callback, it leaves the header and cached prefs unchanged. It updates
    // only the SocialFragment at pager index 1 and shows the confirmation dialog.
    fun upload_social_callback() {
        try {
            val status = Api.RESPONSE.getString(Constant.STATUS)
            if (status.equals(Constant.SUCCESS)) {
                val user_info = Api.RESPONSE.getJSONObject("user_info")
                val first_name = user_info.getString("first_name")
                val last_name = user_info.getString("last_name")
                val mobile = user_info.getString("mobile")
                val email = user_info.getString("email")
                val image = user_info.getString("image")
                val company_name = user_info.getString("company_name")
                val position = user_info.getString("position")
                val linkedin = user_info.getString("linkedin")
                val twitter = user_info.getString("twitter")
                val website = user_info.getString("website")
                val is_email = user_info.getInt("is_email")
                val is_mobile = user_info.getInt("is_mobile")

                userProfile = UserProfile(first_name, last_name, mobile, email, image, company_name,
                        position, linkedin, twitter, website, is_email,is_mobile)

                val infragment = pageAdapter.getItem(1) as SocialFragment
                infragment.updateData(userProfile)
                showUpdate()
            } else {
                var title = resources.getString(R.string.error)
                val msg = Api.RESPONSE.getString(Constant.MESSAGE)
                Api.alertBox(this, title, msg)
            }
        } catch (e: Exception) {
            var title = resources.getString(R.string.error)
            Api.alertBox(this, title, e.toString())
        }
    }
    // On success it only replaces userProfile. No fragment is refreshed and no confirmation dialog
    // is shown.
    fun update_privacy_callback() {
        try {
            val status = Api.RESPONSE.getString(Constant.STATUS)
            if (status.equals(Constant.SUCCESS)) {
                val user_info = Api.RESPONSE.getJSONObject("user_info")
                val first_name = user_info.getString("first_name")
                val last_name = user_info.getString("last_name")
                val mobile = user_info.getString("mobile")
                val email = user_info.getString("email")
                val image = user_info.getString("image")
                val company_name = user_info.getString("company_name")
                val position = user_info.getString("position")
                val linkedin = user_info.getString("linkedin")
                val twitter = user_info.getString("twitter")
                val website = user_info.getString("website")
                val is_email = user_info.getInt("is_email")
                val is_mobile = user_info.getInt("is_mobile")

                userProfile = UserProfile(first_name, last_name, mobile, email, image, company_name,
                        position, linkedin, twitter, website, is_email,is_mobile)

            } else {
                var title = resources.getString(R.string.error)
                val msg = Api.RESPONSE.getString(Constant.MESSAGE)
                Api.alertBox(this, title, msg)
            }
        } catch (e: Exception) {
            var title = resources.getString(R.string.error)
            Api.alertBox(this, title, e.toString())
        }
    }
    // Reads the new image URL from the top-level "image" key, not from user_info. It caches the
    // URL and reloads the avatar. userProfile.image keeps its old value until the next profile
    // response rebuilds userProfile.
    fun upload_profile_pic_callback() {
        try {
            if (Api.RESPONSE.getString(Constant.STATUS).equals(Constant.SUCCESS)) {
                val image = Api.RESPONSE.getString("image")
                Api.saveData(this,Constant.PREF_IMAGE,image)
                val path = Api.RESPONSE.getString("image")
                Api.roundProfileImage(path, img_user_profile)
                showUpdate()
            } else {
                var title = resources.getString(R.string.error)
                val msg = Api.RESPONSE.getString(Constant.MESSAGE)
                Api.alertBox(this, title, msg)
            }
        } catch (e: Exception) {
            var title = resources.getString(R.string.error)
            Api.alertBox(this, title, e.toString())
        }
    }
    // TabHost needs content for each tab, but the pages live in the ViewPager. Each tab therefore
    // gets an empty view with zero minimum size.
    class MyTabFactory(private val mContext: Context):TabHost.TabContentFactory {
        override fun createTabContent(tag: String): View {
            val v = View(mContext)
            v.minimumWidth = 0
            v.minimumHeight = 0
            return v
        }
    }
    // Attaches the empty content factory, then adds the spec to the host.
    private fun addTabs(tabHost: TabHost, tabSpec: TabHost.TabSpec) {
        tabSpec.setContent(MyTabFactory(this))
        tabHost.addTab(tabSpec)
    }

    // The tab index becomes the pager index. This works only because the tab order and the
    // fragment order match.
    override fun onTabChanged(tag: String) {
        val pos = findViewById<TabHost>(android.R.id.tabhost).currentTab
        viewpager.currentItem = pos
    }

    // Runs on every scroll callback and moves the tab host to the pager's current item. When the
    // tab does change, onTabChanged sets the pager to that same item, so the two stay in step.
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val pos = viewpager.currentItem
        findViewById<TabHost>(android.R.id.tabhost).setCurrentTab(pos)

    }

    // Tab syncing is done in onPageScrolled, so this handler and onPageSelected are left empty.
    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageSelected(position: Int) {}

    // On a TabHost obtained by id, setup() must run before addTab. The three tag and indicator
    // pairs follow the fragment order. The divider is then removed and each tab title is styled in
    // dark_gray.
    private fun initialiseTabHost() {
        findViewById<TabHost>(android.R.id.tabhost).setup()
        addTabs(findViewById<TabHost>(android.R.id.tabhost), findViewById<TabHost>(android.R.id.tabhost).newTabSpec("Profile").setIndicator("Profile"))
        addTabs(findViewById<TabHost>(android.R.id.tabhost), findViewById<TabHost>(android.R.id.tabhost).newTabSpec("Social").setIndicator("Social"))
        addTabs(findViewById<TabHost>(android.R.id.tabhost), findViewById<TabHost>(android.R.id.tabhost).newTabSpec("Privacy").setIndicator("Privacy"))
        findViewById<TabHost>(android.R.id.tabhost).setOnTabChangedListener(this)
        findViewById<TabHost>(android.R.id.tabhost).tabWidget.dividerDrawable = null
        for (i in 0 until findViewById<TabHost>(android.R.id.tabhost).tabWidget.childCount) {
            val tv = findViewById<TabHost>(android.R.id.tabhost).tabWidget.getChildAt(i).findViewById<View>(android.R.id.title) as TextView
            tv.setTextColor(resources.getColor(R.color.dark_gray))
            // getDimension already returns pixels, so COMPLEX_UNIT_PX applies ts_16 without
            // scaling it a second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.ts_16))
        }
    }

    // Shows the confirmation dialog and posts its dismissal 1000 ms later on the calling thread's
    // Looper. A touch outside the dialog closes it sooner.
    fun showUpdate(){
        val dialog = Api.getProfileUpdateDialog(this)
        dialog.show()
        dialog.setCanceledOnTouchOutside(true)
        Handler().postDelayed(Runnable { dialog.dismiss() }, 1000)
    }
}
