/*
 * Shows a paged list of announcements in a RecyclerView, requesting pages through Api and
 * appending each one to a growing list. onViewCreated sets up the layout manager and a scroll
 * listener, then asks for page 0 after a short delay. The activity's request_enable flag allows
 * one request at a time: getAnnouncements clears it and get_announcement_callback sets it again.
 * The callback reads the shared Api.RESPONSE, then rebuilds the adapter from the full list and
 * scrolls back to where the user was. On failure, the page counter is rolled back and an alert is
 * shown.
 */
package com.alvofen.fragments

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.activities.HomeActivity
import com.alvofen.adapter.MainAnnouncementAdapter
import com.alvofen.classes.Api
import com.alvofen.modal.Announcement

import org.json.JSONArray

class AnnouncementFragment : Fragment() {
    internal lateinit var activity: HomeActivity
    lateinit var adapter: MainAnnouncementAdapter
    lateinit var manager: LinearLayoutManager
    /**
     * Read from the "position" argument only on first creation, with 0 as the default when it is
     * missing.
     */
    internal var position: Int = 0
    /**
     * Zero-based index of the last page asked for; total_page is the page count from the last
     * successful response.
     */
    var request_page = 0
    var total_page = 0
    var announcement_list: ArrayList<Announcement> = ArrayList()
    var announcement_array: JSONArray = JSONArray()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            if (arguments != null) {
                position = arguments!!.getInt("position", 0)
            }

        }
        activity = getActivity() as HomeActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.frame_annoucement, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        if (view != null) {
            manager = LinearLayoutManager(activity)
            manager.stackFromEnd = false
            (getView()!!.findViewById(R.id.rv_announcement) as RecyclerView).setHasFixedSize(false)
            (getView()!!.findViewById(R.id.rv_announcement) as RecyclerView).layoutManager = manager
            (getView()!!.findViewById(R.id.rv_announcement) as RecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val rv_announcement = getView()!!.findViewById(R.id.rv_announcement) as RecyclerView
                    val visibleItemCount = rv_announcement.childCount
                    val totalItemCount = manager.itemCount
                    val firstVisibleItemPosition = manager.findFirstVisibleItemPosition()

                    // Load the next page when the list is within 10 items of its end
                    if (visibleItemCount + firstVisibleItemPosition >= totalItemCount - 10) {
                        // With total_page 3, pages 1 and 2 can still be fetched; once request_page
                        // is 2, the check 2+1 < 3 fails. The request_enable check stops repeated
                        // scroll events from counting another page while one is in flight.
                        if ((request_page + 1) < total_page && activity.request_enable) {
                            request_page++
                            Api.SHOW_PROGRESS = false
                            getAnnouncements(request_page)
                            Api.SHOW_PROGRESS = true
                        }
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }
            })
            // After 200 ms the page counter is reset, so a recreated view always starts again from
            // the first page.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    request_page = 0
                    getAnnouncements(request_page)
                }

            }, 200)
        }
    }

    public fun getAnnouncements(page: Int) {
        // A call made while a request is pending is dropped without effect.
        if (activity.request_enable) {
            activity.request_enable = false
            Api.getAnnouncementList(activity, activity.event_id, page)
        }
    }

    fun get_announcement_callback() {
        try {
            // Set again before parsing, so a failed or throwing response still lets the next
            // request through.
            activity.request_enable = true
            if (Api.RESPONSE.getString(Constant.STATUS) == Constant.SUCCESS) {
                // With zero records, the list, the adapter and total_page are left unchanged.
                if (Api.RESPONSE.getInt("total_record_count") != 0) {
                    total_page = Api.RESPONSE.getInt("total_page_count")
                    var last_position = 0
                    // Page 0 starts a new list; later pages are appended to it.
                    if (request_page == 0) {
                        announcement_list = ArrayList()
                        announcement_array = JSONArray()
                    }
                    announcement_array = Api.RESPONSE.getJSONArray("announcements")
                    for (i in 0 until announcement_array.length()) {
                        val eventObj = announcement_array.getJSONObject(i)
                        announcement_list.add(Announcement(eventObj.getString("id"), eventObj.getString("title"), eventObj.getString("date")))
                    }

                    // A new adapter resets the scroll to the top, so for later pages the first
                    // visible row is saved and restored below. Page 0 scrolls to position 0.
                    if (request_page > 0) {
                        last_position = manager.findFirstVisibleItemPosition()
                    }
                    adapter = MainAnnouncementAdapter(activity, announcement_list)
                    (getView()!!.findViewById(R.id.rv_announcement) as RecyclerView).adapter = adapter
                    (getView()!!.findViewById(R.id.rv_announcement) as RecyclerView).scrollToPosition(last_position)
                }
            } else {
                // A page that failed is asked for again on the next scroll, not skipped.
                if (request_page > 0) request_page--
                Api.alertBox(activity, resources.getString(R.string.error), Api.RESPONSE.getString(Constant.MESSAGE))
            }
        } catch (e: Exception) {
            // A parse error, such as a missing key, also rolls back the page counter, so that page
            // is requested again.
            if (request_page > 0) request_page--
            Api.alertBox(activity, resources.getString(R.string.error), e.toString())
            e.printStackTrace()
        }

    }
}
