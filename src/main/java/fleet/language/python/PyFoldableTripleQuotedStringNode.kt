/*
 * Folds a triple-quoted string node as one region spanning its whole range. The placeholder uses
 * the same quote triple as both prefix and suffix.
 */
package fleet.language.python

import andel.text.TextRange

import fleet.ast.textRange
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.FoldableNodeAspect
import fleet.frontend.lang.multilineFoldingPlaceholder

object PyFoldableTripleQuotedStringNode : FoldableNodeAspect {
  override fun foldableRegions(node: SyntaxNode): List<TextRange> {
    return listOf(node.textRange)
  }

  override fun placeholder(node: SyntaxNode): String? {
    // Any text not starting with three double quotes gets ''' on both sides.
    val prefix = if (node.text.startsWith("\"\"\"")) "\"\"\"" else "'''"
    return multilineFoldingPlaceholder(node.text,
                                       prefix,
                                       null,
                                       prefix)
  }
}
