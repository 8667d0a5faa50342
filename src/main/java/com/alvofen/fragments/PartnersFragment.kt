/*
 * Shows a paged list of partners for the HomeActivity's event in a RecyclerView. A delayed post
 * loads page 0, and scrolling near the end loads further pages while request_page + 1 is below
 * total_page. getPartners clears the activity's request_enable flag before asking Api for a page.
 * get_partners_callback sets the flag back, reads Api.RESPONSE, appends the page to partners_list
 * and rebuilds the adapter. The flag lets only one page request run at a time, and a failed page
 * is stepped back so it is asked for again.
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
import android.widget.TextView
import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.activities.HomeActivity
import com.alvofen.adapter.PartnerAdapter
import com.alvofen.classes.Api
import com.alvofen.modal.Partner
import org.json.JSONArray
import org.json.JSONObject

class PartnersFragment : Fragment()
{
    lateinit var adapter: PartnerAdapter
    lateinit var manager: LinearLayoutManager
    /**
     * Index of the page last asked for; raised before a paging request and lowered again if that
     * request fails.
     */
    var request_page: Int = 0
    /**
     * Page count from the last successful reply; it stays 0 until then, which blocks scroll
     * paging.
     */
    var total_page: Int = 0
    /**
     * Holds every partner loaded so far and is reset only when page 0 succeeds.
     */
    var partners_list: ArrayList<Partner> = ArrayList()
    var partners_array = JSONArray()
    internal var position: Int = 0
    /**
     * Set in onCreate by casting the host, so the fragment must be attached to a HomeActivity.
     */
    internal lateinit var activity: HomeActivity
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (savedInstanceState == null && args != null) {
            position = args.getInt("position", 0)
        }
        activity = getActivity() as HomeActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater!!.inflate(R.layout.frame_partners, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?)
    {
        if (view != null)
        {
            manager = LinearLayoutManager(activity)
            manager.stackFromEnd = false
            getView()!!.findViewById<RecyclerView>(R.id.rv_partners).setHasFixedSize(false)
            getView()!!.findViewById<RecyclerView>(R.id.rv_partners).layoutManager = manager
            getView()!!.findViewById<RecyclerView>(R.id.rv_partners).addOnScrollListener(object : RecyclerView.OnScrollListener()
            {
                override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int)
                {
                    super.onScrolled(recyclerView, dx, dy)
                    val visibleItemCount = getView()!!.findViewById<RecyclerView>(R.id.rv_partners).childCount
                    val totalItemCount = manager.itemCount
                    val firstVisibleItem = manager.findFirstVisibleItemPosition()
                    // Load the next page once the list comes within 10 items of its end
                    if (firstVisibleItem + visibleItemCount >= totalItemCount - 10)
                    {
                        // Example: with 6 visible, first visible 20 and total 35, 26 >= 25, so a
                        // load is due; with total_page 3 it goes ahead only while request_page is
                        // 0 or 1.
                        if (request_page + 1 < total_page)
                        {
                            if (activity.request_enable)
                            {
                                // Raised before the request so the callback's checks of
                                // request_page refer to this page; the callback lowers it on
                                // failure.
                                request_page++
                                Api.SHOW_PROGRESS = false
                                getPartners(request_page)
                                Api.SHOW_PROGRESS = true
                            }
                        }
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int)
                {
                    super.onScrollStateChanged(recyclerView, newState)

                }

            })

            // The first load is posted 200 ms later and always restarts from page 0.
            Handler().postDelayed({
                request_page = 0
                getPartners(request_page)

            }, 200)
        }
    }

    fun getPartners(page: Int)
    {
        // The activity's flag is cleared here and set back at the start of get_partners_callback,
        // so a second call in between does nothing.
        if (activity.request_enable)
        {
            activity.request_enable = false
            Api.getPartnersList(activity, activity.event_id, page)
        }
    }

    fun get_partners_callback()
    {
        try
        {
            // Re-enabled first, so a failure later in this method still lets the next request
            // through.
            activity.request_enable = true
            if (Api.RESPONSE.getString(Constant.STATUS) == Constant.SUCCESS)
            {
                // An empty result swaps the list for the no-record view with the server message;
                // total_page keeps its old value.
                if (Api.RESPONSE.getInt("total_record_count") == 0)
                {
                    getView()!!.findViewById<RecyclerView>(R.id.rv_partners).visibility = View.GONE
                    getView()!!.findViewById<View>(R.id.no_record_view).visibility = View.VISIBLE
                    getView()!!.findViewById<TextView>(R.id.tv_record_msg).text = Api.RESPONSE.getString(Constant.MESSAGE)
                }
                else
                {
                    total_page = Api.RESPONSE.getInt("total_page_count")
                    if (request_page == 0)
                    {
                        getView()!!.findViewById<RecyclerView>(R.id.rv_partners).visibility = View.VISIBLE
                        getView()!!.findViewById<View>(R.id.no_record_view).visibility = View.GONE
                        partners_list = ArrayList()
                        partners_array = JSONArray()
                    }

                    // Holds only the current page's array; the running total lives in
                    // partners_list.
                    partners_array = Api.RESPONSE.getJSONArray("partners_list")

                    for (i in 0 until partners_array.length())
                    {
                        val partnersObj: JSONObject = partners_array.getJSONObject(i)
                        // Only id, company name, image and title come from the reply; the five
                        // other constructor arguments are empty strings.
                        partners_list.add(Partner(partnersObj.getString("id"), partnersObj.getString("company_name"), partnersObj.getString("image"), "", "", "", "", "", partnersObj.getString("title")))
                    }
                    // Page 0 shows from the top; later pages return to the first visible row,
                    // since the adapter built below is new and covers the whole list.
                    var currentPosition = 0
                    if (request_page > 0)
                    {
                        currentPosition = manager.findFirstVisibleItemPosition()
                    }
                    adapter = PartnerAdapter(activity, partners_list)
                    getView()!!.findViewById<RecyclerView>(R.id.rv_partners).adapter = adapter
                    getView()!!.findViewById<RecyclerView>(R.id.rv_partners).scrollToPosition(currentPosition)
                }
            }
            else
            {
                // A page that failed is asked for again on the next scroll, not skipped.
                if (request_page > 0) request_page--
                Api.alertBox(activity, resources.getString(R.string.error), Api.RESPONSE.getString(Constant.MESSAGE))
            }
        }
        catch (e: Exception)
        {
            // Same step-back as a failed status, so this page is asked for again on the next
            // scroll.
            if (request_page > 0) request_page--
            Api.alertBox(activity, resources.getString(R.string.error), e.toString())
            e.printStackTrace()
        }
    }
}
