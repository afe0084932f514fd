/*
 * Returns the first node from ancestors(false) whose parent is a statement list or the file node,
 * or null if no ancestor qualifies.
 */
package fleet.language.python

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.plugins.pythonLikeUtilities.frontend.PyLikeLanguageElementTypes

fun SyntaxNode.findContainingStatement(types: PyLikeLanguageElementTypes): SyntaxNode? {
  return ancestors(false).firstOrNull {
    val parentType = it.parent()?.type
    parentType == types.statementList || parentType == types.fileType
  }
}
