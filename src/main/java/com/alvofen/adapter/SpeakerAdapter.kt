/*
 * Feeds a sticky-header list of speakers grouped into one section per initial letter, with a
 * letter index and a text filter. Section counts, headers, rows and index labels all read
 * filteredList. filteredList starts as the constructor's list and is replaced whenever
 * CustomFilter publishes a result. getSections must run before getPositionForSection, because only
 * getSections fills mSectionPositions. Tapping a row opens a detail screen for that speaker.
 */
package com.alvofen.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SectionIndexer
import android.widget.TextView

import com.alvofen.Constant
import com.alvofen.R
import com.alvofen.activities.DetailActivity
import com.alvofen.activities.HomeActivity
import com.alvofen.classes.Api
import com.alvofen.customviews.stickyheaders.SectioningAdapter
import com.alvofen.modal.Speaker
import com.alvofen.modal.SpeakerSection

class SpeakerAdapter(val context: Context, val speakerSectionList: ArrayList<SpeakerSection>) : SectioningAdapter(), Filterable,SectionIndexer {
    /**
     * At first this is the same list object as speakerSectionList, not a copy; each publishResults
     * swaps in a newly built list.
     */
    var filteredList: ArrayList<SpeakerSection> = ArrayList()
    private var filter: CustomFilter
    /**
     * Entry i is the flat adapter position of section i's header, rebuilt on every getSections
     * call.
     */
    lateinit var mSectionPositions:ArrayList<Int>
    init {
        filteredList = speakerSectionList
        filter = CustomFilter(this)
    }

    override fun getSectionForPosition(position: Int): Int {
        return 0
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        // Valid only once getSections has run for the current filteredList; an index past the last
        // section throws.
        return mSectionPositions.get(sectionIndex)
    }

    /**
     * One uppercase label per filtered section, and section i maps to the adapter position of its
     * header.
     */
    override fun getSections(): Array<String> {
        val sections = ArrayList<String>(26)
         mSectionPositions = ArrayList()
        var p=0
        for (i in 0..filteredList.size-1) {
            // The index label is upper-cased, while the header row in onBindHeaderViewHolder shows
            // the letter as stored.
            sections.add(filteredList.get(i).char.toString().toUpperCase());
            mSectionPositions.add(p);
            Api.consoleLog("  p ==   "+p)
            // The header takes one position and each speaker one more, so sections of 2 and 3
            // speakers get headers at 0 and 3.
            p++
            for (j in 0..filteredList.get(i).speaker.size-1) {
                p++
            }
        }
        return sections.toTypedArray()
    }

