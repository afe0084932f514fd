/*
 * Supplies fold ranges for a Python statement list: each run of end-of-line comments among its
 * children, separated only by line breaks, folds as one range.
 */
package fleet.language.python

import andel.text.TextRange

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.siblings
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.frontend.lang.FoldableNodeAspect

object PythonStatementList : FoldableNodeAspect {
  override fun foldableRegions(node: SyntaxNode): List<TextRange> {
    val result = mutableListOf<TextRange>()

    // fold each run of consecutive end-of-line comments (line breaks between them are skipped)
    var children = node.children()
    // Each pass resumes after the previous run's last comment, so runs never overlap, and the loop
    // ends once no further comment is found.
    while(true) {
      val regionStart =
        children.firstOrNull { it.type == PyTokenTypes.END_OF_LINE_COMMENT } ?: break

      val siblings = regionStart.siblings(next = true, withItself = true)

      val regionEnd = siblings
        .filter { it.type != PyTokenTypes.LINE_BREAK }
        .takeWhile { it.type == PyTokenTypes.END_OF_LINE_COMMENT }
        .lastOrNull() ?: break

      children = regionEnd.siblings(next = true, withItself = false)

      // A lone comment counts as a run too; the range opens two characters into the first comment
      // and is kept only when the run spans more than three characters.
      if (regionEnd.endOffset - regionStart.startOffset > 3) {
        result.add(TextRange(regionStart.startOffset + 2,
                             regionEnd.endOffset))
      }

      if (!children.any()) break
    }

    return result
  }
}
