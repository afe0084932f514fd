// Stand-in for the host editor's checkbox: records it with its state and handler, so a caller can
// click it.
package fleet.compose.theme.components.checkbox

import androidx.compose.foundation.layout.Shown

class ShownCheckbox(val text: String, val checked: Boolean, val onCheckedChange: (Boolean) -> Unit) {
  fun click() = onCheckedChange(!checked)
}

fun Checkbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, text: String) {
  Shown.items.add(ShownCheckbox(text, checked, onCheckedChange))
}