    override fun getNumberOfSections(): Int {
        return filteredList.size
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        return filteredList.get(sectionIndex).speaker.size
    }

    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
        return true
    }

    override fun doesSectionHaveFooter(sectionIndex: Int): Boolean {
        return false
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, itemType: Int): SpeakerView {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_speakers, parent, false)
        return SpeakerView(v)
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup, headerType: Int): HeaderViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_name_header, parent, false)
        return HeaderViewHolder(v)
    }

    override fun onBindItemViewHolder(viewHolder: ItemViewHolder, sectionIndex: Int, itemIndex: Int, itemType: Int) {
        // The cast holds because onCreateItemViewHolder builds only SpeakerView holders.
        val holder = viewHolder as SpeakerView

        val speaker = filteredList.get(sectionIndex).speaker.get(itemIndex)
        holder.tv_speaker_name.text = speaker.name
        holder.tv_position.text = speaker.position
        holder.tv_company.text = speaker.companyName
        Api.roundImage(speaker.profileImage, holder.img_profile)
        holder.li_detail.setOnClickListener {
            // The context given to the constructor must be a HomeActivity or this cast throws on
            // tap. event_id is read when the row is tapped, not when it is bound.
            val activity = context as HomeActivity
            val intent = Intent(activity, DetailActivity::class.java)
            intent.putExtra(Constant.KEY_EVENT_ID, activity.event_id)
            intent.putExtra(Constant.KEY_ID, speaker.id)
            intent.putExtra(Constant.KEY_PAGE_TYPE, "speaker")
            activity.startActivity(intent)

        }
    }

    override fun onBindHeaderViewHolder(viewHolder: SectioningAdapter.HeaderViewHolder, sectionIndex: Int, headerType: Int) {
        val speakerSection = filteredList.get(sectionIndex)
        val holder = viewHolder as HeaderViewHolder
        holder.tv_alpha.text = speakerSection.char.toString()
    }

    class SpeakerView(view: View) : ItemViewHolder(view) {
        var tv_speaker_name = view.findViewById<TextView>(R.id.tv_speaker_name)
        var tv_position = view.findViewById<TextView>(R.id.tv_position)
        var tv_company = view.findViewById<TextView>(R.id.tv_company)
        var img_profile = view.findViewById<ImageView>(R.id.img_profile)
        var li_detail = view.findViewById<LinearLayout>(R.id.li_detail)
    }

    class HeaderViewHolder(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {

        var tv_alpha = itemView.findViewById<TextView>(R.id.tv_alpha)
    }


    override fun getFilter(): CustomFilter {
        return filter
    }

    /**
     * Replaces the object that getFilter returns; the filter built in init is then no longer
     * handed out.
     */
    fun setFilter(filter: CustomFilter) {
        this.filter = filter
    }

    inner class CustomFilter(val adapter: SpeakerAdapter) : Filter() {

        // A single letter selects its section; a longer pattern keeps the speakers whose name starts with it
        override fun performFiltering(constraint: CharSequence): FilterResults {
            // A fresh list is built rather than cleared, so speakerSectionList, which
            // filteredList may share, keeps its sections. It is built apart from the list the rows
            // read (this runs on the filter's thread) and handed over in publishResults.
            val filteredList = ArrayList<SpeakerSection>()
            val results = FilterResults()
            if (constraint.length != 0) {
                // Trimming with it <= ' ' strips spaces and control characters at both ends. A
                // constraint of only spaces becomes an empty pattern, fits neither branch below
                // and yields no sections.
                val filterPattern = constraint.toString().toLowerCase().trim { it <= ' ' }
                for (speakers in speakerSectionList) {

                    var sectionLetter = speakers.char.toString().toLowerCase()
                    if (filterPattern.length==1){
                        if (sectionLetter.startsWith(filterPattern)) {
                            filteredList.add(speakers)
                            // The break stops at the first matching section, so a one-letter
                            // pattern keeps at most one section.
                            break
                        }
                    }else if (filterPattern.length > 1){
                        // For "an", section 'a' keeps "Anna" and "Andrew" but drops "Alex". The
                        // rebuilt section keeps its own letter and is left out when no speaker
                        // matched.
                        if (sectionLetter.startsWith(filterPattern.get(0))) {
                            // Speakers are matched by the start of their full lower-cased name, so
                            // "an" does not match a surname beginning with those letters.
                            var speakerList=ArrayList<Speaker>()
                            for (speaker in speakers.speaker){
                                var name=speaker.name.toLowerCase()
                                if (name.startsWith(filterPattern)) {
                                    speakerList.add(speaker)
                                }
                            }
                            if (speakerList.isNotEmpty())
                                filteredList.add(SpeakerSection(speakers.char,speakerList))
                        }
                    }
                }
            } else {
                // An empty constraint restores every section in its original order, in a new list
                // holding the same section objects.
                filteredList.addAll(speakerSectionList)
            }

            results.values = filteredList
            results.count = filteredList.size
            return results;
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            Api.consoleLog("size " + (results.values as ArrayList<SpeakerSection>).size)
            // On the UI thread the rows now read the new sections.
            filteredList = results.values as ArrayList<SpeakerSection>
            // Both section counts and headers may have changed, so the whole sectioned data set is
            // refreshed.
            adapter.notifyAllSectionsDataSetChanged()
        }
    }
}
