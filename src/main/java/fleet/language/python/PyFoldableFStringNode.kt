/*
 * Folds an f-string node as one region spanning its whole text range. The placeholder comes from
 * multilineFoldingPlaceholder, using the node text with its first leaf's text as prefix and its
 * last leaf's text as suffix.
 */
package fleet.language.python

import andel.text.TextRange

import fleet.ast.textRange
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.firstLeaf
import fleet.com.jetbrains.lang.syntax.lastLeaf
import fleet.frontend.lang.FoldableNodeAspect
import fleet.frontend.lang.multilineFoldingPlaceholder

object PyFoldableFStringNode : FoldableNodeAspect {
  override fun foldableRegions(node: SyntaxNode): List<TextRange> {
    return listOf(node.textRange)
  }

  override fun placeholder(node: SyntaxNode): String? {
    // If either end leaf is missing, no placeholder is produced (null).
    val prefix = node.firstLeaf()?.text ?: return null
    val suffix = node.lastLeaf()?.text ?: return null
    return multilineFoldingPlaceholder(node.text,
                                       prefix.toString(),
                                       null,
                                       suffix.toString())
  }
}
