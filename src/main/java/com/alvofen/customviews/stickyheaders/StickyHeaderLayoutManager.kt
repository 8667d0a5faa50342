package com.alvofen.customviews.stickyheaders

import android.graphics.PointF
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

/**
 * A vertical list layout for a SectioningAdapter. The header of the section at the top stays
 * pinned at the top edge while that section's rows scroll under it, and the next section's
 * header pushes it up and out as it arrives.
 *
 * The scroll state is the top row's adapter position and how far that row sticks out above the
 * top edge. Every layout and every scroll step lays the rows out again from that state (the views
 * come back from the recycler's scrap, so rows that stay on screen are not bound again).
 *
 * Headers are added after the other rows so they draw over them; the pinned header is the last
 * child of all.
 */
class StickyHeaderLayoutManager : RecyclerView.LayoutManager(), RecyclerView.SmoothScroller.ScrollVectorProvider {

  enum class HeaderPosition {
    // not on screen
    NONE,
    // where its own row lies
    NATURAL,
    // pinned at the top edge, over the rows of its section
    STICKY,
    // pushed up over the top edge by the next section's first row
    TRAILING
  }

  interface HeaderPositionChangedCallback {
    fun onHeaderPositionChanged(sectionIndex: Int, header: View, oldPosition: HeaderPosition, newPosition: HeaderPosition)
  }

  private var headerPositionChangedCallback: HeaderPositionChangedCallback? = null

  // The adapter position of the top row, and its top edge relative to the list's top edge (0 or
  // less: a negative value is the part scrolled out over the top)
  private var firstPosition = 0
  private var firstOffset = 0

  // Views fetched and measured during one layout pass, by adapter position
  private val fetched = HashMap<Int, View>()

  // The header positions the callback was last told of, by section, with their views
  private val headerStates = HashMap<Int, Pair<View, HeaderPosition>>()

  fun setHeaderPositionChangedCallback(callback: HeaderPositionChangedCallback?) {
    headerPositionChangedCallback = callback
  }

  /**
   * Where the section's header is shown after the last layout or scroll.
   */
  fun getHeaderPosition(sectionIndex: Int): HeaderPosition {
    return headerStates[sectionIndex]?.second ?: HeaderPosition.NONE
  }

