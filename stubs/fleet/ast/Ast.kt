// Stand-in for the host editor's syntax-tree services: node aspects (what a node is to the editor:
// whitespace, a comment, a brace, foldable, ...) and a document's current tree.
package fleet.ast

import andel.editor.EditorScope
import andel.text.TextRange
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

interface NodeAspect

object WhitespaceNodeAspect : NodeAspect {
  object Id {
    override fun toString() = "whitespace"
  }
}

object CommentNodeAspect : NodeAspect {
  override fun toString() = "comment"
}

class SyntaxTree(private val rootNode: SyntaxNode) {
  fun root() = rootNode
}

/** The registered aspects, by aspect id and node type. */
class NodeAspectProvider(private val aspects: Map<Pair<Any, IElementType>, NodeAspect>) {
  fun getAspectMap(id: Any): Map<IElementType, NodeAspect> =
    aspects.filterKeys { it.first == id }.mapKeys { it.key.second }
}

fun getActualAST(editor: EditorScope): SyntaxTree? = editor.document.ast

val SyntaxNode.textRange: TextRange get() = TextRange(startOffset, endOffset)
