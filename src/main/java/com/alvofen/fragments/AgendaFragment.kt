/*
 * Shows a paged agenda list for the home activity's current event. Once the view exists it sets up
 * a vertical RecyclerView and, after 200 ms, asks for page 0. Scrolling near the end asks for the
 * next page while pages remain. Api.getAgendasList is only called while the activity's
 * request_enable flag is set, and the flag is cleared for the duration of a request.
 * get_agenda_callback reads the reply from Api.RESPONSE and sets the flag again. Page 0 resets the
 * list and PDF link, later pages append, and a failed page is rolled back so it can be retried.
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
import com.alvofen.adapter.AgendaAdapter
import com.alvofen.classes.Api
import com.alvofen.modal.Agenda
import org.json.JSONArray

class AgendaFragment : Fragment() {

    lateinit var adapter: AgendaAdapter
    internal lateinit var activity: HomeActivity
    lateinit var manager: LinearLayoutManager

    internal var position: Int = 0
    var request_page: Int = 0
    var total_page: Int = 0

    var agenda_pdf: String = ""
    var agenda_array: JSONArray = JSONArray()
    var agenda_list: ArrayList<Agenda> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //initial data get
        if (savedInstanceState == null) {
            if (arguments != null) {

                // Read only on first creation, not when state is being restored; it defaults to 0
                // when the key is absent.
                position = arguments!!.getInt("position", 0)
            }
        }

        // The host must be HomeActivity, or this cast throws.
        activity = getActivity() as HomeActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.frame_agenda, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        if (view != null) {

            //manage recycler view
            manager = LinearLayoutManager(activity)
            manager.setStackFromEnd(false)
            getView()!!.findViewById<RecyclerView>(R.id.rv_agenda).setHasFixedSize(false)
            getView()!!.findViewById<RecyclerView>(R.id.rv_agenda).setLayoutManager(manager)
            getView()!!.findViewById<RecyclerView>(R.id.rv_agenda).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    val visibleItemCount = this@AgendaFragment.view!!.findViewById<RecyclerView>(R.id.rv_agenda).getChildCount()
                    val totalItemCount = manager.getItemCount()
                    val firstVisibleItemPosition = manager.findFirstVisibleItemPosition()

                    // Loads when the last visible row is within 10 of the end. For example, with
                    // 30 items, first visible 15 and 6 on screen, 21 >= 20 triggers a load.
                    if (firstVisibleItemPosition + visibleItemCount >= totalItemCount - 10) {
                        // Pages are 0-based. With total_page 3, the last page asked for is 2,
                        // because 2 + 1 < 3 is false.
                        if (request_page + 1 < total_page && activity.request_enable) {
                            request_page++
                            Api.SHOW_PROGRESS = false
                            getAgendas(request_page)
                            Api.SHOW_PROGRESS = true
                        }
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }
            })

            // The first page is requested 200 ms later, with the counter reset to 0.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    request_page = 0
                    getAgendas(request_page)
                }
            }, 200)
        }
    }

    fun getAgendas(page: Int) {
        // A second call while a request is pending does nothing.
        if (activity.request_enable) {
            activity.request_enable = false
            Api.getAgendasList(activity, activity.event_id, page)
        }
    }

    fun get_agenda_callback() {
        try {
            // Set before any parsing, so requests are allowed again even if the reply turns out to
            // be an error or throws.
            activity.request_enable = true

            if (Api.RESPONSE.getString(Constant.STATUS) == Constant.SUCCESS) {

                // An empty result hides the list and shows the server's message instead.
                if (Api.RESPONSE.getInt("total_record_count") == 0) {
                    view!!.findViewById<RecyclerView>(R.id.rv_agenda).setVisibility(View.GONE)
                    view!!.findViewById<View>(R.id.no_record_view).setVisibility(View.VISIBLE)
                    view!!.findViewById<TextView>(R.id.tv_record_msg).setText(Api.RESPONSE.getString(Constant.MESSAGE))
                } else {
                    // Refreshed on every reply, so the scroll check always uses the latest page
                    // count.
                    total_page = Api.RESPONSE.getInt("total_page_count")

                    if (request_page == 0) {
                        view!!.findViewById<RecyclerView>(R.id.rv_agenda).setVisibility(View.VISIBLE)
                        view!!.findViewById<View>(R.id.no_record_view).setVisibility(View.GONE)

                        agenda_list = ArrayList()
                        agenda_array = JSONArray()
                        agenda_pdf = Api.RESPONSE.getString("agenda_pdf")
                    }

                    // Holds only this page's items, while agenda_list keeps every page loaded so
                    // far.
                    agenda_array = Api.RESPONSE.getJSONArray("agenda_list")
                    for (i in 0 until agenda_array.length()) {
                        val agendaObj = agenda_array.getJSONObject(i)
                        agenda_list.add(Agenda(
                                agendaObj.getString("id"),
                                agendaObj.getString("name"),
                                agendaObj.getString("date"),
                                agendaObj.getString("duration"),
                                "",
                                ""
                        ))
                    }

                    // A new adapter is built from the full list on every reply. For pages after 0,
                    // the first visible row is saved and scrolled back to, so the user stays in
                    // place instead of jumping to the top.
                    var currentPosition = 0
                    if (request_page > 0) {
                        currentPosition = manager.findFirstVisibleItemPosition()
                    }

                    adapter = AgendaAdapter(activity, agenda_pdf, agenda_list)
                    view!!.findViewById<RecyclerView>(R.id.rv_agenda).adapter = adapter
                    view!!.findViewById<RecyclerView>(R.id.rv_agenda).scrollToPosition(currentPosition)
                }
            } else {
                // A page that failed is asked for again on the next scroll, not skipped.
                if (request_page > 0) request_page--
                Api.alertBox(activity, resources.getString(R.string.error), Api.RESPONSE.getString(Constant.MESSAGE))
            }
        } catch (e: Exception) {
            // Any exception, such as a missing JSON key, rolls the page back the same way as a
            // server error.
            if (request_page > 0) request_page--
            Api.alertBox(activity, resources.getString(R.string.error), e.toString())
            e.printStackTrace()
        }
    }
}
