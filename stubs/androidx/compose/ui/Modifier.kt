// Stand-in for the UI toolkit's modifiers; nothing is drawn.
package androidx.compose.ui

interface Modifier {
  companion object : Modifier
}
