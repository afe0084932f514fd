// Stand-in for the host editor's text range.
package andel.text

data class TextRange(val start: Int, val end: Int)
