/*
 * Lists the speakers of the host's event in lettered sections with sticky headers, a fast-scroll
 * index and a search box. onViewCreated sets up the layout manager and the clear button, then
 * requests the speaker list 200 ms later. get_speakers_callback reads the reply from the shared
 * Api.RESPONSE rather than a parameter, so it must run only once that field holds the speakers
 * response. On a non-empty success it rebuilds speaker_list, creates a new SpeakerAdapter and
 * attaches a search listener that filters through the adapter field.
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
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.activities.HomeActivity
import com.alvofen.adapter.SpeakerAdapter
import com.alvofen.classes.Api
import com.alvofen.customviews.alphabetsindex.IndexFastScrollRecyclerView
import com.alvofen.customviews.stickyheaders.StickyHeaderLayoutManager
import com.alvofen.modal.Speaker
import com.alvofen.modal.SpeakerSection

class SpeakersFragment : Fragment() {
    // Getter renamed so it does not clash with Fragment.getActivity()
    @get:JvmName("getActivity_2")
    lateinit var activity: HomeActivity
    var position = 0
    /**
     * Created in onViewCreated, so the callback must not run before the view exists.
     */
    lateinit var layoutManager: StickyHeaderLayoutManager
    /**
     * Assigned only on a non-empty successful response; the search listener that reads it is
     * attached at the same point.
     */
    lateinit var adapter: SpeakerAdapter
    /**
     * Replaced by a fresh list on each successful response, so sections from earlier responses do
     * not pile up.
     */
    var speaker_list: ArrayList<SpeakerSection> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null && arguments != null) {
            position = arguments!!.getInt("position", 0)
        }
        activity = getActivity() as HomeActivity
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.frame_speakers, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        if (view != null) {
            val layout = this.view!!.findViewById<FrameLayout>(R.id.fr_parent)
            Api.setupUI(layout, activity)

            layoutManager = StickyHeaderLayoutManager()
            layoutManager.setHeaderPositionChangedCallback(object : StickyHeaderLayoutManager.HeaderPositionChangedCallback {
                override fun onHeaderPositionChanged(sectionIndex: Int, header: View, oldPosition: StickyHeaderLayoutManager.HeaderPosition, newPosition: StickyHeaderLayoutManager.HeaderPosition) {

                }
            })

            val rv_speakers = this.view!!.findViewById<IndexFastScrollRecyclerView>(R.id.rv_speakers)
            rv_speakers.setLayoutManager(layoutManager)
            // Clearing the text fires the search listener, if one is attached, which filters with
            // "" on the current adapter.
            this.view!!.findViewById<Button>(R.id.btn_clear).setOnClickListener {
                val et_search = this.view!!.findViewById<EditText>(R.id.et_search)
                et_search.text.clear()
            }

            // The Handler is built on the main thread here, so the request call runs on the main
            // thread 200 ms later.
            Handler().postDelayed(Runnable { Api.getSpeakersList(activity, activity.event_id) }, 200)
        }
    }

    fun get_speakers_callback() {
        try {
            // Set before any parsing, so it is reset even if the status check or parsing throws.
            activity.request_enable = true
            if (Api.RESPONSE.getString(Constant.STATUS) == Constant.SUCCESS) {
                speaker_list = ArrayList()
                val speakerArray = Api.RESPONSE.getJSONArray("list")
                // An empty list hides the RecyclerView and shows no_record_view with the server's
                // MESSAGE text.
                if (speakerArray.length() == 0) {
                    view!!.findViewById<IndexFastScrollRecyclerView>(R.id.rv_speakers).visibility = View.GONE
                    view!!.findViewById<View>(R.id.no_record_view).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.tv_record_msg).setText(Api.RESPONSE.getString(Constant.MESSAGE))
                } else {
                    view!!.findViewById<IndexFastScrollRecyclerView>(R.id.rv_speakers).visibility = View.VISIBLE
                    view!!.findViewById<View>(R.id.no_record_view).visibility = View.GONE
                    // Each element is a section object holding a "caption" string and a "speakers"
                    // array.
                    for (i in 0 until speakerArray.length()) {
                        val sectionObj = speakerArray.getJSONObject(i)
                        val caption = sectionObj.getString("caption")
                        val speakers: ArrayList<Speaker> = ArrayList()
                        val jsonArray = sectionObj.getJSONArray("speakers")
                        for (k in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(k)
                            // The numeric id is stored as a String in Speaker.
                            val id = jsonObject.getInt("id").toString()
                            val name = jsonObject.getString("name")
                            val company_name = jsonObject.getString("company_name")
                            val image = jsonObject.getString("image")
                            val position = jsonObject.getString("position")

                            // The list response carries only id, name, company, image and
                            // position, so the remaining Speaker fields are filled with empty
                            // strings.
                            val take_description = ""
                            val phone = ""
                            val contact_email = ""
                            val website = ""
                            val linkedin = ""
                            val twitter = ""
                            val speaker = Speaker(id, name, company_name, image, position, take_description, phone, contact_email, website, linkedin, twitter)
                            speakers.add(speaker)
                        }

                        // Only the caption's first character becomes the section key, so "Alpha"
                        // becomes 'A'. An empty caption makes first() throw, and the catch below
                        // shows that as an alert.
                        val section = SpeakerSection(caption.first(), speakers)
                        speaker_list.add(section)
                    }

                    // A new adapter is built on every successful non-empty response and replaces
                    // the previous one on the RecyclerView.
                    adapter = SpeakerAdapter(activity, speaker_list)
                    val rv_speakers = view!!.findViewById<IndexFastScrollRecyclerView>(R.id.rv_speakers)
                    rv_speakers.setAdapter(adapter)

                    view!!.findViewById<EditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                        }

                        // The adapter field is read when the text changes, so filtering uses
                        // whichever adapter was set last.
                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                            adapter.filter.filter(s.toString())
                        }

                        override fun afterTextChanged(s: Editable) {}
                    })
                }
            } else {
                // A non-success status shows the server's MESSAGE under the localized error title.
                val title = resources.getString(R.string.error)
                val content = Api.RESPONSE.getString(Constant.MESSAGE)
                Api.alertBox(activity, title, content)
            }
        } catch (e: Exception) {
            // Any failure, such as a missing JSON key or a null view, is shown as an alert with
            // the exception text as well as being printed.
            val title = resources.getString(R.string.error)
            Api.alertBox(activity, title, e.toString())
            e.printStackTrace()
        }
    }
}
