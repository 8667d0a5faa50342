/*
 * Drives the splash, sign-in, registration and forgot-password screens under Robolectric against
 * the stub server reached through Host. It checks three things: field errors, server messages in
 * dialogs, and what ends up in the app's stored preferences. Each test runs between Host.begin and
 * Host.end. The helpers below read the fragment in R.id.fragment_container of the foreground
 * activity, type into its fields, and tap a view followed by Host.run(100) before any check reads
 * the screen. AuthKit gathers the application, stored preferences read through Api.getData and the
 * texts of the newest showing dialog.
 */
package com.alvofen

import android.content.Intent
import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.alvofen.Constant.PREF_TOKEN
import com.alvofen.activities.*
import com.alvofen.classes.Api
import com.alvofen.fragments.*
import com.alvofen.modal.Sponsor
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Shared by AuthTest and SessionTest. */
internal object AuthKit {
    /**
     * A getter, so each access asks Robolectric again and follows the application of the test now
     * running.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Returns what Api.getData holds under key; the sign-in test expects an empty string for a
     * token that was never saved.
     */
    fun pref(key: String) = Api.getData(app, key)

    /** The texts of the dialog on screen. */
    fun alert(): List<String> = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { Host.texts(it.window!!.decorView) }.orEmpty()

    /**
     * Holds once every given text is among the dialog's texts, in any order and next to other
     * texts, so a title and a message can be checked together.
     */
    fun waitAlert(vararg texts: String) = Host.until("alert ${texts.toList()}") { alert().containsAll(texts.toList()) }
}

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val required = "This field is required"

    @Before fun setUp() = Host.begin()
    @After fun tearDown() = Host.end()

    /**
     * The cast requires an AppCompatActivity in front, and the !! fails the test at once when no
     * fragment fills fragment_container.
     */
    private fun shown() = (Host.current as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.fragment_container)!!
    /**
     * Each pair is a field id and its text; fields are looked up in the fragment shown at the time
     * of the call, so after a switch they reach the new form.
     */
    private fun put(vararg fields: Pair<Int, String>) = fields.forEach { shown().view!!.findViewById<EditText>(it.first).setText(it.second) }
    private fun tap(id: Int) { shown().view!!.findViewById<View>(id).performClick(); Host.run(100) }
    /**
     * Null when the layout shows no error, which is how the checks prove a field has passed.
     */
    private fun error(id: Int) = shown().view!!.findViewById<TextInputLayout>(id).error?.toString()
    /**
     * Register is reached only through the login screen's tv_register link; the form counts as
     * open once RegisterFragment is the shown fragment.
     */
    private fun openRegister() {
        Host.launch(LoginActivity::class.java)
        tap(R.id.tv_register)
        Host.until("register form") { shown() is RegisterFragment }
    }
    private fun register(email: String) {
        // Valid values in every field with matching passwords, so only the email decides whether
        // the server accepts the account.
        put(R.id.et_fname to "Eva", R.id.et_lname to "Lund", R.id.et_email to email, R.id.et_mobile to "+46 70 555 0101",
            R.id.et_company_name to "Lund AB", R.id.et_position to "CEO", R.id.et_password to "eva12345", R.id.et_confirm_password to "eva12345")
        tap(R.id.btn_register)
    }

    @Test fun startWithoutTokenStoresAndShowsSponsorThenOpensLogin() {
        val splash = Host.launch(SplashActivity::class.java)
        // The stub server's API address ends in api/; without it, it is the root under which the
        // files/ links of the stored sponsor live.
        val root = Host.server.url.removeSuffix("api/")
        // the answer is handled without moving the clock, so the splash is still up when it comes
        val end = System.currentTimeMillis() + 10000
        // idle() runs only what is already due and leaves the looper clock alone, so the splash's
        // delayed step stays pending while the sponsor answer arrives. The 10 s wall-clock limit
        // ends the loop if no answer comes, and the assertEquals below then fails.
        while (Api.getSponsor(AuthKit.app).image == "" && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(Sponsor(3, "Nordlys AB", root + "files/sponsor.html", root + "files/sponsor.png"), Api.getSponsor(AuthKit.app))
        Host.until("login") { Host.current is LoginActivity }
        // Read from the held splash activity, because Host.current has already moved on to
        // LoginActivity.
        val image = splash.findViewById<ImageView>(R.id.img_sponsor)
        Host.until("sponsor image") { image.drawable != null }
        image.performClick()
        Host.run(100)
        // Tapping the sponsor picture must hand its link to an ACTION_VIEW intent, the last one
        // recorded in Host.outside.
        assertEquals(Intent.ACTION_VIEW, Host.outside.last().action)
        assertEquals(root + "files/sponsor.html", Host.outside.last().dataString)
    }

    @Test fun startWithTokenOpensEventsAfterTheStoredInterval() {
        // A stored session sends the splash to events instead of login.
        Host.signIn()
        Api.saveSponsor(AuthKit.app, Sponsor(2, "", "", ""))
        Host.launch(SplashActivity::class.java)
        // After 1900 ms of looper time no activity has started yet; EventActivity must come only
        // later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(AuthKit.app).peekNextStartedActivity())
        Host.until("events") { Host.current is EventActivity }
    }

    @Test fun signInChecksFieldsThenShowsServerErrorOrSavesSession() {
        Host.launch(LoginActivity::class.java)
        tap(R.id.btn_login)
        assertEquals(required, error(R.id.input_email))
        put(R.id.et_email to "anna@example")
        tap(R.id.btn_login)
        assertEquals("Enter a valid email address", error(R.id.input_email))
        // Spaces count as empty: a password of three blanks gets the required message, not the
        // length one.
        put(R.id.et_email to "anna@example.com", R.id.et_password to "   ")
        tap(R.id.btn_login)
        assertEquals(listOf(null, required), listOf(error(R.id.input_email), error(R.id.input_password)))
        put(R.id.et_password to "abc")
        tap(R.id.btn_login)
        assertEquals("Password must be at least 4 characters", error(R.id.input_password))
        put(R.id.et_password to "anna4321")
        tap(R.id.btn_login)
        // A wrong password brings the server's message under an Error title and leaves the token
        // unsaved.
        AuthKit.waitAlert("Error", "The email or password is incorrect.")
        assertEquals("", AuthKit.pref(PREF_TOKEN))
        put(R.id.et_password to "anna1234")
        tap(R.id.btn_login)
        Host.until("events") { Host.current is EventActivity }
        // The saved token must be one the server accepts for the profile call.
        assertEquals("success", Host.post("user/profile", "token" to AuthKit.pref(PREF_TOKEN)).getString("status"))
        assertEquals(listOf("1", "Anna Berg", "anna@example.com", Host.server.url.removeSuffix("api/") + "files/person.png"),
            listOf(Constant.PREF_USER_ID, Constant.PREF_NAME, Constant.PREF_EMAIL, Constant.PREF_IMAGE).map { AuthKit.pref(it) })
    }

    @Test fun registerChecksFieldsInOrderThenRejectsTakenEmailAndSkipsLinks() {
        openRegister()
        // each step: field typed, then the layout whose error the register button shows and the error
        val mobile = "Enter a valid mobile number"
        // Each step pairs the field typed before tapping register (null for the first tap on an
        // empty form) with the layout that must then show an error, and that error. The error
        // moves down only after the field above it is valid, which proves the fields are checked
        // top to bottom. For example, "call me" keeps the mobile error, and "eva1234" still
        // mismatches "eva12345".
        val steps = listOf(null to (R.id.input_fname to required), (R.id.et_fname to "Eva") to (R.id.input_lname to required),
            (R.id.et_lname to "Lund") to (R.id.input_email to required), (R.id.et_email to "anna@example.com") to (R.id.input_mobile to mobile),
            (R.id.et_mobile to "call me") to (R.id.input_mobile to mobile), (R.id.et_mobile to "+46 70 555 0101") to (R.id.input_company_name to required),
            (R.id.et_company_name to "Lund AB") to (R.id.input_position to required), (R.id.et_position to "CEO") to (R.id.input_password to required),
            (R.id.et_password to "eva") to (R.id.input_password to "Password must be at least 4 characters"),
            (R.id.et_password to "eva12345") to (R.id.input_confirm_password to "Passwords do not match"),
            (R.id.et_confirm_password to "eva1234") to (R.id.input_confirm_password to "Passwords do not match"))
        for ((field, shows) in steps) {
            field?.let { put(it) }
            tap(R.id.btn_register)
            // The message names the text just typed, so a failure shows which step broke.
            assertEquals("after ${field?.second}", shows.second, error(shows.first))
        }
        put(R.id.et_confirm_password to "eva12345")
        tap(R.id.btn_register)
        AuthKit.waitAlert("Error", "An account with this email already exists.")
        put(R.id.et_email to "eva@example.com")
        tap(R.id.btn_register)
        Host.until("links step") { shown() is RegisterSocialFragment }
        // The session and name are already stored at the links step, before links are saved or
        // skipped.
        val token = AuthKit.pref(PREF_TOKEN)
        assertEquals("Eva Lund", AuthKit.pref(Constant.PREF_NAME))
        tap(R.id.tv_skip)
        Host.until("events") { Host.current is EventActivity }
        // The profile must hold the position typed at registration even though links were skipped.
        assertEquals("CEO", Host.post("user/profile", "token" to token).getJSONObject("user_info").getString("position"))
    }

    @Test fun registerSavesLinksButNotAllEmpty() {
        openRegister()
        register("eva@example.com")
        Host.until("links step") { shown() is RegisterSocialFragment }
        tap(R.id.btn_update)
        // With every link empty, saving is refused by an alert; one link alone is enough.
        AuthKit.waitAlert("Please enter at least one link")
        put(R.id.et_twitter to "https://twitter.com/eva")
        tap(R.id.btn_update)
        Host.until("events") { Host.current is EventActivity }
        val user = Host.post("user/profile", "token" to AuthKit.pref(PREF_TOKEN)).getJSONObject("user_info")
        // Links left empty come back from the profile as empty strings.
        assertEquals(listOf("Eva", "Lund", "+46 70 555 0101", "Lund AB", "CEO", "", "https://twitter.com/eva", ""),
            listOf("first_name", "last_name", "mobile", "company_name", "position", "linkedin", "twitter", "website").map { user.getString(it) })
    }

    @Test fun forgotPasswordShowsServerMessageAndReturnsToLogin() {
        Host.launch(LoginActivity::class.java)
        tap(R.id.tv_forgot_pass)
        Host.until("forgot form") { shown() is ForgotPasswordFragment }
        put(R.id.et_email to "nobody@example.com")
        tap(R.id.btn_send)
        // An unknown email brings the server's message under an Error title.
        AuthKit.waitAlert("Error", "No account uses this email address.")
        put(R.id.et_email to "anna@example.com")
        tap(R.id.btn_send)
        AuthKit.waitAlert("A link to reset your password has been sent to anna@example.com.")
        // The success message shows without the Error title, and the login form returns after it.
        assertTrue("no title", "Error" !in AuthKit.alert())
        Host.until("login form") { shown() is LoginFragment }
    }
}
