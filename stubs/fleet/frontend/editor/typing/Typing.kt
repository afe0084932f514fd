// Stand-in for the host editor's typing assists: char handlers with their filters, and the host's
// part of a keystroke. The host's own assists are not rebuilt.
package fleet.frontend.editor.typing

import andel.editor.Caret
import andel.editor.Document
import andel.editor.EditorScope
import fleet.kernel.plugins.ContributionKind
import fleet.kernel.plugins.Host

enum class Propagation { Stop, Continue }

enum class SelectionFilter { OnlyCaret, Any }

class CharHandlerScope(override val document: Document, override val currentCaret: Caret) : EditorScope {
  val stopPropagation = Propagation.Stop
  val continuePropagation = Propagation.Continue
}

class CharAssist(val id: String) {
  val onlyCaret = SelectionFilter.OnlyCaret
  var selectionFilter = SelectionFilter.Any
  var inputFilter: String? = null
  var handler: CharHandlerScope.() -> Propagation = { continuePropagation }
    private set

  fun handler(f: CharHandlerScope.() -> Propagation) {
    handler = f
  }
}

class TypingAssistsBuilder {
  val charAssists = mutableListOf<CharAssist>()

  fun char(id: String, f: CharAssist.() -> Unit) {
    charAssists.add(CharAssist(id).apply(f))
  }
}

fun assists(f: TypingAssistsBuilder.() -> Unit) = TypingAssistsBuilder().apply(f)

fun unite(builders: List<TypingAssistsBuilder>) = TypingAssistsBuilder().apply { builders.forEach { charAssists += it.charAssists } }

val TypingAssists = ContributionKind<TypingAssistsBuilder>("typing assists")

/**
 * The host's part of typing [char] with one caret: the registered char handlers whose filters
 * match run in order until one stops propagation. Returns whether one did.
 */
fun typeChar(document: Document, caret: Caret, char: Char): Boolean =
  Host.all(TypingAssists).values.flatMap { it.charAssists }
    .filter { it.inputFilter == null || it.inputFilter == char.toString() }
    .any { CharHandlerScope(document, caret).(it.handler)() == Propagation.Stop }
