package com.alvofen.customviews.stickyheaders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

/**
 * A RecyclerView adapter over sections. Each section takes consecutive adapter positions: its
 * header (when it has one), then its items, then its footer (when it has one). Sections of 3 and
 * 2 items, both with a header, give the header at 0, items at 1..3, the next header at 4.
 *
 * Subclasses describe the sections and make and bind the rows. The position map is built from
 * that description on first use and rebuilt by notifyAllSectionsDataSetChanged, which must be
 * called (instead of notifyDataSetChanged) whenever the sections change.
 */
abstract class SectioningAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  open class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  open class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  open class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  // Where one section lies in the adapter: its first position and how many rows it takes
  private class Section(val start: Int, val rows: Int, val hasHeader: Boolean, val items: Int)

  private var sections: List<Section>? = null

  abstract fun getNumberOfSections(): Int

  abstract fun getNumberOfItemsInSection(sectionIndex: Int): Int

  open fun doesSectionHaveHeader(sectionIndex: Int): Boolean = false

  open fun doesSectionHaveFooter(sectionIndex: Int): Boolean = false

  abstract fun onCreateItemViewHolder(parent: ViewGroup, itemType: Int): ItemViewHolder

  open fun onCreateHeaderViewHolder(parent: ViewGroup, headerType: Int): HeaderViewHolder {
    throw IllegalStateException("a section has a header but onCreateHeaderViewHolder is not overridden")
  }

  open fun onCreateFooterViewHolder(parent: ViewGroup, footerType: Int): FooterViewHolder {
    throw IllegalStateException("a section has a footer but onCreateFooterViewHolder is not overridden")
  }

  abstract fun onBindItemViewHolder(viewHolder: ItemViewHolder, sectionIndex: Int, itemIndex: Int, itemType: Int)

  open fun onBindHeaderViewHolder(viewHolder: HeaderViewHolder, sectionIndex: Int, headerType: Int) {}

  open fun onBindFooterViewHolder(viewHolder: FooterViewHolder, sectionIndex: Int, footerType: Int) {}

  /**
   * Rebuilds the position map from the sections as they are now and redraws every row.
   */
  fun notifyAllSectionsDataSetChanged() {
    sections = null
    notifyDataSetChanged()
  }

  private fun sections(): List<Section> {
    sections?.let { return it }
    val list = ArrayList<Section>()
    var start = 0
    for (s in 0 until getNumberOfSections()) {
      val hasHeader = doesSectionHaveHeader(s)
      val items = getNumberOfItemsInSection(s)
      val rows = (if (hasHeader) 1 else 0) + items + (if (doesSectionHaveFooter(s)) 1 else 0)
      list.add(Section(start, rows, hasHeader, items))
      start += rows
    }
    sections = list
    return list
  }

  /**
   * The index of the section that holds this adapter position, or -1 when no section does.
   */
  fun getSectionForAdapterPosition(adapterPosition: Int): Int {
    val list = sections()
    for (i in list.indices) {
      if (adapterPosition >= list[i].start && adapterPosition < list[i].start + list[i].rows) return i
    }
    return -1
  }

  /**
   * The adapter position of the section's first row: its header when it has one.
   */
  fun getAdapterPositionForSection(sectionIndex: Int): Int {
    return sections()[sectionIndex].start
  }

  /**
   * The adapter position of the section's header, or -1 when the section has none.
   */
  fun getAdapterPositionForSectionHeader(sectionIndex: Int): Int {
    val section = sections()[sectionIndex]
    return if (section.hasHeader) section.start else -1
  }

  override fun getItemCount(): Int {
    val list = sections()
    return if (list.isEmpty()) 0 else list.last().start + list.last().rows
  }

  override fun getItemViewType(position: Int): Int {
    val section = sections()[getSectionForAdapterPosition(position)]
    val offset = position - section.start
    return when {
      section.hasHeader && offset == 0 -> TYPE_HEADER
      offset < (if (section.hasHeader) 1 else 0) + section.items -> TYPE_ITEM
      else -> TYPE_FOOTER
    }
  }

  // Every section uses one row type of each kind, so the type handed on is always 0
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      TYPE_HEADER -> onCreateHeaderViewHolder(parent, 0)
      TYPE_FOOTER -> onCreateFooterViewHolder(parent, 0)
      else -> onCreateItemViewHolder(parent, 0)
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val sectionIndex = getSectionForAdapterPosition(position)
    val section = sections()[sectionIndex]
    when (holder) {
      is HeaderViewHolder -> onBindHeaderViewHolder(holder, sectionIndex, 0)
      is FooterViewHolder -> onBindFooterViewHolder(holder, sectionIndex, 0)
      is ItemViewHolder -> {
        val itemIndex = position - section.start - (if (section.hasHeader) 1 else 0)
        onBindItemViewHolder(holder, sectionIndex, itemIndex, 0)
      }
    }
  }

  companion object {
    const val TYPE_HEADER = 0
    const val TYPE_ITEM = 1
    const val TYPE_FOOTER = 2
  }
}
