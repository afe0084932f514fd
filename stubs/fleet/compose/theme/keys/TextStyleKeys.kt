// Stand-in for the host editor's text styles.
package fleet.compose.theme.keys

data class TextStyleKey(val name: String)

object TextStyleKeys {
  val header3 = TextStyleKey("header3")
}
