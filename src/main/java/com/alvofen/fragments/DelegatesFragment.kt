/*
 * Fetches a list of delegates for the host activity's event, groups them into captioned sections
 * and shows them in a sticky-header list that can be filtered by a search box. onCreate must run
 * first, because it stores the HomeActivity that the later methods use. onViewCreated wires the
 * views and starts the request after a short delay. get_delegates_callback then reads the shared
 * Api.RESPONSE, so it is only meaningful once that request has filled it.
 */
package com.alvofen.fragments

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.activities.HomeActivity
import com.alvofen.adapter.DelegatesAdapter
import com.alvofen.classes.Api
import com.alvofen.customviews.stickyheaders.StickyHeaderLayoutManager
import com.alvofen.modal.Delegates
import com.alvofen.modal.DelegatesSection

import kotlinx.android.synthetic.main.frame_delegates.*

class DelegatesFragment : Fragment() {

    lateinit var adapter: DelegatesAdapter
    lateinit var layoutManager: StickyHeaderLayoutManager
    // Taken from the arguments only on a fresh start; after a state restore it stays 0, because
    // nothing saves it.
    internal var position: Int = 0
    var delegates_list: ArrayList<DelegatesSection> = ArrayList<DelegatesSection>()
    internal lateinit var activity: HomeActivity


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "position" argument falls back to 0.
        if (savedInstanceState == null && arguments != null) position = arguments!!.getInt("position", 0)
        // Throws ClassCastException if the host is not a HomeActivity, since the cast is unchecked
        // against anything else.
        activity = getActivity() as HomeActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Force-unwraps the inflater, so a null inflater throws here.
        return inflater!!.inflate(R.layout.frame_delegates, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        view?.let {
            // Synthetic view references like fr_parent only resolve once the inflated view exists,
            // which is why this setup runs here and not in onCreate.
            Api.setupUI(fr_parent, activity)
            layoutManager = StickyHeaderLayoutManager()
            layoutManager.setHeaderPositionChangedCallback(object : StickyHeaderLayoutManager.HeaderPositionChangedCallback {
                // Header moves are ignored; the callback exists only to satisfy the layout
                // manager.
                override fun onHeaderPositionChanged(sectionIndex: Int, header: View, oldPosition: StickyHeaderLayoutManager.HeaderPosition, newPosition: StickyHeaderLayoutManager.HeaderPosition) {

                }
            })
            rv_delegates.setLayoutManager(layoutManager)

            btn_clear.setOnClickListener {
                et_search.text.clear()
            }

            // Waits 200 ms, then asks Api for the delegates of activity.event_id.
            Handler().postDelayed({
                Api.getDelegatesList(activity, activity.event_id)
            }, 200)
        }
    }

    fun get_delegates_callback() {
        try {
            // Set first, so it is re-enabled even when the status check or the parsing below
            // fails.
            activity.request_enable = true
            if (Api.RESPONSE.getString(Constant.STATUS).equals(Constant.SUCCESS)) {
                // Replaces rather than appends, so a repeated callback does not duplicate
                // sections.
                delegates_list = ArrayList<DelegatesSection>()
                val delegates_array = Api.RESPONSE.getJSONArray("list")
                // An empty "list" hides the RecyclerView and shows the server's message instead.
                if (delegates_array.length() == 0) {
                    rv_delegates.visibility = View.GONE
                    no_record_view.visibility = View.VISIBLE
                    tv_record_msg.setText(Api.RESPONSE.getString(Constant.MESSAGE))
                } else {
                    rv_delegates.visibility = View.VISIBLE
                    no_record_view.visibility = View.GONE
                    for (i in 0 until delegates_array.length()) {
                        val sectionObj = delegates_array.getJSONObject(i)
                        val caption = sectionObj.getString("caption")
                        var delegates: ArrayList<Delegates> = ArrayList()

                        val users_array = sectionObj.getJSONArray("attendee")
                        for (j in 0 until users_array.length()) {
                            val delegatesObj = users_array.getJSONObject(j)
                            // getInt throws if "id" is not numeric, and that ends the whole parse
                            // in the catch block.
                            val id = delegatesObj.getInt("id").toString()
                            val name = delegatesObj.getString("name")
                            val company_name = delegatesObj.getString("company_name")
                            val image = delegatesObj.getString("image")
                            val position = delegatesObj.getString("position")
                            // Only five fields come from the response; the other six are filled
                            // with empty strings.
                            val delegate = Delegates(id, name, company_name, image, position, "", "", "", "", "", "")
                            delegates.add(delegate)
                        }

                        // The section header is the caption's first character, for example "Alpha"
                        // gives 'A'; an empty caption throws NoSuchElementException, which the
                        // catch block reports.
                        val delegate_section = DelegatesSection(caption.first(), delegates)
                        delegates_list.add(delegate_section)
                    }
                    adapter = DelegatesAdapter(activity, delegates_list)
                    rv_delegates.setAdapter(adapter)
                    et_search.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                            // Each keystroke hands the full current text to the adapter's filter.
                            adapter.filter.filter(s.toString())
                        }

                        override fun afterTextChanged(s: Editable) {}
                    })
                }
            } else Api.alertBox(activity, resources.getString(R.string.error), Api.RESPONSE.getString(Constant.MESSAGE))
        } catch (e: Exception) {
            // Any exception during parsing, such as a missing key, is shown to the user as raw
            // exception text.
            Api.alertBox(activity, resources.getString(R.string.error), e.toString())
            e.printStackTrace()
        }
    }
}
