package com.alvofen

import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SectionIndexer
import android.widget.TextView
import com.alvofen.activities.DetailActivity
import com.alvofen.activities.HomeActivity
import com.alvofen.classes.Api
import com.alvofen.customviews.stickyheaders.StickyHeaderLayoutManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Speakers, Delegates, and the search and letter index rules they share. */
@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    private val speakers = listOf("A", "Alice Moreau", "Arjun Patel", "C", "Carla Rossi", "M", "Marta Nowak", "S", "Sam Lee", "Sofia Lind")
    private val delegates = listOf("A", "Anna Berg", "B", "Bella Diaz", "Ben Carter", "C", "Chris Evans", "D", "Dana Fox", "I", "Ivan Grant")

    @Before fun setUp() {
        Host.begin()
        Host.signIn("anna@example.com", "anna1234")
    }

    @After fun tearDown() = Host.end()

    @Test fun speakersInSectionsWithStickyHeaderIndexSearchAndDetail() {
        val rv = open(R.id.nav_speakers, R.id.rv_speakers)
        assertEquals(speakers.take(4), rows(rv).take(4))
        // Scrolled past A's header row into Alice's: A's header stays pinned on top
        rv.scrollBy(0, rv.getChildAt(0).height + 10)
        Host.run(100)
        assertEquals("A", top(rv))
        assertEquals(StickyHeaderLayoutManager.HeaderPosition.STICKY, (rv.layoutManager as StickyHeaderLayoutManager).getHeaderPosition(0))
        touchIndex(rv, "C")
        assertEquals(listOf("C", "Carla Rossi"), rows(rv).take(2))

        row(rv, "Carla Rossi").performClick()
        val detail = detail()
        assertEquals(listOf("Carla Rossi", "CEO", "Ion Mobility", "Mobile", "+1 555 0303", "Email", "carla@speakers.example.com"),
            Host.texts(detail.findViewById(R.id.card_user_detail)))
        assertEquals("Carla Rossi (Ion Mobility) talks about data at scale.", detail.findViewById<TextView>(R.id.tv_take_description).text.toString())
        // LinkedIn and website but no Twitter: two link icons, each opening its page
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), listOf(R.id.img_linkedin, R.id.img_twitter, R.id.img_website).map { detail.findViewById<View>(it).visibility })
        detail.findViewById<View>(R.id.img_website).performClick()
        Host.run(100)
        assertEquals("https://carlarossi.example.com", Host.outside.last().dataString)
        detail.onBackPressed()
        Host.until("speakers again") { Host.current is HomeActivity }

        search(rv, "c", listOf("Carla Rossi"))
        Host.current.findViewById<View>(R.id.btn_clear).performClick()
        Host.until("all speakers") { rows(rv).take(4) == speakers.take(4) }
        assertEquals("", Host.current.findViewById<EditText>(R.id.et_search).text.toString())
    }

    @Test fun delegateDetailHidesWhatTheDelegateKeepsPrivate() {
        val rv = open(R.id.nav_delegates, R.id.rv_delegates)
        assertEquals(delegates.take(4), rows(rv).take(4))
        search(rv, "b", listOf("Bella Diaz", "Ben Carter"))
        row(rv, "Bella Diaz").performClick()
        detail().let {
            assertEquals(listOf("Bella Diaz", "Designer", "Diaz Design"), Host.texts(it.findViewById(R.id.card_user_detail)))
            it.onBackPressed()
        }
        Host.until("delegates again") { Host.current is HomeActivity }
        row(rv, "Ben Carter").performClick()
        assertEquals(listOf("Ben Carter", "CTO", "Carter Labs", "Mobile", "+44 7700 900123", "Email", "ben@example.com"),
            Host.texts(detail().findViewById(R.id.card_user_detail)))
    }

    /** One letter: that section; more: names with that prefix in the section of its first letter; empty: all. */
    @Test fun searchByLetterThenNamePrefix() {
        for (list in listOf(R.id.rv_speakers, R.id.rv_delegates)) {
            val rv = open(if (list == R.id.rv_speakers) R.id.nav_speakers else R.id.nav_delegates, list)
            val all = names(rv)
            search(rv, "x", emptyList())
            search(rv, "  ", emptyList())
            if (list == R.id.rv_speakers) {
                search(rv, "S", listOf("Sam Lee", "Sofia Lind"))
                search(rv, "at", emptyList()) // Arjun Patel has "at", but not at the start
                search(rv, "so", listOf("Sofia Lind"))
                search(rv, "Ar ", listOf("Arjun Patel"))
                search(rv, "carla r", listOf("Carla Rossi"))
            } else {
                search(rv, "d", listOf("Dana Fox"))
                search(rv, "be", listOf("Bella Diaz", "Ben Carter"))
                search(rv, "BEN", listOf("Ben Carter"))
            }
            search(rv, "", all)
        }
    }

    /** The index letters are the sections, and each leads to its section's header row, in both lists. */
    @Test fun letterIndexLeadsToTheSectionHeader() {
        for ((list, all) in listOf(R.id.rv_speakers to speakers, R.id.rv_delegates to delegates)) {
            val rv = open(if (list == R.id.rv_speakers) R.id.nav_speakers else R.id.nav_delegates, list)
            val indexer = rv.adapter as SectionIndexer
            val letters = indexer.sections.map { it.toString() }
            assertEquals(all.filter { it.length == 1 }, letters)
            assertEquals(letters.map { all.indexOf(it) }, letters.indices.map { indexer.getPositionForSection(it) })
            touchIndex(rv, letters[1])
            assertEquals(letters[1], top(rv))
            assertEquals(all[all.indexOf(letters[1]) + 1], rows(rv)[1])
        }
    }

    /** Home of event 1, then the drawer item; the list once its rows show. */
    private fun open(item: Int, list: Int): RecyclerView {
        Host.launch(HomeActivity::class.java, Constant.KEY_EVENT_ID to "1")
        Host.until("event home") { !Api.API_STATUS }
        Host.current.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        Host.until("list rows") { Host.current.findViewById<RecyclerView?>(list)?.childCount ?: 0 > 0 }
        return Host.current.findViewById(list)
    }

    private fun detail(): DetailActivity {
        Host.until("detail") { Host.current is DetailActivity && !Api.API_STATUS }
        return Host.current as DetailActivity
    }

    /** The first text of each shown row, top to bottom. */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }
        .filter { it.bottom > 0 && it.top < rv.height }.sortedBy { it.top }.map { Host.texts(it).first() }

    private fun row(rv: RecyclerView, name: String) =
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { Host.texts(it).firstOrNull() == name }

    /** The text drawn at the top edge of the list: the topmost child there. */
    private fun top(rv: RecyclerView) = Host.texts(rv.findChildViewUnder(10f, 1f)!!).first()

    private fun names(rv: RecyclerView) = rows(rv).filter { it.length > 1 }

    /** Types [q]; the filter runs on its own thread, so waits a while for the [expected] names. */
    private fun search(rv: RecyclerView, q: String, expected: List<String>) {
        Host.current.findViewById<EditText>(R.id.et_search).setText(q)
        runCatching { Host.until("search") { names(rv) == expected } }
        assertEquals("search '$q'", expected, names(rv))
    }

    /** A press and release on [letter] in the index column along the list's right edge. */
    private fun touchIndex(rv: RecyclerView, letter: String) {
        val letters = (rv.adapter as SectionIndexer).sections.map { it.toString() }
        val y = rv.height * (letters.indexOf(letter) + 0.5f) / letters.size
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, rv.width - 4f, y, 0))
        }
        Host.run(100)
    }
}
