/*
 * ForegroundColorSpan subclass adding no behavior beyond its own distinct class.
 */
package expo.modules.faithionarynoteeditor

import android.text.style.ForegroundColorSpan

internal class ReferenceForegroundColorSpan(color: Int) : ForegroundColorSpan(color)
