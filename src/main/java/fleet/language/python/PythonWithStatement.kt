/*
 * Answers bracket questions for a with-statement node by passing all three queries unchanged to
 * one shared list-like helper.
 */
package fleet.language.python

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.python.PyTokenTypes

object PythonWithStatement : PyFoldableNode, PythonBracketsOwner {
  /**
   * Configured with the parenthesis token pair; a single instance serves every node because the
   * object keeps no per-node state.
   */
  private val headerIndentAspect = PythonListLikeNode(PyTokenTypes.LPAR to PyTokenTypes.RPAR)

  override fun isInsideBrackets(bracketsOwner: SyntaxNode, child: SyntaxNode): Boolean =
    headerIndentAspect.isInsideBrackets(bracketsOwner, child)

  override fun isLeftBracket(bracketsOwner: SyntaxNode, child: SyntaxNode): Boolean =
    headerIndentAspect.isLeftBracket(bracketsOwner, child)

  override fun isRightBracket(bracketsOwner: SyntaxNode, child: SyntaxNode): Boolean =
    headerIndentAspect.isRightBracket(bracketsOwner, child)
}
