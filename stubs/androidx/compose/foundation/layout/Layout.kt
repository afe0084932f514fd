// Stand-in for the UI toolkit the host editor draws with: nothing is drawn; each call records what
// it would show, so a caller can read it and click.
package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier

/** What was shown, in order. */
object Shown {
  val items = mutableListOf<Any>()

  /** Records what [content] shows. */
  fun of(content: RowScope.() -> Unit): List<Any> {
    items.clear()
    RowScope.content()
    return items.toList()
  }
}

object RowScope

@Suppress("UNUSED_PARAMETER")
fun Column(content: () -> Unit) = content()

@Suppress("UNUSED_PARAMETER")
fun Spacer(modifier: Modifier) {}

@Suppress("UNUSED_PARAMETER")
fun Modifier.height(height: androidx.compose.ui.unit.Dp): Modifier = this