  override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
    return RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
  }

  override fun canScrollVertically(): Boolean = true

  override fun onAdapterChanged(oldAdapter: RecyclerView.Adapter<*>?, newAdapter: RecyclerView.Adapter<*>?) {
    firstPosition = 0
    firstOffset = 0
    headerStates.clear()
  }

  override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
    layoutRows(recycler, state.itemCount)
  }

  override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
    if (childCount == 0 || dy == 0) return 0
    firstOffset -= dy
    // What the list ends kept back was not scrolled
    return dy - layoutRows(recycler, state.itemCount)
  }

  override fun scrollToPosition(position: Int) {
    firstPosition = Math.max(position, 0)
    firstOffset = 0
    requestLayout()
  }

  override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
    val scroller = object : LinearSmoothScroller(recyclerView.context) {
      override fun getVerticalSnapPreference(): Int = LinearSmoothScroller.SNAP_TO_START

      // A header pinned at the top is found while its own row is still above the top edge:
      // there the rest of the way is a jump
      override fun onTargetFound(targetView: View, state: RecyclerView.State, action: RecyclerView.SmoothScroller.Action) {
        if (targetPosition < firstPosition) {
          action.jumpTo(targetPosition)
        } else {
          super.onTargetFound(targetView, state, action)
        }
      }
    }
    scroller.targetPosition = position
    startSmoothScroll(scroller)
  }

  override fun computeScrollVectorForPosition(targetPosition: Int): PointF {
    return PointF(0f, if (targetPosition < firstPosition) -1f else 1f)
  }

  /**
   * Lays the rows out from the scroll state, keeping the list inside its content: the first row
   * does not come down past the top edge, and the last row does not go up past the bottom edge
   * unless all rows fit. Returns how far that moved the rows down from where the state put them
   * (negative: up), so a scroll can tell how much of it was done.
   */
  private fun layoutRows(recycler: RecyclerView.Recycler, count: Int): Int {
    detachAndScrapAttachedViews(recycler)
    if (count == 0) {
      firstPosition = 0
      firstOffset = 0
      recycleUnused(recycler)
      reportHeaders(HashMap())
      return 0
    }
    if (firstPosition >= count) {
      firstPosition = count - 1
      firstOffset = 0
    }
    val space = height - paddingTop - paddingBottom
    var correction = 0
    var last: Int
    while (true) {
      // Rows above the top row come in as it moves down
      while (firstOffset > 0 && firstPosition > 0) {
        firstPosition--
        firstOffset -= rowHeight(recycler, firstPosition)
      }
      if (firstOffset > 0) {
        correction -= firstOffset
        firstOffset = 0
      }
      // Rows wholly above the top edge leave
      while (firstPosition < count - 1 && firstOffset + rowHeight(recycler, firstPosition) <= 0) {
        firstOffset += rowHeight(recycler, firstPosition)
        fetched.remove(firstPosition)?.let { recycler.recycleView(it) }
        firstPosition++
      }
      // Rows below, until the space is filled
      last = firstPosition
      var bottom = firstOffset + rowHeight(recycler, last)
      while (bottom < space && last < count - 1) {
        last++
        bottom += rowHeight(recycler, last)
      }
      // A gap under the last row: the rows move down into it, as far as rows above can follow
      if (bottom < space && (firstPosition > 0 || firstOffset < 0)) {
        correction += space - bottom
        firstOffset += space - bottom
        continue
      }
      break
    }

    val rows = arrayOfNulls<View>(last - firstPosition + 1)
    val tops = IntArray(rows.size)
    var y = paddingTop + firstOffset
    var items = 0
    for (i in rows.indices) {
      val view = fetch(recycler, firstPosition + i)
      fetched.remove(firstPosition + i)
      if (getItemViewType(view) == SectioningAdapter.TYPE_HEADER) addView(view) else addView(view, items++)
      place(view, y)
      rows[i] = view
      tops[i] = y
      y += decoratedHeight(view)
    }

    // A LayoutManager has no handle on the adapter but through its RecyclerView, the parent of
    // any row
    val adapter = (rows[0]!!.parent as? RecyclerView)?.adapter as? SectioningAdapter
    val states = HashMap<Int, Pair<View, HeaderPosition>>()
    if (adapter != null) {
      for (i in rows.indices) {
        if (getItemViewType(rows[i]!!) == SectioningAdapter.TYPE_HEADER) {
          states[adapter.getSectionForAdapterPosition(firstPosition + i)] = Pair(rows[i]!!, HeaderPosition.NATURAL)
        }
      }
      val section = adapter.getSectionForAdapterPosition(firstPosition)
      val headerPosition = adapter.getAdapterPositionForSectionHeader(section)
      if (section >= 0 && headerPosition >= 0) {
        // The header is either the top row itself or a row above the top edge
        val header: View
        val natural: Int
        if (headerPosition == firstPosition) {
          header = rows[0]!!
          natural = tops[0]
        } else {
          header = fetch(recycler, headerPosition)
          fetched.remove(headerPosition)
          addView(header)
          natural = Int.MIN_VALUE
        }
        val headerHeight = decoratedHeight(header)
        // At the top edge, or higher while the next section's first row pushes it up
        var top = Math.max(natural, paddingTop)
        if (section + 1 < adapter.getNumberOfSections()) {
          val next = adapter.getAdapterPositionForSection(section + 1)
          if (next <= last) top = Math.min(top, tops[next - firstPosition] - headerHeight)
        }
        place(header, top)
        states[section] = Pair(header, when (top) {
          natural -> HeaderPosition.NATURAL
          paddingTop -> HeaderPosition.STICKY
          else -> HeaderPosition.TRAILING
        })
      }
    }
    recycleUnused(recycler)
    reportHeaders(states)
    return correction
  }

  private fun fetch(recycler: RecyclerView.Recycler, position: Int): View {
    return fetched.getOrPut(position) {
      val view = recycler.getViewForPosition(position)
      measureChildWithMargins(view, 0, 0)
      view
    }
  }

  private fun rowHeight(recycler: RecyclerView.Recycler, position: Int): Int {
    return decoratedHeight(fetch(recycler, position))
  }

  private fun decoratedHeight(view: View): Int {
    val lp = view.layoutParams as ViewGroup.MarginLayoutParams
    return getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin
  }

  private fun place(view: View, top: Int) {
    val lp = view.layoutParams as ViewGroup.MarginLayoutParams
    val width = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin
    layoutDecoratedWithMargins(view, paddingLeft, top, paddingLeft + width, top + decoratedHeight(view))
  }

  // Fetched views that were not laid out, and rows of the last layout that are no longer shown
  private fun recycleUnused(recycler: RecyclerView.Recycler) {
    for (view in fetched.values) recycler.recycleView(view)
    fetched.clear()
    for (holder in ArrayList(recycler.scrapList)) recycler.recycleView(holder.itemView)
  }

  private fun reportHeaders(states: Map<Int, Pair<View, HeaderPosition>>) {
    val callback = headerPositionChangedCallback
    if (callback != null) {
      for ((section, old) in headerStates) {
        if (section !in states) callback.onHeaderPositionChanged(section, old.first, old.second, HeaderPosition.NONE)
      }
      for ((section, now) in states) {
        val old = headerStates[section]?.second ?: HeaderPosition.NONE
        if (old != now.second) callback.onHeaderPositionChanged(section, now.first, old, now.second)
      }
    }
    headerStates.clear()
    headerStates.putAll(states)
  }
}
