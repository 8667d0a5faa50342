/*
 * Robolectric tests that drive the app's activities against the stub event server through Host:
 * logging out, a token the server has dropped, the version gate, no connection, a timeout, an
 * unknown request name, a refreshed device token, and how inactive-account and unreadable answers
 * are routed. Each test starts with Host.begin and ends with Host.end. Tests that change
 * process-wide values (Api.TIMEOUT, the FirebaseInstanceId token, the app.url property) either
 * restore them themselves or rely on tearDown.
 */
package com.alvofen

import android.net.ConnectivityManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alvofen.AuthKit.alert
import com.alvofen.AuthKit.app
import com.alvofen.AuthKit.pref
import com.alvofen.Host.signIn
import com.alvofen.Constant.PREF_TOKEN
import com.alvofen.activities.*
import com.alvofen.classes.Api
import com.alvofen.fcm.FirebaseInstanceIDService
import com.google.firebase.iid.FirebaseInstanceId
import com.sun.net.httpserver.HttpServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * Same text as INACTIVE in Requests, which the stub server sends with error_type
     * INACTIVE_USER.
     */
    private val inactive = "Your account has been deactivated. Please contact the event organiser."

    @Before fun setUp() = Host.begin()
    @After fun tearDown() {
        // Put back the static values that timeoutShows… and refreshedDeviceToken… change, so a
        // test that fails partway does not pass a short timeout or a device token on to the next
        // test.
        Api.TIMEOUT = 60000
        FirebaseInstanceId.getInstance().token = null
        Host.end()
    }

    /**
     * Redirects the app by setting app.url and then calling Config.init; tests call it again with
     * Host.server.url to point back at the working server before pressing Refresh.
     */
    private fun pointAt(url: String) { System.setProperty("app.url", url); Config.init() }
    /**
     * Every click is followed by Host.run(100) before the caller asserts anything.
     */
    private fun click(view: View, id: Int) { view.findViewById<View>(id).performClick(); Host.run(100) }
    private fun dialogView() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun screen() = Host.texts(Host.current.window.decorView)
    /** The events screen once all [count] events are listed and no request is in flight. */
    private fun events(count: Int = 12): EventActivity {
        // The wait needs both the expected item count and Api.API_STATUS to be false. The default
        // of 12 is what the tests signed in as the default account expect; the ivan and ben tests
        // pass 1.
        Host.until("events listed") { (Host.current as? EventActivity)?.findViewById<RecyclerView>(R.id.rv_events)?.adapter?.itemCount == count && !Api.API_STATUS }
        return Host.current as EventActivity
    }
    private fun login() {
        val view = Host.launch(LoginActivity::class.java).window.decorView
        view.findViewById<EditText>(R.id.et_email).setText("anna@example.com")
        view.findViewById<EditText>(R.id.et_password).setText("anna1234")
        click(view, R.id.btn_login)
    }

    @Test fun logoutFromEventsMenuAsksThenClearsSession() {
        val token = Host.signIn()
        Host.launch(EventActivity::class.java)
        val list = events()
        shadowOf(list).clickMenuItem(R.id.action_logout)
        // Title, message and the two buttons in order; after Cancel the list must be empty and the
        // token still stored.
        assertEquals(listOf("Logout", "Are you sure you want to log out?", "Cancel", "Logout"), alert())
        click(dialogView(), R.id.btn_cancel)
        assertEquals(listOf<String>(), alert())
        assertSame(list, Host.current)
        assertEquals(token, pref(PREF_TOKEN))
        shadowOf(list).clickMenuItem(R.id.action_logout)
        click(dialogView(), R.id.btn_logout)
        Host.until("login") { Host.current is LoginActivity }
        assertEquals("", pref(PREF_TOKEN))
        // The old token now gets INVALID_TOKEN from the server, which shows the logout request
        // reached it (the stub removes the token from Store.tokens), not just that the app cleared
        // its copy.
        assertEquals("INVALID_TOKEN", Host.post("user/profile", "token" to token).getString("error_type"))
    }

    @Test fun rejectedTokenClearsSessionAndShowsLogin() {
        val token = Host.signIn()
        Api.saveData(app, Constant.PREF_EMAIL, "anna@example.com")
        // The server drops the token while the app still holds it, so the first signed request
        // from the events screen fails with INVALID_TOKEN.
        Host.post("logout", "token" to token)
        Host.launch(EventActivity::class.java)
        Host.until("login") { Host.current is LoginActivity }
        assertEquals(listOf("", ""), listOf(pref(PREF_TOKEN), pref(Constant.PREF_EMAIL)))
    }

    @Test fun oldVersionShowsUpdateScreenThatBackCannotLeave() {
        // With a minimum of 9.9, Requests.older turns down an a_ver such as 1.0 (1 < 9 at the
        // first number), so login answers LATEST_VERSION_DOWNLOAD instead of a token.
        Host.server.minVersion = "9.9"
        login()
        Host.until("update screen") { Host.current is VersionActivity }
        val update = Host.current
        assertEquals("This version of the app is no longer supported. Please install the latest version.",
            update.findViewById<TextView>(R.id.tv_msg).text.toString())
        assertEquals("", pref(PREF_TOKEN))
        // Back must neither finish the update screen nor replace it.
        update.onBackPressed()
        Host.run(100)
        assertSame(update, Host.current)
        assertFalse(update.isFinishing)
        click(update.window.decorView, R.id.btn_update)
        assertEquals("https://play.google.com/store/apps/details?id=com.alvofen", Host.outside.last().dataString)
    }

    @Test fun noConnectionShowsErrorAndRefreshWhenOnlineReopensEvents() {
        Host.signIn()
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Kept before nulling, so the same network info can be restored later in the test.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        cm.setActiveNetworkInfo(null)
        Host.launch(EventActivity::class.java)
        Host.until("error screen") { Host.current is ErrorActivity }
        val error = Host.current
        assertEquals(listOf("No connection", "Please check your internet connection and try again.", "Refresh"), screen())
        click(error.window.decorView, R.id.btn_refresh)
        // While still offline, Refresh must leave the same error screen with its button enabled
        // again.
        Host.run(700)
        assertSame(error, Host.current)
        assertTrue(error.findViewById<View>(R.id.btn_refresh).isEnabled)
        cm.setActiveNetworkInfo(online)
        click(error.window.decorView, R.id.btn_refresh)
        assertTrue(Host.texts(events().window.decorView).contains("Tech Summit 2024"))
    }

    @Test fun timeoutShowsConnectionTimeoutAndRefreshReopensLogin() {
        // The socket is bound with a backlog, so connections are queued but never read or
        // answered; the request hangs until the 1000 ms Api.TIMEOUT runs out. Leaving use closes
        // the socket before the app is pointed back at the stub server.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { silent ->
            Api.TIMEOUT = 1000
            pointAt("http://127.0.0.1:${silent.localPort}/api/")
            login()
            Host.until("error screen") { Host.current is ErrorActivity }
            assertEquals(listOf("Connection timeout", "The server took too long to respond. Please try again.", "Refresh"), screen())
        }
        pointAt(Host.server.url)
        click(Host.current.window.decorView, R.id.btn_refresh)
        Host.until("login") { Host.current is LoginActivity }
    }

    @Test fun unknownNameShowsOopsAndRefreshFromDetailOpensEvents() {
        Host.signIn()
        // The app then posts to /api/v0/<name>. EventServer takes everything after the second
        // slash as the name, so the name becomes "v0/event/…". Requests.handle knows no such name,
        // returns null, and the server answers 404.
        pointAt(Host.server.url + "v0/")
        Host.launch(DetailActivity::class.java, Constant.KEY_EVENT_ID to "1", Constant.KEY_ID to "1", Constant.KEY_PAGE_TYPE to "agenda")
        Host.until("error screen") { Host.current is ErrorActivity }
        assertEquals(listOf("Oops! Something went wrong.", "Refresh"), screen())
        pointAt(Host.server.url)
        click(Host.current.window.decorView, R.id.btn_refresh)
        // Refresh from an error reached via the detail screen must end on the events list, not on
        // the detail screen.
        events()
    }

    @Test fun refreshedDeviceTokenIsSavedAndSentWithLaterRequests() {
        FirebaseInstanceId.getInstance().token = "device-7f3a"
        Robolectric.setupService(FirebaseInstanceIDService::class.java).onTokenRefresh()
        // The second refresh, made with a null token, must not overwrite the token saved by the
        // first.
        FirebaseInstanceId.getInstance().token = null
        Robolectric.setupService(FirebaseInstanceIDService::class.java).onTokenRefresh()
        assertEquals("device-7f3a", pref(Constant.PREF_FCM_TOKEN))
        Host.signIn()
        Host.launch(EventActivity::class.java)
        events()
        // Requests.handle stores any device_token field on the account, and
        // EventServer.deviceToken reads it back, so this shows that later requests carried the
        // saved token.
        assertEquals("device-7f3a", Host.server.deviceToken("anna@example.com"))
    }

    // Rules: SendRequestResponseHandler's routing

    @Test fun inactiveUserAnswerGoesToEventsElsewhereAndShowsAlertInEvents() {
        // For an inactive account, the stub answers event/get_list with the list plus the INACTIVE
        // message. Every other signed name fails with INACTIVE_USER.
        Host.signIn("ivan@example.com", "ivan1234")
        Host.launch(AboutActivity::class.java)
        // Opening About must still lead to the events screen (1 event), with the inactive alert
        // shown there.
        events(1)
        AuthKit.waitAlert(inactive)
        click(dialogView(), R.id.btn_ok)
        shadowOf(Host.current).clickMenuItem(R.id.action_add_event)
        dialogView().findViewById<EditText>(R.id.et_message).setText("EXPO25")
        click(dialogView(), R.id.btn_add)
        // Adding an event fails with INACTIVE_USER; this alert is titled "Error" and the app stays
        // on the events screen.
        AuthKit.waitAlert("Error", inactive)
        assertTrue(Host.current is EventActivity)
    }

    // An unreadable answer shows "oops" and routes nothing (the previous answer is not reused).
    @Test fun unreadableAnswerAfterAnotherAnswerShowsOops() {
        Host.signIn("ben@example.com", "ben12345")
        Host.launch(EventActivity::class.java)
        events(1)
        // Port 0 picks a free port. Every path gets status 200 with the 6-byte body "<html>",
        // which is not JSON.
        val junk = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        junk.createContext("/") { ex -> ex.sendResponseHeaders(200, 6); ex.responseBody.write("<html>".toByteArray()); ex.close() }
        junk.start()
        try {
            pointAt("http://127.0.0.1:${junk.address.port}/api/")
            Host.launch(SplashActivity::class.java)
            Host.until("error screen") { Host.current is ErrorActivity }
            // The events list loaded just before this succeeded, but the unreadable answer must
            // still show the generic error rather than reuse that earlier answer.
            assertEquals(listOf("Oops! Something went wrong.", "Refresh"), screen())
        } finally {
            junk.stop(0)
        }
    }
}
