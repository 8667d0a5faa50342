package com.alvofen

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alvofen.activities.EventActivity
import com.alvofen.classes.Api
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** Shared by EventsTest and HomeTest. */
object AttendeeKit {
    fun <T : View> view(id: Int): T = Host.current.findViewById(id)
    fun count(rv: RecyclerView) = rv.adapter?.itemCount ?: 0

    /** The row at adapter position [p], scrolled into view. */
    fun row(rv: RecyclerView, p: Int): View {
        rv.scrollToPosition(p)
        Host.until("row $p") { rv.findViewHolderForAdapterPosition(p) != null }
        return rv.findViewHolderForAdapterPosition(p)!!.itemView
    }

    fun rowTexts(rv: RecyclerView, p: Int) = Host.texts(row(rv, p))
    fun tap(rv: RecyclerView, p: Int, id: Int) = row(rv, p).findViewById<View>(id).performClick()

    /** Scrolls [rv] down, as a finger would, until [done] holds. */
    fun scrollUntil(rv: RecyclerView, what: String, done: () -> Boolean) = Host.until(what) { rv.scrollBy(0, 2000); done() }

    /** How many requests the app has posted to the API name [name] (Api.sendRequest logs each URL it posts to). */
    fun sent(name: String) = ShadowLog.getLogsForTag("ApiEvents").count { it.msg == "Console log " + Config.APP_URL + name }

    /** The message of the shown alert (Api.alertBox), or null. */
    fun alert(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.tv_message)?.text?.toString()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun quiet() = Host.until("answers") { !Api.API_STATUS }
}

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    private val inactive = "Your account has been deactivated. Please contact the event organiser."

    @Before fun setUp() = Host.begin()
    @After fun tearDown() = Host.end()

    private fun events(email: String, password: String): RecyclerView {
        Host.signIn(email, password)
        Host.launch(EventActivity::class.java)
        return AttendeeKit.view(R.id.rv_events)
    }

    private fun titleAt(rv: RecyclerView, p: Int) = AttendeeKit.row(rv, p).findViewById<TextView>(R.id.tv_title).text.toString()

    /** Types [code] into the add-event dialog and taps Add. */
    private fun addCode(code: String) = ShadowDialog.getLatestDialog().run {
        findViewById<EditText>(R.id.et_message).setText(code)
        findViewById<View>(R.id.btn_add).performClick()
    }

    /** The paging rule: the next page comes while scrolling, and none past total_page_count. */
    @Test fun myEventsPageWhileScrollingAndAddedEventGoesOnTop() {
        val rv = events("anna@example.com", "anna1234")
        Host.until("first page") { AttendeeKit.count(rv) >= 10 }
        assertEquals(listOf("Tech Summit 2024", "12-14 Sep 2024", "Three days of talks, workshops and exhibitors."), AttendeeKit.rowTexts(rv, 0))
        AttendeeKit.scrollUntil(rv, "second page") { AttendeeKit.count(rv) == 12 }
        assertEquals("Retail Forum 2024", titleAt(rv, 11))
        repeat(5) { rv.scrollBy(0, -100); rv.scrollBy(0, 2000); Host.run(100) }
        assertEquals("pages asked for", 2, AttendeeKit.sent("event/get_list"))

        shadowOf(Host.current).clickMenuItem(R.id.action_add_event)
        addCode("EXPO25")
        Host.until("event added") { AttendeeKit.count(rv) == 13 }
        assertEquals(listOf("Spring Expo 2025", "Tech Summit 2024"), listOf(titleAt(rv, 0), titleAt(rv, 1)))
    }

    /** No events shows the empty panel; the code is checked (empty: toast; unknown: alert). */
    @Test fun noEventsShowsPanelAndAddByCode() {
        val rv = events("nora@example.com", "nora1234")
        val panel = AttendeeKit.view<View>(R.id.rl_add_event)
        Host.until("empty panel") { panel.isShown }
        assertEquals(View.GONE, rv.visibility)
        assertTrue(Host.texts(panel).contains("You have no events yet. Add one with its event code."))

        AttendeeKit.view<View>(R.id.btn_add_code).performClick()
        addCode("")
        assertEquals("Please enter an event code", AttendeeKit.toast())
        assertTrue("dialog stays open", ShadowDialog.getLatestDialog().isShowing)
        assertEquals("no request for an empty code", 0, AttendeeKit.sent("event/add"))
        addCode("NOPE99")
        Host.until("error alert") { AttendeeKit.alert() == "No event has this code." }

        AttendeeKit.view<View>(R.id.btn_add_code).performClick()
        addCode("expo25")
        Host.until("event shown") { rv.isShown && AttendeeKit.count(rv) == 1 }
        assertFalse(panel.isShown)
        assertEquals("Spring Expo 2025", titleAt(rv, 0))
    }

    /** The inactive message shows in an alert, and again on tapping an event, which opens nothing. */
    @Test fun inactiveAccountSeesMessageAndCannotOpenEvents() {
        val rv = events("ivan@example.com", "ivan1234")
        Host.until("inactive alert and list") { AttendeeKit.alert() == inactive && AttendeeKit.count(rv) == 1 }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_ok).performClick()
        assertNull(AttendeeKit.alert())

        AttendeeKit.tap(rv, 0, R.id.li_parent)
        Host.run(500)
        assertEquals(inactive, AttendeeKit.alert())
        assertTrue(Host.current is EventActivity)
        assertEquals("no event details asked", 0, AttendeeKit.sent("event/get_details"))
    }
}
