/*
 * Decides, for a Python syntax node with the given opening/closing token-type pairs, whether a
 * child lies between its first opening and last closing bracket, or is one of those brackets.
 * Openers and closers match by type only, so pairs may mix.
 */
package fleet.language.python

import fleet.ast.NodeAspect
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.lang.syntax.findLastChild
import fleet.com.jetbrains.python.psi.PyElementType

class PythonListLikeNode(vararg brackets: Pair<PyElementType, PyElementType>) : NodeAspect, PythonBracketsOwner {
  private val leftBraceTypes = brackets.map { it.first }
  private val rightBraceTypes = brackets.map { it.second }

  private fun findLeftBracket(node: SyntaxNode) = node.findFirstChild { leftBraceTypes.contains(it.type) }

  private fun findRightBracket(node: SyntaxNode) = node.findLastChild { rightBraceTypes.contains(it.type) }

  override fun isInsideBrackets(bracketsOwner: SyntaxNode, child: SyntaxNode): Boolean {
    val leftBracket = findLeftBracket(bracketsOwner)
    val rightBracket = findRightBracket(bracketsOwner)
    // With no closing bracket the range stays open; e.g. left bracket at 4, right at 10: a child
    // spanning 5..10 is inside, one starting at 4 is not.
    return leftBracket != null && leftBracket.startOffset < child.startOffset && (rightBracket == null || child.endOffset <= rightBracket.startOffset)
  }

  /**
   * Only direct children count; bracket tokens nested deeper are not reported.
   */
  override fun isLeftBracket(bracketsOwner: SyntaxNode, child: SyntaxNode): Boolean = child.parent() == bracketsOwner && leftBraceTypes.contains(child.type)

  override fun isRightBracket(bracketsOwner: SyntaxNode, child: SyntaxNode): Boolean = child.parent() == bracketsOwner && rightBraceTypes.contains(child.type)
}
