package com.alvofen.customviews.headerfooter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * A list adapter with an optional header row before the data rows and an optional footer row
 * after them. Subclasses make the three kinds of holder and bind them in onBindViewHolder.
 *
 * data is read live: rows added to the list show after a notify call, with no copy to refresh.
 */
abstract class HFRecyclerView<T>(private val data: List<T>, private val withHeader: Boolean, private val withFooter: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  abstract fun getItemView(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder

  abstract fun getHeaderView(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder

  abstract fun getFooterView(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder

  /**
   * The data item shown at this adapter position. With a header, position 1 is data[0].
   */
  fun getItem(position: Int): T {
    return data[if (withHeader) position - 1 else position]
  }

  override fun getItemCount(): Int {
    return data.size + (if (withHeader) 1 else 0) + (if (withFooter) 1 else 0)
  }

  override fun getItemViewType(position: Int): Int {
    return when {
      withHeader && position == 0 -> TYPE_HEADER
      withFooter && position == itemCount - 1 -> TYPE_FOOTER
      else -> TYPE_ITEM
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    return when (viewType) {
      TYPE_HEADER -> getHeaderView(inflater, parent)
      TYPE_FOOTER -> getFooterView(inflater, parent)
      else -> getItemView(inflater, parent)
    }
  }

  companion object {
    const val TYPE_HEADER = 0
    const val TYPE_ITEM = 1
    const val TYPE_FOOTER = 2
  }
}
