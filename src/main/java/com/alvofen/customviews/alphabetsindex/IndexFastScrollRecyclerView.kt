package com.alvofen.customviews.alphabetsindex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.SectionIndexer

/**
 * A RecyclerView with a column of its adapter's section letters along its right edge. The
 * letters come from the adapter's SectionIndexer.getSections(), read again whenever the adapter
 * reports a change. A press in the column, and the drag that follows it, scrolls the list to the
 * section of the letter under the finger; other touches go to the list.
 *
 * The column is INDEX_WIDTH_DP wide and as high as the view; the letters share its height in equal
 * slots, the first letter at the top.
 */
class IndexFastScrollRecyclerView : RecyclerView {
  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

  private var sections: Array<out Any?> = emptyArray()

  // True from a press in the column until the finger lifts
  private var indexing = false

  private val indexWidth = INDEX_WIDTH_DP * resources.displayMetrics.density

  private val stripPaint = Paint().apply { color = 0x33000000 }

  private val letterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = 0xFF444444.toInt()
    textAlign = Paint.Align.CENTER
    textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
  }

  private val observer = object : RecyclerView.AdapterDataObserver() {
    override fun onChanged() = readSections()
    override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = readSections()
    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = readSections()
    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = readSections()
    override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = readSections()
  }

  override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
    this.adapter?.unregisterAdapterDataObserver(observer)
    super.setAdapter(adapter)
    adapter?.registerAdapterDataObserver(observer)
    readSections()
  }

  // getSections() also refreshes the indexer's section positions, so it is read on every change
  private fun readSections() {
    sections = (adapter as? SectionIndexer)?.sections ?: emptyArray()
    invalidate()
  }

  /**
   * True when (x, y) lies in the letter column (and there are letters).
   */
  fun isInIndex(x: Float, y: Float): Boolean {
    return sections.isNotEmpty() && x >= width - indexWidth && x <= width && y >= 0 && y < height
  }

  /**
   * The index of the letter whose slot holds y: slot i spans [i * height / n, (i + 1) * height / n)
   * for n letters. Above or below the column gives the first or last letter; -1 when there are no
   * letters.
   */
  fun getSectionForY(y: Float): Int {
    if (sections.isEmpty() || height <= 0) return -1
    return Math.floor(y.toDouble() * sections.size / height).toInt().coerceIn(0, sections.size - 1)
  }

  override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
    // Taken from the rows under the column, so the press is not a tap on a row
    if (e.actionMasked == MotionEvent.ACTION_DOWN && isInIndex(e.x, e.y)) return true
    return super.onInterceptTouchEvent(e)
  }

  override fun onTouchEvent(e: MotionEvent): Boolean {
    when (e.actionMasked) {
      MotionEvent.ACTION_DOWN -> indexing = isInIndex(e.x, e.y)
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (indexing) {
        indexing = false
        return true
      }
    }
    if (indexing) {
      scrollToSection(getSectionForY(e.y))
      return true
    }
    return super.onTouchEvent(e)
  }

  private fun scrollToSection(section: Int) {
    val indexer = adapter as? SectionIndexer ?: return
    if (section < 0 || section >= sections.size) return
    stopScroll()
    layoutManager?.scrollToPosition(indexer.getPositionForSection(section))
  }

  override fun dispatchDraw(canvas: Canvas) {
    super.dispatchDraw(canvas)
    if (sections.isEmpty()) return
    val left = width - indexWidth
    canvas.drawRect(left, 0f, width.toFloat(), height.toFloat(), stripPaint)
    val slot = height.toFloat() / sections.size
    // Moves the baseline so that a letter's middle sits at its slot's middle
    val centre = (letterPaint.ascent() + letterPaint.descent()) / 2
    for (i in sections.indices) {
      canvas.drawText(sections[i].toString(), left + indexWidth / 2, slot * i + slot / 2 - centre, letterPaint)
    }
  }

  companion object {
    const val INDEX_WIDTH_DP = 24
  }
}
