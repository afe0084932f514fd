/*
 * Supplies fold regions for Python syntax nodes. Compound statements fold from their first colon
 * child to the node's end, and list, set and dict literals fold between their outer brackets.
 * PythonBracketsOwner declares three bracket queries that an aspect can answer about a node's
 * children. Each rule returns an empty list rather than a zero-length range.
 */
package fleet.language.python

import andel.text.TextRange
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.findLastChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.frontend.lang.FoldableNodeAspect

/**
 * Folds a compound statement's body: from the end of its first direct colon to the node's end.
 */
interface PyFoldableNode : FoldableNodeAspect {
  override fun foldableRegions(node: SyntaxNode): List<TextRange> {
    // Only the node's own children are searched. A node with no colon child, such as a bare 'def
    // g' header, gets no fold.
    val colon = node.findFirstChild { it.type == PyTokenTypes.COLON } ?: return emptyList()
    // A colon that ends the node would give an empty range, so nothing is folded. For 'with a: b'
    // (offsets 0..9), the colon ends at 7 and the fold is 7..9.
    return if (colon.endOffset < node.endOffset) listOf(TextRange(colon.endOffset, node.endOffset)) else emptyList()
  }
}

object PythonScopeBlock : PyFoldableNode

/**
 * Folds the inside of a collection literal's brackets.
 */
object PyFoldableCollection : FoldableNodeAspect {
  val FOLDABLE_COLLECTIONS_LITERALS = listOf(PyElementTypes.LIST_LITERAL_EXPRESSION,
                                             PyElementTypes.SET_LITERAL_EXPRESSION,
                                             PyElementTypes.DICT_LITERAL_EXPRESSION)

  private val openingBrackets = listOf(PyTokenTypes.LBRACKET, PyTokenTypes.LBRACE)
  private val closingBrackets = listOf(PyTokenTypes.RBRACKET, PyTokenTypes.RBRACE)

  override fun foldableRegions(node: SyntaxNode): List<TextRange> {
    val opening = node.findFirstChild { it.type in openingBrackets } ?: return emptyList()
    val closing = node.findLastChild { it.type in closingBrackets } ?: return emptyList()
    // The first opening and the last closing bracket are taken, so nested literals stay inside one
    // fold. For '[]' the opening ends at 1 and the closing starts at 1, so there is no fold.
    return if (opening.endOffset < closing.startOffset) listOf(TextRange(opening.endOffset, closing.startOffset)) else emptyList()
  }
}

interface PythonBracketsOwner {
  fun isInsideBrackets(bracketsOwner: SyntaxNode, child: SyntaxNode): Boolean
  fun isLeftBracket(bracketsOwner: SyntaxNode, child: SyntaxNode): Boolean
  fun isRightBracket(bracketsOwner: SyntaxNode, child: SyntaxNode): Boolean
}
