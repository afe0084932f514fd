// Stand-in for the host editor's text component: records the text it would show.
package fleet.compose.theme.components

import androidx.compose.foundation.layout.Shown
import fleet.compose.theme.keys.TextStyleKey

data class ShownText(val text: String, val style: TextStyleKey?)

fun UiText(text: String, style: TextStyleKey? = null) {
  Shown.items.add(ShownText(text, style))
}
