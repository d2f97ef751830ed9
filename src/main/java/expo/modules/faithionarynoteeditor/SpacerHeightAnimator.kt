/*
 * Value tying an animation id and a target height in dp to a ValueAnimator.
 */
package expo.modules.faithionarynoteeditor

import android.animation.ValueAnimator

internal data class SpacerHeightAnimator(
  val animationId: String,
  val targetHeightDp: Float,
  val animator: ValueAnimator,
)
