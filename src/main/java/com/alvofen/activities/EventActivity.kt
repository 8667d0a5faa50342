/*
 * Shows the user's events as a paged list and lets them add events or log out. get_events asks
 * Api.getEvents for request_page. get_events_callback, add_event_callback and logout_callback read
 * the shared Api.RESPONSE and update the list or leave the screen. request_enable stops a second
 * page request until get_events_callback runs. The scroll listener raises request_page when the
 * list nears its end.
 */
package com.alvofen.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.support.v7.app.AppCompatActivity

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.adapter.EventsAdapter
import com.alvofen.classes.Api
import com.alvofen.modal.Events

import kotlinx.android.synthetic.main.activity_event.*

import org.json.JSONArray

class EventActivity : AppCompatActivity() {

    lateinit var adapter: EventsAdapter
    lateinit var manager: LinearLayoutManager
    /**
     * Zero-based page index last requested; it is lowered again when that page fails, so the same
     * page is asked for next time.
     */
    var request_page = 0
    /**
     * Page count from the server; it stays 0 until a non-empty response arrives, so scrolling
     * requests nothing before then.
     */
    var total_page = 0
    /**
     * Cleared when a request starts and set again at the top of get_events_callback; while false,
     * get_events does nothing.
     */
    var request_enable = true
    /**
     * Holds the USER_STATUS error type seen on page 0 and is cleared after a successful add;
     * inactive keeps the matching message.
     */
    var userStatus = ""
    var inactive = ""
    /**
     * Collects every loaded page plus added events; it is replaced by an empty list when page 0
     * arrives.
     */
    var events = ArrayList<Events>()
    var events_array = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event)

        // Registered here and in onResume; ErrorActivity reads it to choose which screen to
        // reopen.
        Api.activity = this

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setTitle(R.string.my_events)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        btn_add_code.setOnClickListener {
            Api.addEventAlertBox(this)
        }

        manager = LinearLayoutManager(this)
        manager.stackFromEnd = false
        rv_events.setHasFixedSize(false)
        rv_events.layoutManager = manager
        rv_events.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = rv_events.childCount
                val totalItemCount = manager.itemCount
                val firstVisibleItem = manager.findFirstVisibleItemPosition()

                // Load the next page when close to the end of the list
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 10) {
                    // Example: with total_page 3, request_page 1 passes (2 < 3) and page 2 loads;
                    // at request_page 2 the test fails and paging stops.
                    if (request_page + 1 < total_page) {
                        if (request_enable) {
                            request_page++
                            Api.SHOW_PROGRESS = false
                            get_events()
                            Api.SHOW_PROGRESS = true
                        }
                    }
                }
            }
        })

        request_page = 0
        get_events()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_event, menu)
        menu.findItem(R.id.action_add_event)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        return when (id) {
            R.id.action_add_event -> {
                Api.addEventAlertBox(this)
                true
            }
            R.id.action_logout -> {
                // Set before the confirmation so a later logout callback reaches this instance.
                Api.activity = this
                Api.areYouSureLogout(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun get_events() {
        if (request_enable) {
            request_enable = false
            Api.getEvents(request_page)
        }
    }

    fun get_events_callback() {
        try {
            // Reset first so that a failed or unparseable response still unblocks the next
            // request.
            request_enable = true
            val status = Api.RESPONSE.getString(Constant.STATUS)

            if (status == Constant.SUCCESS) {
                // The user-status alert is checked only on the first page; the list is still
                // filled below it.
                if (request_page == 0) {
                    if (Api.RESPONSE.getString("error_type") == Constant.USER_STATUS) {

                        userStatus = Api.RESPONSE.getString("error_type")
                        inactive = Api.RESPONSE.getString(Constant.MESSAGE)

                        Api.alertBox(this, "", Api.RESPONSE.getString(Constant.MESSAGE))
                    }
                }

                // An empty result shows the add-event panel and hides the list, and total_page is
                // left unchanged.
                if (Api.RESPONSE.getInt("total_record_count") == 0) {
                    rl_add_event.visibility = View.VISIBLE
                    rv_events.visibility = View.GONE
                } else {
                    total_page = Api.RESPONSE.getInt("total_page_count")

                    if (request_page == 0) {
                        events = ArrayList<Events>()
                        events_array = JSONArray()
                    }

                    // Holds only the current page; the running total lives in events.
                    events_array = Api.RESPONSE.getJSONArray("events_list")

                    for (i in 0 until events_array.length()) {

                        val event_obj = events_array.getJSONObject(i)
                        events.add(Events(event_obj.getInt("id"),
                                event_obj.getString("title"),
                                event_obj.getString("date"),
                                event_obj.getString("description")))
                    }

                    val current_position: Int

                    // The first visible position is captured before a new adapter is set, because
                    // a new adapter starts at the top; page 0 scrolls to the start.
                    if (request_page > 0) {
                        current_position = manager.findFirstVisibleItemPosition()
                    } else {
                        current_position = 0
                    }

                    adapter = EventsAdapter(this, events)
                    rv_events.adapter = adapter
                    rv_events.scrollToPosition(current_position)
                }
            } else {
                // A page that failed is asked for again on the next scroll, not skipped.
                if (request_page > 0) request_page--
                Api.alertBox(this, resources.getString(R.string.error), Api.RESPONSE.getString(Constant.MESSAGE))
            }
        } catch (e: Exception) {
            // Same rollback as a failed status, for example when a JSON key is missing.
            if (request_page > 0) request_page--
            Api.alertBox(this, resources.getString(R.string.error), e.toString())
            e.printStackTrace()
        }
    }

    fun add_event_callback() {
        try {
            val status = Api.RESPONSE.getString(Constant.STATUS)

            if (status == Constant.SUCCESS) {

                userStatus = ""
                val event_obj = Api.RESPONSE.getJSONObject("event")

                // Inserted at index 0 so the new event appears at the top.
                events.add(0, Events(
                        event_obj.getInt("id"),
                        event_obj.getString("title"),
                        event_obj.getString("date"),
                        event_obj.getString("description")))

                // While the empty panel shows, or after a first load that failed, the adapter may
                // never have been assigned, so it is created here instead of notified.
                if (rl_add_event.visibility == View.VISIBLE || !::adapter.isInitialized) {
                    rl_add_event.visibility = View.GONE
                    rv_events.visibility = View.VISIBLE
                    adapter = EventsAdapter(this, events)
                    rv_events.adapter = adapter

                } else {
                    adapter.notifyDataSetChanged()
                }

            } else {
                Api.alertBox(this, resources.getString(R.string.error), Api.RESPONSE.getString(Constant.MESSAGE))
            }
        } catch (exception: Exception) {
            Api.alertBox(this, resources.getString(R.string.error), exception.toString())
            exception.printStackTrace()
        }
    }

    fun logout_callback() {
        // finishAffinity closes this activity and those below it in the task, so Back cannot
        // return to the event list after logout.
        Api.clearAllPreferences(this)
        Api.FROM_NOTIFICATION = false
        val login_intent = Intent(this, LoginActivity::class.java)
        startActivity(login_intent)
        finishAffinity()
    }

    override fun onResume() {
        super.onResume()
        // Re-registering on resume keeps Api.activity pointing at this screen after another
        // activity has replaced it.
        Api.activity = this
    }
}
