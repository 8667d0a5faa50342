/*
 * Shows a paged list of exhibitors for the host activity's event in a RecyclerView. After the view
 * is made, a delayed task asks for page 0, and a scroll listener asks for the next page as the
 * user nears the end of the list. Requests go through getExhibitors, which uses
 * activity.request_enable as a shared busy flag and clears it until get_exhibitors_callback sets
 * it back. The callback reads the reply from Api.RESPONSE, adds the new rows and rebuilds the
 * adapter. On an error reply or exception it steps the page counter back, so that page is asked
 * for again later.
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
import android.view.animation.Animation
import android.widget.TextView

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.activities.HomeActivity
import com.alvofen.adapter.ExhibitorAdapter
import com.alvofen.classes.Api
import com.alvofen.modal.Exhibitor
import com.alvofen.viewanimator.MoveAnimation

import org.json.JSONArray

class ExhibitorFragment : Fragment() {

    lateinit var adapter: ExhibitorAdapter
    internal lateinit var activity: HomeActivity
    lateinit var manager: LinearLayoutManager
    /**
     * request_page is the zero-based page last asked for; total_page comes from the reply, and a
     * next page is asked for only while request_page + 1 < total_page, so a total of 3 allows
     * pages 0, 1 and 2.
     */
    var request_page = 0
    var total_page = 0
    /**
     * Rows from every page loaded so far build up here; a page-0 reply starts a new list.
     */
    var exhibitor_list = ArrayList<Exhibitor>()
    internal var position = 0
    var exhibitor_array = JSONArray()

    /**
     * Entering slides in from the left over 500 ms; leaving uses no custom animation.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return if (!enter)
            null
        else
            MoveAnimation.create(MoveAnimation.LEFT, enter, 500)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            if (arguments != null) {
                position = arguments!!.getInt("position", 0)
            }
        }
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // HomeActivity.
        activity = getActivity() as HomeActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.frame_exhibitor, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        if (view != null) {

            manager = LinearLayoutManager(activity)
            manager.stackFromEnd = false
            getView()!!.findViewById<RecyclerView>(R.id.rv_exhibitor).setHasFixedSize(false)
            getView()!!.findViewById<RecyclerView>(R.id.rv_exhibitor).layoutManager = manager
            getView()!!.findViewById<RecyclerView>(R.id.rv_exhibitor).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val visibleItemCount = getView()!!.findViewById<RecyclerView>(R.id.rv_exhibitor).childCount
                    val totalItemCount = manager.itemCount
                    val firstVisibleItem = manager.findFirstVisibleItemPosition()
                    val lastVisibleItem = firstVisibleItem + visibleItemCount

                    // Example: with 50 rows, the first visible at 38 and 5 children on screen,
                    // lastVisibleItem is 43, which is at least 40, so the next page is asked for.
                    if (lastVisibleItem >= totalItemCount - 10) {
                        if (request_page + 1 < total_page) {
                            // The counter moves only when a request can go out, so a busy flag
                            // never causes a page to be skipped.
                            if (activity.request_enable) {
                                request_page++
                                Api.SHOW_PROGRESS = false
                                getExhibitors(request_page)
                                Api.SHOW_PROGRESS = true
                            }
                        }
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }
            })

            // After a 200 ms delay the first page is loaded from scratch by resetting the counter
            // to 0.
            Handler().postDelayed(object:Runnable{
                override fun run() {
                    request_page = 0
                    getExhibitors(request_page)
                }
            },200)
        }
    }

    fun getExhibitors(page: Int) {

        // If another request is still pending, this call does nothing.
        if (activity.request_enable) {
            activity.request_enable = false
            Api.getExhibitorsList(activity, activity.event_id, page)
        }
    }

    fun get_exhibitors_callback() {
        try {
            // The busy flag is cleared first, so it is reset even if reading the reply throws
            // later.
            activity.request_enable = true
            if (Api.RESPONSE.getString(Constant.STATUS).equals(Constant.SUCCESS)) {

                // A total of zero hides the list and shows the server's message in the empty-state
                // view.
                if (Api.RESPONSE.getInt("total_record_count") == 0) {
                    getView()!!.findViewById<RecyclerView>(R.id.rv_exhibitor).visibility = View.GONE
                    getView()!!.findViewById<View>(R.id.no_record_view).visibility = View.VISIBLE
                    getView()!!.findViewById<TextView>(R.id.tv_record_msg).text = Api.RESPONSE.getString(Constant.MESSAGE)

                } else {

                    total_page = Api.RESPONSE.getInt("total_page_count")

                    // A page-0 reply empties the list, so a reload replaces the rows instead of
                    // adding to them.
                    if(request_page == 0){
                        getView()!!.findViewById<RecyclerView>(R.id.rv_exhibitor).visibility = View.VISIBLE
                        getView()!!.findViewById<View>(R.id.no_record_view).visibility = View.GONE
                        exhibitor_list = ArrayList<Exhibitor>()
                        exhibitor_array = JSONArray()
                    }


                    // Only the current page's array is kept here; earlier pages live on in
                    // exhibitor_list.
                    exhibitor_array = Api.RESPONSE.getJSONArray("exhibitor_list")

                    for (i in 0 until exhibitor_array.length()) {

                        val exhibitorObj = exhibitor_array.getJSONObject(i)
                        val id = exhibitorObj.getString("id")
                        val name = exhibitorObj.getString("company_name")
                        val image = exhibitorObj.getString("image")
                        val topic = exhibitorObj.getString("title")
                        // Only the id, company name, image and title come from the reply; the
                        // other fields are empty strings.
                        val exhibitor_item = Exhibitor(id, name, "", image, "", "", "",topic)

                        exhibitor_list.add(exhibitor_item)
                    }

                    // For later pages, the first visible row is read before the new adapter
                    // replaces the old one, and the list scrolls back to it so it does not jump to
                    // the top.
                    var currentPosition = 0
                    if (request_page > 0) {
                        currentPosition = manager.findFirstVisibleItemPosition()
                    }
                    adapter = ExhibitorAdapter(activity, exhibitor_list)
                    getView()!!.findViewById<RecyclerView>(R.id.rv_exhibitor).adapter = adapter
                    getView()!!.findViewById<RecyclerView>(R.id.rv_exhibitor).scrollToPosition(currentPosition)
                }

            } else {
                // A page that failed is asked for again on the next scroll, not skipped.
                if (request_page > 0) request_page--
                Api.alertBox(activity, resources.getString(R.string.error), Api.RESPONSE.getString(Constant.MESSAGE))
            }
        } catch (e: Exception) {
            // A failed parse also steps the page counter back, as an error reply does.
            if (request_page > 0) request_page--
            Api.alertBox(activity, resources.getString(R.string.error), e.toString())
            e.printStackTrace()
        }
    }
}
