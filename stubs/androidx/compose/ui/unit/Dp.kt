// Stand-in for the UI toolkit's sizes.
package androidx.compose.ui.unit

@JvmInline
value class Dp(val value: Int)

val Int.dp: Dp get() = Dp(this)
