/*
 * Drives the profile screens, the profile photo flow and push notifications end to end against the
 * stub event server that Host starts, with Host running the looper and tracking which activity is
 * on top. Each test signs in through Host.signIn, which saves the session in prefs, then acts
 * through views, dialogs and activity results the way a user and the system would. Results are
 * checked on screen, in saved prefs and, through saved, in what the stub server stores.
 * Api.API_STATUS is read as "a request is still out", so waits on it mark the end of each server
 * round trip.
 */
package com.alvofen

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.support.design.widget.NavigationView
import android.support.v4.view.ViewPager
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.EditText
import android.widget.TabHost
import android.widget.TextView
import com.alvofen.activities.*
import com.alvofen.classes.Api
import com.alvofen.fcm.FirebaseMsgService
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTabHost
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

/** Profile, Profile photo, Push message. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Application context used to read and write the app's prefs through Api.getData and
     * Api.saveData.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each test gets a fresh stub server and reset Api flags; end waits out any request still
     * pending before stopping the server.
     */
    @Before fun setUp() = Host.begin()
    @After fun tearDown() = Host.end()

    @Test fun profileTabsUpdatesAndPrivacy() {
        val token = Host.signIn("anna@example.com", "anna1234")
        Host.launch(HomeActivity::class.java, Constant.KEY_EVENT_ID to "1")
        Host.until("event home") { !Api.API_STATUS }
        Host.current.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_profile, 0)
        val p = profile()
        assertEquals(listOf("Anna Berg", "anna@example.com"), listOf(R.id.tv_name, R.id.tv_email).map { text(p.window.decorView, it) })
        // Robolectric's TabHost keeps tab specs, not tab views
        val tabs = shadowOf(p.findViewById<TabHost>(android.R.id.tabhost))
        // For each index, selects the tab and then reads its label from the current tab spec,
        // since the shadow keeps only specs.
        assertEquals(listOf("Profile", "Social", "Privacy"), (0..2).map { tab(p, it); Shadow.extract<ShadowTabHost.ShadowTabSpec>(tabs.currentTabSpec).indicatorLabel })
        val page = tab(p, 0)
        assertEquals("Nordlys AB", text(page, R.id.et_company_name))
        page.findViewById<EditText>(R.id.et_first_name).setText("Annie")
        update(page)
        assertEquals("Annie Berg", text(p.window.decorView, R.id.tv_name))
        // The saved name joins the edited first name with the unchanged last name.
        assertEquals("Annie Berg", Api.getData(app, Constant.PREF_NAME))

        val social = tab(p, 1)
        assertEquals("https://www.linkedin.com/in/anna-berg", text(social, R.id.et_linkedin))
        for (id in listOf(R.id.et_linkedin, R.id.et_twitter, R.id.et_website)) social.findViewById<EditText>(id).setText("")
        social.findViewById<View>(R.id.btn_update).performClick()
        // With all three links blank, the app shows a dialog asking for one link.
        assertTrue("Please enter at least one link" in dialogTexts())
        social.findViewById<EditText>(R.id.et_twitter).setText("https://twitter.com/annie")
        update(social)
        // Reads back what the server stored: the first name from the first tab is kept, and the
        // cleared LinkedIn and website come back as empty strings.
        assertEquals(listOf("Annie", "", "https://twitter.com/annie", ""), saved(token).run { listOf("first_name", "linkedin", "twitter", "website").map { getString(it) } })

        val (hideEmail, hideMobile) = tab(p, 2).let { v -> listOf(R.id.sw_email, R.id.sw_mobile).map { v.findViewById<SwitchCompat>(it) } }
        assertEquals(false to false, hideEmail.isChecked to hideMobile.isChecked)
        hideEmail.performClick()
        Host.until("privacy saved") { !Api.API_STATUS }
        // One click on the email switch stores is_email as 0, while is_mobile stays 1.
        assertEquals(0 to 1, saved(token).run { getInt("is_email") to getInt("is_mobile") })

        // The drawer header follows the new name
        p.onBackPressed()
        Host.until("home again") { Host.current is HomeActivity }
        assertEquals("Annie Berg", text(Host.current.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0), R.id.tv_user_name))

        // Another delegate now sees Annie's mobile but not her email
        Host.signIn("ben@example.com", "ben12345")
        // Ben's sign-in replaces Anna's session in prefs. This opens the detail of delegate id 1,
        // Anna, directly.
        val d = Host.launch(DetailActivity::class.java, Constant.KEY_EVENT_ID to "1", Constant.KEY_ID to "1", Constant.KEY_PAGE_TYPE to "delegates")
        Host.until("Annie's detail") { !Api.API_STATUS }
        // The hidden email gives no Email row, while the mobile and the new Twitter link appear.
        assertEquals(listOf("Annie Berg", "Product Manager", "Nordlys AB", "Mobile", "+46 70 111 2233", "https://twitter.com/annie"), Host.texts(d.findViewById(R.id.card_user_detail)))
    }

    @Test fun photoAsksPermissionThenCropsSquareAndUploads() {
        Host.signIn("anna@example.com", "anna1234")
        Host.launch(ProfileActivity::class.java)
        val p = profile()
        val oldImage = Api.getData(app, Constant.PREF_IMAGE)
        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Denied in the shadow, so tapping the photo must ask for both permissions.
        shadowOf(app).denyPermissions(*perms)
        fun ask(result: Int) {
            p.findViewById<View>(R.id.img_user_profile).performClick()
            val request = shadowOf(p).lastRequestedPermission
            assertEquals(perms.toList(), request.requestedPermissions.toList())
            // Answers with the same result for every requested permission, as the system would
            // after its dialog.
            p.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(perms.size) { result })
        }
        ask(PackageManager.PERMISSION_DENIED)
        assertEquals("Camera and storage permissions are needed to choose a picture.", ShadowToast.getTextOfLatestToast())
        ask(PackageManager.PERMISSION_GRANTED)
        // Also grants them in the shadow, so checks made after the callback find them granted.
        shadowOf(app).grantPermissions(*perms)
        // Item 1 of the chooser dialog starts the gallery route tested below; item 0 starts the
        // camera route.
        shadowOf(AlertDialog::class.java.cast(ShadowDialog.getLatestDialog())).clickOnItem(1)
        Host.run(100)

        // The gallery hands back a picture, as a file or as a Downloads document whose id is its path; back on the crop screen keeps the old photo
        val picked = jpeg(File(app.cacheDir, "picked.jpg"), 200, 400)
        val downloads = "com.android.providers.downloads.documents"
        // Registers a documents provider for the Downloads authority, so the document URI below
        // resolves to a provider.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE), ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = downloads } })
        // The same picture is handed back twice: once as a plain file URI, and once as a Downloads
        // document whose id is "raw:" plus the file path.
        for (uri in listOf(Uri.fromFile(picked), DocumentsContract.buildDocumentUri(downloads, "raw:" + picked.path))) {
            // The chooser intent sits in Host.outside because it targets no screen of this app.
            // receiveResult delivers the gallery's answer to the profile screen as the result for
            // that request.
            shadowOf(p).receiveResult(Host.outside.last { it.action == Intent.ACTION_CHOOSER }, Activity.RESULT_OK, Intent().setData(uri))
            crop().onBackPressed()
            Host.until("profile again") { Host.current === p }
        }
        Host.run(300)
        // Backing out of both crops leaves the saved photo URL unchanged, so nothing was uploaded.
        assertEquals(oldImage, Api.getData(app, Constant.PREF_IMAGE))

        // The camera writes its picture, OpenCamera passes it on, the crop is saved and uploaded
        p.findViewById<View>(R.id.img_user_profile).performClick()
        shadowOf(AlertDialog::class.java.cast(ShadowDialog.getLatestDialog())).clickOnItem(0)
        // OpenCamera's capture intent leaves the app, so the wait also requires it to show up in
        // Host.outside.
        Host.until("camera") { Host.current is OpenCamera && Host.outside.isNotEmpty() }
        val camera = Host.current as OpenCamera
        val capture = Host.outside.last()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // Recreated while the camera is in front (a rotation): the capture is not asked for again
        Robolectric.buildActivity(OpenCamera::class.java).setup(Bundle())
        Host.run(100)
        // The instance built from a saved Bundle sends no second capture, so only one capture
        // intent is recorded.
        assertEquals(1, Host.outside.count { it.action == MediaStore.ACTION_IMAGE_CAPTURE })
        // Writes a 300 by 200 picture at the path OpenCamera expects. The result then carries no
        // data intent, as with a camera that writes to a given output file.
        jpeg(camera.captureFile, 300, 200)
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null)
        Host.until("profile again") { Host.current === p }
        // The profile screen receives OpenCamera's result for the intent that started it.
        shadowOf(p).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // The crop can't be written (a folder stands at its path): an error, and the crop screen stays
        val blocked = File(Environment.getExternalStorageDirectory(), "temp.jpg").apply { delete(); mkdirs() }
        // A folder now stands at temp.jpg in external storage, so this save cannot write the crop
        // there.
        crop().findViewById<View>(R.id.btn_save).performClick()
        Host.run(100)
        assertTrue(Host.current is CropActivity && !Api.CROP_DONE && "Error" in dialogTexts())
        blocked.delete()
        crop().findViewById<View>(R.id.btn_save).performClick()
        // Waits until the profile is back on top, the upload has finished and the saved photo URL
        // has changed.
        Host.until("upload") { Host.current === p && !Api.API_STATUS && Api.getData(app, Constant.PREF_IMAGE) != oldImage }
        assertTrue("Profile updated" in dialogTexts())
        val uploaded = ImageIO.read(URL(Api.getData(app, Constant.PREF_IMAGE)))
        // The camera picture was 300 by 200, so the upload is a 200 by 200 square, the size of the
        // shorter side.
        assertEquals(200 to 200, uploaded.width to uploaded.height)
        // The server's stored profile holds the same image URL as the prefs.
        assertEquals(Api.getData(app, Constant.PREF_IMAGE), saved(Api.getData(app, Constant.PREF_TOKEN)).getString("image"))
    }

    @Test fun pushMessageOpensTheAnnouncementThenHomeThenEvents() {
        val service = Robolectric.setupService(FirebaseMsgService::class.java)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val data = mapOf("title" to "Shuttle", "message" to "New times", "event_id" to "1", "announcement_id" to "12")
        // Before sign-in, a complete message posts nothing.
        service.onMessageReceived(RemoteMessage(data))
        assertEquals("signed out: none", 0, notifications.allNotifications.size)
        Host.signIn("anna@example.com", "anna1234")
        // Each of these four messages lacks exactly one key, and none of them posts a
        // notification.
        for (key in data.keys) service.onMessageReceived(RemoteMessage(data - key))
        assertEquals("a key missing: none", 0, notifications.allNotifications.size)
        service.onMessageReceived(RemoteMessage(data))
        val n = notifications.allNotifications.single()
        // The notification's title and text are read from the standard android.title and
        // android.text extras.
        assertEquals("Shuttle" to "New times", "${n.extras.getCharSequence("android.title")}" to "${n.extras.getCharSequence("android.text")}")

        // Starts the intent saved in the notification's PendingIntent. SplashActivity comes first
        // and then passes on to the announcement.
        Host.launch(shadowOf(n.contentIntent).savedIntent)
        assertTrue(Host.current is SplashActivity)
        Host.until("announcement") { Host.current is AnnouncementDetailActivity && !Api.API_STATUS }
        assertEquals("Shuttle bus times", text(Host.current.window.decorView, R.id.tv_description))
        Host.current.onBackPressed()
        Host.until("event home") { Host.current is HomeActivity && !Api.API_STATUS }
        // Home opens on the event named by the message's event_id.
        assertEquals("1", (Host.current as HomeActivity).event_id)
        Host.current.onBackPressed()
        Host.until("events") { Host.current is EventActivity }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Asks the stub server for the profile stored under this token, independent of what the app
     * shows.
     */
    private fun saved(token: String) = Host.post("user/profile", "token" to token).getJSONObject("user_info")

    private fun profile(): ProfileActivity {
        // The profile info block is only checked once it is shown, which serves as the sign that
        // the profile has loaded.
        Host.until("profile loaded") { Host.current is ProfileActivity && Host.current.findViewById<View>(R.id.li_profile_info).isShown }
        return Host.current as ProfileActivity
    }

    /** Selects tab [i] and returns the page it shows. */
    private fun tab(p: ProfileActivity, i: Int): View {
        p.findViewById<TabHost>(android.R.id.tabhost).currentTab = i
        Host.run(200)
        // Checks that switching tabs also moved the ViewPager to the same page.
        assertEquals(i, p.findViewById<ViewPager>(R.id.viewpager).currentItem)
        // The view of the fragment that the page adapter holds for tab i.
        return p.pageAdapter.getItem(i).view!!
    }

    /** Taps the page's update button and waits for the "updated" dialog. */
    private fun update(page: View) {
        page.findViewById<View>(R.id.btn_update).performClick()
        // API_STATUS is false again once the update request has been answered.
        Host.until("updated") { !Api.API_STATUS }
        assertTrue("Profile updated" in dialogTexts())
    }

    /**
     * The shown texts of the most recent dialog, the same way Host.texts reads a screen.
     */
    private fun dialogTexts() = Host.texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /** The crop screen once its picture is shown. */
    private fun crop(): CropActivity {
        Host.until("crop") { Host.current is CropActivity && Host.current.findViewById<View>(R.id.lin_crop).isShown }
        return Host.current as CropActivity
    }

    private fun jpeg(file: File, w: Int, h: Int): File {
        // Creates the folders above the file first, since a missing folder would make the write
        // fail.
        file.parentFile.mkdirs()
        // ImageIO.write returns false when it finds no writer for the format, so this assertion
        // ensures the file was really written.
        assertTrue(ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file))
        return file
    }
}
