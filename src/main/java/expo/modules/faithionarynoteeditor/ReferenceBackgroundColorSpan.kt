/*
 * BackgroundColorSpan subclass adding no behavior beyond its own distinct class.
 */
package expo.modules.faithionarynoteeditor

import android.text.style.BackgroundColorSpan

internal class ReferenceBackgroundColorSpan(color: Int) : BackgroundColorSpan(color)
