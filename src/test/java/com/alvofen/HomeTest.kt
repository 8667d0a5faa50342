package com.alvofen

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.support.design.widget.NavigationView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alvofen.AttendeeKit.count
import com.alvofen.AttendeeKit.row
import com.alvofen.AttendeeKit.rowTexts
import com.alvofen.AttendeeKit.scrollUntil
import com.alvofen.AttendeeKit.sent
import com.alvofen.AttendeeKit.tap
import com.alvofen.AttendeeKit.view
import com.alvofen.activities.*
import com.alvofen.classes.Api
import com.alvofen.fragments.AgendaFragment
import com.alvofen.stubserver.Store
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Every test starts with a stored session, so screens that need a token can be launched
     * directly.
     */
    @Before fun setUp() {
        Host.begin()
        Host.signIn("anna@example.com", "anna1234")
    }

    @After fun tearDown() = Host.end()

    /**
     * A getter, so each access casts the current foreground activity and fails once that is no
     * longer HomeActivity.
     */
    private val home get() = Host.current as HomeActivity
    /**
     * Root of the stub server's static files: the API address without its trailing api/.
     */
    private val files get() = Host.server.url.removeSuffix("api/") + "files/"
    private fun title() = (Host.current as AppCompatActivity).supportActionBar!!.title.toString()
    /**
     * Searches the whole foreground activity, so it reaches the home view or a detail activity,
     * not only a section fragment.
     */
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun menu(id: Int) = home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id)
    /** A drawer item tapped. */
    private fun select(id: Int) = home.onNavigationItemSelected(menu(id))
    /** A view of the section in main_frame (whose ids repeat those of the home view). */
    private fun <T : View> section(id: Int): T {
        // Waits until the current fragment's view holds the id; the !! calls below would otherwise
        // fail while a section is still loading.
        Host.until("section view") { home.currentFragment()?.view?.findViewById<View>(id) != null }
        return home.currentFragment()!!.view!!.findViewById(id)
    }
    /** A picture from the stub server (32 px), not a placeholder. */
    private fun picture(v: ImageView) = (v.drawable as? BitmapDrawable)?.bitmap?.width == 32
    /** The web address the app asked the host to show. */
    private fun opened(): String {
        // Host.run(100) first, so the tap has had its turn before the last intent in Host.outside
        // is read; that intent must be ACTION_VIEW.
        Host.run(100)
        return Host.outside.last().let { assertEquals(Intent.ACTION_VIEW, it.action); it.dataString!! }
    }

    private fun openHome(fromEvents: Boolean = false): RecyclerView {
        if (fromEvents) {
            // At least ten events means the first page of my events has arrived; its row 0 is
            // event 1.
            Host.until("my events") { Host.current is EventActivity && count(view(R.id.rv_events)) >= 10 }
            tap(view(R.id.rv_events), 0, R.id.li_parent)
        } else Host.launch(HomeActivity::class.java, Constant.KEY_EVENT_ID to "1")
        // Five rows: the Announcements header, three announcements and See all.
        Host.until("event home") { Host.current is HomeActivity && count(view(R.id.rv_announcement)) == 5 }
        return view(R.id.rv_announcement)
    }

    /** Taps the row at [p] and waits for [activity] to show [shows] in [id]. */
    private fun open(rv: RecyclerView, p: Int, activity: Class<*>, id: Int, shows: String) {
        // li_detail is the tappable part of a row. The wait checks both the activity class and the
        // text, since the earlier activity can still be in front right after the tap.
        tap(rv, p, R.id.li_detail)
        Host.until("$shows shown") { activity.isInstance(Host.current) && text(id) == shows }
    }

    private fun back() {
        // After Host.run(200), quiet() waits for Api.API_STATUS to clear, so no request is still
        // in flight when the next step starts.
        Host.current.onBackPressed()
        Host.run(200)
        AttendeeKit.quiet()
    }

    /** From the launcher: splash, my events, tap an event. */
    @Test fun eventHomeShowsLogoSponsorPreviewsAndDrawerHeader() {
        val app = RuntimeEnvironment.getApplication()
        // The package's launcher intent passes through the splash and my events as a user would.
        Host.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val preview = openHome(fromEvents = true)
        assertEquals("Home", title())
        // picture() tells the stub server's 32 px images apart from placeholders.
        Host.until("logo and sponsor") { picture(view(R.id.img_event_logo)) && picture(view(R.id.img_sponsor)) }
        assertEquals(listOf("Announcements", "Thank you for coming!", "Shuttle bus times", "Raffle winners announced", "See all"),
            (0..4).map { rowTexts(preview, it)[0] })
        val partners = view<RecyclerView>(R.id.rv_featured_partners)
        // The partners preview has a header, three partners and See all at position 4.
        assertEquals(listOf(listOf("Featured partners"), listOf("Lumen Studios", "Gold partner"), listOf("Kite Networks", "Gold partner"),
            listOf("Juniper Print", "Gold partner"), listOf("See all")), (0 until count(partners)).map { rowTexts(partners, it) })

        val header = home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The drawer header shows the signed-in user's name and email.
        assertEquals(listOf("Anna Berg", "anna@example.com"), listOf(R.id.tv_user_name, R.id.tv_user_mail).map { header.findViewById<TextView>(it).text.toString() })
        Host.until("user photo") { picture(header.findViewById(R.id.img_user)) }

        // See all switches to the Partners section and must also check Partners in the drawer.
        tap(partners, 4, R.id.tv_see_all)
        assertEquals("Partners", title())
        assertTrue("Partners checked in the drawer", menu(R.id.nav_partners).isChecked)
        Host.until("partners listed") { count(section(R.id.rv_partners)) >= 10 }
    }

    /** HFRecyclerView: position 0 is the header, so the row at 1 is the first item and the one before the footer the last. */
    @Test fun headerFooterRowsOpenTheItemTheyShow() {
        // Row 1 is the first announcement, since row 0 is the header; partner row 3 is the last
        // partner, just before See all at 4.
        open(openHome(), 1, AnnouncementDetailActivity::class.java, R.id.tv_description, "Thank you for coming!")
        back()
        open(view(R.id.rv_featured_partners), 3, DetailActivity::class.java, R.id.tv_name, "Juniper Print")
    }

    /** See all, the paged list, an announcement with paged comments, a new comment at the end. */
    @Test fun announcementsAndComments() {
        tap(openHome(), 4, R.id.tv_see_all)
        assertEquals("Announcements", title())
        val all = section<RecyclerView>(R.id.rv_announcement)
        // Two pages make 12 rows, each page fetched by one request; the last announcement sits at
        // position 11.
        scrollUntil(all, "both pages") { count(all) == 12 }
        assertEquals("Welcome to Tech Summit", rowTexts(all, 11)[0])
        assertEquals("announcement pages asked for", 2, sent("event/announcement/get_list"))

        open(all, 0, AnnouncementDetailActivity::class.java, R.id.tv_description, "Thank you for coming!")
        val comments = view<RecyclerView>(R.id.rv_comment)
        // Comments page the same way: two requests give 12 rows, the oldest last.
        scrollUntil(comments, "both comment pages") { count(comments) == 12 }
        assertEquals(listOf("Ben Carter", "Great news!"), rowTexts(comments, 0))
        assertEquals(listOf("Chris Evans", "Wonderful event so far!"), rowTexts(comments, 11))
        assertEquals("comment pages asked for", 2, sent("event/announcement/get_details"))

        view<View>(R.id.img_post).performClick()
        Host.run(300)
        // Host.run(300) gives an empty comment time to be sent; the request count must stay at
        // zero.
        assertEquals("an empty comment is not sent", 0, sent("event/announcement/comment"))
        view<EditText>(R.id.et_message).setText("See you next year")
        view<View>(R.id.img_post).performClick()
        Host.until("comment posted") { count(comments) == 13 }
        // A new comment is appended after the 12 loaded ones, at position 12, and the input is
        // cleared.
        assertEquals(listOf("Anna Berg", "See you next year"), rowTexts(comments, 12))
        assertEquals("", text(R.id.et_message))
    }

    /** The agenda paging rule: the next page comes while scrolling; the PDF footer; a row's detail. */
    @Test fun agendaPagesPdfAndDetail() {
        openHome()
        select(R.id.nav_agenda)
        assertEquals("Agenda", title())
        val agenda = section<RecyclerView>(R.id.rv_agenda)
        // Two agenda pages (12 rows) plus the PDF footer make 13, so the footer sits at 12 and the
        // last agenda row at 11.
        scrollUntil(agenda, "both agenda pages and the footer") { count(agenda) == 13 }
        assertEquals("agenda pages asked for", 2, sent("event/agenda/get_list"))
        assertEquals(listOf("Closing words", "Download agenda PDF"), listOf(rowTexts(agenda, 11)[0], rowTexts(agenda, 12)[0]))
        tap(agenda, 12, R.id.li_pdf)
        assertEquals(files + "agenda.pdf", opened())

        open(agenda, 0, DetailActivity::class.java, R.id.tv_agenda_name, "Opening keynote")
        // The agenda detail shows the row's duration and location.
        assertEquals(listOf("45 min", "Hall B"), listOf(text(R.id.tv_duration), text(R.id.tv_location)))
        back()

        // An agenda PDF that is no web address: a toast, and nothing opens.
        val store = Host.server.javaClass.getDeclaredField("store").apply { isAccessible = true }.get(Host.server) as Store
        // Event 1's agenda_pdf in the stub server's store becomes an ftp address, which is no web
        // address.
        store.event(1)!!.put("agenda_pdf", "ftp://example.com/agenda.pdf")
        select(R.id.nav_agenda)
        // Picking Agenda again reloads the list; at least 11 rows means a first page and the
        // footer are in place.
        Host.until("agenda again") { home.currentFragment() is AgendaFragment && count(section(R.id.rv_agenda)) >= 11 }
        val again = section<RecyclerView>(R.id.rv_agenda)
        tap(again, count(again) - 1, R.id.li_pdf)
        Host.run(100)
        assertEquals("Invalid URL", AttendeeKit.toast())
        // Only the agenda.pdf intent from earlier is in Host.outside; the ftp link started
        // nothing.
        assertEquals(1, Host.outside.size)
    }

    /** Paged lists whose rows open the exhibitor's or partner's detail. */
    @Test fun exhibitorsAndPartnersOpenTheirDetails() {
        openHome()
        for ((item, list, name) in listOf(Triple(R.id.nav_exhibitor, R.id.rv_exhibitor, "exhibitor"), Triple(R.id.nav_partners, R.id.rv_partners, "partner"))) {
            select(item)
            val rv = section<RecyclerView>(list)
            // Each list must fill both pages with exactly two requests before a row is opened.
            scrollUntil(rv, "both $name pages") { count(rv) == 12 }
            assertEquals("$name pages asked for", 2, sent("event/$name/get_list"))
            if (name == "exhibitor") open(rv, 0, DetailActivity::class.java, R.id.tv_address, "Hall B, stand 1")
            else open(rv, 1, DetailActivity::class.java, R.id.tv_name, "Kite Networks")
            back()
        }
    }

    /** The map card opens the map PDF; About shows the server's text. */
    @Test fun mapOpensPdfAndAboutShowsServerText() {
        openHome()
        select(R.id.nav_map_download)
        // The wait for a click listener keeps the tap from landing before the map card is ready.
        Host.until("map loaded") { section<View>(R.id.shadow_view).hasOnClickListeners() }
        section<View>(R.id.shadow_view).performClick()
        assertEquals(files + "map.pdf", opened())

        select(R.id.nav_about)
        // About opens its own activity and fills tv_about from the server's answer.
        Host.until("about") { Host.current is AboutActivity && text(R.id.tv_about).isNotEmpty() }
        assertEquals("Alvofen Events brings your conference to your pocket: agenda, speakers, delegates, exhibitors and news, all in one place.",
            text(R.id.tv_about))
    }

    /** Drawer items switch section and title; back reloads home; "switch event" returns to the events. */
    @Test fun drawerSwitchesSectionsBackReloadsHomeAndSwitchEvent() {
        // Starting from EventActivity makes it the activity that switch event returns to.
        Host.launch(EventActivity::class.java)
        openHome(fromEvents = true)
        // Each entry holds a drawer item, the title it sets and the API name it must request.
        val sections = listOf(Triple(R.id.nav_agenda, "Agenda", "agenda/get_list"), Triple(R.id.nav_speakers, "Speakers", "speaker/get_list"),
            Triple(R.id.nav_delegates, "Delegates", "attendees/get_list"), Triple(R.id.nav_exhibitor, "Exhibitors", "exhibitor/get_list"),
            Triple(R.id.nav_partners, "Partners", "partner/get_list"), Triple(R.id.nav_map_download, "Download map layout", "pdf_map"))
        for ((item, title, name) in sections) {
            select(item)
            assertEquals(title, title())
            // A section counts as loaded once its request has been logged and Api.API_STATUS has
            // cleared; the home view must then be hidden.
            Host.until("$title loaded") { sent("event/$name") >= 1 && !Api.API_STATUS }
            Host.run(100)
            AttendeeKit.quiet()
            assertFalse(view<View>(R.id.sc_home_view).isShown)
        }

        val details = sent("event/get_details")
        back()
        Host.until("home again") { view<View>(R.id.sc_home_view).isShown }
        assertEquals("Home", title())
        assertTrue("Home checked in the drawer", menu(R.id.nav_home).isChecked)
        assertFalse(view<View>(R.id.main_frame).isShown)
        // Going back from a section shows home again and requests event/get_details one more time.
        assertEquals("home reloaded", details + 1, sent("event/get_details"))

        // Home picked in the drawer from a section: the home view under the title Home
        select(R.id.nav_map_download)
        // The loop above already asked for the map once, so a fresh answer makes the count 2.
        Host.until("map loaded") { sent("event/pdf_map") == 2 && !Api.API_STATUS }
        select(R.id.nav_home)
        Host.until("home from the drawer") { view<View>(R.id.sc_home_view).isShown }
        assertEquals("Home", title())

        select(R.id.nav_switch)
        // Switch event leaves the event and returns to my events.
        Host.until("my events") { Host.current is EventActivity }
    }
}
