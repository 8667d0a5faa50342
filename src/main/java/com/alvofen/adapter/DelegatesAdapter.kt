/*
 * Shows delegates grouped under letter headers in a sectioned list, filters them by letter or name
 * prefix, and opens a detail screen when a row is tapped. Every count, header and row is read from
 * filteredList, so the list shows whatever the last published filter result holds. CustomFilter
 * builds a new list from the full delegatesSectionList, and publishResults swaps it in and redraws
 * every section. getSections must run before getPositionForSection, because only getSections fills
 * mSectionPositions, and those positions match filteredList as it stood at that call.
 */
package com.alvofen.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.alvofen.modal.Delegates
import com.alvofen.modal.DelegatesSection

class DelegatesAdapter(val context: Context, val delegatesSectionList: ArrayList<DelegatesSection>) : SectioningAdapter(), Filterable, SectionIndexer {
    /**
     * Holds the adapter position of each section header, in section order. Being lateinit, reading
     * it before the first getSections call throws UninitializedPropertyAccessException.
     */
    lateinit var mSectionPositions: ArrayList<Int>
    private var filter: CustomFilter
    var filteredList = ArrayList<DelegatesSection>()

    init {
        // Until the first filter pass both properties point to one list. publishResults then
        // swaps in the fresh list that performFiltering built, so the full list is never cleared.
        this.filteredList = delegatesSectionList
        filter = CustomFilter(this)

    }

    override fun getSectionForPosition(position: Int): Int {
        return 0
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        // sectionIndex must be below the number of sections seen by the last getSections call, or
        // the lookup throws IndexOutOfBoundsException.
        return mSectionPositions[sectionIndex]
    }

    override fun getSections(): Array<String> {
        val sections = ArrayList<String>(26)
        // Recreated on every call, so positions from an earlier filter result never linger
        // alongside new ones.
        mSectionPositions = ArrayList(26)
        var p = 0
        for (i in filteredList.indices) {
            // Labels are upper-cased here, so a section stored as 'a' is labelled "A", while its
            // header shows the letter unchanged.
            val section = filteredList[i].char.toString().toUpperCase()
            sections.add(section)
            // Stores the adapter position of the section's header: p counts headers plus items
            // (sections of 3 and 2 delegates give 0 then 4).
            mSectionPositions.add(p)
            Api.consoleLog("  p ==   $p")
            p++
            for (j in filteredList[i].delegates.indices) {
                p++
            }

        }
        return sections.toTypedArray()

    }

    override fun getFilter(): CustomFilter {

        return filter
    }

    fun setFilter(filter: CustomFilter) {
        // getFilter returns whatever is set here, so a replacement filter takes over all later
        // filtering.
        this.filter = filter
    }

