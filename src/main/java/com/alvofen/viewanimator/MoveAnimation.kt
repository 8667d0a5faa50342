package com.alvofen.viewanimator

import android.view.animation.Animation
import android.view.animation.TranslateAnimation

/**
 * Slides a whole fragment view in the direction named. The view enters from the edge opposite
 * that direction and leaves over the edge it names: LEFT enters from the right edge and leaves
 * over the left edge, so a forward step moves LEFT on both sides and a step back moves RIGHT.
 */
object MoveAnimation {
  const val UP = 1
  const val DOWN = 2
  const val LEFT = 3
  const val RIGHT = 4

  @JvmStatic
  fun create(direction: Int, enter: Boolean, duration: Long): Animation {
    // Offset of the side the view comes from (enter) or goes to (exit), as a fraction of the
    // parent's size: -1 is the left or top edge, 1 the right or bottom edge.
    val (dx, dy) = when (direction) {
      UP -> Pair(0f, -1f)
      DOWN -> Pair(0f, 1f)
      LEFT -> Pair(-1f, 0f)
      RIGHT -> Pair(1f, 0f)
      else -> throw IllegalArgumentException("Unknown direction $direction")
    }
    // Entering comes from the opposite side and ends in place; leaving starts in place.
    val anim = if (enter) {
      translate(-dx, 0f, -dy, 0f)
    } else {
      translate(0f, dx, 0f, dy)
    }
    anim.duration = duration
    return anim
  }

  private fun translate(fromX: Float, toX: Float, fromY: Float, toY: Float): Animation {
    val parent = Animation.RELATIVE_TO_PARENT
    return TranslateAnimation(parent, fromX, parent, toX, parent, fromY, parent, toY)
  }
}