    override fun getNumberOfSections(): Int {

        return filteredList.size
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {

        return filteredList[sectionIndex].delegates.size
    }

    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {

        return true
    }

    override fun doesSectionHaveFooter(sectionIndex: Int): Boolean {

        return false
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, itemType: Int): DelegateView {
        var vi = LayoutInflater.from(parent.context).inflate(R.layout.row_delegates, parent, false)

        return DelegateView(vi)
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup, headerType: Int): HeaderViewHolder {
        var vi = LayoutInflater.from(parent.context).inflate(R.layout.row_name_header, parent, false)

        return HeaderViewHolder(vi)
    }

    override fun onBindItemViewHolder(viewHolder: SectioningAdapter.ItemViewHolder, sectionIndex: Int, itemIndex: Int, itemType: Int) {

        // The cast holds because onCreateItemViewHolder only ever creates DelegateView.
        val delegateView = viewHolder as DelegateView

        val delegates = filteredList[sectionIndex].delegates[itemIndex]
        delegateView.tv_delegate_name.setText(delegates.name)
        delegateView.tv_position.setText(delegates.position)
        delegateView.tv_company.setText(delegates.companyName)

        Api.roundImage(delegates.profileImage, delegateView.img_profile)

        // The listener is set again on every bind and captures this row's delegate, so a recycled
        // row opens the delegate it currently shows.
        delegateView.li_detail.setOnClickListener {
            // The context must be a HomeActivity; any other context throws ClassCastException when
            // the row is tapped, not when it is bound.
            val activity = context as HomeActivity
            val intent = Intent(activity, DetailActivity::class.java)
            intent.putExtra(Constant.KEY_EVENT_ID, activity.event_id)
            intent.putExtra(Constant.KEY_ID, delegates.id)
            intent.putExtra(Constant.KEY_PAGE_TYPE, "delegates")
            activity.startActivity(intent)

        }

    }

    override fun onBindHeaderViewHolder(viewHolder: SectioningAdapter.HeaderViewHolder, sectionIndex: Int, headerType: Int) {
        val items = filteredList[sectionIndex]
        val headerView = viewHolder as HeaderViewHolder
        headerView.tv_alpha.text = items.char.toString()

    }

    /**
     * Always reads the full delegatesSectionList and never filteredList, so each search starts
     * from every delegate rather than narrowing the previous result.
     */
    inner class CustomFilter(val adapter: DelegatesAdapter) : android.widget.Filter() {

        override fun performFiltering(constraint: CharSequence): android.widget.Filter.FilterResults {
            // A new list is needed here. With an empty constraint, addAll would otherwise append
            // the full list to itself while the two still alias. It is built apart from the list
            // the rows read (this runs on the filter's thread) and handed over in publishResults.
            val filteredList = ArrayList<DelegatesSection>()
            val results = android.widget.Filter.FilterResults()
            // Whitespace-only input passes this check but trims to an empty pattern that matches
            // neither branch below, so the result is empty rather than the full list.
            if (constraint.isNotEmpty()) {
                // Lower-cases the input and strips leading and trailing control characters and
                // spaces, so " Jo " becomes "jo".
                val filterPattern = constraint.toString().toLowerCase().trim { it <= ' ' }
                for (section in delegatesSectionList) {
                    val sectionLetter = section.char.toString().toLowerCase()


                    // A single letter selects the whole section for that letter
                    if (filterPattern.length == 1) {
                        if (sectionLetter.startsWith(filterPattern)) {
                            filteredList.add(section)
                            // The break keeps only the first section whose letter matches, so a
                            // one-letter search yields at most one section.
                            break
                        }
                    } else if (filterPattern.length > 1) {
                        // Only sections whose letter equals the pattern's first character are
                        // scanned, then names are matched by case-insensitive prefix: "jo" keeps
                        // "John" but not "Ajon".
                        if (sectionLetter.startsWith(filterPattern[0])) {
                            val tempList = ArrayList<Delegates>()
                            for (delegates in section.delegates) {
                                if (delegates.name.toLowerCase().startsWith(filterPattern)) {
                                    tempList.add(delegates)
                                }
                            }

                            // The section is added, under its own letter, only when a name
                            // matched.
                            if (tempList.isNotEmpty())
                                filteredList.add(DelegatesSection(section.char, tempList))
                        }
                    }
                }
            } else {
                // This copies the references to every section into the new list without changing
                // the section objects.
                filteredList.addAll(delegatesSectionList)
            }
            results.values = filteredList

            results.count = filteredList.size
            return results
        }

        override fun publishResults(constraint: CharSequence, results: android.widget.Filter.FilterResults) {

            // On the UI thread the rows now read the list that performFiltering built, and then
            // every section is redrawn.
            Api.consoleLog("size " + (results.values as ArrayList<*>).size)
            // The cast is unchecked; it holds because performFiltering always stores an ArrayList
            // of DelegatesSection in values.
            filteredList = results.values as ArrayList<DelegatesSection>
            adapter.notifyAllSectionsDataSetChanged()
        }
    }

    class DelegateView(view: View) : SectioningAdapter.ItemViewHolder(view) {

        var tv_delegate_name = view.findViewById<TextView>(R.id.tv_delegate_name)
        var tv_position = view.findViewById<TextView>(R.id.tv_position)
        var tv_company = view.findViewById<TextView>(R.id.tv_company)
        var img_profile = view.findViewById<ImageView>(R.id.img_profile)
        var li_detail = view.findViewById<LinearLayout>(R.id.li_detail)

    }

    class HeaderViewHolder(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {

        var tv_alpha = itemView.findViewById<TextView>(R.id.tv_alpha)
        var vi_top = itemView.findViewById<View>(R.id.vi_top)
    }
}
